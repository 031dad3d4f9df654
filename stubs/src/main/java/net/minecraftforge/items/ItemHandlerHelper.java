// Stand-in for the mod loader's item handler helper.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Tops up slots holding the same stack first, then fills empty ones; returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) {
                ItemStack have = inventory.getStackInSlot(i);
                if (pass == 0 ? !have.m_41619_() && ItemStack.m_150942_(have, stack) : have.m_41619_()) {
                    stack = inventory.insertItem(i, stack, simulate);
                }
            }
        }
        return stack;
    }
}
