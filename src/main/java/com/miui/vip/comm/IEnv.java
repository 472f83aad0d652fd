/*
 * Adds the application context and registration of values or fetchers under string keys to
 * provider lookup.
 */
package com.miui.vip.comm;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * @Description Providers的包装接口
 */
public interface IEnv extends IProviders {
    Context getContext();

    <T> void register(@NonNull String className, IFetcher<T> fetcher);

    void register(@NonNull String className, Object object);
}
