/*
 * Checks the storage terminal against a small network. It lists summed counts and rescans ten
 * ticks apart, or sooner after a pull or push. It reads the beacon level on a forty-tick cycle,
 * pulls and pushes across chest slots and drives menu broadcasts. Each test starts from build, and
 * listing sets the game time before getStacks.
 */
package cn.renralia.toms_storage_star_optimized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renralia.toms_storage_star_optimized.api.TerminalDirtyState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.tom.storagemod.block.AbstractStorageTerminalBlock;
import com.tom.storagemod.gui.StorageTerminalMenu;
import com.tom.storagemod.tile.StorageTerminalBlockEntity;
import com.tom.storagemod.util.StoredItemStack;
import com.tom.storagemod.util.TerminalSyncManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TerminalTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own Host and terminal.
     */
    private final Host host = new Host(false);
    private final StorageTerminalBlockEntity terminal = new StorageTerminalBlockEntity();
    private ChestBlockEntity a, b;

    private void place(StorageTerminalBlockEntity te, BlockPos pos, AbstractStorageTerminalBlock.TerminalPos terminalPos) {
        // Facing is NORTH; DOWN makes the terminal read the inventory below it.
        host.level.setBlock(pos, new BlockState(new Block()).with(AbstractStorageTerminalBlock.FACING, Direction.NORTH)
                .with(AbstractStorageTerminalBlock.TERMINAL_POS, terminalPos), te);
    }

    /** A terminal above a connector, looking down into it, with two chests beside the connector. */
    @BeforeEach
    void build() {
        place(terminal, new BlockPos(0, 1, 0), AbstractStorageTerminalBlock.TerminalPos.DOWN);
        a = host.chest(1, 0, ChestType.SINGLE);
        b = host.chest(-1, 0, ChestType.SINGLE);
        // In all, 40 + 30 + 20 = 90 stone lie in a's first two slots and b's first.
        a.items.set(0, new ItemStack(Host.STONE, 40));
        a.items.set(1, new ItemStack(Host.STONE, 30));
        b.items.set(0, new ItemStack(Host.STONE, 20));
        // The connector sits under the terminal; its tick-0 scan combines both chests before the
        // terminal reads them.
        host.slotsAt(host.connector(0, 0), 0);
    }

    private Map<String, Long> listing(long time) {
        host.level.setGameTime(time);
        Map<String, Long> out = new TreeMap<>();
        // Keys are the item's text, with the tag added where m_41782_ holds, so stacks differing
        // only by tag list apart; TreeMap fixes the order.
        terminal.getStacks().forEach((s, n) -> out.put(s.getStack().m_41720_() + (s.getStack().m_41782_() ? " " + s.getStack().m_41783_() : ""), n));
        return out;
    }

    private static StoredItemStack ask(Item item, CompoundTag tag) {
        // One item of the given item and tag, null meaning no tag, used as the request for pulls.
        return new StoredItemStack(new ItemStack(item, 1, tag));
    }

    @Test
    void listsTheSummedCountsOfTheNetwork() {
        CompoundTag name = new CompoundTag();
        name.put("display", "Old Blade");
        b.items.set(5, new ItemStack(Host.SWORD, 1, name));
        // The 90 stone share one key, and the named sword gets its own.
        assertEquals(Map.of("stone", 90L, "sword {display=Old Blade}", 1L), listing(0));
    }

    @Test
    void rescansAtMostEveryTenTicksUnlessUpdateItemsAndKeepsTheViewWhileUnchanged() {
        // The view is first read at tick 0, the time build left.
        Map<StoredItemStack, Long> view = terminal.getStacks();
        StoredItemStack key = view.keySet().iterator().next();
        b.items.set(1, new ItemStack(Host.STONE, 5));
        // Tick 9 is within ten ticks of the tick-0 scan, so the 5 added stone stay unseen; at tick
        // 10 the rescan shows 95 under a new key object.
        assertEquals(Map.of("stone", 90L), listing(9));
        assertEquals(Map.of("stone", 95L), listing(10));
        StoredItemStack rebuilt = view.keySet().iterator().next();
        assertNotSame(key, rebuilt);
        // At tick 20 nothing changed, so the same map and the same key are kept.
        assertEquals(Map.of("stone", 95L), listing(20));
        assertSame(view, terminal.getStacks());
        assertSame(rebuilt, view.keySet().iterator().next());
        b.items.set(2, new ItemStack(Host.STONE, 5));
        // The pull makes tick 21, one tick later, rescan: 95 + 5 - 1 = 99.
        terminal.pullStack(ask(Host.STONE, null), 1);
        assertEquals(Map.of("stone", 99L), listing(21));
    }

    @Test
    void beaconLevelIsReadOnTicksFiveAfterEachFortieth() {
        // Tick 5 is a read tick, but no beacon is there yet, so the level is -1.
        host.level.setGameTime(5);
        terminal.updateServer();
        assertEquals(-1, terminal.getBeaconLevel());
        // Under the block at (3, 1, 3) a 3 by 3 layer fills y 0; calcBeaconLevel finds that layer
        // full and hits air in the 5 by 5 layer at y -1, returning 1.
        host.level.setBlock(new BlockPos(3, 1, 3), new BlockState(Blocks.f_50273_), null);
        for (int x = 2; x <= 4; x++) for (int z = 2; z <= 4; z++) host.put(x, z, new Block(), null);
        // Tick 6 reads nothing, so the level stays -1 until tick 45, which is 40 + 5.
        host.level.setGameTime(6);
        terminal.updateServer();
        assertEquals(-1, terminal.getBeaconLevel());
        host.level.setGameTime(45);
        terminal.updateServer();
        assertEquals(1, terminal.getBeaconLevel());
    }

    @Test
    void pullsTakeAcrossSlotsAndFuzzyPullsSkipOtherEnchantedTags() {
        listing(0);
        // No slot holds over 40, so 64 come from several; a sync is then pending, and the next
        // listing shows 90 - 64 = 26 and clears it.
        StoredItemStack pulled = terminal.pullStack(ask(Host.STONE, null), 64);
        assertEquals(64, pulled.getActualStack().m_41613_());
        assertTrue(((TerminalDirtyState) (Object) terminal).tsso$hasPendingSync());
        assertEquals(Map.of("stone", 26L), listing(0));
        assertFalse(((TerminalDirtyState) (Object) terminal).tsso$hasPendingSync());

        CompoundTag name = new CompoundTag(), enchanted = new CompoundTag();
        name.put("display", "Old Blade");
        enchanted.put("Enchantments", "sharpness");
        a.items.set(3, new ItemStack(Host.SWORD, 1, enchanted));
        a.items.set(4, new ItemStack(Host.SWORD, 1, name));
        // Tick 10 is ten ticks after the last scan, so both swords are listed.
        listing(10);
        // With no tag asked for, the fuzzy pull skips the enchanted sword and takes the named one;
        // the next finds only the enchanted one and gives null.
        StoredItemStack fuzzy = terminal.pullStackFuzzy(ask(Host.SWORD, null), 5);
        assertEquals(name, fuzzy.getActualStack().m_41783_());
        assertEquals(1, fuzzy.getActualStack().m_41613_());
        assertNull(terminal.pullStackFuzzy(ask(Host.SWORD, null), 5));
        assertEquals(enchanted, terminal.pullStack(ask(Host.SWORD, enchanted), 5).getActualStack().m_41783_());
    }

    @Test
    void pullsGiveNullForNothingAskedNoMatchOrNoInventoryAndFindLateStacks() {
        listing(0);
        Item gold = new Item("gold");
        // A max of 0 and an item absent from the network both give null.
        assertNull(terminal.pullStack(ask(Host.STONE, null), 0));
        assertNull(terminal.pullStack(ask(gold, null), 5));
        // Gold added after the last listing is still pulled, so pulls do not rely only on the
        // listed view.
        b.items.set(7, new ItemStack(gold, 3));
        assertEquals(3, terminal.pullStack(ask(gold, null), 5).getActualStack().m_41613_());

        StorageTerminalBlockEntity alone = new StorageTerminalBlockEntity();
        // The terminal at (20, 0, 20) has no inventory: its pull gives null and its push returns
        // the stack object it was given.
        place(alone, Host.at(20, 20), AbstractStorageTerminalBlock.TerminalPos.CENTER);
        alone.updateServer();
        assertNull(alone.pullStack(ask(Host.STONE, null), 5));
        StoredItemStack stack = ask(Host.STONE, null);
        assertSame(stack, alone.pushStack(stack));
    }

    @Test
    void pushInsertsAndReturnsWhatDidNotFit() {
        listing(0);
        // All 100 fit, so null comes back and the listing reaches 190.
        assertNull(terminal.pushStack(new StoredItemStack(new ItemStack(Host.STONE, 1), 100)));
        assertEquals(Map.of("stone", 190L), listing(0));
        // The 54 slots of 64 hold 3456; with 190 stored, 3266 of the 3456 pushed fit and 190 come
        // back.
        StoredItemStack rest = terminal.pushStack(new StoredItemStack(new ItemStack(Host.STONE, 1), 54 * 64));
        assertEquals(190, rest.getActualStack().m_41613_());
    }

    private List<Long> broadcasts(Player player, long from, long to, long pullAt, long searchAt) {
        // Each run gets a new sync manager and menu; a tick counts when sync.sent grows during
        // broadcastChanges.
        TerminalSyncManager sync = new TerminalSyncManager();
        StorageTerminalMenu menu = new StorageTerminalMenu(terminal, new Inventory(player), "", sync);
        List<Long> ran = new ArrayList<>();
        for (long t = from; t <= to; t++) {
            host.level.setGameTime(t);
            // The pull and the search change happen before that tick's broadcast.
            if (t == pullAt) terminal.pullStack(ask(Host.STONE, null), 1);
            if (t == searchAt) menu.search = "st";
            int before = sync.sent.size();
            menu.broadcastChanges();
            if (sync.sent.size() > before) ran.add(t);
        }
        return ran;
    }

    @Test
    void menuBroadcastsAtOnceOnChangesAndEveryEightTicksWhileIdle() {
        // An idle ServerPlayer's menu sends at 100 and 101, then every 8 ticks; the pull at 203
        // and the search at 211 each send at once and again two ticks on.
        assertEquals(List.of(100L, 101L, 109L, 117L), broadcasts(new ServerPlayer(host.level), 100, 120, -1, -1));
        assertEquals(List.of(200L, 201L, 203L, 205L, 211L, 213L), broadcasts(new ServerPlayer(host.level), 200, 220, 203, 211));
        // For a plain Player the menu sends on every one of the 5 ticks from 300 to 304.
        assertEquals(5, broadcasts(new Player(host.level), 300, 304, -1, -1).size());
    }
}
