// Stand-in for the game's mark of a block that has a block entity.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
