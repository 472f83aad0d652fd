/*
 * Wraps each stored value in a SoftReference, which the collector may clear under memory pressure;
 * get then returns the default value.
 */
package com.miui.vip.varhandle;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public class SoftRefHolder<V> extends VarRefHolder<V> {
    public SoftRefHolder() {
        this(null);
    }

    public SoftRefHolder(V defVal) {
        super(defVal);
    }

    @Override
    protected Reference<V> newReference(V value) {
        return new SoftReference<>(value);
    }
}
