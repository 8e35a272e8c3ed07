// Stands in for Google's GoogleAnalytics (play-services-analytics), which is not available here.
// Only the members the app calls; no hit leaves the device, each one is logged instead.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
    private volatile boolean mDryRun = false;

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /**
     * In Google's library a dry run sends no hit; here none is sent anyway, the log line says it.
     */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    /**
     * Google's library reports activities only for trackers with auto activity tracking, which
     * the app doesn't turn on; nothing to do here.
     */
    public void enableAutoActivityReports(Application application) {
    }

    /**
     * Hits are logged at once; there is no dispatch queue.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
