/*
 * Keeps one process-wide map from a string key to SEIMRoomInfo, reached through getInstance. Each
 * single call is locked by the synchronized wrapper.
 */
package com.solveren.im.cache.memory;

import com.solveren.im.entry.SEIMRoomInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Room info cache
 */

public class RoomInfoMemoryCache implements MemoryCacheAware<String, SEIMRoomInfo> {
    /**
     * Putting an existing key replaces its value; a key that is not present reads back as null.
     */
    private Map<String, SEIMRoomInfo> roomInfoMap = Collections
            .synchronizedMap(new HashMap<String, SEIMRoomInfo>());
    /**
     * Created eagerly when the class loads, so getInstance never builds a second instance.
     */
    private static RoomInfoMemoryCache roomInfoMemoryCache = new RoomInfoMemoryCache();

    public synchronized static RoomInfoMemoryCache getInstance() {
        return roomInfoMemoryCache;
    }

    @Override
    public boolean put(String key, SEIMRoomInfo value) {
        roomInfoMap.put(key, value);
        return true;
    }

    @Override
    public SEIMRoomInfo get(String key) {
        return roomInfoMap.get(key);
    }

    @Override
    public void remove(String key) {
        if (roomInfoMap.containsKey(key)) {
            roomInfoMap.remove(key);
        }
    }

    @Override
    public Collection<String> keys() {
        // The explicit lock on the map is needed because copying the key set iterates it; the copy
        // is then free to change.
        synchronized (roomInfoMap) {
            return new HashSet<String>(roomInfoMap.keySet());
        }
    }

    @Override
    public void clear() {
        roomInfoMap.clear();
    }
}
