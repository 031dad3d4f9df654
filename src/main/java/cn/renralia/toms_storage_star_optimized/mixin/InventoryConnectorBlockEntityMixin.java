/*
 * Replaces the connector's server update with a cached version that walks the block network only
 * when something has marked it dirty. The inventories found by that walk are kept in
 * tsso$cachedInvs, keyed by position. Dirty signals come from tsso$markDirtyAt and from hooks on
 * addLinked and unLink. Every 20 ticks updateServer reads those signals, runs a full or a partial
 * scan, and then rebuilds the shared handlers list from the linked inventories plus the cached
 * ones. tsso$checkHandlers stops a nested handler that leads back to this connector from entering
 * that list. tsso$fullScan and tsso$skipBlocks share the tsso$visited and tsso$queue buffers.
 */
package cn.renralia.toms_storage_star_optimized.mixin;

import cn.renralia.toms_storage_star_optimized.opt.CachedInv;
import cn.renralia.toms_storage_star_optimized.opt.INetworkDirtyReceiver;

import com.tom.storagemod.Config;
import com.tom.storagemod.block.IInventoryCable;
import com.tom.storagemod.block.ITrim;
import com.tom.storagemod.tile.AbstractInventoryCableConnectorBlockEntity;
import com.tom.storagemod.tile.InventoryConnectorBlockEntity;
import com.tom.storagemod.tile.InventoryProxyBlockEntity;
import com.tom.storagemod.util.IProxy;
import com.tom.storagemod.util.InfoHandler;
import com.tom.storagemod.util.InventoryConnectorConfigUtil;
import com.tom.storagemod.util.MultiItemHandler;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryConnectorBlockEntity.class)
public abstract class InventoryConnectorBlockEntityMixin implements INetworkDirtyReceiver {

    @Shadow private MultiItemHandler handlers;
    @Shadow private List<InventoryConnectorBlockEntity.LinkedInv> linkedInvs;

    /**
     * Upper bound on the gap between handler rebuilds: once this many ticks have passed since
     * tsso$lastRebuildTick, the next 20-tick update does a full scan.
     */
    @Unique private static final int TSSO_FORCE_REBUILD_TICKS = 200;
    /**
     * For example, 17 distinct dirty positions send the next update to a full scan, while 16 can
     * still use the partial scan.
     */
    @Unique private static final int TSSO_PARTIAL_SEED_LIMIT = 16; // 脏种子数量超过此值时做全量重建

    /**
     * Positions reported through tsso$markDirtyAt, stored as long keys so the same position is
     * only held once; cleared after every scan.
     */
    @Unique private final LongOpenHashSet tsso$dirtySeeds = new LongOpenHashSet();
    /**
     * Inventories found by scanning, keyed by the long form of their position, each holding the
     * side its capability is read from.
     */
    @Unique private final Long2ObjectOpenHashMap<CachedInv> tsso$cachedInvs = new Long2ObjectOpenHashMap<>();
    /**
     * Scan buffers kept between full scans and cleared at the start of each one, so every run
     * reuses them rather than allocating new ones.
     */
    @Unique private final LongOpenHashSet tsso$visited = new LongOpenHashSet();
    @Unique private final ArrayDeque<BlockPos> tsso$queue = new ArrayDeque<>();
    /**
     * Both start true, so the first update that reaches the dirty check does a full scan.
     */
    @Unique private boolean tsso$networkDirty = true;
    @Unique private boolean tsso$forceFullRebuild = true;
    @Unique private boolean tsso$linkedDirty = true;
    @Unique private long tsso$lastRebuildTick = Long.MIN_VALUE;

    /**
     * With require = 0 the mod still loads if this target is absent. Setting both flags sends a
     * link change through a scan as well as a handler rebuild.
     */
    @Inject(method = "addLinked", at = @At("TAIL"), remap = false, require = 0)
    private void tsso$onAddLinked(InventoryConnectorBlockEntity.LinkedInv inv, CallbackInfo ci) {
        tsso$linkedDirty = true;
        tsso$networkDirty = true;
    }

    @Inject(method = "unLink", at = @At("TAIL"), remap = false, require = 0)
    private void tsso$onUnlink(InventoryConnectorBlockEntity.LinkedInv inv, CallbackInfo ci) {
        tsso$linkedDirty = true;
        tsso$networkDirty = true;
    }

    // ── INetworkDirtyReceiver ──

    @Override
    public void tsso$markDirtyAt(BlockPos pos, boolean requireFullRebuild) {
        tsso$networkDirty = true;
        tsso$forceFullRebuild |= requireFullRebuild;
        tsso$dirtySeeds.add(pos.m_121878_());
    }

