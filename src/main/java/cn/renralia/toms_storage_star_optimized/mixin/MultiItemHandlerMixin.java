/*
 * Presents a list of item handlers as one continuous slot range. refresh() resolves each
 * LazyOptional once, records each handler's size and a running table of end offsets, and the slot
 * methods use that table to map a global slot to a handler index and a local slot. A lookup first
 * tries the handler used last and the one after it, and only then binary-searches, so walking the
 * slots in order costs constant time per slot. add() only appends handlers, and their slots become
 * reachable after the next refresh(). A shared calling flag makes a re-entrant call return a
 * neutral value instead of recursing.
 */
package cn.renralia.toms_storage_star_optimized.mixin;

import com.tom.storagemod.Config;
import com.tom.storagemod.util.MultiItemHandler;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.EmptyHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(MultiItemHandler.class)
public abstract class MultiItemHandlerMixin {
    /**
     * Wrapped handlers in slot order. add() appends to it and clear() empties it, while refresh()
     * reads it into the arrays below.
     */
    @Shadow private List<LazyOptional<IItemHandler>> handlers;
    /**
     * Snapshots of the first slots of each accepted handler. tsso$checkInv uses them to reject a
     * handler whose stacks are the same objects as an earlier handler's.
     */
    @Shadow private List<ItemStack[]> dupDetector;
    @Shadow private int[] invSizes;
    /**
     * Total slot count from the last refresh(); every slot method first checks the slot against it
     * as an exclusive upper bound.
     */
    @Shadow private int invSize;
    /**
     * Set around each delegated call, so a call that re-enters this handler returns a neutral
     * value instead of recursing.
     */
    @Shadow private boolean calling;

    /**
     * Running end offset for each handler. Sizes 3, 0 and 2 give ends 3, 3 and 5, so handler i
     * owns the slots from the previous end up to, but not including, its own end.
     */
    @Unique private int[] tsso$invEnds = new int[0];
    /**
     * Handlers resolved once in refresh(); an entry is null where its LazyOptional was empty.
     */
    @Unique private IItemHandler[] tsso$resolvedHandlers = new IItemHandler[0];
    /**
     * Last handler found and its first global slot; both are reset to -1 and 0 whenever the table
     * is rebuilt.
     */
    @Unique private int tsso$lastIdx = -1;
    @Unique private int tsso$lastStart = 0;

    /**
     * Returns the index of the handler that owns a global slot, or -1 when the slot is outside 0
     * to invSize. Example with ends 3, 3, 5: slot 3 searches for 4, gets insertion point 2 and
     * returns handler 2. Slot 2 may hit either end equal to 3, and the back-step loop then lands
     * on handler 0.
     */
    @Unique
    private int tsso$findHandlerIndex(int slot) {
        if(slot < 0 || slot >= invSize || tsso$invEnds.length == 0) return -1;
        if(tsso$lastIdx >= 0 && tsso$lastIdx < tsso$invEnds.length) {
            // Fast path: same handler or sequential traversal (index increase)
            int end = tsso$invEnds[tsso$lastIdx];
            if(slot >= tsso$lastStart && slot < end) {
                return tsso$lastIdx;
            }
            // Check the next handler for sequential access
            if(tsso$lastIdx + 1 < tsso$invEnds.length && slot >= end && slot < tsso$invEnds[tsso$lastIdx + 1]) {
                tsso$lastIdx = tsso$lastIdx + 1;
                tsso$lastStart = end;
                return tsso$lastIdx;
            }
        }
        // Fallback to binary search
        // invEnds is cumulative size for each handler. 
        // idx is the first element GREATER than slot.
        int idx = Arrays.binarySearch(tsso$invEnds, slot + 1);
        // On a miss, the insertion point is the first end above slot + 1. That is also the first
        // end above slot, because no end equals slot + 1.
        if (idx < 0) idx = -idx - 1;
        // Empty handlers repeat the previous end; step back to the first handler ending past the slot.
        while (idx > 0 && tsso$invEnds[idx - 1] > slot) idx--;
        if(idx >= tsso$invEnds.length) return -1;
        
        // Caches the match so that the next call for this handler, or for the one after it, skips
        // the search.
        tsso$lastIdx = idx;
        tsso$lastStart = idx == 0 ? 0 : tsso$invEnds[idx - 1];
        return idx;
    }

