// Stands in for Google's Tracker (play-services-analytics), which is not available here.
// Only the members the app calls; a sent hit is logged with the tag "GoogleAnalytics".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";
    private final GoogleAnalytics mAnalytics;
    /**
     * Parameters sent with every hit, under the measurement protocol's names.
     */
    private final Map<String, String> mParams = new TreeMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mParams.put("&tid", trackingId);
    }

    /**
     * Google's library then reports uncaught exceptions; nothing is reported here.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public synchronized void setSessionTimeout(long sessionTimeout) {
    }

    public synchronized void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : null);
    }

    public synchronized void setSampleRate(double sampleRate) {
        set("&sf", Double.toString(sampleRate));
    }

    public synchronized void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        final Map<String, String> hit = new TreeMap<>(mParams);
        hit.putAll(params);
        Log.i(TAG, (mAnalytics.isDryRun() ? "hit (dry run) " : "hit ") + hit);
    }

    private void set(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
    }
}
