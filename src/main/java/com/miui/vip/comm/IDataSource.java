package com.miui.vip.comm;

/**
 * RecyclerView的数据源接口
 *
 */
public interface IDataSource<D> {
    /**
     * Valid indexes run from 0 to size() - 1.
     */
    int size();

    D get(int index);
}
