/*
 * Specialises CacheMap so each value is held by a SoftReference, which lets the collector reclaim
 * values under memory pressure.
 */
package com.miui.vip.comm.cache;

import android.support.annotation.NonNull;

import com.miui.vip.comm.KeyValue;

import java.lang.ref.ReferenceQueue;

public class SoftCacheMap<K, V> extends CacheMap<K, V> {
    @Override
    @NonNull
    protected KeyValue<K, V> createKeyValue(K key, V value,
                                   ReferenceQueue<? super V> queue) {
        return new SoftKeyValue<K, V>(key, value, queue);
    }
}