    /**
     * Converts a global slot to the handler's own index. With ends 3, 3, 5, slot 4 in handler 2
     * becomes 4 - 3 = 1.
     */
    @Unique
    private int tsso$localSlot(int slot, int idx) {
        return idx == 0 ? slot : slot - tsso$invEnds[idx - 1];
    }

    @Unique
    private IItemHandler tsso$getHandler(int idx) {
        if(idx < 0 || idx >= tsso$resolvedHandlers.length) return EmptyHandler.INSTANCE;
        IItemHandler handler = tsso$resolvedHandlers[idx];
        return handler == null ? EmptyHandler.INSTANCE : handler;
    }

    /**
     * Returns the local slot, or -1 for a missing handler. getSlots() is read again here, so it
     * also returns -1 when the handler now reports fewer slots than at the last refresh().
     */
    @Unique
    private int tsso$getValidatedLocalSlot(int slot, int idx) {
        IItemHandler handler = tsso$getHandler(idx);
        if(handler == EmptyHandler.INSTANCE) return -1;
        int localSlot = tsso$localSlot(slot, idx);
        int handlerSlots = handler.getSlots();
        return localSlot >= 0 && localSlot < handlerSlots ? localSlot : -1;
    }

    /**
     * @reason Optimized item handler lookup.
     */
    @Overwrite(remap = false)
    public boolean isItemValid(int slot, ItemStack stack) {
        // Re-entry returns false rather than looping through a wrapped handler that calls back
        // here.
        if(calling) return false;
        if(slot < 0 || slot >= invSize) return false;
        calling = true;
        try {
            int i = tsso$findHandlerIndex(slot);
            IItemHandler handler = tsso$getHandler(i);
            int localSlot = tsso$getValidatedLocalSlot(slot, i);
            return localSlot >= 0 && handler.isItemValid(localSlot, stack);
        } finally {
            calling = false;
        }
    }

    /**
     * @reason Optimized item handler lookup.
     */
    @Overwrite(remap = false)
    public ItemStack insertItem(int slot, ItemStack stack,
            boolean simulate) {
        // Handing back the whole stack reports that nothing was inserted.
        if(calling) return stack;
        if(slot < 0 || slot >= invSize) return stack;
        calling = true;
        try {
            int i = tsso$findHandlerIndex(slot);
            IItemHandler handler = tsso$getHandler(i);
            int localSlot = tsso$getValidatedLocalSlot(slot, i);
            return localSlot >= 0 ? handler.insertItem(localSlot, stack, simulate) : stack;
        } finally {
            calling = false;
        }
    }

    /**
     * @reason Optimized item handler lookup.
     */
    @Overwrite(remap = false)
    public ItemStack getStackInSlot(int slot) {
        // Re-entry and out-of-range slots read as ItemStack.f_41583_.
        if(calling) return ItemStack.f_41583_;
        if(slot < 0 || slot >= invSize) return ItemStack.f_41583_;
        calling = true;
        try {
            int i = tsso$findHandlerIndex(slot);
            IItemHandler handler = tsso$getHandler(i);
            int localSlot = tsso$getValidatedLocalSlot(slot, i);
            return localSlot >= 0 ? handler.getStackInSlot(localSlot) : ItemStack.f_41583_;
        } finally {
            calling = false;
        }
    }

    /**
     * @reason Return cached total slots.
     */
    @Overwrite(remap = false)
    public int getSlots() {
        // Reflects only the last refresh(); handlers added since then are not counted.
        return invSize;
    }

    /**
     * @reason Optimized item handler lookup.
     */
    @Overwrite(remap = false)
    public int getSlotLimit(int slot) {
        // Re-entry, an out-of-range slot or a missing handler all report a limit of 0.
        if(calling) return 0;
        if(slot < 0 || slot >= invSize) return 0;
        calling = true;
        try {
            int i = tsso$findHandlerIndex(slot);
            IItemHandler handler = tsso$getHandler(i);
            int localSlot = tsso$getValidatedLocalSlot(slot, i);
            return localSlot >= 0 ? handler.getSlotLimit(localSlot) : 0;
        } finally {
            calling = false;
        }
    }

