/*
 * Pairs a key with a weakly referenced value; CacheMap uses the stored key to drop this entry once
 * the reference is enqueued.
 */
package com.miui.vip.comm.cache;

import com.miui.vip.comm.KeyValue;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakKeyValue<K, V> extends WeakReference<V> implements KeyValue<K, V>{
    private final K key;

    WeakKeyValue(K key, V value, ReferenceQueue<? super V> queue) {
        super(value, queue);
        this.key = key;
    }

    @Override
    public K getKey() {
        return key;
    }
}
