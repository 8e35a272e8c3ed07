/*
 * Builds an HTTP client for one fixed HTTPS backend and serves requests to it as
 * AssetFileDescriptor results, but only while the device has a connected network. The constructor
 * wires a HostIdInterceptor from a resolver, a SharedPreferences-backed host and token store, the
 * native generate() as the source of host ids, and an analytics reporter for missing host ids. If
 * the keystore asset can be opened, its socket factory and trust manager replace the client's TLS
 * defaults. The finished client is wrapped in a NetworkStorage adapter fixed to scheme, host and
 * path, and request() delegates to that adapter.
 */
package com.obletec.android.data.provider;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obletec.android.data.Application;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import network.NetworkStorage;

import ok.HeadersInterceptor;
import ok.hostId.HostIdContract;
import ok.hostId.HostIdInterceptor;
import ok.hostId.HostIdResolver;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import sslcerts.SSLSocketSettings;

final class ApiModule
{
    private static final String TAG = "ApiModule";

    private static final String API_PATH = "v3";
    private static final String MAIN_HOST = "api.service-backend.example";
    private static final String PROTOCOL_API = "https";

    private static final String QUERY_TOKEN = "token";
    private static final String QUERY_DEVID = "devid";

    private static final String METHOD_REG = "reg";
    /**
     * The lookbehind and lookahead keep the quotes and key out of the match, so for
     * {"token":"abc123"} the match is just abc123.
     */
    private static final String TOKEN_PATTERN = "(?<=\"token\":\")\\w+(?=\")";

    /**
     * All three timeouts are applied in seconds below, so a stalled connect, read or write fails
     * after 2 seconds.
     */
    private static final long TIMEOUT_CONNECT = 2;
    private static final long TIMEOUT_READ = 2;
    private static final long TIMEOUT_WRITE = 2;

    private static final String KEYSTORE_NAME = "keystore.bks";
    private static final String KEYSTORE_PASS = "KEYSTORE_PASSWORD";
    private static final String KEYSTORE_TYPE = "bks";

    private static final String SSL_PROTOCOL = "SSL";

    /**
     * Loads the native library when the class is initialised, before generate() can be called; if
     * the library is absent, class initialisation fails with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("host-gen");
    }

    /**
     * Implemented in the native library; ApiModuleHostIds calls it for every host id.
     */
    @NonNull
    private static native String generate();

    @NonNull
    private final ConnectivityManager mConnectivityManager;

    @NonNull
    private final NetworkStorage mOkIpcAdapter;

    ApiModule(@NonNull final ConnectivityManager connectivityManager,
              @NonNull final AssetManager assetManager,
              @NonNull final String appInstanceId,
              @NonNull final SharedPreferences preferences)
    {
        mConnectivityManager = connectivityManager;

        // The resolver gets the main host, the name of the registration method, the query
        // parameter names for device id and token, and the pattern used to cut the token out of a
        // response body.
        final HostIdResolver hostIdResolver = HostIdResolver
                .create(MAIN_HOST)
                .reg(METHOD_REG)
                .devId(QUERY_DEVID)
                .token(QUERY_TOKEN)
                .pattern(TOKEN_PATTERN)
                .build();

        final HostIdContract.HostIds hostIds = new ApiModuleHostIds();

        // One object serves as both the host store and the token store, so both values live in the
        // same preferences.
        final ApiModuleStorage apiModuleStorage = new ApiModuleStorage(preferences);

        final ApiModuleAnalytics apiModuleAnalytics = new ApiModuleAnalytics();

        final HostIdInterceptor hostIdInterceptor = HostIdInterceptor.create(hostIdResolver)
                .devId(appInstanceId)
                .hosts(apiModuleStorage)
                .tokens(apiModuleStorage)
                .issues(apiModuleAnalytics)
                .hostIds(hostIds)
                .build();

        // BASIC logs the request and response lines only, not headers or bodies.
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // OkHttp runs application interceptors in the order they are added, so the host-id
        // interceptor acts before logging sees the request; HeadersInterceptor is a network
        // interceptor and runs after both. cache(null) means responses are not cached.
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_WRITE, TimeUnit.SECONDS)
                .addInterceptor(hostIdInterceptor)
                .addNetworkInterceptor(new HeadersInterceptor())
                .addInterceptor(loggingInterceptor)
                .cache(null);

