/*
 * Keeps an index of the inventory the terminal faces. tsso$scanStorage rebuilds the count, sample
 * and slot maps plus a content fingerprint; it runs when updateItems is set, on the first call, or
 * once 10 ticks have passed. getStacks() and updateServer() can both trigger that scan, and
 * getStacks() rebuilds the shared items map only while tsso$viewDirty is set. Pulls and pushes act
 * on itemHandler directly, then set both flags so the next scan and view rebuild pick up the
 * change. tsso$hasPendingSync exposes those flags to the menu mixin.
 */
package cn.renralia.toms_storage_star_optimized.mixin;

import cn.renralia.toms_storage_star_optimized.api.TerminalDirtyState;

import com.tom.storagemod.block.AbstractStorageTerminalBlock;
import com.tom.storagemod.tile.InventoryCableConnectorBlockEntity;
import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.StoredItemStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Rewrites StorageTerminalBlockEntity inventory scans into a signature-indexed counts map.
 * The GUI reads are preserved; update-time HashMap remaps become one-pass scans and
 * fingerprinting.
 */
@Mixin(StorageTerminalBlockEntity.class)
public abstract class StorageTerminalBlockEntityMixin implements TerminalDirtyState {
    /**
     * Reassigned on every scan to the facing block entity's handler, or to null. The pull and push
     * methods return early while it is null.
     */
    @Shadow private IItemHandler itemHandler;
    /**
     * Shared view returned by getStacks(). It is cleared and refilled only while tsso$viewDirty is
     * set, so callers see the same map instance across calls.
     */
    @Shadow private Map<StoredItemStack, Long> items;
    /**
     * Set by pulls and pushes to force a scan on the next getStacks() or updateServer(),
     * regardless of the 10-tick throttle; every scan clears it.
     */
    @Shadow private boolean updateItems;
    @Shadow private int beaconLevel;

    /**
     * Minimum ticks between throttled scans. After a scan at tick 100, calls at ticks 101 to 109
     * reuse the maps and the call at tick 110 rescans.
     */
    @Unique private static final int TSSO_TERMINAL_REFRESH_INTERVAL = 10;

    // FNV-1a 64-bit constants for content fingerprinting.
    @Unique private static final long TSSO_FNV_OFFSET = 0xcbf29ce484222325L;
    @Unique private static final long TSSO_FNV_PRIME = 0x100000001b3L;

    // Counts keyed by StackSig; samples=representative stack; slotsBySig=all slots of that stack;
    // slotsByItem=all slots of same item (fuzzy search).
    @Unique private final Map<StackSig, Long> tsso$counts = new HashMap<>();
    /**
     * Holds one copy per signature with its count set to 1; getStacks() pairs it with the summed
     * count.
     */
    @Unique private final Map<StackSig, ItemStack> tsso$samples = new HashMap<>();
    /**
     * Slot lists are filled in ascending slot order during a scan. They may name slots whose
     * contents changed since then, so pulls re-check each slot before extracting.
     */
    @Unique private final Map<StackSig, List<Integer>> tsso$slotsBySig = new HashMap<>();
    @Unique private final Map<Item, List<Integer>> tsso$slotsByItem = new HashMap<>();

    // lastScanTick tracks when counts/samples were populated; viewDirty signals getStacks()
    // must rebuild items; contentFingerprint detects inventory changes between throttled scans.
    @Unique private long tsso$lastScanTick = Long.MIN_VALUE;
    /**
     * Starts true so that the first getStacks() fills items.
     */
    @Unique private boolean tsso$viewDirty = true;
    /**
     * Starts at Long.MIN_VALUE, so the first scan marks the view dirty unless the new fingerprint
     * happens to equal that value.
     */
    @Unique private long tsso$contentFingerprint = Long.MIN_VALUE;

    /**
     * True while a forced scan or a view rebuild is still outstanding; the menu mixin uses it to
     * bypass its sync throttle.
     */
    @Override
    @Unique
    public boolean tsso$hasPendingSync() {
        return updateItems || tsso$viewDirty;
    }

