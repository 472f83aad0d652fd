/*
 * Wraps each stored value in a WeakReference, so the collector may clear it once nothing else
 * holds it, and get then returns the default.
 */
package com.miui.vip.varhandle;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class WeakRefHolder<V> extends VarRefHolder<V> {
    public WeakRefHolder() {
        this(null);
    }

    public WeakRefHolder(V defVal) {
        super(defVal);
    }

    @Override
    protected Reference<V> newReference(V value) {
        return new WeakReference<>(value);
    }
}
