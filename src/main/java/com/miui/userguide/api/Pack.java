/*
 * Response envelope carrying a code, message, timestamp and payload; Packable reads code, msg and
 * data, and timestamp stays a plain field. @Keep preserves the class and its public fields through
 * code shrinking.
 */
package com.miui.userguide.api;

import android.support.annotation.Keep;

import com.xiaomi.retrofit.futurecall.Packable;

@Keep
public class Pack<T> implements Packable<T> {
    public int code;
    public String msg;
    public long timestamp;
    public T data;

    @Override
    public int code() {
        return code;
    }

    @Override
    public String message() {
        return msg;
    }

    @Override
    public T data() {
        return data;
    }

}
