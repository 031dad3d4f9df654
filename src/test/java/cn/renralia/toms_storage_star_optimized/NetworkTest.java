/*
 * Checks how block changes reach connectors. The listener walks from a placed or broken block
 * through trims and cables and marks receivers dirty, asking for a partial or full rebuild. The
 * connector then rescans on its next update. Tests call Host.slotsAt at rising times, usually 20
 * ticks apart, and read counts in multiples of 27 single-chest slots.
 */
package cn.renralia.toms_storage_star_optimized;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.renralia.toms_storage_star_optimized.opt.INetworkDirtyReceiver;

import java.util.ArrayList;
import java.util.List;

import com.tom.storagemod.Config;
import com.tom.storagemod.tile.InventoryConnectorBlockEntity;
import com.tom.storagemod.util.InfoHandler;
import com.tom.storagemod.util.MultiItemHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.util.LazyOptional;

import org.junit.jupiter.api.Test;

class NetworkTest {
    /** Records the notices a network walk hands it. */
    static class Receiver extends BlockEntity implements INetworkDirtyReceiver {
        /**
         * Each entry is the changed position's text plus full or partial, in arrival order.
         */
        final List<String> marks = new ArrayList<>();

        @Override
        public void tsso$markDirtyAt(BlockPos changed, boolean requireFullRebuild) {
            marks.add(changed + (requireFullRebuild ? " full" : " partial"));
        }
    }

    @Test
    void placingAndBreakingNotifyThroughTrimsAndCables() {
        Host host = new Host(false);
        // Receiver at x 0, cables at 1 and 2, a trim at 3 and the chest at 4 form one line, so the
        // walk must cross both kinds.
        Receiver receiver = host.put(0, 0, new Block(), new Receiver());
        host.cable(1, 0);
        host.cable(2, 0);
        host.trims(3, 3, 0);
        host.chest(4, 0, ChestType.SINGLE);
        // Placing gives a partial mark and breaking a full one, both at the chest's position.
        host.placed(4, 0);
        host.broken(4, 0);
        assertEquals(List.of("(4, 0, 0) partial", "(4, 0, 0) full"), receiver.marks);
    }

    @Test
    void otherBlocksClientLevelsAndFarReceiversAreLeftAlone() {
        Host host = new Host(false);
        Receiver near = host.put(0, 0, new Block(), new Receiver());
        Receiver far = host.put(17, 0, new Block(), new Receiver());
        host.trims(1, 16, 0);
        // A plain block without a block entity, placed beside near, brings no mark.
        host.put(0, 1, new Block(), null);
        host.placed(0, 1);
        assertEquals(List.of(), near.marks);
        // The chest at (1, 0, 1) touches the trim at x 1 and marks near, while far, joined to the
        // trims at x 16, still gets nothing.
        host.chest(1, 1, ChestType.SINGLE);
        host.placed(1, 1);
        assertEquals(List.of("(1, 0, 1) partial"), near.marks);
        assertEquals(List.of(), far.marks);

        // The same kind of placement on a client-side level marks nothing.
        Host client = new Host(true);
        Receiver receiver = client.put(0, 0, new Block(), new Receiver());
        client.chest(1, 0, ChestType.SINGLE);
        client.placed(1, 0);
        assertEquals(List.of(), receiver.marks);
    }

    @Test
    void connectorRescansWhenAChestIsPlacedOrBroken() {
        Host host = new Host(false);
        InventoryConnectorBlockEntity connector = host.connector(0, 0);
        host.trims(1, 5, 0);
        host.chest(1, 1, ChestType.SINGLE);
        host.chest(3, 1, ChestType.LEFT).items.set(0, new ItemStack(Host.STONE, 1));
        host.chest(4, 1, ChestType.RIGHT);
        // Three chests beside the trim line give 81; the chest at x 6 touches the last trim, adds
        // 27 for 108 once placed, and its break restores 81.
        assertEquals(81, host.slotsAt(connector, 0));
        host.chest(6, 0, ChestType.SINGLE);
        host.placed(6, 0);
        assertEquals(108, host.slotsAt(connector, 20));
        host.broken(6, 0);
        assertEquals(81, host.slotsAt(connector, 40));
    }

