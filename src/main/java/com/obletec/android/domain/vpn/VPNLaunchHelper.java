package com.obletec.android.domain.vpn;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obletec.android.R;

/**
 * Starts the VPN service with a profile.
 */
public final class VPNLaunchHelper {

    private VPNLaunchHelper() {
    }

    /**
     * Records the profile as the one started, reports LEVEL_START (so that a screen that starts
     * listening before the service runs is told the VPN is starting) and starts the VPN service
     * with it. The profile must have been added to {@link ProfileManager}, where the service looks
     * it up.
     */
    public static void startOpenVpn(@NonNull VpnProfile profile, @NonNull Context context) {
        ProfileManager.setConnectedVpnProfile(context, profile);
        VpnStatus.updateStateString("START", "", R.string.vpn_state_start, VpnStatus.ConnectionStatus.LEVEL_START);
        context.startService(profile.getStartServiceIntent(context));
    }
}
