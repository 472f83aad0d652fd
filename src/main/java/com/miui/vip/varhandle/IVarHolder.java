/*
 * Extends read access with swap, which replaces the held value.
 */
package com.miui.vip.varhandle;

public interface IVarHolder<V> extends IVarHandle<V> {
    V swap(V newValue);
}
