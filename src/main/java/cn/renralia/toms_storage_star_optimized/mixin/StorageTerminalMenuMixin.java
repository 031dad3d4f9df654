/*
 * Cancels the menu's broadcastChanges() at its head while the server-side terminal is idle, using
 * a next-sync tick kept per menu.
 */
package cn.renralia.toms_storage_star_optimized.mixin;

import cn.renralia.toms_storage_star_optimized.api.TerminalDirtyState;

import com.tom.storagemod.gui.StorageTerminalMenu;
import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.TerminalSyncManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Serverside sync throttle.
 *
 * While the search is unchanged and the terminal has no pending sync, broadcastChanges()
 * runs at most once every TSSO_IDLE_SYNC_INTERVAL ticks. Otherwise it always runs and the
 * next idle broadcast is scheduled TSSO_ACTIVE_SYNC_INTERVAL ticks later.
 */
@Mixin(StorageTerminalMenu.class)
public abstract class StorageTerminalMenuMixin {
    @Shadow protected StorageTerminalBlockEntity te;
    @Shadow protected Inventory pinv;
    @Shadow public String search;
    @Shadow public TerminalSyncManager sync;

    @Unique private static final int TSSO_ACTIVE_SYNC_INTERVAL = 2;
    @Unique private static final int TSSO_IDLE_SYNC_INTERVAL = 8;

    /**
     * Game tick from which the next idle broadcast may run. For example, an idle broadcast at tick
     * 100 sets it to 108, so calls at ticks 101 to 107 are cancelled unless the search changes or
     * the terminal becomes dirty.
     */
    @Unique private long tsso$nextSyncTick;

    @Unique private boolean tsso$firstBroadcast = true;

    /**
     * require = 0 lets the mixin apply without error when no broadcastChanges target is found; in
     * that case nothing is throttled.
     */
    @Inject(
            method = "broadcastChanges",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0)
    private void tsso$throttleBroadcast(CallbackInfo ci) {

        // Only throttle on the server with a terminal attached.
        if (te == null || !(pinv.f_35978_ instanceof ServerPlayer)) {
            return;
        }
        long time = pinv.f_35978_.m_9236_().m_46467_();
        boolean searchChanged = !te.getLastSearch().equals(search);
        // Pending terminal changes are never delayed.
        boolean terminalDirty = te instanceof TerminalDirtyState dirty
                && dirty.tsso$hasPendingSync();
        if (tsso$firstBroadcast) {
            tsso$firstBroadcast = false;
            tsso$nextSyncTick = time + 1; // the first broadcast always goes through.
            return;
        }
        // Skip idle broadcasts until the next sync tick.
        if (!searchChanged && !terminalDirty && time < tsso$nextSyncTick) {
            ci.cancel();
            return;
        }
        // For example, a search change at tick 103 lets the broadcast run and sets the next tick
        // to 105, while an idle broadcast at tick 108 sets it to 116.
        tsso$nextSyncTick = time + (searchChanged || terminalDirty
                ? TSSO_ACTIVE_SYNC_INTERVAL : TSSO_IDLE_SYNC_INTERVAL);
    }
}
