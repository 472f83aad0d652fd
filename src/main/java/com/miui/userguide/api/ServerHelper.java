/*
 * Builds one process-wide OkHttp client whose TLS trust comes only from certificate files in the
 * app's assets, and creates Retrofit instances on top of that client. The constructor opens the
 * asset streams, loads them into an in-memory key store, builds an SSL socket factory and chain
 * cleaner from that store, and hands the finished client to OkHttpClientHelper's Installer with
 * asGlobal(true). Each loaded certificate's pin goes into the static pins set, which
 * isTrustedCertificate later checks against. createRetrofit takes its client from
 * OkHttpClientHelper.getClient(), not from a field of this class. HeaderInterceptor adds account
 * cookies and a tracking header to each network request.
 */
package com.miui.userguide.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.ArrayMap;

import com.miui.userguide.util.DeviceUtils;
import com.miui.userguide.util.ExceptionUtil;
import com.miui.userguide.util.GsonUtil;
import com.miui.userguide.util.OkHttpClientHelper;
import com.miui.userguide.util.Utils;
import com.miui.vip.comm.Env;
import com.miui.vip.comm.helper.NetworkStateHelper;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.retrofit.futurecall.FutureCallAdapterFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.CertificateChainCleaner;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServerHelper implements IServerHelper {

    /**
     * Pins of every X.509 certificate loaded by any ServerHelper instance; the set is static and
     * never cleared, so pins accumulate across constructions, and a repeated certificate collapses
     * to one entry.
     */
    private static final Set<String> pins = Collections.newSetFromMap(new ArrayMap<>());

    /**
     * The certs are asset paths; if any one cannot be opened it is skipped, and the client is
     * still built from the rest.
     */
    public ServerHelper(Context context, String... certs) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addNetworkInterceptor(new HeaderInterceptor(context));
        InputStream[] streams = openCertificateStreams(context, certs);
        // If the stream array is empty, applySslConfig returns the builder untouched and the
        // client keeps OkHttp's default TLS setup.
        OkHttpClient client = applySslConfig(
                builder, streams).build();
        new OkHttpClientHelper.Installer()
                .asGlobal(true)
                .withCallback(new HttpHelperCB())
                .withLogging(false)
                .withCacheDir(context)
                .build(client);
    }

    /**
     * Only X.509 certificates are wrapped; any other type is returned as it is.
     */
    private static Certificate wrapCertificate(Certificate c) {
        return c instanceof X509Certificate ? new X509CertificateDelegate((X509Certificate) c) : c;
    }

    /**
     * Returns null for a null stream; otherwise the key store gets the wrapped copy, while the
     * caller gets the unwrapped certificate, which it uses for pins and the chain cleaner.
     */
    private static Certificate loadCertificate(CertificateFactory certificateFactory, KeyStore keyStore, InputStream inputStream) throws KeyStoreException, CertificateException, IOException {
        if (inputStream == null) {
            return null;
        }
        Certificate certificate;
        try {
            certificate = certificateFactory.generateCertificate(inputStream);
            keyStore.setCertificateEntry(String.valueOf(inputStream.hashCode()), wrapCertificate(certificate));
        } finally {
            // The stream is closed even when parsing or storing fails, so no opened asset stream
            // stays open.
            inputStream.close();
        }
        return certificate;
    }

    /**
     * Returns the same builder in every case; if any step throws, the error is reported and the
     * builder may carry only the steps that ran before the failure, e.g. a new socket factory but
     * the old chain cleaner.
     */
    private static OkHttpClient.Builder applySslConfig(OkHttpClient.Builder builder, InputStream... streams) {
        if (builder != null && streams != null) {
            if (streams.length != 0) {
                try {
                    List<X509Certificate> certificates = new ArrayList<>(streams.length);
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with null creates an empty store, which must happen before
                    // setCertificateEntry can be called.
                    keyStore.load(null);
                    for (InputStream stream : streams) {
                        Certificate certificate = loadCertificate(certificateFactory, keyStore, stream);
                        if (certificate instanceof X509Certificate) {
                            certificates.add((X509Certificate) certificate);
                            // The pin is OkHttp's hash string of the certificate's public key;
                            // isTrustedCertificate computes the same string for comparison.
                            pins.add(CertificatePinner.pin(certificate));
                        }
                    }
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // The store holds only the asset certificates, so these trust managers accept
                    // chains that lead to those certificates and not to the system CAs.
                    trustManagerFactory.init(keyStore);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    List<X509TrustManager> x509TrustManagers = new ArrayList<>(trustManagers.length);
                    for (TrustManager trustManager : trustManagers) {
                        if (trustManager instanceof X509TrustManager) {
                            x509TrustManagers.add((X509TrustManager) trustManager);
                        }
                    }
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key managers mean no client certificate is offered.
                    sslContext.init(null, x509TrustManagers.toArray(new TrustManager[x509TrustManagers.size()]), new SecureRandom());
                    // OkHttpClient.Builder offers no public setter that takes only a socket factory, so set its fields directly
                    Field declaredField = OkHttpClient.Builder.class.getDeclaredField("sslSocketFactory");
                    declaredField.setAccessible(true);
                    declaredField.set(builder, sslContext.getSocketFactory());
                    declaredField = OkHttpClient.Builder.class.getDeclaredField("certificateChainCleaner");
                    declaredField.setAccessible(true);
                    // The chain cleaner is built from the same certificates as the trust managers,
                    // so chain cleaning and trust checks use the same anchors.
                    declaredField.set(builder, CertificateChainCleaner.get(certificates.toArray(new X509Certificate[0])));
                } catch (Exception e) {
                    ExceptionUtil.stashOrReport(e, "configSSL fail");
                }
                return builder;
            }
        }
        return builder;
    }

    /**
     * Returns an empty array for null or empty input; assets that fail to open are reported and
     * left out, so two paths with one missing give a one-element array. loadCertificate closes the
     * returned streams.
     */
    private static InputStream[] openCertificateStreams(Context context, String... certs) {
        InputStream[] result;
        if (certs != null) {
            if (certs.length != 0) {
                List<InputStream> streams = new ArrayList<>(certs.length);
                for (String cert : certs) {
                    try {
                        streams.add(context.getAssets().open(cert));
                    } catch (IOException e) {
                        ExceptionUtil.reportFormatted("open cer fail : %s", cert);
                    }
                }
                result = new InputStream[streams.size()];
                return streams.toArray(result);
            }
        }
        result = new InputStream[0];
        return result;
    }

    /**
     * The system property userguide.api.base replaces the server, e.g. with a local one.
     */
    @NonNull
    private static String getBaseUrl() {
        return System.getProperty("userguide.api.base", "https://web.vip.miui.com/api/manual/");
    }

    @Override
    public IServerFactory getServerFactory() {
        // Each getRetrofit call builds a new Retrofit against the current base URL, so a changed
        // system property takes effect on the next call.
        return new IServerFactory() {
            @Override
            public Retrofit getRetrofit() {
                return createRetrofit(
                        getBaseUrl()
                );
            }
        };
    }

    @NonNull
    public Retrofit createRetrofit(@NotNull String baseUrl) {
        // Calls that return Pack go through ServerRequestHandler's filter.
        FutureCallAdapterFactory adapterFactory = FutureCallAdapterFactory.create(Pack.class)
                .withFilter(new ServerRequestHandler());

        return new Retrofit.Builder()
                .baseUrl(baseUrl)//设置域名
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getGson()))
                .addCallAdapterFactory(adapterFactory)
                .client(OkHttpClientHelper.getClient())
                .build();
    }

    @Override
    public boolean isTrustedCertificate(byte[] receivedCert) {
        boolean trusted = false;
        if (receivedCert != null) {

            try {
                InputStream stream = new ByteArrayInputStream(receivedCert);
                Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(stream);
                trusted = pins.contains(CertificatePinner.pin(certificate));
            } catch (Exception e) {
                ExceptionUtil.stashOrReport(e, "checkCertificateTrusted fail");
            }
        }
        return trusted;
    }

    private static class HttpHelperCB implements OkHttpClientHelper.OkHttpCallback {
        @Override
        public int getCacheState() {
            NetworkStateHelper helper = Env.get("network_helper");
            if (helper == null) {
                return 0;
            }
            NetworkStateHelper.NetworkState state = helper.getNetworkState();
            return state.isConnected() ? (state.isWifi() ? 1 : 0) : -1;
        }
    }

    private static class HeaderInterceptor implements Interceptor {
        private final Context context;

        HeaderInterceptor(@NonNull Context context) {
            // Keeps the application context, so holding the interceptor in the global client does
            // not hold the caller's context.
            this.context = Utils.getAppContext(context);
        }

        private static ServiceTokenResult fetchServiceToken(Context context) {
            // get() blocks the request thread until the token arrives; any result other than
            // ERROR_NONE becomes null, and then no cookies are added.
            ServiceTokenResult result = MiAccountManager.get(context).getServiceToken(context, "miui_vip_w").get();
            if (result.errorCode != ServiceTokenResult.ErrorCode.ERROR_NONE) {
                result = null;
            }
            return result;
        }


        private void addTrackHeader(Headers.Builder builder) {
            Map<String, String> map = DeviceUtils.addGeneralParams(context, null);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // For a map {a=1, b=2} this builds "a=1;b=2;", and the trailing semicolon is cut
                // below to send "a=1;b=2"; the order of the pairs is whatever order the map
                // iterates in.
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
            }
            int length = sb.length();
            // An empty map adds no mi-track header at all.
            if (length > 0) {
                builder.add("mi-track", sb.substring(0, length - 1));
            }
        }

        private void addAuthCookies(Headers.Builder builder) {
            ServiceTokenResult result = fetchServiceToken(context);
            if (result != null) {
                // The two values go in as separate Cookie headers.
                builder.add("Cookie", "cUserId=".concat(result.cUserId));
                builder.add("Cookie", "serviceToken=".concat(result.serviceToken));
            }
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Headers headers = chain.request().headers();
            Headers.Builder builder;
            if (headers != null) {
                builder = headers.newBuilder();
            } else {
                builder = new Headers.Builder();
            }
            // add() appends, so headers already on the request stay, and any existing Cookie or
            // mi-track values sit beside the new ones.
            addAuthCookies(builder);
            addTrackHeader(builder);
            Request newRequest = chain.request().newBuilder()
                    .headers(builder.build()).build();
            return chain.proceed(newRequest);
        }
    }
}