    /**
     * @reason Read counts/samples map instead of rebuilding items each call.
     */
    @Overwrite(remap = false)
    public Map<StoredItemStack, Long> getStacks() {
        // The cast through Object is needed because the mixin class is not declared as a
        // StorageTerminalBlockEntity; at runtime, this is the target instance.
        StorageTerminalBlockEntity self = (StorageTerminalBlockEntity)(Object)this;
        Level level = self.m_58904_();
        // Without a level no scan runs, and the last items map is returned as it is.
        if (level != null) {
            long time = level.m_46467_();
            if (this.updateItems || this.tsso$lastScanTick == Long.MIN_VALUE
                    || time - this.tsso$lastScanTick >= TSSO_TERMINAL_REFRESH_INTERVAL) {
                tsso$scanStorage(level, self.m_58899_());
            }
        }
        // Rebuild items only when viewDirty (new stacks/counts); reuse otherwise.
        if (this.tsso$viewDirty) {
            // Each entry uses a copy of the one-count sample together with the summed count, for
            // both the StoredItemStack and the map value. Signatures that lack a sample are
            // skipped.
            items.clear();
            for (Map.Entry<StackSig, Long> e : tsso$counts.entrySet()) {
                ItemStack sample = tsso$samples.get(e.getKey());
                if (sample == null) continue;
                items.put(new StoredItemStack(sample.m_41777_(), e.getValue()), e.getValue());
            }
            this.tsso$viewDirty = false;
        }
        return items;
    }

    /**
     * @reason signature-indexed slot lookup instead of itemHandler.getSlots() sweep.
     */
    @Overwrite(remap = false)
    public StoredItemStack pullStack(StoredItemStack stack, long max) {
        // Returns null when nothing is requested, when there is no handler, or when no matching
        // item could be pulled.
        if(stack == null || itemHandler == null || max <= 0)return null;
        ItemStack st = stack.getStack();
        StoredItemStack ret = null;
        // Reduces slot iterations when the handler holds many empty slots.
        List<Integer> slots = tsso$slotsBySig.get(StackSig.of(st));
        // A signature that was in no slot at the last scan yields an empty list, which sends the
        // pull straight to the full-sweep fallback.
        if (slots == null) slots = List.of();
        // Iterate slots from last to first.
        for (int p = slots.size() - 1; p >= 0; p--) {
            int i = slots.get(p);
            ItemStack s = itemHandler.getStackInSlot(i);
            // The slot may have changed since the scan, so each indexed slot is re-checked with
            // ItemStack.m_150942_ before extraction.
            if(!ItemStack.m_150942_(s, st))continue;
            // extractItem receives the remaining amount, and each pulled count is subtracted. For
            // example, max 64 with slots holding 40 and 30 pulls 40, then 24, and stops.
            ItemStack pulled = itemHandler.extractItem(i, (int)max, false);
            if(pulled.m_41619_())continue;
            if(ret == null)ret = new StoredItemStack(pulled);
            else ret.grow(pulled.m_41613_());
            max -= pulled.m_41613_();
            if(max < 1)break;
        }
        // The full sweep runs only when the indexed slots gave nothing; a partial pull from the
        // indexed slots is returned without it.
        if (ret == null) ret = tsso$pullStackFallback(st, max);
        // Any successful pull forces the next scan and view rebuild.
        if(ret != null) {
            this.updateItems = true;
            this.tsso$viewDirty = true;
        }
        return ret;
    }

    /**
     * @reason item-indexed slot lookup with fuzzy matching (ItemStack.m_41656_).
     */
    @Overwrite(remap = false)
    public StoredItemStack pullStackFuzzy(StoredItemStack stack, long max) {
        if(stack == null || itemHandler == null || max <= 0)return null;
        ItemStack st = stack.getStack();
        StoredItemStack ret = null;
        // The index is keyed by Item alone, so slots holding that item with any tag are candidates
        // for the fuzzy checks below.
        List<Integer> slots = tsso$slotsByItem.get(st.m_41720_());
        if (slots == null) slots = List.of();
        for (int p = slots.size() - 1; p >= 0; p--) {
            int i = slots.get(p);
            ItemStack s = itemHandler.getStackInSlot(i);
            if(!ItemStack.m_41656_(s, st)) continue;
            if(!ItemStack.m_150942_(s, st) && s.m_41793_()) continue;
            ItemStack pulled = itemHandler.extractItem(i, (int)max, false);
            if(pulled.m_41619_())continue;
            if(ret == null)ret = new StoredItemStack(pulled);
            else ret.grow(pulled.m_41613_());
            max -= pulled.m_41613_();
            if(max < 1)break;
        }
        // As in pullStack, the sweep runs only when the item-indexed slots yielded nothing.
        if (ret == null) ret = tsso$pullStackFallbackFuzzy(st, max);
        if(ret != null) {
            this.updateItems = true;
            this.tsso$viewDirty = true;
        }
        return ret;
    }

