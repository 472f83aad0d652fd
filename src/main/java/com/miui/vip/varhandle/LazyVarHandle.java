/*
 * Caches the result of create in a volatile field that peek reads, so once a non-null value is
 * stored, VarHandle.get returns it without locking.
 */
package com.miui.vip.varhandle;

import android.support.annotation.Nullable;

public abstract class LazyVarHandle<T> extends VarHandle<T> {
    private volatile T mObj;

    @Override
    protected T compute() {
        mObj = this.create();
        return mObj;
    }

    @Override
    @Nullable
    public T peek() {
        return mObj;
    }
}
