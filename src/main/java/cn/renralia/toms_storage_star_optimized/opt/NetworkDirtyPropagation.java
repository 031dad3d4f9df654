/*
 * Walks breadth-first outward from a changed position, following cable links and trim blocks, and
 * notifies every INetworkDirtyReceiver block entity it reaches. A visited set of packed longs
 * keeps each position queued at most once, and the invRange limit bounds the walk.
 */
package cn.renralia.toms_storage_star_optimized.opt;

import com.tom.storagemod.Config;
import com.tom.storagemod.block.IInventoryCable;
import com.tom.storagemod.block.ITrim;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class NetworkDirtyPropagation {
    public static void markConnectedNetworksDirty(Level level, BlockPos start, boolean requireFullRebuild) {
        if (level == null || level.f_46443_) return;

        // invRange is read once per call and compared against the m_123331_ value from start for
        // each dequeued position.
        int invRange = Config.get().invRange;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        LongOpenHashSet visited = new LongOpenHashSet();

        // The start and its six neighbours are seeded so a connector beside the changed block is
        // reached even when nothing at start links onward.
        queue.add(start);
        visited.add(start.m_121878_());

        for (Direction d : Direction.values()) {
            BlockPos np = start.m_121945_(d);
            queue.add(np);
            visited.add(np.m_121878_());
        }

        while (!queue.isEmpty()) {
            BlockPos cp = queue.removeFirst();
            // Out-of-range positions are neither notified nor expanded, which ends that branch of
            // the walk.
            if (cp.m_123331_(start) > invRange) continue;

            BlockEntity be = level.m_7702_(cp);
            if (be instanceof INetworkDirtyReceiver dr) {
                dr.tsso$markDirtyAt(start, requireFullRebuild);
            }

            BlockState st = level.m_8055_(cp);
            Block b = st.m_60734_();

            // Cables expand only to the positions their next method returns, while trims and the
            // start itself expand to all six faces. Any other block ends the walk at that
            // position.
            if (b instanceof IInventoryCable cable) {
                for (BlockPos np : cable.next(level, st, cp)) {
                    // Positions are stored as packed longs so the fastutil set holds primitives
                    // instead of BlockPos objects.
                    long npl = np.m_121878_();
                    if (!visited.contains(npl)) {
                        visited.add(npl);
                        queue.addLast(np);
                    }
                }
            } else if (b instanceof ITrim || cp.equals(start)) {
                for (Direction d : Direction.values()) {
                    BlockPos np = cp.m_121945_(d);
                    long npl = np.m_121878_();
                    if (!visited.contains(npl)) {
                        visited.add(npl);
                        queue.addLast(np);
                    }
                }
            }
        }
    }
}
