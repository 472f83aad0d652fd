/*
 * Builds in-memory LRU caches whose evicted entries can fall back into a soft- or weak-reference
 * map, chosen by an int type. Each created cache is also added to a synchronized registry with
 * weak keys, so a cache leaves the registry once nothing else refers to it.
 */
package com.miui.vip.comm.cache;

import com.miui.vip.comm.ICache;
import com.miui.vip.comm.ICacheProfile;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class CacheFactory {
    @SuppressWarnings("unchecked")
    private static final Set<ICache> cacheRegistry = Collections
            .synchronizedSet(Collections.newSetFromMap(
                    new WeakHashMap<>(7)));

    private CacheFactory() {}

    /**
     * Each entry counts as 1 toward the profile, so size is a maximum entry count; size 3 keeps
     * three entries in the LRU before the oldest is evicted.
     */
    public static <K, V> ICache<K, V> createLruCache(int type, int size) {
        if (size <= 0) {
            throw new IllegalStateException("size must be > 0");
        }
        return createCache(type, new ICacheProfile<K, V>() {
            @Override
            public int getMaxSize() {
                return size;
            }

            @Override
            public int sizeOf(K key, V value) {
                return 1;
            }
        });
    }

    public static <K, V> ICache<K, V> createCache(int type, ICacheProfile<K, V> cacheProfile) {
        MemoryCache<K, V> cache = null;
        // 2: plain LRU without a backing map, 3: weakly referenced backing map, otherwise soft references
        switch (type) {
            case 2:
                cache = new MemoryCache<>(cacheProfile, Collections.emptyMap());
                break;
            case 3:
                cache = new MemoryCache<>(cacheProfile, new WeakCacheMap<K, V>());
                break;
            default:
                cache = new MemoryCache<>(cacheProfile, new SoftCacheMap<K, V>());
                break;
        }
        cacheRegistry.add(cache);
        return cache;
    }
}
