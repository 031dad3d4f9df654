// Stand-in for the game's block state: a block and its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values = new HashMap<>();

    public BlockState(Block block) {
        this.block = block;
    }

    /**
     * This changes the state in place and returns the same object, whereas the game's states are
     * immutable and setting a value gives another state.
     */
    public <T> BlockState with(Property<T> property, T value) {
        values.put(property, value);
        return this;
    }

    public Block m_60734_() {
        return block;
    }

    @SuppressWarnings("unchecked")
    public <T> T m_61143_(Property<T> property) {
        return (T) values.get(property);
    }

    public boolean m_60713_(Block block) {
        return this.block == block;
    }
}