    /**
     * @param st sample stack to match against.
     * @param max remaining pull amount.
     */
    @Unique
    private StoredItemStack tsso$pullStackFallback(ItemStack st, long max) {
        StoredItemStack ret = null;
        // Sweeps every slot of the current handler from the highest index down, the same order the
        // indexed loop uses, so it also finds stacks that arrived after the last scan.
        for(int i = itemHandler.getSlots() - 1; i >= 0; i--) {
            ItemStack s = itemHandler.getStackInSlot(i);
            if(!ItemStack.m_150942_(s, st))continue;
            ItemStack pulled = itemHandler.extractItem(i, (int)max, false);
            if(pulled.m_41619_())continue;
            if(ret == null)ret = new StoredItemStack(pulled);
            else ret.grow(pulled.m_41613_());
            max -= pulled.m_41613_();
            if(max < 1)break;
        }
        return ret;
    }

    @Unique
    private StoredItemStack tsso$pullStackFallbackFuzzy(ItemStack st, long max) {
        StoredItemStack ret = null;
        for(int i = itemHandler.getSlots() - 1; i >= 0; i--) {
            ItemStack s = itemHandler.getStackInSlot(i);
            // Fuzzy match: same item; differing tags only when m_41793_() is false.
            if(!ItemStack.m_41656_(s, st)) continue;
            if(!ItemStack.m_150942_(s, st) && s.m_41793_()) continue;
            ItemStack pulled = itemHandler.extractItem(i, (int)max, false);
            if(pulled.m_41619_())continue;
            if(ret == null)ret = new StoredItemStack(pulled);
            else ret.grow(pulled.m_41613_());
            max -= pulled.m_41613_();
            if(max < 1)break;
        }
        return ret;
    }

    // Invalidate on push so next getStacks() includes the new stack.
    @Overwrite(remap = false)
    public StoredItemStack pushStack(StoredItemStack stack) {
        // Without a handler, the whole stack is handed back unchanged.
        if(stack == null || itemHandler == null)return stack;
        // insertItemStacked is called with simulate set to false, so the items are actually moved
        // here.
        ItemStack inserted = ItemHandlerHelper.insertItemStacked(itemHandler, stack.getActualStack(), false);
        // Both flags are set even when nothing fit, so the next read rescans.
        this.updateItems = true;
        this.tsso$viewDirty = true;
        // Null means everything fit; otherwise the remainder is wrapped and returned to the
        // caller.
        if(inserted.m_41619_())return null;
        return new StoredItemStack(inserted);
    }

    /**
     * @reason Optimized inventory scanning with Signature-Indexed Counts-Map architecture.
     */
    @Overwrite(remap = false)
    public void updateServer() {
        StorageTerminalBlockEntity self = (StorageTerminalBlockEntity)(Object)this;
        Level level = self.m_58904_();
        if(level == null)return;
        BlockPos worldPosition = self.m_58899_();
        
        long time = level.m_46467_();
        // Uses the same throttle as getStacks(). Whichever of the two runs first once the interval
        // has passed does the scan and resets tsso$lastScanTick.
        if (this.updateItems || tsso$lastScanTick == Long.MIN_VALUE || time - tsso$lastScanTick >= TSSO_TERMINAL_REFRESH_INTERVAL) {
            tsso$scanStorage(level, worldPosition);
        }

        // The beacon level is recomputed only on ticks where time % 40 == 5, such as 5, 45 and 85.
        if (time % 40 == 5) {
            // Takes the largest calcBeaconLevel among positions holding Blocks.f_50273_ in a box
            // around the terminal, built with m_82400_(8). The result is -1 when no position
            // qualifies.
            beaconLevel = BlockPos.m_121921_(new AABB(worldPosition)
                .m_82400_(8))
                .mapToInt(pos -> {
                    if (level.m_46749_(pos)) {
                        BlockState state = level.m_8055_(pos);
                        if (state.m_60713_(Blocks.f_50273_)) {
                            return InventoryCableConnectorBlockEntity.calcBeaconLevel(level, pos.m_123341_(), 
                                    pos.m_123342_(), pos.m_123343_());
                        }
                    }
                    // Positions for which m_46749_ is false, or that hold another block,
                    // contribute -1.
                    return -1;
                }).max().orElse(-1);
        }
    }

