/*
 * Performs a single injection into the given non-null object.
 */
package com.miui.vip.comm;

import android.support.annotation.NonNull;

/**
 * 对象的帮助注入接口，实现一次对象注入
 *
 */
public interface IInjector {
    void inject(@NonNull Object o);
}
