package com.miui.vip.comm;

/**
 * RecyclerView 使用的Holder的配置接口
 *
 */
public interface IHolderSource<T> {
    /**
     * Maps a key to the holder class used for it.
     */
    Class<? extends IViewHolder> getViewHolderClass(T ext);
}
