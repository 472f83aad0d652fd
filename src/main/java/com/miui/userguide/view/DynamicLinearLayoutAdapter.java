package com.miui.userguide.view;

import android.view.View;

/**
 * 为DynamicLinearLayout提供数据适配功能
 *
 */
public abstract class DynamicLinearLayoutAdapter {

    /**
     * Holds a single observer; a later setDataSetObserver replaces the earlier one.
     */
    private DataSetObserver observer;

    public abstract int getCount();

    /**
     * convertView is null when no view exists yet for this position. Otherwise it is the cached
     * view first created for it.
     */
    public abstract View getView(int position, View convertView);

    /**
     * 设置数据更新录制器
     * 
     * @param dataSetObserver 通过此录制器来通知数据更新
     */
    public void setDataSetObserver(DataSetObserver dataSetObserver) {
        observer = dataSetObserver;
    }

    /**
     * 调用此接口可通知数据改变
     */
    public void notifyDataSetChanged() {
        // With no observer, the notification is dropped.
        if (observer != null) {
            observer.onChanged();
        }

    }

    /**
     * Interface definition for a callback to be invoked when the data has been updated.
     */
    public interface DataSetObserver {
        /**
         * Notify that any data change has been make in the adapter.
         */
        void onChanged();
    }

}
