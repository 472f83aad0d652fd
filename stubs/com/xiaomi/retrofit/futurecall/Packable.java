/*
 * Stand-in for the futurecall library: the envelope that every answer body is read as.
 */
package com.xiaomi.retrofit.futurecall;

public interface Packable<T> {

    int code();

    String message();

    T data();
}
