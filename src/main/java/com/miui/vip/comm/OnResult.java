package com.miui.vip.comm;

import android.support.annotation.Nullable;

/**
 * 用于返回一个结果的回调
 *
 */
public interface OnResult<T> {
    /**
     * 返回一个结果
     *
     * @param o 结果对象
     */
    void onResult(@Nullable T o);
}
