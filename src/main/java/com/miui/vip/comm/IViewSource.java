/*
 * Resolves a key to the IViewCreator class used to build views.
 */
package com.miui.vip.comm;

/**
 * RecyclerView 使用的view的配置接口
 *
 */
public interface IViewSource<T> {
    Class<? extends IViewCreator> getCreatorClass(T ext);
}
