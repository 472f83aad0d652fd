/*
 * Builds OkHttp clients with an optional disk cache, body logging, fixed timeouts and rewritten
 * cache headers, and can publish one as the shared client that getClient returns. Installer
 * gathers options, and buildClient adds two interceptors when a cache directory is known. Both
 * read the same OkHttpCallback: getCacheState -1 forces cache-only requests with a ten-second
 * max-age, 1 gives a max-age of zero, and any other value gives ten seconds. A null callback
 * behaves like state 1.
 */
package com.miui.userguide.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * okHttp Helper lib
 */
public final class OkHttpClientHelper {

    /**
     * Volatile so a client published on one thread is visible to the others; null until an
     * Installer with asGlobal(true) builds.
     */
    private static volatile OkHttpClient client;

    private OkHttpClientHelper() {
    }

    /**
     * Throws NullPointerException with a message when no shared client has been installed.
     */
    public static OkHttpClient getClient() {
        final OkHttpClient client = OkHttpClientHelper.client;
        Objects.requireNonNull(client, "global client not init!");
        return client;
    }

    private static void setClient(@NonNull OkHttpClient aClient) {
        OkHttpClientHelper.client = Objects.requireNonNull(aClient);
    }

    private static boolean isNormalRequest(OkHttpCallback callback) {
        return callback == null || callback.getCacheState() != -1;
    }

    private static boolean isNoCache(OkHttpCallback callback) {
        return callback == null || callback.getCacheState() == 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface NetworkState {
    }

    /**
     * Read on every request, because both interceptors call it each time they run.
     */
    public interface OkHttpCallback {

        int getCacheState();
    }

    private static class CacheResponseInterceptor implements Interceptor {
        private final OkHttpCallback callback;
        CacheResponseInterceptor(OkHttpCallback callback) {
            this.callback = callback;
        }

        private Response rewriteCacheControl(Response originalResponse, long maxTime) {
            Response response = originalResponse;
            if (!response.cacheControl().noStore()) {
                response = response.newBuilder()
                        .removeHeader("Cache-Control")
                        .removeHeader("Pragma")
                        .addHeader("Cache-Control", "private, max-age=" +
                                (maxTime < 0 ? 0 : maxTime))
                        .build();
            }
            return response;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            // Added as a network interceptor, so it sees only responses that come from the
            // network, not cache hits.
            Response originalResponse = chain.proceed(chain.request());
            return rewriteCacheControl(originalResponse, isNoCache(callback) ? 0 : 10);
        }

    }

    private static class CacheRequestInterceptor implements Interceptor {
        private final OkHttpCallback callback;
        CacheRequestInterceptor(OkHttpCallback callback) {
            this.callback = callback;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            // add cache header data
            Request request = chain.request();
            // FORCE_CACHE serves only from the cache; OkHttp answers 504 when nothing usable is
            // stored.
            if (!isNormalRequest(callback)) {
                // 强制使用cache
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
            }

            return chain.proceed(request);
        }
    }

    /**
     * Installer builder
     */
    public static final class Installer {

        /**
         * Zero or negative falls back to 10 MB in cacheSizeBytes.
         */
        private long maxCacheSizeMb;
        private OkHttpCallback callback;
        private String cacheName;
        private boolean loggingEnabled;
        private boolean retryOnFailure = true;
        private boolean setAsGlobal;
        /**
         * Takes precedence over defaultCacheDir.
         */
        private File cacheDir;
        private File defaultCacheDir;

        private long cacheSizeBytes() {
            // Example: 0 gives 10 * 1024 * 1024 = 10485760 bytes; 25 gives 26214400.
            return (maxCacheSizeMb > 0 ? maxCacheSizeMb : 10) * 1024L * 1024L;
        }

        @NonNull
        private OkHttpClient buildClient(@Nullable OkHttpClient baseClient) {
            // Starting from baseClient keeps its existing settings and interceptors, with the
            // options below added on top.
            OkHttpClient.Builder newBuilder = baseClient == null ? new OkHttpClient.Builder() : baseClient.newBuilder();
            newBuilder.retryOnConnectionFailure(retryOnFailure);

            if (loggingEnabled) {
                HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
                logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                newBuilder.addInterceptor(logInterceptor);
            }

            // With no directory, neither the cache nor its interceptors are added, so the callback
            // has no effect.
            File dir = cacheDir != null ? cacheDir : defaultCacheDir;
            String cacheFileName = cacheName != null ? cacheName : "http_cache";
            if (dir != null) {
                Cache cache = new Cache(new File(dir, cacheFileName), cacheSizeBytes());
                newBuilder.cache(cache)
                        .addInterceptor(new CacheRequestInterceptor(callback))
                        .addNetworkInterceptor(new CacheResponseInterceptor(callback));
            }

            // These timeouts override any set on baseClient.
            newBuilder.connectTimeout(10, TimeUnit.SECONDS);
            newBuilder.readTimeout(5, TimeUnit.SECONDS);
            newBuilder.writeTimeout(5, TimeUnit.SECONDS);

            OkHttpClient newClient = newBuilder.build();
            // Published only after build, so getClient never returns a half-configured client.
            if (setAsGlobal) {
                setClient(newClient);
            }

            return newClient;
        }

        /**
         * Sets the fallback directory to the context's cache dir; the cache goes in a subdirectory
         * named by cacheName, or "http_cache" when that is null.
         */
        public Installer withCacheDir(@NonNull Context context) {
            defaultCacheDir = Objects.requireNonNull(context).getCacheDir();
            return this;
        }

        public Installer withCallback(OkHttpCallback callback) {
            this.callback = callback;
            return this;
        }

        public Installer withLogging(boolean enabled) {
            this.loggingEnabled = enabled;
            return this;
        }

        /**
         * Null starts from a fresh builder.
         */
        public OkHttpClient build(@Nullable OkHttpClient baseClient) {
            return buildClient(baseClient);
        }

        public Installer asGlobal(boolean setAsGlobal) {
            this.setAsGlobal = setAsGlobal;
            return this;
        }

    }
}
