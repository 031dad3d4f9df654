// Stand-in for the storage mod's combined inventory; the mod's mixin overwrites its slot methods,
// add, refresh and clear, so their bodies here stay the shortest.
package com.tom.storagemod.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public class MultiItemHandler implements IItemHandler {
    private List<LazyOptional<IItemHandler>> handlers = new ArrayList<>();
    private List<ItemStack[]> dupDetector = new ArrayList<>();
    private int[] invSizes = new int[0];
    private int invSize;
    private boolean calling;

    public List<LazyOptional<IItemHandler>> getHandlers() {
        return handlers;
    }

    public boolean contains(Object o) {
        return handlers.contains(o);
    }

    public void add(LazyOptional<IItemHandler> e) {
        handlers.add(e);
    }

    public void refresh() {
    }

    public void clear() {
        handlers.clear();
    }

    /**
     * invSize is never set in this stub, so this gives 0 unless the mixin replaces the method,
     * whereas the storage mod's own class counts the slots of the handlers it combines.
     */
    @Override public int getSlots() { return invSize; }
    @Override public ItemStack getStackInSlot(int slot) { return ItemStack.f_41583_; }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.f_41583_; }
    @Override public int getSlotLimit(int slot) { return 0; }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
}
