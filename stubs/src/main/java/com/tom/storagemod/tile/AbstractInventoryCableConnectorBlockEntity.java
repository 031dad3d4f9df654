// Stand-in for the storage mod's cable connector type.
package com.tom.storagemod.tile;

import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractInventoryCableConnectorBlockEntity extends BlockEntity {
}
