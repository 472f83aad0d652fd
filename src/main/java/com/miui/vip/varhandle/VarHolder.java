/*
 * Readers call get without locking. swap is synchronized, so each of two concurrent swaps returns
 * a different previous value.
 */
package com.miui.vip.varhandle;

/**
 * Holds one value, swapped atomically; get returns null until a value is stored.
 */
public class VarHolder<V> implements IVarHolder<V> {

    private volatile V mObj;

    @Override
    public V get() {
        return mObj;
    }

    @Override
    public synchronized V swap(V newValue) {
        V old = mObj;
        mObj = newValue;
        return old;
    }
}
