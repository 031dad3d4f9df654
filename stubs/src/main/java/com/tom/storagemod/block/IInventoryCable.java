// Stand-in for the storage mod's cable type.
package com.tom.storagemod.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface IInventoryCable {
    /** The positions this cable links to. */
    List<BlockPos> next(Level level, BlockState state, BlockPos pos);
}
