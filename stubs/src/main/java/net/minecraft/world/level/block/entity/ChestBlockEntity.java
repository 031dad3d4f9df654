// Stand-in for the game's chest block entity: 27 slots; its item handler serves both halves of a
// double chest as one inventory, the left half's slots first.
package net.minecraft.world.level.block.entity;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class ChestBlockEntity extends BlockEntity {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.f_41583_));

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A new handler is built on every call, and nothing checks whether the chest was removed.
        // The mod loader's chest keeps one lazy handler in a field and gives none once the chest
        // is removed.
        if (cap != ForgeCapabilities.ITEM_HANDLER) return super.getCapability(cap, side);
        List<ItemStack> slots = items;
        BlockState state = m_58904_().m_8055_(m_58899_());
        ChestType type = state.m_61143_(ChestBlock.f_51479_);
        if (type != ChestType.SINGLE
                && m_58904_().m_7702_(m_58899_().m_121945_(ChestBlock.m_51584_(state))) instanceof ChestBlockEntity other) {
            List<ItemStack> a = type == ChestType.LEFT ? items : other.items;
            List<ItemStack> b = type == ChestType.LEFT ? other.items : items;
            slots = new AbstractList<>() {
                @Override
                public ItemStack get(int i) {
                    return i < a.size() ? a.get(i) : b.get(i - a.size());
                }

                @Override
                public ItemStack set(int i, ItemStack stack) {
                    return i < a.size() ? a.set(i, stack) : b.set(i - a.size(), stack);
                }

                @Override
                public int size() {
                    return a.size() + b.size();
                }
            };
        }
        IItemHandler handler = new ItemStackHandler(slots);
        return (LazyOptional<T>) LazyOptional.of(() -> handler);
    }
}
