/*
 * Keeps its value behind a Reference from the subclass's newReference, held in a VarHolder. get
 * returns the referent, or the default when no reference is set or it was cleared. swap stores a
 * fresh reference on both paths and returns the old referent, or null rather than the default when
 * there was none.
 */
package com.miui.vip.varhandle;

import java.lang.ref.Reference;

public abstract class VarRefHolder<V> implements IVarHolder<V> {
    private final V defaultValue;
    private final VarHolder<Reference<V>> holder = new VarHolder<>();

    public VarRefHolder(V defVal) {
        defaultValue = defVal;
    }

    @Override
    public V get() {
        Reference<V> ref = holder.get();
        V obj = ref != null ? ref.get() : null;
        return obj != null ? obj : defaultValue;
    }

    @Override
    public V swap(V newValue) {
        Reference<V> ref = holder.get();
        V oldValue;
        if (ref != null) {
            if ((oldValue = ref.get()) != null) {
                ref = newReference(newValue);
                holder.swap(ref);
                return oldValue;
            }
        }
        ref = newReference(newValue);
        holder.swap(ref);
        return null;
    }

    protected abstract Reference<V> newReference(V value);
}
