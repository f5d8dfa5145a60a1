/*
 * Keeps one process-wide map from a string key to the latest SEIMPresence. RosterMemoryCache reads
 * it by user JID when it fills in presence details.
 */
package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMPresence;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Presence cache
 */

public class PresenceMemoryCache implements MemoryCacheAware<String, SEIMPresence> {
    /**
     * The synchronized wrapper locks each single call, but iteration needs an explicit lock, as
     * keys() takes.
     */
    private Map<String, SEIMPresence> presenceMap = Collections
            .synchronizedMap(new HashMap<String, SEIMPresence>());
    /**
     * Created at class load; getInstance returns it, so every caller shares one map.
     */
    private static PresenceMemoryCache presenceMemoryCache = new PresenceMemoryCache();

    public synchronized static PresenceMemoryCache getInstance() {
        return presenceMemoryCache;
    }

    @Override
    public boolean put(String key, SEIMPresence value) {
        presenceMap.put(key, value);
        return false;
    }

    @Override
    public SEIMPresence get(String key) {
        return presenceMap.get(key);
    }

    @Override
    public void remove(String key) {
        if (presenceMap.containsKey(key)) {
            presenceMap.remove(key);
        }
    }

    @Override
    public Collection<String> keys() {
        // Copies the keys while holding the map lock, so the returned set is a snapshot that later
        // puts and removes do not change.
        synchronized (presenceMap) {
            return new HashSet<String>(presenceMap.keySet());
        }
    }

    @Override
    public void clear() {
        presenceMap.clear();
    }
}
