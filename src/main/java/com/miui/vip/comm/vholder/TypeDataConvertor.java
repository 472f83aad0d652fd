/*
 * Maps one raw data item to an ITyped entry, and TypedDataSource drops a null result.
 */
package com.miui.vip.comm.vholder;

import android.support.annotation.Nullable;

import com.miui.vip.comm.ITyped;

public interface TypeDataConvertor<T> {
    @Nullable
    ITyped convert(T data);
}
