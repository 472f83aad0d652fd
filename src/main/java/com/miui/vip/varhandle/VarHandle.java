/*
 * get returns peek's value when it is non-null. Otherwise it locks on this handle and checks
 * again, so one thread at a time calls compute, then wakes monitor waiters. A null result from
 * compute throws NullPointerException, and the next get tries again.
 */
package com.miui.vip.varhandle;

import android.support.annotation.Nullable;

public abstract class VarHandle<T> implements IDestructor, IVarHandle<T> {
    protected abstract T create();

    protected abstract T compute();

    @Nullable
    protected abstract T peek();

    @Override
    public T get() {
        T obj = peek();
        if (obj == null) {
            synchronized (this) {
                obj = peek();
                if (obj == null) {
                    obj = compute();
                    if (obj != null) {
                        notifyAll();
                    } else {
                        throw new NullPointerException("call onConstructor return null.");
                    }
                }
            }
        }
        return obj;
    }
}
