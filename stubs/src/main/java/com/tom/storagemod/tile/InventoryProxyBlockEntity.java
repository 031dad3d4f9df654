// Stand-in for the storage mod's inventory proxy type.
package com.tom.storagemod.tile;

import net.minecraft.world.level.block.entity.BlockEntity;

public class InventoryProxyBlockEntity extends BlockEntity {
}