    @Unique
    private void tsso$scanStorage(Level level, BlockPos worldPosition) {
        // The neighbour to scan lies in the FACING direction, replaced by UP or DOWN when
        // TERMINAL_POS says so.
        BlockState state = level.m_8055_(worldPosition);
        Direction side = state.m_61143_(AbstractStorageTerminalBlock.FACING);
        AbstractStorageTerminalBlock.TerminalPos terminalPos = state.m_61143_(AbstractStorageTerminalBlock.TERMINAL_POS);
        if(terminalPos == AbstractStorageTerminalBlock.TerminalPos.UP)side = Direction.UP;
        if(terminalPos == AbstractStorageTerminalBlock.TerminalPos.DOWN)side = Direction.DOWN;

        BlockEntity invTile = level.m_7702_(worldPosition.m_121945_(side));
        // All four maps are cleared before reading, so a missing neighbour or handler leaves them
        // empty rather than stale.
        tsso$counts.clear();
        tsso$samples.clear();
        tsso$slotsBySig.clear();
        tsso$slotsByItem.clear();

        // Starts at the FNV offset basis; stays there when no handler is found.
        long fingerprint = TSSO_FNV_OFFSET;

        if (invTile != null) {
            // The capability is requested for the face given by side.m_122424_().
            LazyOptional<IItemHandler> lazyHandler = invTile.getCapability(ForgeCapabilities.ITEM_HANDLER, side.m_122424_());
            itemHandler = lazyHandler.orElse(null);
            if (itemHandler != null) {
                int slots = itemHandler.getSlots();
                // Mixing in the slot count makes a resize change the fingerprint, even when the
                // filled slots stay the same.
                fingerprint = (fingerprint ^ slots) * TSSO_FNV_PRIME;
                for(int i = 0; i < slots; i++) {
                    ItemStack slotStack = itemHandler.getStackInSlot(i);
                    // Empty slots are neither indexed nor fingerprinted.
                    if(slotStack.m_41619_()) continue;
                    StackSig sig = StackSig.of(slotStack);
                    // Counts are summed per signature; two slots of the same stack holding 64 and
                    // 10 give 74.
                    tsso$counts.merge(sig, (long)slotStack.m_41613_(), Long::sum);
                    // Only the first slot of a signature supplies the sample.
                    tsso$samples.computeIfAbsent(sig, k -> { ItemStack c = slotStack.m_41777_(); c.m_41764_(1); return c; });
                    tsso$slotsBySig.computeIfAbsent(sig, k -> new ArrayList<>()).add(i);
                    tsso$slotsByItem.computeIfAbsent(slotStack.m_41720_(), k -> new ArrayList<>()).add(i);
                    // Each filled slot folds its signature hash, its index multiplied by a
                    // constant, and its count into the fingerprint. Moving, adding or changing a
                    // stack therefore normally alters the result.
                    long part = ((long)sig.hashCode() << 32) ^ (i * 1315423911L) ^ slotStack.m_41613_();
                    fingerprint = (fingerprint ^ part) * TSSO_FNV_PRIME;
                }
            }
        } else {
            itemHandler = null;
        }

        // Only a changed fingerprint marks the view dirty. An unchanged scan leaves items as
        // built, which keeps getStacks() cheap.
        if (fingerprint != tsso$contentFingerprint) {
            tsso$contentFingerprint = fingerprint;
            tsso$viewDirty = true;
        }

        // updateItems is cleared so that a forced scan runs only once, and the scan time is
        // recorded for the throttle.
        this.updateItems = false;
        this.tsso$lastScanTick = level.m_46467_();
    }

    /**
     * Item and tag key used to group matching stacks; the hash combines both.
     */
    @Unique
    private static final class StackSig {
        private final Item item;
        private final CompoundTag tag;
        private final int hash;

        private StackSig(Item item, CompoundTag tag) {
            this.item = item;
            this.tag = tag;
            // The hash is computed once at construction. It agrees with equals, because equal
            // signatures share the item instance and have equal tags.
            this.hash = 31 * item.hashCode() + (tag == null ? 0 : tag.hashCode());
        }

        private static StackSig of(ItemStack s) {
            // Stacks for which m_41782_() is false get a null tag, so such stacks of the same item
            // are equal to each other.
            return new StackSig(s.m_41720_(), s.m_41782_() ? s.m_41783_() : null);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof StackSig o)) return false;
            // Items are compared by identity and tags with Objects.equals.
            return this.item == o.item && Objects.equals(this.tag, o.tag);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }
    }
}
