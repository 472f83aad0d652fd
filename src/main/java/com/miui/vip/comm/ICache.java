package com.miui.vip.comm;

/**
 * <p>
 * 类似于Map的缓存接口
 * </p>
 */
public interface ICache<K, V> {
    /**
     * Keyed store with a Map-like put and get.
     */
    V put(K key, V value);

    V get(K key);
}
