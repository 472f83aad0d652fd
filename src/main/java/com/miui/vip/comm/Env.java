/*
 * Process-wide registry of the application context and of named values or lazily fetched objects,
 * reached through static methods. attach must run first: it installs a new EnvImpl, and every
 * other static call checks for one and fails otherwise. Values are kept in a concurrent map.
 * Entries that are IFetcher instances are resolved by calling fetch with the environment on every
 * lookup.
 */
package com.miui.vip.comm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.miui.vip.varhandle.IVarHolder;
import com.miui.vip.varhandle.LazyVarHandle;
import com.miui.vip.varhandle.WeakRefHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局环境,需要先attach应用Context才可以使用
 *
 */
public class Env {
    private static volatile IEnv provider;
    /**
     * A null key selects this constant, so get(null) returns the provider itself rather than a
     * registered value.
     */
    public static final String self = null;

    private Env() {
    }

    public static Context getContext() {
        checkAttached();
        Context context = provider.getContext();
        if (context == null) {
            // Thrown when the holder no longer returns the context given to attach.
            throw new AppContextChangeException();
        } else {
            return context;
        }
    }

    public static <T> T get(String key) {
        checkAttached();
        return TextUtils.equals(key, self) ? (T) provider : provider.get(key);
    }

    public static void attach(@NonNull Context appContext) {
        Objects.requireNonNull(appContext);
        // Calling attach again replaces the provider, so values registered before that are no
        // longer reachable.
        provider = new EnvImpl(appContext);

    }

    public static <T> void register(@NonNull String key,
            IFetcher<T> fetcher) {
        checkAttached();
        provider.register(key, fetcher);
    }

    public static void register(@NonNull String key, Object value) {
        checkAttached();
        provider.register(key, value);
    }

    private static void checkAttached() {
        // Fails with a NullPointerException carrying this message when attach has not been called.
        Objects.requireNonNull(provider,
                "please attach context first!");
    }

    private static class EnvImpl implements IEnv {
        private final IVarHolder<Context> contextHolder =
                new WeakRefHolder<>();
        private final LazyVarHandle<Map<String, Object>> varMap =
                new LazyVarHandle<Map<String, Object>>() {
                    @Override
                    protected Map<String, Object> create() {
                        return new ConcurrentHashMap<>();
                    }
                };

        private EnvImpl(Context context) {
            Objects.requireNonNull(context);
            contextHolder.swap(context);
        }

        @Override
        public Context getContext() {
            return contextHolder.get();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T get(@NonNull String key) {
            Objects.requireNonNull(key);
            T t = null;
            // Reads use peek and accept a null map, so a lookup before any register returns null
            // without creating the map.
            Map<String, Object> m = varMap.peek();
            if (m != null) {
                Object o = m.get(key);
                if (o instanceof IFetcher) {
                    t = ((IFetcher<T>) o).fetch(this);
                } else {
                    t = (T) o;
                }
            }
            return t;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> List<T> getAll(@NonNull Class<T> clazz) {
            Map<String, Object> m = varMap.peek();
            List<T> list = Collections.emptyList();
            if (m != null) {
                for (Object object : m.values()) {
                    T t;
                    if (object instanceof IFetcher) {
                        t = ((IFetcher<T>) object).fetch(this);
                    } else {
                        t = (T) object;
                    }
                    if (clazz.isInstance(t)) {
                        // The shared empty list is replaced by an ArrayList on the first match.
                        // With no matches, callers get an immutable empty list, and the order of
                        // results follows the map's iteration order.
                        if (list == Collections.emptyList()) {
                            list = new ArrayList<>();
                        }
                        list.add(t);
                    }
                }
            }
            return list;
        }

        @Override
        public <T> void register(@NonNull String key,
                IFetcher<T> fetcher) {
            // ConcurrentHashMap rejects null values, so registering null throws; registering the
            // same key again replaces the earlier entry.
            varMap.get().put(key, fetcher);
        }

        @Override
        public void register(@NonNull String key,
                Object object) {
            varMap.get().put(key, object);
        }
    }

    public static class AppContextChangeException
            extends RuntimeException {
    }
}
