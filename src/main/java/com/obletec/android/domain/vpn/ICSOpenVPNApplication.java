package com.obletec.android.domain.vpn;

import android.app.Application;

/**
 * Applies the PRNG fixes when the app starts.
 */
public class ICSOpenVPNApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity or service is created.
        PRNGFixes.apply();
    }
}
