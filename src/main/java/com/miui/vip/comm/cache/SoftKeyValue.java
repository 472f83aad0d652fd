/*
 * Pairs a key with a softly referenced value; registering with the queue lets CacheMap remove the
 * entry by its key once the value is cleared.
 */
package com.miui.vip.comm.cache;

import com.miui.vip.comm.KeyValue;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

class SoftKeyValue<K, V> extends SoftReference<V> implements KeyValue<K, V> {
    private final K key;

    SoftKeyValue(K key, V value, ReferenceQueue<? super V> queue) {
        super(value, queue);
        this.key = key;
    }

    @Override
    public K getKey() {
        return key;
    }
}
