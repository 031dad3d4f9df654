// Stand-in for the game's compound tag: named values, equal when their contents are.
package net.minecraft.nbt;

import java.util.TreeMap;

public class CompoundTag extends TreeMap<String, Object> {
}
