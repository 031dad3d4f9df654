// Stand-in for the game's level accessor type, as block events hand it on.
package net.minecraft.world.level;

public interface LevelAccessor {
}
