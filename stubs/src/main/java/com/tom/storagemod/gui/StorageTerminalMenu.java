// Stand-in for the storage mod's terminal menu: each broadcast sends the terminal's stacks to the
// client and records the search they were listed for.
package com.tom.storagemod.gui;

import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.TerminalSyncManager;

import net.minecraft.world.entity.player.Inventory;

public class StorageTerminalMenu {
    protected StorageTerminalBlockEntity te;
    protected Inventory pinv;
    public String search;
    public TerminalSyncManager sync;

    public StorageTerminalMenu(StorageTerminalBlockEntity te, Inventory pinv, String search, TerminalSyncManager sync) {
        this.te = te;
        this.pinv = pinv;
        this.search = search;
        this.sync = sync;
    }

    public void broadcastChanges() {
        if (te == null) return;
        sync.update(te.getStacks());
        te.setLastSearch(search);
    }
}
