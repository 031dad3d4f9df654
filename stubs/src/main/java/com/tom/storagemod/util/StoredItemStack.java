// Stand-in for the storage mod's stored stack: a one-item sample and a count that may pass an int.
package com.tom.storagemod.util;

import net.minecraft.world.item.ItemStack;

public class StoredItemStack {
    private final ItemStack stack;
    private long count;

    public StoredItemStack(ItemStack stack) {
        this(stack, stack.m_41613_());
    }

    public StoredItemStack(ItemStack stack, long count) {
        this.stack = stack.m_41777_();
        this.stack.m_41764_(1);
        this.count = count;
    }

    public ItemStack getStack() {
        return stack;
    }

    public ItemStack getActualStack() {
        ItemStack s = stack.m_41777_();
        s.m_41764_((int) count);
        return s;
    }

    public void grow(long n) {
        count += n;
    }
}
