/*
 * Application subclass that creates the process-wide Analytics instance in onCreate and exposes it
 * statically through analytics().
 */
package com.obletec.android.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class Application extends android.app.Application {
    private static final String API_KEY = "YOUR_API_KEY";

    @Nullable
    private static Analytics sAnalytics;

    /**
     * Throws IllegalStateException if called before onCreate has set sAnalytics.
     */
    @NonNull
    public static DataContract.Analytics analytics() {
        if (sAnalytics == null) {
            throw new IllegalStateException("analytics == null");
        }
        return sAnalytics;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAnalytics = new Analytics(this);
    }
}
