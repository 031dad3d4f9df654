// Stand-in for the storage mod's cable block: it links to the neighbouring cables and block entities.
package com.tom.storagemod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class InventoryCableBlock extends Block implements IInventoryCable {
    @Override
    public List<BlockPos> next(Level level, BlockState state, BlockPos pos) {
        List<BlockPos> next = new ArrayList<>();
        for (Direction d : Direction.values()) {
            BlockPos p = pos.m_121945_(d);
            if (level.m_8055_(p).m_60734_() instanceof IInventoryCable || level.m_7702_(p) != null) next.add(p);
        }
        return next;
    }
}
