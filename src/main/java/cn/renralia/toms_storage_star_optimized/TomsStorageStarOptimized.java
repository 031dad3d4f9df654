/*
 * Mod entry point: registers the block event listener that marks connector networks dirty.
 */
package cn.renralia.toms_storage_star_optimized;

import cn.renralia.toms_storage_star_optimized.opt.NetworkDirtyEvents;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod("toms_storage_star_optimized")
public class TomsStorageStarOptimized {
    public TomsStorageStarOptimized() {
        MinecraftForge.EVENT_BUS.register(new NetworkDirtyEvents());
    }
}
