// Stand-in for the game's block registry: air and the beacon.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block();
    public static final Block f_50273_ = new Block();
}
