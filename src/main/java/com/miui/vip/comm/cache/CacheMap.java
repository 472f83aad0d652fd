/*
 * Implements a Map whose values are held through reference objects made by subclasses, so the
 * garbage collector may reclaim them. Every entry is a KeyValue registered with one shared
 * ReferenceQueue. Before most reads and writes, expungeStaleEntries drains that queue and drops
 * the entries whose referent was cleared. A value whose referent is gone reads as null, and
 * entrySet and values copy out only still-live values.
 */
package com.miui.vip.comm.cache;

import android.support.annotation.NonNull;
import android.util.ArrayMap;

import com.miui.vip.comm.KeyValue;

import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CacheMap<K, V> implements Map<K, V> {
    /**
     * Receives KeyValue objects after the collector clears their values; it is the only queue
     * passed to createKeyValue.
     */
    private ReferenceQueue<V> queue = new ReferenceQueue<>();
    private Map<K, KeyValue<K, V>> map;

    public CacheMap() {
        // createMap is an overridable hook called from the constructor, so a subclass override
        // runs before that subclass's own fields are initialised.
        map = createMap();
    }

    @NonNull
    protected abstract KeyValue<K, V> createKeyValue(K key, V value, ReferenceQueue<? super V> queue);

    @NonNull
    protected Map<K, KeyValue<K, V>> createMap() {
        return new ArrayMap<>();
    }

    private void expungeStaleEntries() {
        // Each polled reference is a KeyValue, because createKeyValue makes every entry with this
        // queue.
        for (Object r; (r = queue.poll()) != null;) {
            KeyValue<K, V> e = (KeyValue<K, V>)r;
            K key = e.getKey();
            if (key == null) break;
            // Only this entry goes; a newer one put under the same key stays.
            map.remove(key, e);
        }
    }


    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        expungeStaleEntries();
        // Goes through get, so a key whose value has already been cleared counts as absent.
        return get(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        expungeStaleEntries();
        for (KeyValue<K, V> e : map.values()) {
            V v = e.get();
            if (v != null && v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        expungeStaleEntries();
        Map<K, KeyValue<K, V>> map = this.map;
        // Returns a detached copy, so changes to the returned set or its entries do not reach this
        // map.
        Set<Entry<K, V>> entries = new HashSet<>(map.size());
        for (KeyValue<K, V> e : map.values()) {
            V v = e.get();
            if (v != null)
                entries.add(new AbstractMap.SimpleEntry<K, V>(e.getKey(), v));
        }
        return entries;
    }

    @Override
    public V get(Object key) {
        expungeStaleEntries();
        KeyValue<K, V> e = map.get(key);
        return e != null ? e.get() : null;
    }

    @Override
    public boolean isEmpty() {
        expungeStaleEntries();
        return map.isEmpty();
    }

    @NonNull
    @Override
    public Set<K> keySet() {
        expungeStaleEntries();
        // Unlike entrySet, this returns the backing map's live key view, which can include keys
        // whose value was cleared but not yet queued.
        return map.keySet();
    }

    private V putInternal(K key, V value) {
        KeyValue<K, V> kv = createKeyValue(key, value, queue);
        KeyValue<K,V> oldVal = map.put(key, kv);
        // The previous value is read through its reference, so a replaced value that was already
        // collected returns null, as if no entry had been there.
        return (oldVal != null) ? oldVal.get() : null;
    }

    @Override
    public V put(K key, V value) {
        expungeStaleEntries();
        return putInternal(key, value);
    }

    @Override
    public void putAll(@NonNull Map<? extends K, ? extends V> m) {
        expungeStaleEntries();
        // A null or empty argument is ignored instead of throwing.
        if (m != null && !m.isEmpty()) {
            for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
                // Stale entries are expunged once for the whole batch rather than once per entry.
                putInternal(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public V remove(Object key) {
        expungeStaleEntries();
        KeyValue<K, V> v = map.remove(key);
        return v != null ? v.get() : null;
    }

    @Override
    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    @NonNull
    @Override
    public Collection<V> values() {
        expungeStaleEntries();
        List<V> ls = new ArrayList<>();
        for (KeyValue<K, V> e : map.values()) {
            V v = e.get();
            if (v != null) {
                ls.add(v);
            }
        }
        return ls;
    }
}
