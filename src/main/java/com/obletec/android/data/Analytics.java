/*
 * Reports screen views and host failures to Google Analytics through one tracker set up in the
 * constructor. The constructor turns on dry run when the installed version name equals DEBUG_NAME,
 * then creates the tracker with fixed sampling, session and dispatch settings. Each public view
 * method passes a screen name to sendScreenView, and missingHost goes to sendException. Both are
 * synchronized on the instance because they change the shared tracker and builders.
 */
package com.obletec.android.data;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Closeable;

final class Analytics implements DataContract.Analytics, Closeable {
    private static final String APPS_FLYER_KEY = "YOUR_APPS_FLYER_KEY";
    private static final String TRACKER_ID = "YOUR_TRACKER_ID";
    /**
     * Percentage of hits kept; 100 keeps every hit.
     */
    private static final double SAMPLE_RATE = 100D;
    /**
     * Session timeout in seconds; LOCAL_DISPATCH_PERIOD below is the local dispatch interval, also
     * in seconds.
     */
    private static final int SESSION_TIMEOUT = 15;
    private static final int LOCAL_DISPATCH_PERIOD = 30;
    private static final String SCREEN_MAIN = "Main"
    , SCREEN_PROFILE = "Profile"
    , SCREEN_PURCHASE = "Purchases"
    , SCREEN_SUPPORT = "Support"
    , SCREEN_SERVERS = "Servers"
    ;
    private static final boolean ANONYMIZE_IP = false
    , EXCEPTIONS_REPORTING = true
    ;
    /**
     * When the version name matches this one, hits are not sent to Google Analytics (dry run).
     */
    @NonNull
    private static final String DEBUG_NAME = "0.0.1-SNAPSHOT";
    @NonNull
    private final GoogleAnalytics mGoogleAnalytics;
    @NonNull
    private final Tracker mAppTracker;
    @NonNull
    private final HitBuilders.ScreenViewBuilder mScreenViewsBuilder = new HitBuilders.ScreenViewBuilder();
    @NonNull
    private final HitBuilders.EventBuilder mEventsBuilder = new HitBuilders.EventBuilder();
    @NonNull
    private final HitBuilders.ExceptionBuilder mExceptionsBuilder = new HitBuilders.ExceptionBuilder();

    Analytics(@NonNull android.app.Application application) {
        mGoogleAnalytics = GoogleAnalytics.getInstance(application);
        // getVersionName yields null when the package is not found, and
        // TextUtils.equals(DEBUG_NAME, null) is false, so in that case hits are sent for real.
        mGoogleAnalytics.setDryRun(TextUtils.equals(DEBUG_NAME, getVersionName(application)));
        mGoogleAnalytics.enableAutoActivityReports(application);
        mGoogleAnalytics.setLocalDispatchPeriod(LOCAL_DISPATCH_PERIOD);
        mAppTracker = mGoogleAnalytics.newTracker(TRACKER_ID);
        mAppTracker.enableExceptionReporting(EXCEPTIONS_REPORTING);
        mAppTracker.setSessionTimeout(SESSION_TIMEOUT);
        mAppTracker.setAnonymizeIp(ANONYMIZE_IP);
        mAppTracker.setSampleRate(SAMPLE_RATE);
    }

    @Nullable
    private static String getVersionName(@NonNull android.app.Application application) {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void mainView() {
        sendScreenView(SCREEN_MAIN);
    }

    @Override
    public void profileView() {
        sendScreenView(SCREEN_PROFILE);
    }

    @Override
    public void purchaseView() {
        sendScreenView(SCREEN_PURCHASE);
    }

    @Override
    public void serversView() {
        sendScreenView(SCREEN_SERVERS);
    }

    @Override
    public void supportView() {
        sendScreenView(SCREEN_SUPPORT);
    }

    @Override
    public void missingHost(@NonNull String host) {
        sendFatal("Unreachable host " + host);
    }

    @Override
    public void close() {

    }

    private synchronized void sendEvent() {
    }

    /**
     * Sets the screen name on the tracker, sends, then clears it to null so later hits from this
     * tracker, such as exceptions, do not carry the last screen. Synchronized so a concurrent call
     * cannot put in its own name between the set and the send.
     */
    private synchronized void sendScreenView(@NonNull String name) {
        mAppTracker.setScreenName(name);
        mAppTracker.send(mScreenViewsBuilder.build());
        mAppTracker.setScreenName(null);
    }

    private void sendNoFatal(@NonNull String description) {
        sendException(false, description);
    }

    private void sendFatal(@NonNull String description) {
        sendException(true, description);
    }

    /**
     * The exception builder is one shared instance whose fatal flag and description are
     * overwritten on each call, hence the lock. For missingHost("x") the hit is fatal with the
     * description "Unreachable host x".
     */
    private synchronized void sendException(boolean fatal, @NonNull String description) {
        mAppTracker.send(mExceptionsBuilder.setFatal(fatal).setDescription(description).build());
    }
}