    // ── updateServer：缓存感知的重写 ──

    @Overwrite(remap = false)
    public void updateServer() {
        InventoryConnectorBlockEntity self = (InventoryConnectorBlockEntity)(Object)this;
        Level level = self.m_58904_();
        BlockPos worldPosition = self.m_58899_();

        if (level == null) return;
        long time = level.m_46467_();

        // Only times that are a multiple of 20 do any work: at 40 it proceeds, at 41 it returns.
        if (time % 20 != 0) return;

        boolean removedStaleLink = false;
        Iterator<InventoryConnectorBlockEntity.LinkedInv> it = linkedInvs.iterator();
        while (it.hasNext()) {
            InventoryConnectorBlockEntity.LinkedInv inv = it.next();
            // A link expires once it is more than 40 ticks old. For inv.time 100 it survives the
            // check at 140 and is removed at 160.
            if (inv.time + 40L < time) {
                it.remove();
                removedStaleLink = true;
            }
        }
        if (removedStaleLink) tsso$linkedDirty = true;

        // For example, with the last rebuild at 1000, the check at 1200 forces a rescan.
        boolean forcePeriodic = (time - tsso$lastRebuildTick) >= TSSO_FORCE_REBUILD_TICKS;

        // A dirty handler list alone skips scanning and only rebuilds handlers from the current
        // cache.
        if (tsso$networkDirty || tsso$linkedDirty || forcePeriodic) {
            if (tsso$networkDirty || forcePeriodic) {
                // 拓扑变化：优先用局部 partial scan（只重扫脏节点子图），其余情况做全量
                if (tsso$forceFullRebuild
                        || forcePeriodic
                        || tsso$cachedInvs.isEmpty()
                        || tsso$dirtySeeds.isEmpty()
                        || tsso$dirtySeeds.size() > TSSO_PARTIAL_SEED_LIMIT) {
                    tsso$fullScan(level, worldPosition);
                } else {
                    tsso$partialScan(level, worldPosition);
                }
                tsso$networkDirty = false;
                tsso$forceFullRebuild = false;
                tsso$dirtySeeds.clear();
                // The cache just changed, so the handler list must be rebuilt from it in this same
                // update.
                tsso$linkedDirty = true;
            }

            if (tsso$linkedDirty) {
                tsso$rebuildHandlers(level, time);
            }
        }
    }

    // ── handler 重建 + InfoHandler 循环保护 ──

    @Unique
    private void tsso$rebuildHandlers(Level level, long time) {
        handlers.clear();
        if (linkedInvs.size() > 1) Collections.sort(linkedInvs);

        boolean hasInfoHandler = false;

        for (InventoryConnectorBlockEntity.LinkedInv inv : linkedInvs) {
            // Stale links already removed in updateServer are dropped again here with the same
            // 40-tick rule, so nothing expired gets added.
            if (inv.time + 40L < time) continue;
            LazyOptional<IItemHandler> i = inv.handler.get();
            if (i.isPresent()) {
                IItemHandler ihr = IProxy.resolve(i.orElse(null));
                // A multi-handler whose nesting reaches back to this connector's own handlers
                // would make the list contain itself. InfoHandler is added once in its place
                // instead.
                if (ihr instanceof MultiItemHandler ih && tsso$checkHandlers(ih, 0)) {
                    if (!hasInfoHandler && !handlers.contains(InfoHandler.INSTANCE)) {
                        handlers.add(InfoHandler.INSTANCE);
                        hasInfoHandler = true;
                    }
                } else {
                    handlers.add(i);
                }
            }
        }

        for (Iterator<CachedInv> iterator = tsso$cachedInvs.values().iterator(); iterator.hasNext();) {
            CachedInv ci = iterator.next();
            // Entries are checked again against the live world, so a block that lost its block
            // entity or capability since the scan is evicted from the cache here. This also clears
            // stale entries a partial scan did not revisit.
            BlockEntity te = level.m_7702_(ci.pos());
            if (te == null) { iterator.remove(); continue; }
            LazyOptional<IItemHandler> inv = te.getCapability(ForgeCapabilities.ITEM_HANDLER, ci.side());
            if (inv.isPresent()) {
                IItemHandler ihr = IProxy.resolve(inv.orElse(null));
                if (ihr instanceof MultiItemHandler ih && tsso$checkHandlers(ih, 0)) {
                    if (!hasInfoHandler && !handlers.contains(InfoHandler.INSTANCE)) {
                        handlers.add(InfoHandler.INSTANCE);
                        hasInfoHandler = true;
                    }
                } else {
                    handlers.add(inv);
                }
            } else {
                iterator.remove();
            }
        }

        // Runs only after both passes, so the handler sees the complete list.
        handlers.refresh();
        tsso$linkedDirty = false;
        tsso$lastRebuildTick = time;
    }

