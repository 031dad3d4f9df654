// Stand-in for the storage mod's proxy handler: one that stands for another handler.
package com.tom.storagemod.util;

import net.minecraftforge.items.IItemHandler;

public interface IProxy {
    IItemHandler get();

    /** The handler a proxy stands for, or the handler itself. */
    static IItemHandler resolve(IItemHandler handler) {
        return handler instanceof IProxy p ? p.get() : handler;
    }
}
