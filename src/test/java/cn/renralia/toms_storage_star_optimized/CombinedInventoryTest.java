/*
 * Checks the item handler that joins several inventories into one run of slots. Slots are numbered
 * handler after handler. Out-of-range and re-entered calls get neutral answers, and empty or
 * repeated handlers are left out. Each MultiItemHandler is filled with add and read only after
 * refresh.
 */
package cn.renralia.toms_storage_star_optimized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import com.tom.storagemod.tile.InventoryConnectorBlockEntity;
import com.tom.storagemod.util.MultiItemHandler;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class CombinedInventoryTest {
    /**
     * Builds n one-item stacks, each of its own Item, so assertSame can tell any two slots apart.
     */
    private static List<ItemStack> stacks(int n) {
        List<ItemStack> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(new ItemStack(new Item("item" + i), 1));
        return list;
    }

    /**
     * Wraps each list in an ItemStackHandler behind a LazyOptional, then refreshes, as every test
     * here does before reading slots.
     */
    @SafeVarargs
    private static MultiItemHandler combined(List<ItemStack>... handlers) {
        MultiItemHandler multi = new MultiItemHandler();
        for (List<ItemStack> h : handlers) multi.add(LazyOptional.of(() -> new ItemStackHandler(h)));
        multi.refresh();
        return multi;
    }

    @Test
    void connectorServesItsChestsAsOneInventory() {
        Host host = new Host(false);
        InventoryConnectorBlockEntity connector = host.connector(0, 0);
        // Two single chests of 27 slots flank the connector, giving 54; the sword in a's first
        // slot shows which chest comes first.
        ChestBlockEntity a = host.chest(1, 0, ChestType.SINGLE), b = host.chest(-1, 0, ChestType.SINGLE);
        a.items.set(0, new ItemStack(Host.SWORD, 1));
        assertEquals(54, host.slotsAt(connector, 0));
        IItemHandler network = Host.handler(connector);
        assertSame(ItemStack.f_41583_, network.insertItem(29, new ItemStack(Host.STONE, 10), false));
        // Global slot 29 falls in the second chest as local slot 29 - 27 = 2; which chest that is
        // comes from whether network slot 0 holds a's sword stack.
        ChestBlockEntity second = network.getStackInSlot(0) == a.items.get(0) ? b : a;
        assertEquals(10, second.items.get(2).m_41613_());
        assertSame(second.items.get(2), network.getStackInSlot(29));
        // Taking 4 of the 10 leaves 6 in the chest's own list, so the combined handler acts on the
        // chest directly.
        assertEquals(4, network.extractItem(29, 4, false).m_41613_());
        assertEquals(6, second.items.get(2).m_41613_());
        assertEquals(64, network.getSlotLimit(29));
    }

    @Test
    void globalSlotsMapToTheRightHandlerAndLocalSlot() {
        List<ItemStack> first = stacks(3), third = stacks(2);
        // Handlers of 3, 0 and 2 slots give 5; the empty one takes no numbers, so global 3 is the
        // third handler's local 0.
        MultiItemHandler multi = combined(first, stacks(0), third);
        assertEquals(5, multi.getSlots());
        assertSame(first.get(2), multi.getStackInSlot(2));
        assertSame(third.get(0), multi.getStackInSlot(3));
        assertSame(third.get(1), multi.getStackInSlot(4));
        // Both -1 and 5 lie just outside 0..4: reads give f_41583_, an insert hands back the very
        // stack given, and limit and validity say none.
        for (int slot : new int[] {-1, 5}) {
            ItemStack stack = new ItemStack(Host.STONE, 1);
            assertSame(ItemStack.f_41583_, multi.getStackInSlot(slot));
            assertSame(stack, multi.insertItem(slot, stack, false));
            assertSame(ItemStack.f_41583_, multi.extractItem(slot, 1, false));
            assertEquals(0, multi.getSlotLimit(slot));
            assertFalse(multi.isItemValid(slot, stack));
        }
    }

    @Test
    void reentryGetsNeutralAnswers() {
        MultiItemHandler multi = new MultiItemHandler();
        // Every method here calls back into multi, so without a re-entry guard each call would
        // recurse until the stack overflowed; the inner call must get the out-of-range answers.
        multi.add(LazyOptional.of(() -> new ItemStackHandler(stacks(1)) {
            @Override public ItemStack getStackInSlot(int slot) { return multi.getStackInSlot(slot); }
            @Override public ItemStack insertItem(int slot, ItemStack s, boolean sim) { return multi.insertItem(slot, s, sim); }
            @Override public ItemStack extractItem(int slot, int n, boolean sim) { return multi.extractItem(slot, n, sim); }
            @Override public int getSlotLimit(int slot) { return multi.getSlotLimit(slot); }
            @Override public boolean isItemValid(int slot, ItemStack s) { return multi.isItemValid(slot, s); }
        }));
        multi.refresh();
        ItemStack stack = new ItemStack(Host.STONE, 1);
        assertSame(ItemStack.f_41583_, multi.getStackInSlot(0));
        assertSame(stack, multi.insertItem(0, stack, false));
        assertSame(ItemStack.f_41583_, multi.extractItem(0, 1, false));
        assertEquals(0, multi.getSlotLimit(0));
        assertFalse(multi.isItemValid(0, stack));
    }

    @Test
    void emptyAndSameStackHandlersAreNotAddedAndClearEmpties() {
        List<ItemStack> shared = stacks(2);
        // Both handlers wrap the same list, so the second is dropped, and the empty LazyOptional
        // adds nothing, leaving one handler of 2 slots.
        MultiItemHandler multi = combined(shared, shared);
        multi.add(LazyOptional.empty());
        multi.refresh();
        assertEquals(1, multi.getHandlers().size());
        assertEquals(2, multi.getSlots());
        // After clear and refresh the count is 0, and slot 0 reads f_41583_ like any out-of-range
        // slot.
        multi.clear();
        multi.refresh();
        assertEquals(0, multi.getSlots());
        assertSame(ItemStack.f_41583_, multi.getStackInSlot(0));
    }
}
