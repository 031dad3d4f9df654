/*
 * Immutable value pairing a block position with a side direction.
 */
package cn.renralia.toms_storage_star_optimized.opt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record CachedInv(BlockPos pos, Direction side) {
}
