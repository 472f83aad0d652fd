/*
 * Splits OnCallback results: status 0 calls onSuccess, any other status calls onError, and a
 * failed call becomes onError with -1. Both entry points are final, so subclasses implement
 * onSuccess and may override onError, which is empty.
 */
package com.miui.userguide.api;

import android.support.annotation.Nullable;

import com.xiaomi.retrofit.futurecall.OnCallback;

abstract public class BaseCallback<T> implements OnCallback<T> {
    @Override
    public final void onResult(int statusCode, String msg, T data) {
        if (statusCode != 0) {
            onError(statusCode, msg, data);
        } else {
            onSuccess(data);
        }
    }

    @Override
    public final void onFailure() {
        onError(-1, "unknow error", null);
    }

    protected abstract void onSuccess(T data);

    protected void onError(int statusCode, @Nullable String msg, @Nullable T data) {

    }
}
