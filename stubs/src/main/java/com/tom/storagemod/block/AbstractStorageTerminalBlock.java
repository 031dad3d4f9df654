// Stand-in for the storage mod's terminal block: which way it faces, and whether it looks up or down.
package com.tom.storagemod.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class AbstractStorageTerminalBlock extends Block {
    public static final Property<Direction> FACING = new Property<>();
    public static final Property<TerminalPos> TERMINAL_POS = new Property<>();

    public enum TerminalPos {
        CENTER, UP, DOWN
    }
}
