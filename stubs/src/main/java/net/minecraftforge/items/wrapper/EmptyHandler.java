// Stand-in for the mod loader's item handler with no slots.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * Inventory with no slots: an insert returns the stack unchanged, and an extract returns
 * ItemStack.f_41583_.
 */
public class EmptyHandler implements IItemHandler {
    public static final IItemHandler INSTANCE = new EmptyHandler();

    @Override public int getSlots() { return 0; }
    @Override public ItemStack getStackInSlot(int slot) { return ItemStack.f_41583_; }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.f_41583_; }
    @Override public int getSlotLimit(int slot) { return 0; }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
}
