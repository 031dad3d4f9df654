/*
 * Test fixture that builds a one-layer world at y = 0 of connectors, trims, cables and chests. It
 * posts place and break events on the Forge bus and runs a connector's update at a chosen game
 * time. Loading the class runs the mod constructor once, which registers the dirty-marking
 * listener for every test using Host.
 */
package cn.renralia.toms_storage_star_optimized;

import com.tom.storagemod.block.InventoryCableBlock;
import com.tom.storagemod.block.TrimBlock;
import com.tom.storagemod.tile.InventoryConnectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.items.IItemHandler;

/**
 * Plays the host for the tests: the mod loader constructs the @Mod class once, and each test builds
 * its own small world (at y = 0) and posts its block events on the bus.
 */
final class Host {
    static {
        new TomsStorageStarOptimized();
    }

    /**
     * All chests share this one ChestBlock, and every test shares the two items.
     */
    static final ChestBlock CHEST = new ChestBlock();
    static final Item STONE = new Item("stone"), SWORD = new Item("sword");

    final Level level;

    Host(boolean clientSide) {
        level = new Level(clientSide);
    }

    static BlockPos at(int x, int z) {
        return new BlockPos(x, 0, z);
    }

    <T extends BlockEntity> T put(int x, int z, Block block, T be) {
        // A null block entity leaves a bare block, as trims and cables use.
        level.setBlock(at(x, z), new BlockState(block), be);
        return be;
    }

    InventoryConnectorBlockEntity connector(int x, int z) {
        return put(x, z, new Block(), new InventoryConnectorBlockEntity());
    }

    void trims(int x0, int x1, int z) {
        for (int x = x0; x <= x1; x++) put(x, z, new TrimBlock(), null);
    }

    void cable(int x, int z) {
        put(x, z, new InventoryCableBlock(), null);
    }

    ChestBlockEntity chest(int x, int z, ChestType type) {
        ChestBlockEntity chest = new ChestBlockEntity();
        level.setBlock(at(x, z), new BlockState(CHEST).with(ChestBlock.f_51479_, type).with(ChestBlock.f_51478_, Direction.NORTH), chest);
        return chest;
    }

    void placed(int x, int z) {
        // Callers set the block first, since the event carries the state read back from the level
        // at that position.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, at(x, z), level.m_8055_(at(x, z))));
    }

    void broken(int x, int z) {
        // The break event goes out while the block is still in place, so listeners see its state;
        // only then is it removed.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, at(x, z), level.m_8055_(at(x, z)), new ServerPlayer(level)));
        level.removeBlock(at(x, z));
    }

    /** Runs the connector's update at the given tick and returns its combined slot count. */
    int slotsAt(InventoryConnectorBlockEntity connector, long time) {
        // The time is set before the update, since results depend on it, as NetworkTest's readings
        // at ticks 300 and 320 show.
        level.setGameTime(time);
        connector.updateServer();
        return handler(connector).getSlots();
    }

    static IItemHandler handler(BlockEntity be) {
        // Reads the item handler on the top face; orElse(null) gives null where none is offered.
        return be.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null);
    }
}
