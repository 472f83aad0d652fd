/*
 * Holds one process-wide IApi that builds Retrofit service implementations and keeps recently used
 * ones in a small LRU cache. init must run before getInstance, which returns null until then; a
 * later init replaces the instance together with its cache.
 */
package com.miui.userguide.api;

import android.support.annotation.NonNull;

import com.miui.vip.comm.ICache;
import com.miui.vip.comm.cache.CacheFactory;

import java.util.Objects;

import retrofit2.Retrofit;

public final class Api implements IApi {
    private final Retrofit retrofit;
    private final ICache<Class, Object> classCache;

    private static volatile Api instance;
    private static final Object lock = new Object();

    private Api(Retrofit retrofit) {
        this.classCache = CacheFactory.createLruCache(3, 2);
        this.retrofit = retrofit;
    }

    public static IApi getInstance() {
        return instance;
    }

    public static void init(@NonNull IServerFactory factory) {
        Objects.requireNonNull(factory, "factory is null");
        synchronized (lock) {
            instance = new Api(factory.getRetrofit());
        }
    }

    /**
     * On a miss the service is built with retrofit.create and cached, and entries evicted from the
     * LRU are rebuilt on the next request. The unchecked cast holds because each value is stored
     * under the class that created it.
     */
    @Override
    public <T> T getService(Class<T> serviceClass) {
        Object service = classCache.get(serviceClass);
        if (service == null) {
            service = retrofit.create(serviceClass);
            classCache.put(serviceClass, service);
        }
        return (T) service;
    }
}
