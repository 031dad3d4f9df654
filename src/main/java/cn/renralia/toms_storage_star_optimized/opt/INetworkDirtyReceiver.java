/*
 * Contract for block entities that accept notice of a changed position, with a full-rebuild flag.
 */
package cn.renralia.toms_storage_star_optimized.opt;

import net.minecraft.core.BlockPos;

public interface INetworkDirtyReceiver {
    void tsso$markDirtyAt(BlockPos changed, boolean requireFullRebuild);
}