    // ── 全量扫描：网络拓扑变化时使用 ──

    @Unique
    private int tsso$fullScan(Level level, BlockPos worldPosition) {
        tsso$cachedInvs.clear();

        Config cfg = Config.get();
        final int invRange = cfg.invRange;
        final boolean onlyTrims = cfg.onlyTrims;
        final Set<Block> multiblockInvs = cfg.multiblockInvs;

        tsso$visited.clear();
        tsso$queue.clear();
        tsso$queue.addLast(worldPosition);
        // The connector's own position is marked visited so that neighbours never walk back into
        // it.
        tsso$visited.add(worldPosition.m_121878_());

        while (!tsso$queue.isEmpty()) {
            BlockPos cp = tsso$queue.removeLast();
            for (Direction d : Direction.values()) {
                BlockPos p = cp.m_121945_(d);
                long pl = p.m_121878_();
                if (tsso$visited.contains(pl) || p.m_123331_(worldPosition) >= invRange) continue;
                tsso$visited.add(pl);

                BlockState state = level.m_8055_(p);
                if (state.m_60734_() instanceof ITrim) {
                    tsso$queue.addLast(p);
                } else if (InventoryConnectorConfigUtil.canConnect(state.m_60734_())) {
                    BlockEntity te = level.m_7702_(p);
                    // Other connectors, proxies and cable connectors are never cached. With
                    // onlyTrims set, no inventory is cached in this loop.
                    if (te instanceof InventoryConnectorBlockEntity
                            || te instanceof InventoryProxyBlockEntity
                            || te instanceof AbstractInventoryCableConnectorBlockEntity
                            || te == null || onlyTrims) continue;

                    // The capability is read from the side facing the block the walk came from.
                    LazyOptional<IItemHandler> inv = te.getCapability(ForgeCapabilities.ITEM_HANDLER, d.m_122424_());
                    // For a double chest, the other half is marked visited and only queued, so the
                    // chest is cached once through the half reached first. The pairing needs the
                    // same block, a non-single type different from this half's, and matching
                    // values of the f_51478_ property.
                    if (te instanceof ChestBlockEntity && state.m_60734_() instanceof ChestBlock) {
                        ChestType type = state.m_61143_(ChestBlock.f_51479_);
                        if (type != ChestType.SINGLE) {
                            BlockPos opos = p.m_121945_(ChestBlock.m_51584_(state));
                            BlockState ostate = level.m_8055_(opos);
                            if (state.m_60734_() == ostate.m_60734_()) {
                                ChestType otype = ostate.m_61143_(ChestBlock.f_51479_);
                                if (otype != ChestType.SINGLE && type != otype
                                        && state.m_61143_(ChestBlock.f_51478_) == ostate.m_61143_(ChestBlock.f_51478_)) {
                                    tsso$queue.addLast(opos);
                                    tsso$visited.add(opos.m_121878_());
                                }
                            }
                        }
                    }
                    if (inv.isPresent()) {
                        tsso$cachedInvs.put(pl, new CachedInv(p.m_7949_(), d.m_122424_()));
                        tsso$queue.addLast(p);
                    } else {
                        tsso$cachedInvs.remove(pl);
                    }
                    // Same-block neighbours of a multiblock inventory are marked visited so they
                    // are not cached as separate inventories, but they are still queued and extend
                    // the walk.
                    if (multiblockInvs.contains(state.m_60734_())) {
                        tsso$skipBlocks(level, worldPosition, p, state.m_60734_(), invRange);
                    }
                }
            }
        }

        return tsso$visited.size();
    }