    @Test
    void partialScanUnlessFullRebuildIsAskedForTooManySeedsOrDue() {
        // The chest behind the cable is found only by a partial scan: a full one goes through trims.
        Host host = new Host(false);
        InventoryConnectorBlockEntity connector = host.connector(0, 0);
        INetworkDirtyReceiver receiver = (INetworkDirtyReceiver) connector;
        host.chest(0, 1, ChestType.SINGLE);
        host.cable(-1, 0);
        host.chest(-2, 0, ChestType.SINGLE);
        // Tick 0 counts only the chest at (0, 1), 27; the place event at x -2 then seeds a partial
        // scan that reaches it through the cable, giving 54.
        assertEquals(27, host.slotsAt(connector, 0));
        host.placed(-2, 0);
        assertEquals(54, host.slotsAt(connector, 20));
        // Sixteen partial marks at empty spots keep the partial scan and 54; seventeen bring a
        // full scan, which drops the cable-reached chest to 27.
        for (int i = 0; i < 16; i++) receiver.tsso$markDirtyAt(Host.at(i, 5), false);
        assertEquals(54, host.slotsAt(connector, 40));
        for (int i = 0; i < 17; i++) receiver.tsso$markDirtyAt(Host.at(i, 5), false);
        assertEquals(27, host.slotsAt(connector, 60));
        host.placed(-2, 0);
        assertEquals(54, host.slotsAt(connector, 80));
        // One mark asking for a full rebuild also drops to 27, and a new place event restores 54.
        receiver.tsso$markDirtyAt(Host.at(0, 5), true);
        assertEquals(27, host.slotsAt(connector, 100));
        host.placed(-2, 0);
        assertEquals(54, host.slotsAt(connector, 120));
        // Without new marks the count holds at 54 through tick 300 and falls to 27 by tick 320,
        // when a periodic full rebuild has come due.
        assertEquals(54, host.slotsAt(connector, 300));
        assertEquals(27, host.slotsAt(connector, 320));

        // With nothing cached yet, a placed block brings a full scan.
        Host empty = new Host(false);
        InventoryConnectorBlockEntity lone = empty.connector(0, 0);
        // Having cached nothing, the lone connector answers the event with a full scan that skips
        // the cable, so the count stays 0.
        assertEquals(0, empty.slotsAt(lone, 0));
        empty.cable(-1, 0);
        empty.chest(-2, 0, ChestType.SINGLE);
        empty.placed(-2, 0);
        assertEquals(0, empty.slotsAt(lone, 20));
    }

    @Test
    void staleLinksAndOnlyTrims() {
        Host host = new Host(false);
        InventoryConnectorBlockEntity connector = host.connector(0, 0);
        host.chest(1, 0, ChestType.SINGLE);
        // The adjacent chest plus the chest linked at tick 19 give 54 at tick 20.
        link(connector, host.chest(5, 5, ChestType.SINGLE), 19);
        assertEquals(54, host.slotsAt(connector, 20));
        // Linked at tick 19, it is 41 ticks old at tick 60.
        assertEquals(27, host.slotsAt(connector, 60));

        // Config is one shared instance, so finally resets onlyTrims; with it on, the chest
        // touching the connector is not counted.
        Config.get().onlyTrims = true;
        try {
            Host trims = new Host(false);
            InventoryConnectorBlockEntity only = trims.connector(0, 0);
            trims.chest(1, 0, ChestType.SINGLE);
            assertEquals(0, trims.slotsAt(only, 0));
        } finally {
            Config.get().onlyTrims = false;
        }
    }

    @Test
    void aHandlerThatLoopsBackIsReplacedOnceByTheInfoHandler() {
        Host host = new Host(false);
        InventoryConnectorBlockEntity a = host.connector(0, 0), b = host.connector(10, 10);
        // Each connector links to the other twice, so resolving either handler leads back into
        // itself.
        for (int i = 0; i < 2; i++) {
            link(a, b, 0);
            link(b, a, 0);
        }
        host.slotsAt(b, 0);
        host.slotsAt(a, 0);
        // The loop leaves a with the one InfoHandler.INSTANCE entry, not one per link.
        assertEquals(List.of(InfoHandler.INSTANCE), ((MultiItemHandler) Host.handler(a)).getHandlers());
    }

    /**
     * The supplier looks up from's item handler afresh on each call; time is the tick the link was
     * confirmed, and priority stays 0.
     */
    private static void link(InventoryConnectorBlockEntity to, BlockEntity from, long time) {
        InventoryConnectorBlockEntity.LinkedInv link = new InventoryConnectorBlockEntity.LinkedInv();
        link.handler = () -> LazyOptional.of(() -> Host.handler(from));
        link.time = time;
        to.addLinked(link);
    }
}
