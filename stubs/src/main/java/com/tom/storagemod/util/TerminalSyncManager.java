// Stand-in for the storage mod's terminal sync: it keeps each listing it was sent to the client.
package com.tom.storagemod.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalSyncManager {
    public final List<Map<StoredItemStack, Long>> sent = new ArrayList<>();

    public void update(Map<StoredItemStack, Long> stacks) {
        sent.add(new HashMap<>(stacks));
    }
}
