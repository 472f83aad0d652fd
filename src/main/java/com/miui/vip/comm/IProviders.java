package com.miui.vip.comm;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Provider读取接口
 *
 */
public interface IProviders {
    /**
     * 使用字符串索引
     *
     */
    <T> T get(@NonNull String tag);

    /**
     * 获取所有与类型匹配的对象组
     *
     */
    <T> List<T> getAll(@NonNull Class<T> t);
}
