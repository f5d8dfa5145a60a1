/*
 * Keeps one process-wide map of SEIMVCard objects by key. RosterMemoryCache looks entries up by
 * user JID to fill in the vCard and display name.
 */
package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMVCard;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * VCard缓存
 */
public class VCardMemoryCache implements MemoryCacheAware<String, SEIMVCard> {

    /**
     * The synchronized wrapper locks each single call; keys() adds the explicit lock that
     * iteration requires.
     */
    private Map<String, SEIMVCard> vcardMap = Collections
            .synchronizedMap(new HashMap<String, SEIMVCard>());
    private static VCardMemoryCache vcardMemoryCache = new VCardMemoryCache();

    public synchronized static VCardMemoryCache getInstance() {
        return vcardMemoryCache;
    }

    @Override
    public boolean put(String key, SEIMVCard value) {
        vcardMap.put(key, value);
        return true;
    }

    @Override
    public SEIMVCard get(String key) {
        return vcardMap.get(key);
    }

    @Override
    public void remove(String key) {
        if (vcardMap.containsKey(key)) {
            vcardMap.remove(key);
        }
    }

    @Override
    public Collection<String> keys() {
        // Takes a snapshot copy under the map lock, so later changes to the cache do not affect
        // the returned set.
        synchronized (vcardMap) {
            return new HashSet<String>(vcardMap.keySet());
        }
    }

    /**
     * Lets callers tell an absent key apart from one mapped to null, which get alone cannot do.
     */
    public boolean containsKey(String userJid) {
        return vcardMap.containsKey(userJid);
    }

    @Override
    public void clear() {
        vcardMap.clear();
    }
}
