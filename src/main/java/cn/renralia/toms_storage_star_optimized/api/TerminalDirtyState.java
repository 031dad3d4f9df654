/*
 * Interface for a terminal cache that reports whether it has changes still waiting to sync.
 */
package cn.renralia.toms_storage_star_optimized.api;

/**
 * 终端缓存状态接口：是否存在待同步的变更。
 */
public interface TerminalDirtyState {
    boolean tsso$hasPendingSync();
}
