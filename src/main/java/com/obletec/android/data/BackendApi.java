/*
 * Sends backend requests as reads from a content provider. Each public method builds a URI from
 * the repository's "network" path, then calls get, which opens a typed asset file descriptor and
 * wraps its stream in an Okio buffer. The expected content type and signature prefix travel as
 * headers in the options bundle. Provider failures surface as IOException, and only
 * sendSupportRequest catches and logs them. Device ID and GCM token come from InstanceID rather
 * than from the provider.
 */
package com.obletec.android.data;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import network.NetworkRepository;

import okio.BufferedSource;
import okio.Okio;

final class BackendApi implements DataContract.BackendApi, Closeable {
    private static final String PATH = "network";
    private static final String METHOD_SUBS = "subscribe", METHOD_REG = "reg", METHOD_CONFIG = "config_zip",
            METHOD_PUSH = "reg-push";
    private static final String METHOD_SUPPORT = "support";
    private static final String PATH_ANDROID = "android";
    private static final String QUERY_PURCH = "info", QUERY_COUNTRY = "c", QUERY_PUSH = "push_token";
    private static final String QUERY_EMAIL = "email", QUERY_MESSAGE = "message";
    private static final String TYPE_PUSH = "application/json; charset=UTF-8", TYPE_CONFIG = "application/zip",
            TYPE_SUBS = "application/json; charset=UTF-8",
            TYPE_REG = "application/json; charset=UTF-8";
    /**
     * Expected leading characters of each response, sent as Expected-Content-Sign; the config
     * response has none, so only its content type is sent.
     */
    private static final String SIG_PUSH = "{\"co", SIG_CONFIG = null, SIG_SUBS = "{\"co",
            SIG_REG = "{\"co";
    private static final String TYPE_SUPPORT = "application/json; charset=UTF-8", SIG_SUPPORT = "{\"co";
    private static final String TAG = "BackendApi";
    private static final String GET = "GET";
    private final ContentProviderClient mProvider;
    @NonNull
    private final NetworkRepository mOkIpcManager;
    @NonNull
    private final String mAuthority;

    BackendApi(@NonNull ContentProviderClient client, @NonNull String authority) {
        mProvider = client;
        mAuthority = authority;
        // Every request URI starts from this repository, built for the given authority with PATH
        // appended.
        mOkIpcManager = NetworkRepository.create(authority).path(PATH).build();
    }

    @Override
    public void sendSupportRequest(@NonNull String email, @NonNull String message) {
        // Email and message travel as query parameters of a GET; the fresh CancellationSignal is
        // never handed to the caller, so this request cannot be cancelled.
        final Uri request = mOkIpcManager.newUri().appendPath(PATH_ANDROID).appendPath(METHOD_SUPPORT)
                .appendQueryParameter(QUERY_EMAIL, email).appendQueryParameter(QUERY_MESSAGE, message).build();
        try {
            get(request, new CancellationSignal(), TYPE_SUPPORT, SIG_SUPPORT).close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void sendPurchaseToken(@NonNull String token, @NonNull CancellationSignal signal) throws IOException {
        final Uri request = mOkIpcManager.newUri().appendPath(PATH_ANDROID).appendPath(METHOD_SUBS).appendQueryParameter(QUERY_PURCH, token).build();
        // The body is not read; the token counts as sent once get returns without throwing.
        final BufferedSource source = get(request, signal, TYPE_SUBS, SIG_SUBS);
        source.close();
    }

    @NonNull
    @Override
    public String reg(@NonNull CancellationSignal signal) throws IOException {
        Uri request = mOkIpcManager.newUri().appendPath(PATH_ANDROID).appendPath(METHOD_REG).build();
        // Reads the whole body and decodes it with the platform default charset;
        // try-with-resources closes the source even if reading fails.
        try (BufferedSource source = get(request, signal, TYPE_REG, SIG_REG)) {
            return new String(source.readByteArray());
        }
    }

    @NonNull
    @Override
    public ZipInputStream config(@NonNull String country, @NonNull CancellationSignal signal) throws IOException {
        // Unlike the other requests, this URI has no android segment. The caller owns the returned
        // stream and must close it to release the descriptor's stream.
        Uri request = mOkIpcManager.newUri().appendPath(METHOD_CONFIG).appendQueryParameter(QUERY_COUNTRY, country).build();
        return new ZipInputStream(get(request, signal, TYPE_CONFIG, SIG_CONFIG).inputStream());
    }

    @Override
    public void sendGcmToken(@NonNull String token, @NonNull CancellationSignal signal) throws IOException {
        Uri request = mOkIpcManager.newUri().appendPath(PATH_ANDROID).appendPath(METHOD_PUSH).appendQueryParameter(QUERY_PUSH, token).build();
        get(request, signal, TYPE_PUSH, SIG_PUSH).close();
    }

    @NonNull
    private BufferedSource get(@NonNull Uri uri, @NonNull CancellationSignal signal, @Nullable String type, @Nullable String sign) throws IOException {
        // opts stays null when both type and sign are null, so the provider gets no options; empty
        // strings still create a bundle but add no header. For config, type is application/zip and
        // sign is null, so only Expected-Content-Type is set.
        Bundle opts = null;
        if (type != null || sign != null) {
            opts = new Bundle();
            Map<String, String> headers = new HashMap<>();
            if (!TextUtils.isEmpty(type)) {
                headers.put("Expected-Content-Type", type);
            }
            if (!TextUtils.isEmpty(sign)) {
                headers.put("Expected-Content-Sign", sign);
            }
            mOkIpcManager.newHeaders(opts, headers);
        }
        try {
            AssetFileDescriptor descriptor = mProvider.openTypedAssetFileDescriptor(uri, GET, opts, signal);
            // A null descriptor from the provider is treated as no network.
            if (descriptor == null) {
                throw new IOException("Network is unreachable");
            }
            return Okio.buffer(Okio.source(descriptor.createInputStream()));
        } catch (RemoteException | FileNotFoundException e) {
            // Only the message of the provider error is kept, so callers deal with a single
            // IOException type.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public String getDeviceId(@NonNull Context context) {
        return InstanceID.getInstance(context).getId();
    }

    @Override
    public String getGcmToken(@NonNull Context context) throws IOException {
        return InstanceID.getInstance(context).getToken("YOUR_GCM_SENDER_ID",
                "GCM");
    }

    @Override
    public void close() {

    }
}
