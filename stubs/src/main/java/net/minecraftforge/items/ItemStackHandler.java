// Stand-in for the mod loader's plain slot inventory over a list of stacks, 64 to a slot at most.
package net.minecraftforge.items;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Inventory whose slots are the entries of the given list, with a fixed limit of 64 per slot.
 */
public class ItemStackHandler implements IItemHandler {
    private final List<ItemStack> stacks;

    public ItemStackHandler(List<ItemStack> stacks) {
        this.stacks = stacks;
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        ItemStack have = stacks.get(slot);
        if (stack.m_41619_() || !have.m_41619_() && !ItemStack.m_150942_(have, stack)) return stack;
        // The cap is the fixed 64 alone. Unlike the mod loader's handler, it does not also cap by
        // the item's own maximum stack size.
        int n = Math.min(getSlotLimit(slot) - have.m_41613_(), stack.m_41613_());
        if (n <= 0) return stack;
        if (!simulate) {
            if (have.m_41619_()) {
                have = stack.m_41777_();
                stacks.set(slot, have);
                have.m_41764_(n);
            } else {
                have.m_41764_(have.m_41613_() + n);
            }
        }
        if (n == stack.m_41613_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - n);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack have = stacks.get(slot);
        int n = Math.min(amount, have.m_41613_());
        if (n <= 0) return ItemStack.f_41583_;
        ItemStack out = have.m_41777_();
        out.m_41764_(n);
        if (!simulate) {
            if (n == have.m_41613_()) stacks.set(slot, ItemStack.f_41583_);
            else have.m_41764_(have.m_41613_() - n);
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
