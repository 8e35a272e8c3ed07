// Stands in for Google's InstanceID (play-services-iid), which is not available here.
// Only the members the app calls: the id and each push token are made once on this device and kept
// in its SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
    private static final String PREFS_NAME = "com.google.android.gms.iid.InstanceID";
    private static final String PREF_ID = "id";
    private static final String PREF_TOKEN = "token|";
    private static final int ID_BYTES = 8, TOKEN_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One lock for every instance, since they share the preferences.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        synchronized (LOCK) {
            String id = mPrefs.getString(PREF_ID, null);
            if (id == null) {
                id = newRandom(ID_BYTES);
                mPrefs.edit().putString(PREF_ID, id).commit();
            }
            return id;
        }
    }

    /**
     * Blocking, like Google's. A token for the sender (authorizedEntity) and scope; IOException
     * when none can be had: no sender or no scope.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (LOCK) {
            final String key = PREF_TOKEN + authorizedEntity + "|" + scope;
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = getId() + ":" + newRandom(TOKEN_BYTES);
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    private static String newRandom(int size) {
        final byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