        // The stream is closed once the keystore has been read. A missing asset raises an
        // IOException here, which is logged, and the client keeps its default TLS settings.
        try (final InputStream inputStream = assetManager.open(KEYSTORE_NAME))
        {
            final SSLSocketSettings sslSocketSettings = SSLSocketSettings
                    .create(SSL_PROTOCOL, SSLSocketSettings.openKeyStore(KEYSTORE_PASS,
                                                                         KEYSTORE_TYPE,
                                                                         inputStream));

            // A null result from create leaves the default socket factory in place.
            if (sslSocketSettings != null)
            {
                httpClientBuilder.sslSocketFactory(sslSocketSettings.sslSocketFactory,
                                                   sslSocketSettings.x509TrustManager);
            }

        } catch (final IOException e)
        {
            Log.w(TAG, e);
        }

        // Built only after the TLS step so that the client carries any custom socket factory.
        mOkIpcAdapter = NetworkStorage.create(httpClientBuilder.build())
                .scheme(PROTOCOL_API)
                .host(MAIN_HOST)
                .path(API_PATH)
                .build();
    }

    @Nullable
    AssetFileDescriptor request(@NonNull final Uri uri,
                                @NonNull final String mimeTypeFilter,
                                @Nullable final Bundle opts,
                                @Nullable final CancellationSignal signal)
            throws FileNotFoundException
    {
        // getActiveNetworkInfo returns null when there is no default network; in that case, or
        // when the network is not connected, null is returned without any request.
        final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if ((networkInfo != null) && networkInfo.isConnected())
        {
            try
            {
                return mOkIpcAdapter.request(uri, mimeTypeFilter, opts, signal);
            } catch (final IOException e)
            {
                // The provider callback that forwards here declares only FileNotFoundException, so
                // I/O failures are rethrown as that type; only the message is carried over.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        return null;
    }

    /**
     * Adds no caching: each getHostId call runs the native generate() again.
     */
    static final class ApiModuleHostIds implements HostIdContract.HostIds
    {
        @Override
        public final String getHostId()
        {
            return generate();
        }
    }

    static final class ApiModuleStorage implements HostIdContract.Hosts, HostIdContract.Tokens
    {
        private static final String PREF_HOST = "host";
        private static final String PREF_TOKEN = "token";

        /**
         * With a null default, getHost returns null until a host has been saved.
         */
        private static final String DEF_HOST = null;
        private static final String DEF_TOKEN = "";

        private final SharedPreferences mSharedPreferences;
        /**
         * One Editor is created up front and reused. Each save puts a single key and calls
         * apply(), which writes asynchronously.
         */
        private final SharedPreferences.Editor mEditor;

        /**
         * edit() is called here without a commit, which lint flags; the pending edits are applied
         * in the save methods.
         */
        @SuppressLint("CommitPrefEdits")
        ApiModuleStorage(@NonNull final SharedPreferences preferences)
        {
            mSharedPreferences = preferences;
            mEditor = preferences.edit();
        }

        @Override
        public final String getHost()
        {
            return mSharedPreferences.getString(PREF_HOST, DEF_HOST);
        }

        @Override
        public final void saveHost(final String host)
        {
            mEditor.putString(PREF_HOST, host).apply();
        }

        /**
         * The devId argument does not select anything; one token key is read whatever id is
         * passed.
         */
        @Override
        public final String getToken(final String devId)
        {
            return mSharedPreferences.getString(PREF_TOKEN, DEF_TOKEN);
        }

        @Override
        public final void saveToken(final String token)
        {
            mEditor.putString(PREF_TOKEN, token).apply();
        }
    }

    static final class ApiModuleAnalytics implements HostIdContract.Issues
    {
        @Override
        public final void onHostIdMissing(final String host)
        {
            // An IllegalStateException from the analytics call is dropped, so this kind of
            // reporting failure does not reach the interceptor that reported the issue.
            try
            {
                Application.analytics().missingHost(host);

            }catch (final IllegalStateException e)
            {
                //ignore
            }
        }
    }
}
