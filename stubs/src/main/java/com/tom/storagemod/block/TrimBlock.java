// Stand-in for the storage mod's trim block.
package com.tom.storagemod.block;

import net.minecraft.world.level.block.Block;

public class TrimBlock extends Block implements ITrim {
}
