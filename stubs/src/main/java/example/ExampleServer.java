// The example: plays the host's part (the game, the mod loader and the storage mod, all stand-ins)
// around the mod, on a small world, and prints what came back.
package example;

import java.util.List;
import java.util.Map;

import cn.renralia.toms_storage_star_optimized.TomsStorageStarOptimized;
import cn.renralia.toms_storage_star_optimized.api.TerminalDirtyState;
import cn.renralia.toms_storage_star_optimized.opt.INetworkDirtyReceiver;

import com.tom.storagemod.block.AbstractStorageTerminalBlock;
import com.tom.storagemod.block.TrimBlock;
import com.tom.storagemod.gui.StorageTerminalMenu;
import com.tom.storagemod.tile.InventoryConnectorBlockEntity;
import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.StoredItemStack;
import com.tom.storagemod.util.TerminalSyncManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.items.IItemHandler;

public class ExampleServer {
    static final ChestBlock CHEST = new ChestBlock();
    static final Item STONE = new Item("stone"), SWORD = new Item("sword");

    public static void main(String[] args) {
        // The mod loader constructs the @Mod class; loading the targets applies the mixins.
        new TomsStorageStarOptimized();
        Level level = new Level(false);
        InventoryConnectorBlockEntity connector = new InventoryConnectorBlockEntity();
        StorageTerminalBlockEntity terminal = new StorageTerminalBlockEntity();
        System.out.println("start: connector is INetworkDirtyReceiver " + (connector instanceof INetworkDirtyReceiver)
                + ", terminal is TerminalDirtyState " + ((Object) terminal instanceof TerminalDirtyState));

        // A connector at the origin, trims eastwards, a chest and a double chest beside them, and a
        // terminal on top of the connector looking down into it.
        level.setBlock(new BlockPos(0, 64, 0), new BlockState(new Block()), connector);
        for (int x = 1; x <= 5; x++) level.setBlock(new BlockPos(x, 64, 0), new BlockState(new TrimBlock()), null);
        ChestBlockEntity single = chest(level, new BlockPos(1, 64, 1), ChestType.SINGLE);
        ChestBlockEntity left = chest(level, new BlockPos(3, 64, 1), ChestType.LEFT);
        chest(level, new BlockPos(4, 64, 1), ChestType.RIGHT);
        level.setBlock(new BlockPos(0, 65, 0), new BlockState(new Block()).with(AbstractStorageTerminalBlock.FACING, Direction.NORTH)
                .with(AbstractStorageTerminalBlock.TERMINAL_POS, AbstractStorageTerminalBlock.TerminalPos.DOWN), terminal);
        IItemHandler network = connector.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null);
        tick(level, 0, connector, terminal);
        System.out.println("network: " + network.getSlots() + " slots at tick 0");

        // The combined inventory maps a global slot to a chest's own slot.
        network.insertItem(30, new ItemStack(STONE, 20), false);
        for (ChestBlockEntity c : List.of(single, left, (ChestBlockEntity) level.m_7702_(new BlockPos(4, 64, 1)))) {
            int slot = c.items.indexOf(c.items.stream().filter(s -> !s.m_41619_()).findFirst().orElse(null));
            if (slot >= 0) System.out.println("combined: 20 stone inserted at global slot 30 landed in the chest at "
                    + c.m_58899_() + ", slot " + slot);
        }

        // Stacks for the terminal; they also let the combined inventory tell the double chest's two
        // halves, reached both by a partial scan, for one inventory.
        single.items.set(0, new ItemStack(STONE, 40));
        single.items.set(1, new ItemStack(STONE, 30));
        CompoundTag name = new CompoundTag(), enchanted = new CompoundTag();
        name.put("display", "Old Blade");
        enchanted.put("Enchantments", "sharpness");
        single.items.set(2, new ItemStack(SWORD, 1, enchanted));
        single.items.set(3, new ItemStack(SWORD, 1, name));
        // A chest placed at the end of the line is picked up on the next 20-tick update; breaking it
        // takes it out again.
        BlockPos end = new BlockPos(6, 64, 0);
        chest(level, end, ChestType.SINGLE);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, end, level.m_8055_(end)));
        tick(level, 20, connector, terminal);
        System.out.println("network: chest placed at " + end + ", " + network.getSlots() + " slots at tick 20");
        ServerPlayer player = new ServerPlayer(level);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, end, level.m_8055_(end), player));
        level.removeBlock(end);
        tick(level, 40, connector, terminal);
        System.out.println("network: chest broken, " + network.getSlots() + " slots at tick 40");

        // The terminal lists, pulls and pushes through the connector.
        tick(level, 50, connector, terminal);
        System.out.println("terminal lists: " + listing(terminal.getStacks()));
        StoredItemStack pulled = terminal.pullStack(new StoredItemStack(new ItemStack(STONE, 1)), 64);
        System.out.println("terminal: pulled " + pulled.getActualStack() + "; lists " + listing(terminal.getStacks()));
        StoredItemStack fuzzy = terminal.pullStackFuzzy(new StoredItemStack(new ItemStack(SWORD, 1)), 5);
        System.out.println("terminal: fuzzy pull of a plain sword took " + fuzzy.getActualStack() + "; lists " + listing(terminal.getStacks()));
        StoredItemStack rest = terminal.pushStack(new StoredItemStack(new ItemStack(STONE, 1), 10000));
        System.out.println("terminal: pushed 10000 stone, " + rest.getActualStack().m_41613_() + " did not fit");

        // A beacon with one full layer under it, near the terminal.
        level.setBlock(new BlockPos(3, 67, 3), new BlockState(Blocks.f_50273_), null);
        for (int x = 2; x <= 4; x++) for (int z = 2; z <= 4; z++) level.setBlock(new BlockPos(x, 66, z), new BlockState(new Block()), null);
        tick(level, 85, connector, terminal);
        System.out.println("terminal: beacon level " + terminal.getBeaconLevel() + " at tick 85");

        // The menu broadcasts at once after a pull or a search change, and is held back while idle.
        TerminalSyncManager sync = new TerminalSyncManager();
        StorageTerminalMenu menu = new StorageTerminalMenu(terminal, new Inventory(player), "", sync);
        StringBuilder sent = new StringBuilder();
        for (long t = 100; t <= 120; t++) {
            level.setGameTime(t);
            if (t == 103) terminal.pullStack(new StoredItemStack(new ItemStack(STONE, 1)), 1);
            if (t == 111) menu.search = "sw";
            int before = sync.sent.size();
            menu.broadcastChanges();
            if (sync.sent.size() > before) sent.append(' ').append(t);
        }
        System.out.println("menu: broadcast at ticks" + sent + " (pull at 103, search change at 111)");
    }

    static ChestBlockEntity chest(Level level, BlockPos pos, ChestType type) {
        ChestBlockEntity chest = new ChestBlockEntity();
        level.setBlock(pos, new BlockState(CHEST).with(ChestBlock.f_51479_, type).with(ChestBlock.f_51478_, Direction.NORTH), chest);
        return chest;
    }

    static void tick(Level level, long time, InventoryConnectorBlockEntity connector, StorageTerminalBlockEntity terminal) {
        level.setGameTime(time);
        connector.updateServer();
        terminal.updateServer();
    }

    static String listing(Map<StoredItemStack, Long> stacks) {
        StringBuilder out = new StringBuilder();
        stacks.forEach((s, n) -> out.append(out.length() == 0 ? "" : ", ").append(n).append(' ').append(s.getStack().m_41720_())
                .append(s.getStack().m_41782_() ? " " + s.getStack().m_41783_() : ""));
        return out.toString();
    }
}
