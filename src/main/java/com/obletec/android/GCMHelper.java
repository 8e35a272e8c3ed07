/*
 * Caches a push registration token in private preferences, together with the app version code that
 * saved it. checkAndReg reports the cached token to the listener at once. When no token is stored
 * or the version code has changed, it starts a background task that fetches a fresh token from the
 * backend API, sends it to the server and stores it, then reports it on the main thread. A failed
 * fetch or send reports null and stores nothing, so the next check tries again.
 */
package com.obletec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.obletec.android.app.MainModel;
import com.obletec.android.data.DataContract;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("deprecation")
public class GCMHelper {

    static final String TAG = "ObleTec_GCM";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String EXTRA_MESSAGE = "message";
    // PROPERTY_REG_ID используется для получения идентификатора из SharedPreferences
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Version code saved next to the token; a mismatch with the installed version makes the stored
     * token count as missing.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private AtomicInteger msgId = new AtomicInteger();
    // для запросов к API
    private String mBaseUrl;
    private Context mContext;


    public GCMHelper(Context context, String url) {
        mContext = context;
        // Two placeholders follow the given url: the first for the token, the second for the push
        // token.
        mBaseUrl = url + "reg-push?token=%s&push_token=%s";
    }

    public void checkAndReg(@NonNull FragmentManager fragmentManager, String senderId, OnGCMRegistrationComplete listener) {
        String regid = getRegistrationId();
        if (regid.isEmpty()) {
            registerInBackground(fragmentManager, senderId, listener);
        } else if (listener != null) {
                listener.onRegistrationComplete(regid);
        }
    }

    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // проверка на смену версии приложения.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {
        return mContext.getSharedPreferences("n", Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as unrecoverable and surfaces as an unchecked
            // exception to callers of getRegistrationId or storeRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void storeRegistrationId(Context context, String regid) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; here it runs on the background thread of
        // registerInBackground.
        editor.commit();
    }


    /**
     * Asynchronous GCM network registration
     */
    private void registerInBackground(
            final @NonNull FragmentManager fragmentManager,
            final String senderID,
            final OnGCMRegistrationComplete listener) {

        // doInBackground runs the network calls off the main thread, and onPostExecute delivers
        // the result, possibly null, on the main thread; the three null execute arguments are
        // ignored.
        new AsyncTask<Void, Void, String >() {
            @Override
            protected String doInBackground(Void... params) {
                return sendRegistrationIdToBackend(fragmentManager, mContext);
            }

            @Override
            protected void onPostExecute(String msg) {
                if (listener != null) {
                    listener.onRegistrationComplete(msg);
                }
            }
        }.execute(null, null, null);
    }

    /*
     * Send registration token to server
     */
    @Nullable
    private String sendRegistrationIdToBackend(@NonNull FragmentManager fragmentManager, @NonNull Context context) {
        DataContract.BackendApi backendApi = MainModel.getBackendApi(fragmentManager);
        try {
            String token = backendApi.getGcmToken(context);
            // The token is stored only after the send returns without an IOException, so a token
            // the server never received is not cached.
            backendApi.sendGcmToken(token, new CancellationSignal());
            storeRegistrationId(context, token);
            return token;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface OnGCMRegistrationComplete {
        void onRegistrationComplete(String regid);
    }

}
