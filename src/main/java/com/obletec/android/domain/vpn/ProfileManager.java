package com.obletec.android.domain.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the VPN profiles, in memory by id and saved in the app's preferences by name (a new
 * import replaces the profile of the same name), and remembers which profile was last started.
 */
public class ProfileManager {
    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "vpn_profiles";
    private static final String PROFILE_KEY_PREFIX = "profile.";
    private static final String CONNECTED_KEY = "connected_profile";

    @Nullable
    private static ProfileManager sInstance = null;

    private final Map<String, VpnProfile> mProfiles = new HashMap<>();

    private ProfileManager() {
    }

    /**
     * @return the one manager, holding the saved profiles
     */
    @NonNull
    public static synchronized ProfileManager getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new ProfileManager();
            sInstance.loadProfiles(getPreferences(context));
        }
        return sInstance;
    }

    /**
     * Adds a profile in place of any profile of the same name.
     */
    public synchronized void addProfile(@NonNull VpnProfile profile) {
        final Iterator<VpnProfile> profiles = mProfiles.values().iterator();
        while (profiles.hasNext()) {
            if (TextUtils.equals(profiles.next().mName, profile.mName)) {
                profiles.remove();
            }
        }
        mProfiles.put(profile.mId, profile);
    }

    /**
     * Saves a profile in place of the saved profile of the same name.
     */
    public void saveProfile(@NonNull Context context, @NonNull VpnProfile profile) {
        try {
            getPreferences(context).edit()
                    .putString(PROFILE_KEY_PREFIX + profile.mName, profile.toJson().toString())
                    .apply();
        } catch (JSONException e) {
            Log.w(TAG, "Profile not saved", e);
        }
    }

    /**
     * Forgets that a profile was started, so that a connection still on its way is not completed.
     */
    public static void setConnectedVpnProfileDisconnected(@NonNull Context context) {
        getPreferences(context).edit().remove(CONNECTED_KEY).apply();
    }

    @Nullable
    synchronized VpnProfile getProfile(@NonNull String id) {
        return mProfiles.get(id);
    }

    static void setConnectedVpnProfile(@NonNull Context context, @NonNull VpnProfile profile) {
        getPreferences(context).edit().putString(CONNECTED_KEY, profile.mId).apply();
    }

    static boolean isConnectedVpnProfile(@NonNull Context context, @NonNull VpnProfile profile) {
        return profile.mId.equals(getPreferences(context).getString(CONNECTED_KEY, null));
    }

    private void loadProfiles(@NonNull SharedPreferences preferences) {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!entry.getKey().startsWith(PROFILE_KEY_PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            try {
                final VpnProfile profile = VpnProfile.fromJson(new JSONObject((String) entry.getValue()));
                mProfiles.put(profile.mId, profile);
            } catch (JSONException e) {
                Log.w(TAG, "Saved profile unreadable: " + entry.getKey(), e);
            }
        }
    }

    @NonNull
    private static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