    // ── 局部扫描：少量脏节点时使用，只重扫受影响子图 + 合并缓存 ──
    @Unique
    private int tsso$partialScan(Level level, BlockPos worldPosition) {
        Config cfg = Config.get();
        final int invRange = cfg.invRange;
        final boolean onlyTrims = cfg.onlyTrims;
        final Set<Block> multiblockInvs = cfg.multiblockInvs;

        LongOpenHashSet localVisited = new LongOpenHashSet();
        ArrayDeque<BlockPos> localQueue = new ArrayDeque<>();
        int total = 0;

        // The seed set is copied to a list before the walk starts.
        List<Long> seeds = new ArrayList<>();
        for (long s : tsso$dirtySeeds) seeds.add(s);

        for (long seed : seeds) {
            BlockPos start = BlockPos.m_122022_(seed);
            // A seed at or beyond invRange from the connector is ignored, and so is its part of
            // the network.
            if (start.m_123331_(worldPosition) >= invRange) continue;
            // Each seed starts with empty buffers, so the walks of two nearby seeds may overlap
            // and recheck the same blocks.
            localVisited.clear();
            localQueue.clear();
            // The seed itself is not marked visited. Its own block is only examined if the walk
            // reaches it again from an expanded neighbour.
            localQueue.addLast(start);

            while (!localQueue.isEmpty()) {
                BlockPos cp = localQueue.removeLast();
                for (Direction d : Direction.values()) {
                    BlockPos p = cp.m_121945_(d);
                    long pl = p.m_121878_();
                    if (localVisited.contains(pl) || p.m_123331_(worldPosition) >= invRange) continue;
                    localVisited.add(pl);

                    BlockState state = level.m_8055_(p);
                    // This is not an else branch, so a connectable trim or cable is both expanded
                    // and checked as an inventory below.
                    if (state.m_60734_() instanceof ITrim || state.m_60734_() instanceof IInventoryCable || p.equals(worldPosition)) {
                        localQueue.addLast(p);
                    }
                    if (InventoryConnectorConfigUtil.canConnect(state.m_60734_())) {
                        BlockEntity te = level.m_7702_(p);
                        if (te instanceof InventoryConnectorBlockEntity
                                || te instanceof InventoryProxyBlockEntity
                                || te instanceof AbstractInventoryCableConnectorBlockEntity
                                || te == null || onlyTrims) continue;

                        LazyOptional<IItemHandler> inv = te.getCapability(ForgeCapabilities.ITEM_HANDLER, d.m_122424_());
                        if (inv.isPresent()) {
                            tsso$cachedInvs.put(pl, new CachedInv(p.m_7949_(), d.m_122424_()));
                            localQueue.addLast(p);
                        } else {
                            tsso$cachedInvs.remove(pl);
                        }
                        if (multiblockInvs.contains(state.m_60734_())) {
                            tsso$skipBlocksLocal(level, worldPosition, p, state.m_60734_(), invRange, localVisited, localQueue);
                        }
                    }
                }
            }
            total += localVisited.size();
        }

        return total;
    }

    // ── 多方块容器跳过 ──

    @Unique
    private void tsso$skipBlocks(Level level, BlockPos worldPosition, BlockPos pos, Block block, int invRange) {
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.addLast(pos); tsso$queue.addLast(pos);
        while (!q.isEmpty()) {
            BlockPos cp = q.removeLast();
            for (Direction d : Direction.values()) {
                BlockPos p = cp.m_121945_(d);
                long pl = p.m_121878_();
                if (tsso$visited.contains(pl) || p.m_123331_(worldPosition) >= invRange) continue;
                BlockState state = level.m_8055_(p);
                if (state.m_60734_() == block) {
                    tsso$visited.add(pl);
                    tsso$queue.addLast(p); q.addLast(p);
                }
            }
        }
    }

    @Unique
    private void tsso$skipBlocksLocal(Level level, BlockPos worldPosition, BlockPos pos, Block block, int invRange, LongOpenHashSet visited, ArrayDeque<BlockPos> queue) {
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.addLast(pos); queue.addLast(pos);
        while (!q.isEmpty()) {
            BlockPos cp = q.removeLast();
            for (Direction d : Direction.values()) {
                BlockPos p = cp.m_121945_(d);
                long pl = p.m_121878_();
                if (visited.contains(pl) || p.m_123331_(worldPosition) >= invRange) continue;
                BlockState state = level.m_8055_(p);
                if (state.m_60734_() == block) {
                    visited.add(pl); queue.addLast(p); q.addLast(p);
                }
            }
        }
    }

    // ── 循环保护 ──

    @Unique
    private boolean tsso$checkHandlers(MultiItemHandler ih, int depth) {
        if (depth > 3) return true;
        for (LazyOptional<IItemHandler> lo : ih.getHandlers()) {
            IItemHandler ihr = IProxy.resolve(lo.orElse(null));
            if (ihr == handlers) return true;
            if (ihr instanceof MultiItemHandler mih && tsso$checkHandlers(mih, depth + 1)) return true;
        }
        return false;
    }
}
