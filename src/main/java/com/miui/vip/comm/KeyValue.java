/*
 * Read-only entry that exposes a key and its associated value.
 */
package com.miui.vip.comm;

/**
 * 键值对
 *
 */
public interface KeyValue<K, V> {
    K getKey();

    V get();
}
