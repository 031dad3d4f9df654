// Stand-in for the game's chest block: its type and facing properties and the way to its other half.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

public class ChestBlock extends Block implements EntityBlock {
    public static final Property<ChestType> f_51479_ = new Property<>();
    public static final Property<Direction> f_51478_ = new Property<>();

    /** The direction from this half of a double chest to the other: a left half has it clockwise. */
    public static Direction m_51584_(BlockState state) {
        Direction d = state.m_61143_(f_51478_).clockWise();
        return state.m_61143_(f_51479_) == ChestType.LEFT ? d : d.m_122424_();
    }
}
