/*
 * Resolves a key to the IViewHolder class used for it.
 */
package com.miui.vip.comm;

import android.util.SparseArray;

/**
 * RecyclerView 使用的Holder的配置接口
 *
 */
public interface IHolderSource<T> {
    Class<? extends IViewHolder> getViewHolderClass(T ext);

    /**
     * Returns what the sparse array holds for the integer type, or null when nothing is stored.
     */
    final class SparseArraySource implements IHolderSource<Integer> {
        final SparseArray array;

        SparseArraySource(SparseArray array) {
            this.array = array;
        }

        @Override
        public Class<? extends IViewHolder> getViewHolderClass(Integer type) {
            return (Class) this.array.get(type);
        }
    }
}
