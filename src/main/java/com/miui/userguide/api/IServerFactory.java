/*
 * Supplies the configured Retrofit instance that Api.init builds its services from.
 */
package com.miui.userguide.api;

import retrofit2.Retrofit;

public interface IServerFactory {
    Retrofit getRetrofit();
}
