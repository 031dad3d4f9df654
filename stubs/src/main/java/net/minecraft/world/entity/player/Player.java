// Stand-in for the game's player, in the level it stands in.
package net.minecraft.world.entity.player;

import net.minecraft.world.level.Level;

public class Player {
    private final Level level;

    public Player(Level level) {
        this.level = level;
    }

    public Level m_9236_() {
        return level;
    }
}
