/*
 * Stand-in for the futurecall library: receives a pack's code, message and data, or a transport
 * failure.
 */
package com.xiaomi.retrofit.futurecall;

public interface OnCallback<T> {

    void onResult(int code, String msg, T data);

    void onFailure();
}
