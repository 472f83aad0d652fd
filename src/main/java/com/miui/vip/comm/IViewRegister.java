/*
 * Looks up, by key, the creator class and the holder class for a view.
 */
package com.miui.vip.comm;

/**
 * view注册配置的读取接口
 *
 */
public interface IViewRegister<K> {
    /**
     * Immutable pair of the class that creates a view and the class that holds it.
     */
    class Pair {
        public final Class<? extends IViewCreator> creatorClass;
        public final Class<? extends IViewHolder> holderClass;

        public Pair(Class<? extends IViewCreator> creatorClass,
                Class<? extends IViewHolder> holderClass) {
            this.creatorClass = creatorClass;
            this.holderClass = holderClass;
        }
    }

    Pair getPair(K key);
}
