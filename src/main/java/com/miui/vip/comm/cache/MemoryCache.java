/*
 * Wraps an ExtLruCache behind the ICache interface and passes get and put straight through. The
 * map given to the constructor receives evicted values as ExtLruCache decides. The profile must be
 * non-null.
 */
package com.miui.vip.comm.cache;

import android.support.annotation.NonNull;
import android.util.LruCache;

import com.miui.vip.comm.ICache;
import com.miui.vip.comm.ICacheProfile;

import java.util.Map;
import java.util.Objects;

class MemoryCache<K, V> implements ICache<K, V> {
    private final ICacheProfile profile;
    private LruCache<K, V> cache;

    MemoryCache(@NonNull ICacheProfile<K, V> cacheProfile, Map<K, V> map) {
        this.profile = Objects.requireNonNull(cacheProfile);
        cache = new ExtLruCache<K, V>(cacheProfile, map);
    }

    @Override
    public V get(K key) {
        return cache.get(key);
    }

    @Override
    public V put(K key, V value) {
        return cache.put(key, value);
    }
}
