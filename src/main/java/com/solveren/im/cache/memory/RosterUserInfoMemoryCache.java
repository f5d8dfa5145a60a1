/*
 * Keeps one process-wide map from a string key to SEIMUserInfo, shared through the single instance
 * that getInstance returns.
 */
package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMUserInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class RosterUserInfoMemoryCache implements MemoryCacheAware<String, SEIMUserInfo> {
    /**
     * Each single call is locked by the synchronized wrapper; putting an existing key replaces its
     * user info.
     */
    private Map<String, SEIMUserInfo> rosterUserMap = Collections
            .synchronizedMap(new HashMap<String, SEIMUserInfo>());
    private static RosterUserInfoMemoryCache rosterMemoryCache = new RosterUserInfoMemoryCache();

    public synchronized static RosterUserInfoMemoryCache getInstance() {
        return rosterMemoryCache;
    }

    @Override
    public boolean put(String key, SEIMUserInfo value) {
        rosterUserMap.put(key, value);
        return true;
    }

    @Override
    public SEIMUserInfo get(String key) {
        return rosterUserMap.get(key);
    }

    @Override
    public void remove(String key) {
        // The containsKey check makes removing a missing key a no-op, the same as a plain remove.
        if (rosterUserMap.containsKey(key)) {
            rosterUserMap.remove(key);
        }
    }

    @Override
    public Collection<String> keys() {
        // Locks the map while copying the key set, because iterating a synchronized map needs the
        // caller to hold its lock. The result is a snapshot.
        synchronized (rosterUserMap) {
            return new HashSet<String>(rosterUserMap.keySet());
        }
    }

    @Override
    public void clear() {
        rosterUserMap.clear();
    }
}
