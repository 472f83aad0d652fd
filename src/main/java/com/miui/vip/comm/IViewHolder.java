package com.miui.vip.comm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * <p>
 * RecyclerView使用的view托管类
 * </p>
 *
 */
public interface IViewHolder<T> {
    /**
     * <p>
     * view初始化的方法
     * 例如未做逻辑的文本将text化
     * </p>
     *
     */
    void init(@NonNull Context context);

    /**
     * <p>
     * 绑定视图
     * </p>
     *
     * @param position index
     * @param data     绑定的data
     */
    void bind(final int position, T data);

    /**
     * 注入外部取得的view
     *
     * @param rootView 注入需要暴露的view
     */
    void setView(@NonNull View rootView);

}
