/*
 * Extends Android's LruCache so that evicted values move into an optional backing map and a later
 * miss can pull them back. Size accounting and capacity come from an ICacheProfile. For example,
 * with capacity 2, putting a, b and c evicts a into the backing map. A later get(a) misses, create
 * takes a out of the backing map and reinserts it, and b is evicted in turn.
 */
package com.miui.vip.comm.cache;

import android.support.annotation.NonNull;
import android.util.LruCache;

import com.miui.vip.comm.ICacheProfile;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

class ExtLruCache<K, V> extends LruCache<K, V> {
    private final ICacheProfile<K, V> profile;
    private final Map<K, V> backingMap;

    ExtLruCache(@NonNull ICacheProfile<K, V> profile, Map<K, V> map) {
        super(capacityOf(Objects.requireNonNull(profile)));
        this.profile = profile;
        backingMap = map;
    }

    /**
     * A negative max size throws here; zero passes on to LruCache's constructor.
     */
    private static int capacityOf(ICacheProfile cacheProfile) {
        int capacity = cacheProfile.getMaxSize();
        if (capacity < 0)
            throw new IllegalStateException("cache size must > 0");
        return capacity;
    }

    @Override
    protected V create(K key) {
        return backingMap != null ? backingMap.remove(key) : null;
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        final Map<K, V> map = this.backingMap;
        // The shared empty map is skipped because it holds nothing and cannot be written to.
        if (map != null && map != Collections.emptyMap()) {
            // Only a true eviction keeps the old value; a replacement or an explicit removal drops
            // any copy held under that key.
            if (evicted && newValue == null && oldValue != null) {
                map.put(key, oldValue);
            } else {
                map.remove(key);
            }
        }
    }

    @Override
    public int sizeOf(K key, V value) {
        return profile.sizeOf(key, value);
    }

    @Override
    public void trimToSize(int maxSize) {
        super.trimToSize(maxSize);
        // Trimming to zero or below empties the backing map as well, so nothing survives a full
        // trim.
        if (maxSize <= 0 && backingMap != null) {
            backingMap.clear();
        }
    }
}
