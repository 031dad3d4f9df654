/*
 * Checks that the mod's mixins give the terminal TerminalDirtyState and the connector
 * INetworkDirtyReceiver. It also checks that a posted place event reaches the registered listener,
 * so the connector picks up the new chest at its next update.
 */
package cn.renralia.toms_storage_star_optimized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.toms_storage_star_optimized.api.TerminalDirtyState;
import cn.renralia.toms_storage_star_optimized.opt.INetworkDirtyReceiver;

import com.tom.storagemod.tile.InventoryConnectorBlockEntity;
import com.tom.storagemod.tile.StorageTerminalBlockEntity;

import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void mixinsApplyAndBlockEventsReachTheListener() {
        Host host = new Host(false);
        InventoryConnectorBlockEntity connector = host.connector(0, 0);
        assertTrue((Object) new StorageTerminalBlockEntity() instanceof TerminalDirtyState);
        assertTrue(connector instanceof INetworkDirtyReceiver);
        assertEquals(0, host.slotsAt(connector, 0));
        host.chest(1, 0, ChestType.SINGLE);
        // Unnoticed, the chest waits for the periodic rebuild; the posted event makes it seen at once.
        assertEquals(0, host.slotsAt(connector, 20));
        host.placed(1, 0);
        assertEquals(27, host.slotsAt(connector, 40));
    }
}
