// Stand-in for the game's level: the block states, block entities and game time of one world.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelAccessor {
    private static final BlockState AIR = new BlockState(Blocks.AIR);

    public final boolean f_46443_;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private long gameTime;

    public Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    /** Places a block with its block entity, or none when be is null. */
    public void setBlock(BlockPos pos, BlockState state, BlockEntity be) {
        states.put(pos, state);
        blockEntities.remove(pos);
        if (be != null) {
            be.setLevel(this, pos);
            blockEntities.put(pos, be);
        }
    }

    public void removeBlock(BlockPos pos) {
        states.remove(pos);
        blockEntities.remove(pos);
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public BlockState m_8055_(BlockPos pos) {
        return states.getOrDefault(pos, AIR);
    }

    public long m_46467_() {
        return gameTime;
    }

    /** The whole of this world stays loaded. */
    public boolean m_46749_(BlockPos pos) {
        return true;
    }
}
