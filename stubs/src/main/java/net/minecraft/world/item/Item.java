// Stand-in for the game's item type.
package net.minecraft.world.item;

public class Item {
    private final String name;
    final int maxStackSize;

    public Item(String name) {
        this(name, 64);
    }

    public Item(String name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
