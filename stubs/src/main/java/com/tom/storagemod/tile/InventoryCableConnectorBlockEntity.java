// Stand-in for the storage mod's cable connector, for its beacon level computation.
package com.tom.storagemod.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class InventoryCableConnectorBlockEntity extends AbstractInventoryCableConnectorBlockEntity {
    /** The number of full pyramid layers, up to 4, under the beacon at x, y, z. */
    public static int calcBeaconLevel(Level level, int x, int y, int z) {
        for (int layer = 1; layer <= 4; layer++) {
            for (int dx = -layer; dx <= layer; dx++) {
                for (int dz = -layer; dz <= layer; dz++) {
                    if (level.m_8055_(new BlockPos(x + dx, y - layer, z + dz)).m_60713_(Blocks.AIR)) return layer - 1;
                }
            }
        }
        return 4;
    }
}
