// Stand-in for the storage mod's inventory connector: it combines the inventories of its network,
// scanned or linked, and serves them as its own item handler. The mod's mixin overwrites
// updateServer, so its body here stays the shortest.
package com.tom.storagemod.tile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.tom.storagemod.util.MultiItemHandler;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public class InventoryConnectorBlockEntity extends BlockEntity {
    private MultiItemHandler handlers = new MultiItemHandler();
    private List<LinkedInv> linkedInvs = new ArrayList<>();

    public void updateServer() {
    }

    public void addLinked(LinkedInv inv) {
        linkedInvs.add(inv);
    }

    public void unLink(LinkedInv inv) {
        linkedInvs.remove(inv);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap != ForgeCapabilities.ITEM_HANDLER) return super.getCapability(cap, side);
        return (LazyOptional<T>) LazyOptional.of(() -> handlers);
    }

    /** An inventory linked from afar, last confirmed at time; higher priority comes first. */
    public static class LinkedInv implements Comparable<LinkedInv> {
        public Supplier<LazyOptional<IItemHandler>> handler;
        public long time;
        public int priority;

        @Override
        public int compareTo(LinkedInv o) {
            return Integer.compare(o.priority, priority);
        }
    }
}
