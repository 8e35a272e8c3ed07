/*
 * Keeps four app flags (notifications suppressed, rated, shared, premium) in memory as
 * AtomicBooleans, loaded once from the "preferences" SharedPreferences file. They are written back
 * only when save() is called. Getters and setters touch memory only, while save() queues a commit
 * on one background thread, so writes run one at a time in request order. getInstance hands every
 * caller the same instance, bound to the application context.
 */
package com.obletec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PreferencesManager {
    private static final int LOG_LEVEL = Log.WARN;
    private static final String LOG_TAG = "Preferences manager";

    private static final int MODE_SHARED_PREFERENCES = Context.MODE_APPEND;
    private static final String DEFAULT_SHARED_PREFERENCES = "preferences";

    private static final String PREF_SUPRESS_NOTIFICATIONS = "supress_notifications";

    private static final String PREF_RATED = "rated";
    private static final String PREF_SHARED = "shared";
    private static final String PREF_IS_PREMIUM = "premium";

    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * One worker thread shared by all saves, so commits never overlap and finish in the order
     * save() was called.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

    private static PreferencesManager sInstance;

    @NonNull
    public static synchronized PreferencesManager getInstance(@NonNull final Context context) {
        // One instance for all callers, so no save writes another caller's flags back stale.
        if (sInstance == null) sInstance = new PreferencesManager(context.getApplicationContext());
        return sInstance;
    }

    private final SharedPreferences mSharedPreferences;
    private final AtomicBoolean mSupressNotifications;
    private final AtomicBoolean mRated;
    private final AtomicBoolean mShared;
    private final AtomicBoolean mPremium;

    /**
     * Package-private, so code in this package can create a separate instance outside getInstance.
     * A null context throws IllegalArgumentException, and each flag defaults to false when its key
     * is absent.
     */
    PreferencesManager(@NonNull final Context context) {
        if (context == null) throw new IllegalArgumentException();

        mSharedPreferences = context.getSharedPreferences(DEFAULT_SHARED_PREFERENCES, MODE_SHARED_PREFERENCES);

        mSupressNotifications   = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_SUPRESS_NOTIFICATIONS, false));
        mRated                  = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_RATED, false));
        mShared                 = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_SHARED, false));
        mPremium                = new AtomicBoolean(mSharedPreferences.getBoolean(PREF_IS_PREMIUM, false));
    }

    /**
     * Flag values are read when the queued task runs, not when save() is called, so a setter call
     * made in between is included in that write. commit() blocks the worker rather than the
     * caller, and a false result is only logged.
     */
    public final void save() {
        EXECUTOR_SERVICE.execute(
                new Runnable() {
                    @Override public void run() {
                        if (
                                !mSharedPreferences.edit()
                                        .putBoolean  (PREF_SUPRESS_NOTIFICATIONS,   mSupressNotifications.get())
                                        .putBoolean  (PREF_RATED,                   mRated.get())
                                        .putBoolean  (PREF_SHARED,                  mShared.get())
                                        .putBoolean  (PREF_IS_PREMIUM,              mPremium.get())
                                        .commit()
                        ) Log.println(LOG_LEVEL, LOG_TAG, "Can't save preferences.");
                    }
                }
        );
    }

    /**
     * Setters change memory only; without a later save(), a new value is gone once the process
     * ends, and the next instance loads the last saved value.
     */
    public final boolean getSupressNotifications()                {return mSupressNotifications.get();}
    public final void setSupressNotifications(final boolean state){        mSupressNotifications.set(state); }

    public final boolean getRated()                {return mRated.get();}
    public final void setRated(final boolean state){        mRated.set(state); }

    public final boolean getShared()                {return mShared.get();}
    public final void setShared(final boolean state){        mShared.set(state); }

    public final boolean getPremium()                 {return mPremium.get();}
    public final void setPremium(final boolean state)  {        mPremium.set(state); }
}
