/*
 * Stand-in for the futurecall Retrofit call-adapter library: the call type that service methods
 * return.
 */
package com.xiaomi.retrofit.futurecall;

public interface FutureCall<T> {

    /** Sends the request; the answer reaches the callback on the main thread. */
    void enqueue(OnCallback<T> callback);
}
