// Stand-in for the storage mod's info handler, put where a handler would loop back: no slots.
package com.tom.storagemod.util;

import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.EmptyHandler;

public class InfoHandler {
    public static final LazyOptional<IItemHandler> INSTANCE = LazyOptional.of(() -> EmptyHandler.INSTANCE);
}
