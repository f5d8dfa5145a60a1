/*
 * Keeps one process-wide map from a string key to a single string value, reached through
 * getInstance.
 */
package com.solveren.im.cache.memory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * User to group map cache
 */

public class UserGroupMapCache implements MemoryCacheAware<String, String> {
    /**
     * Each key holds only one value, so putting the same key again overwrites the earlier value.
     */
    private Map<String, String> userGroupMap = Collections
            .synchronizedMap(new HashMap<String, String>());
    private static UserGroupMapCache userGroupMapCache = new UserGroupMapCache();

    public synchronized static UserGroupMapCache getInstance() {
        return userGroupMapCache;
    }

    @Override
    public boolean put(String key, String value) {
        userGroupMap.put(key, value);
        return false;
    }

    @Override
    public String get(String key) {
        return userGroupMap.get(key);
    }

    @Override
    public void remove(String key) {
        if (userGroupMap.containsKey(key)) {
            userGroupMap.remove(key);
        }
    }

    @Override
    public Collection<String> keys() {
        // Copies the keys under the map lock, so callers can iterate the result while other
        // threads change the map.
        synchronized (userGroupMap) {
            return new HashSet<String>(userGroupMap.keySet());
        }
    }

    @Override
    public void clear() {
        userGroupMap.clear();
    }
}
