// Stand-in for the game's block type.
package net.minecraft.world.level.block;

public class Block {
}