    /**
     * @reason Optimized item handler lookup.
     */
    @Overwrite(remap = false)
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if(calling) return ItemStack.f_41583_;
        if(slot < 0 || slot >= invSize) return ItemStack.f_41583_;
        calling = true;
        try {
            int i = tsso$findHandlerIndex(slot);
            IItemHandler handler = tsso$getHandler(i);
            int localSlot = tsso$getValidatedLocalSlot(slot, i);
            return localSlot >= 0 ? handler.extractItem(localSlot, amount, simulate) : ItemStack.f_41583_;
        } finally {
            calling = false;
        }
    }

    /**
     * @reason Populate cumulative slot table for O(log N) lookups.
     */
    @Overwrite(remap = false)
    public void refresh() {
        // Snapshots are dropped here. Duplicate checks in later add() calls therefore compare only
        // against handlers added after this refresh.
        dupDetector.clear();
        // Arrays are reallocated only when the handler count changes; otherwise every entry is
        // overwritten below.
        if(invSizes.length != handlers.size()) invSizes = new int[handlers.size()];
        if(tsso$invEnds.length != handlers.size()) tsso$invEnds = new int[handlers.size()];
        if(tsso$resolvedHandlers.length != handlers.size()) tsso$resolvedHandlers = new IItemHandler[handlers.size()];
        
        invSize = 0;
        for(int i = 0; i < invSizes.length; i++) {
            // Each LazyOptional is resolved only here, and the slot methods then use the stored
            // handler without asking again.
            IItemHandler inv = handlers.get(i).orElse(null);
            tsso$resolvedHandlers[i] = inv;
            if(inv == null) {
                invSizes[i] = 0;
            } else {
                // Negative sizes are clamped to 0 so that the running ends never decrease.
                invSizes[i] = Math.max(inv.getSlots(), 0);
            }
            invSize += invSizes[i];
            tsso$invEnds[i] = invSize;
        }
        // The cached position may point into the old layout, so it is reset.
        tsso$lastIdx = -1;
        tsso$lastStart = 0;
    }

    /**
     * @reason Optimized handler registration.
     */
    @Overwrite(remap = false)
    public void add(LazyOptional<IItemHandler> e) {
        //Only add if there is not already the same instance in this multi-handler
        if(e.map(this::tsso$checkInv).orElse(false)) {
            // An empty LazyOptional maps to nothing and falls back to false, so it is never added.
            handlers.add(e);
        }
    }

    /**
     * Rejects a handler when one of its first invDupScanSize stacks is the very same object, at
     * the same index, as a stack in an earlier snapshot for which m_41619_() is false. An accepted
     * handler then adds its own snapshot.
     */
    @Unique
    private boolean tsso$checkInv(IItemHandler handler) {
        int len = Math.min(Config.get().invDupScanSize, handler.getSlots());
        // A handler with no slots, or a scan size of 0, is accepted without leaving a snapshot.
        if(len == 0) return true;
        ItemStack[] is = new ItemStack[len];
        for(int i = 0; i < len; i++)is[i] = handler.getStackInSlot(i);
        for(ItemStack[] st : dupDetector) {
            int count = Math.min(len, st.length);
            for(int i = 0; i < count; i++) {
                ItemStack item = st[i];
                // This compares identity, not equality, so two handlers exposing the same stack
                // objects are treated as one inventory.
                if(!item.m_41619_() && item == is[i])return false;
            }
        }
        dupDetector.add(is);
        return true;
    }

    /**
     * @reason Reset optimization state.
     */
    @Overwrite(remap = false)
    public void clear() {
        // Unlike refresh(), this also drops the handlers and leaves every table empty. All slot
        // methods then return their neutral value until handlers are added and refresh() runs
        // again.
        invSize = 0;
        handlers.clear();
        dupDetector.clear();
        invSizes = new int[0];
        tsso$invEnds = new int[0];
        tsso$resolvedHandlers = new IItemHandler[0];
        tsso$lastIdx = -1;
        tsso$lastStart = 0;
    }
}
