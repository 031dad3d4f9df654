// Stand-in for the storage mod's storage terminal: it lists, pulls and pushes the stacks of the
// inventory it faces. The mod's mixin overwrites those methods and updateServer, so their bodies
// here stay the shortest.
package com.tom.storagemod.tile;

import java.util.HashMap;
import java.util.Map;

import com.tom.storagemod.util.StoredItemStack;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;

public class StorageTerminalBlockEntity extends BlockEntity {
    private IItemHandler itemHandler;
    private Map<StoredItemStack, Long> items = new HashMap<>();
    private boolean updateItems;
    private int beaconLevel;
    private String lastSearch = "";

    public Map<StoredItemStack, Long> getStacks() {
        return items;
    }

    public StoredItemStack pullStack(StoredItemStack stack, long max) {
        return null;
    }

    public StoredItemStack pullStackFuzzy(StoredItemStack stack, long max) {
        return null;
    }

    public StoredItemStack pushStack(StoredItemStack stack) {
        return stack;
    }

    public void updateServer() {
    }

    public int getBeaconLevel() {
        return beaconLevel;
    }

    public String getLastSearch() {
        return lastSearch;
    }

    public void setLastSearch(String search) {
        lastSearch = search;
    }
}
