package com.miui.vip.comm;

import android.support.annotation.Nullable;

/**
 * 选择结果的回调
 */
public interface OnSelectedListener<T> {

    /**
     * 选中了元素的回调
     *
     * @param which 位置
     * @param t     原有的对象
     */
    void onSelected(int which, @Nullable T t);

}
