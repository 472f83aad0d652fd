/*
 * Specialises CacheMap so each value is held by a WeakReference and may be reclaimed once nothing
 * else strongly refers to it.
 */
package com.miui.vip.comm.cache;

import android.support.annotation.NonNull;

import com.miui.vip.comm.KeyValue;

import java.lang.ref.ReferenceQueue;

public class WeakCacheMap<K, V> extends CacheMap<K, V> {
    @Override
    @NonNull
    protected KeyValue<K, V> createKeyValue(K key, V value,
                                   ReferenceQueue<? super V> queue) {
        return new WeakKeyValue<K, V>(key, value, queue);
    }
}
