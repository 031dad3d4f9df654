// Stand-in for the game's item stack: an item, a count and an optional tag.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final CompoundTag tag;

    public ItemStack(Item item, int count) {
        this(item, count, null);
    }

    public ItemStack(Item item, int count, CompoundTag tag) {
        this.item = item;
        this.count = count;
        this.tag = tag;
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    /**
     * The copy shares this stack's tag object and is made even when this stack is empty. The
     * game's copy gives the empty stack for an empty one and copies the tag.
     */
    public ItemStack m_41777_() {
        return new ItemStack(item, count, tag);
    }

    public Item m_41720_() {
        return item;
    }

    public boolean m_41782_() {
        return tag != null && !tag.isEmpty();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.item == b.item && Objects.equals(a.tag, b.tag);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.item == b.item;
    }

    public boolean m_41793_() {
        return tag != null && tag.containsKey("Enchantments");
    }

    @Override
    public String toString() {
        return count + " " + item + (m_41782_() ? " " + tag : "");
    }
}
