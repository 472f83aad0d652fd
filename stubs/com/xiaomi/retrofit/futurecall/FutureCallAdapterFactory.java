/*
 * Stand-in for the futurecall library: a Retrofit CallAdapter.Factory for methods that return
 * FutureCall<T>. The body is read as the Packable class given to create around T; each pack goes
 * to the filter first, then its code, message and data reach the callback on the main thread.
 */
package com.xiaomi.retrofit.futurecall;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FutureCallAdapterFactory extends CallAdapter.Factory {

    private final Class<?> packClass;
    private PackableFilter filter;

    private FutureCallAdapterFactory(Class<?> packClass) {
        this.packClass = packClass;
    }

    public static FutureCallAdapterFactory create(Class<? extends Packable> packClass) {
        return new FutureCallAdapterFactory(packClass);
    }

    public FutureCallAdapterFactory withFilter(PackableFilter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != FutureCall.class) {
            return null;
        }
        final Type dataType = getParameterUpperBound(0, (ParameterizedType) returnType);
        final Type packType = new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{dataType};
            }

            @Override
            public Type getRawType() {
                return packClass;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
        return new CallAdapter<Packable<Object>, FutureCall<Object>>() {
            @Override
            public Type responseType() {
                return packType;
            }

            @Override
            public FutureCall<Object> adapt(Call<Packable<Object>> call) {
                return callback -> call.clone().enqueue(new Relay(callback));
            }
        };
    }

    private class Relay implements Callback<Packable<Object>> {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final OnCallback<Object> callback;

        Relay(OnCallback<Object> callback) {
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(Call<Packable<Object>> call, Response<Packable<Object>> response) {
            final Packable<Object> pack = response.body();
            if (pack == null) {
                handler.post(callback::onFailure);
            } else {
                handler.post(() -> {
                    if (filter == null || !filter.filter(pack)) {
                        callback.onResult(pack.code(), pack.message(), pack.data());
                    }
                });
            }
        }

        @Override
        public void onFailure(Call<Packable<Object>> call, Throwable t) {
            handler.post(callback::onFailure);
        }
    }
}
