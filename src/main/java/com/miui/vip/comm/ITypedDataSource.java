/*
 * Data source that also reports an integer type for each index.
 */
package com.miui.vip.comm;

public interface ITypedDataSource extends IDataSource {
    int getType(int index);
}
