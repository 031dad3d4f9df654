// Stand-in for the game's block entity, with the mod loader's capability lookup.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity {
    private Level level;
    private BlockPos worldPosition;

    public void setLevel(Level level, BlockPos pos) {
        this.level = level;
        this.worldPosition = pos;
    }

    public Level m_58904_() {
        return level;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    /**
     * This always gives empty, whereas the mod loader's block entity also answers from
     * capabilities attached to it.
     */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return LazyOptional.empty();
    }
}
