/*
 * Supplies an implementation of a service interface, looked up by its class.
 */
package com.miui.userguide.api;

public interface IApi {
    <T> T getService(Class<T> serviceClass);
}
