// Stand-in for the storage mod's config, with plain defaults.
package com.tom.storagemod;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;

public class Config {
    private static final Config INSTANCE = new Config();

    /** Squared distance a network reaches from its connector. */
    public int invRange = 256;
    public boolean onlyTrims;
    /** Blocks whose touching neighbours of the same block form one inventory. */
    public Set<Block> multiblockInvs = new HashSet<>();
    /** Leading slots compared to tell one inventory reached twice. */
    public int invDupScanSize = 100;

    public static Config get() {
        return INSTANCE;
    }
}
