/*
 * Produces an object on demand from an IEnv; the two nested classes wrap another fetcher and cache
 * its result.
 */
package com.miui.vip.comm;

import android.support.annotation.NonNull;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * 对象获取接口
 */
public interface IFetcher<T> {
    /**
     * 获取对象
     *
     * @param providers Provider来源,不同的Provider获取的内容往往也不同
     * @return 真实的业务对象
     */
    T fetch(IEnv providers);


    /**
     * Caches the delegate's first non-null result with double-checked locking on a volatile field.
     * Later calls return it and ignore the providers argument, while a null result leaves the next
     * call to fetch again.
     */
    class SingletonFetcher<T> implements IFetcher<T> {
        private final IFetcher<T> delegate;
        private volatile T value;

        public SingletonFetcher(IFetcher<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T fetch(IEnv providers) {
            if (value == null) {
                synchronized (this) {
                    if (value == null) {
                        value = delegate.fetch(providers);
                    }
                }
            }
            return value;
        }
    }


    /**
     * Keeps the delegate's result only through a weak reference; once it is collected, or if the
     * delegate returned null, the next call runs the delegate again under the lock.
     */
    class WeakFetcher<T> implements IFetcher<T> {
        private final IFetcher<T> delegate;
        private Reference<T> cachedRef;

        public WeakFetcher(@NonNull IFetcher<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public T fetch(IEnv providers) {
            T t = null;
            Reference<T> sr = cachedRef;
            if (sr != null) {
                t = sr.get();
            }
            if (t == null) {
                synchronized (this) {
                    if (cachedRef != null) {
                        t = cachedRef.get();
                    }
                    if (t == null) {
                        t = delegate.fetch(providers);
                        cachedRef = new WeakReference<>(t);
                    }
                }
            }
            return t;
        }
    }
}
