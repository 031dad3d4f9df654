/*
 * Listens to Forge block place and break events and starts a dirty propagation from the affected
 * position when the block is network relevant. Placement passes false for the rebuild flag and
 * breaking passes true, so only removals ask receivers for a full rebuild.
 */
package cn.renralia.toms_storage_star_optimized.opt;

import com.tom.storagemod.block.IInventoryCable;
import com.tom.storagemod.block.ITrim;
import com.tom.storagemod.util.InventoryConnectorConfigUtil;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class NetworkDirtyEvents {
    /**
     * Relevant means an IInventoryCable, an ITrim, or any block that
     * InventoryConnectorConfigUtil.canConnect accepts.
     */
    private boolean isNetworkRelevant(Block block) {
        return block instanceof IInventoryCable ||
                block instanceof ITrim ||
                InventoryConnectorConfigUtil.canConnect(block);
    }

    @SubscribeEvent
    public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only accessors that are real Level instances are handled; other level types skip
        // propagation.
        if (event.getLevel() instanceof Level level) {
            BlockState st = event.getPlacedBlock();
            if (isNetworkRelevant(st.m_60734_())) {
                NetworkDirtyPropagation.markConnectedNetworksDirty(level, event.getPos(), false);
            }
        }
    }

    @SubscribeEvent
    public void onBlockBroken(BlockEvent.BreakEvent event) {
        // The level here is taken from the breaking player, not from the event.
        Level level = event.getPlayer().m_9236_();
        BlockState st = event.getState();
        if (isNetworkRelevant(st.m_60734_())) {
            NetworkDirtyPropagation.markConnectedNetworksDirty(level, event.getPos(), true);
        }
    }
}
