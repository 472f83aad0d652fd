package com.miui.vip.comm;

/**
 * <p>
 * cache的配置接口
 * </p>
 */
public interface ICacheProfile<K, V> {
    /**
     * <p>
     * 用于获取cache的最大容量
     * </p>
     */
    int getMaxSize();

    /**
     *某个item的权重
     */
    int sizeOf(K key, V value);
}
