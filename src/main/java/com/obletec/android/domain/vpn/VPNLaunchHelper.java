package com.obletec.android.domain.vpn;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Starts the VPN service with a profile.
 */
public final class VPNLaunchHelper {

    private VPNLaunchHelper() {
    }

    /**
     * Records the profile as the one started and starts the VPN service with it. The profile must
     * have been added to {@link ProfileManager}, where the service looks it up.
     */
    public static void startOpenVpn(@NonNull VpnProfile profile, @NonNull Context context) {
        ProfileManager.setConnectedVpnProfile(context, profile);
        context.startService(profile.getStartServiceIntent(context));
    }
}
