// Stand-in for the storage mod's rule of which blocks a network connects to: those with a block entity.
package com.tom.storagemod.util;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;

public class InventoryConnectorConfigUtil {
    public static boolean canConnect(Block block) {
        return block instanceof EntityBlock;
    }
}
