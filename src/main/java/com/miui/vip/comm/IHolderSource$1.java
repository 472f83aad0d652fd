package com.miui.vip.comm;

import android.util.SparseArray;

final class IHolderSource$1 implements IHolderSource<Integer> {
    final SparseArray array;

    IHolderSource$1(SparseArray array) {
        this.array = array;
    }

    @Override
    public Class<? extends IViewHolder> getViewHolderClass(Integer type) {
        // A null type throws NullPointerException on unboxing, and an unmapped type yields null.
        return (Class)this.array.get(type.intValue());
    }
}
