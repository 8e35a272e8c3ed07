/*
 * Reports and stops the app's VPN service through Android system calls instead of holding
 * connection state itself. isServiceStarted asks the ActivityManager for the running-service list
 * on every call. disconnect sends OpenVPNService an intent that carries a disconnect action. Only
 * the context is kept.
 */
package com.obletec.android.domain;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.obletec.android.data.DataContract;
import com.obletec.android.domain.vpn.OpenVPNService;

import java.io.Closeable;
import java.util.List;

final class VpnManager implements DomainContract.VpnManager, Closeable {

    private static final String PACKAGE_NAME = "com.obletec.android";
    private static final String CLASS_NAME = PACKAGE_NAME + "domain.vpn.OpenVPNService";

    private static final ComponentName COMPONENT_NAME = new ComponentName(PACKAGE_NAME, CLASS_NAME);

    private final Context mContext;

    VpnManager(@NonNull Context context,
               @NonNull DataContract.BackendApi backendApi) {
        mContext = context;
    }

    @Override
    public final boolean isServiceStarted() {
        // Stays false when there is no ActivityManager, the list is null, or no entry matches.
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (null != activityManager) {
            // Integer.MAX_VALUE asks for every running service, so no count limit can hide the
            // match.
            final List<ActivityManager.RunningServiceInfo> serviceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);

            if (null != serviceInfoList) {
                for (ActivityManager.RunningServiceInfo service : serviceInfoList) {
                    // A short class name is relative to its package, so
                    // ".domain.vpn.OpenVPNService" matches that class under com.obletec.android.
                    // The first match decides the result.
                    if (service.service.getShortClassName().equals(".domain.vpn.OpenVPNService")) {
                        result = service.started;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public final void disconnect() {
        // startService hands the intent over asynchronously, so this returns before the VPN has
        // actually stopped.
        mContext.startService(new Intent(mContext, OpenVPNService.class).setAction("de.blinkt.openvpn.DISCONNECT_VPN"));
    }

    @Override
    public final void close() {
    }
}
