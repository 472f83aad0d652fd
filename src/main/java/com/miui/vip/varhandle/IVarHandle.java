/*
 * Read-only accessor that yields a value of type T from get.
 */
package com.miui.vip.varhandle;

public interface IVarHandle<T> {
    T get();
}
