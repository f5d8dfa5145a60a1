package com.solveren.im.cache.memory;

import java.util.Collection;

/**
 * This is the common contract for the singleton in-memory caches, which map keys K to values V.
 */
public interface MemoryCacheAware<K, V> {


	boolean put(K key, V value);


	V get(K key);


	void remove(K key);

	/**
	 * Returns all keys of cache
	 */
	Collection<K> keys();


	void clear();
}
