/*
 * Stand-in for the VPN engine's service, the tunnel. No tunnel, native process or network
 * traffic is made here: started with a profile it reports the states a connection goes through
 * (through VpnStatus, on the main thread), and it reports not connected when stopped.
 */
package com.obletec.android.domain.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obletec.android.R;
import com.obletec.android.domain.vpn.VpnStatus.ConnectionStatus;

/**
 * Bound with {@link #START_SERVICE} it hands a {@link LocalBinder}. Started with a profile's start
 * intent it reports LEVEL_START and LEVEL_CONNECTING_NO_SERVER_REPLY_YET at once, then
 * LEVEL_CONNECTED after {@link #CONNECT_DELAY_MS} (unless the profile was marked disconnected
 * meanwhile); a profile that is unknown or lacks a remote or its certificates is reported
 * LEVEL_NOTCONNECTED with an error state instead. {@link Management#stopVPN(boolean)} and
 * {@link #DISCONNECT_VPN} report LEVEL_NOTCONNECTED and stop the service. Each report is followed
 * by the broadcast {@link #ACTION_CONNECTION_CHANGED}. Reports are posted to the main thread, so
 * that a caller that stops the VPN has finished before its listeners hear of it.
 */
public class OpenVPNService extends VpnService {
    static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    static final String ACTION_CONNECTION_CHANGED = "com.obletec.android.intent.action.CONNECTION_CHANGED";
    /**
     * How long the stand-in's connection takes between connecting and connected.
     */
    public static final long CONNECT_DELAY_MS = 1000;

    /**
     * Control over the running connection.
     */
    public interface Management {
        /**
         * Stops the connection and the service. The stand-in stops either way, whatever the flag
         * (the app passes false).
         */
        void stopVPN(boolean flag);
    }

    public class LocalBinder extends Binder {
        @NonNull
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Token of the connecting steps still to come, so that a stop can cancel them.
    private final Object mConnectSteps = new Object();
    private final Management mManagement = new Management() {
        @Override
        public void stopVPN(boolean flag) {
            stop();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            stop();
        } else {
            final String id = intent == null ? null : intent.getStringExtra(VpnProfile.EXTRA_PROFILE_ID);
            connect(id == null ? null : ProfileManager.getInstance(this).getProfile(id));
        }
        return START_NOT_STICKY;
    }

    @NonNull
    public Management getManagement() {
        return mManagement;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(mConnectSteps);
        super.onDestroy();
    }

    private void connect(@Nullable final VpnProfile profile) {
        mHandler.removeCallbacksAndMessages(mConnectSteps);
        final String error = findProfileError(profile);
        if (error != null) {
            stopSelf();
            post(null, 0, "PROFILE_ERROR", error, R.string.vpn_state_profile_error, ConnectionStatus.LEVEL_NOTCONNECTED);
            return;
        }
        final String remote = profile.mRemoteHost + " " + profile.mRemotePort + " " + profile.mProtocol;
        post(mConnectSteps, 0, "START", remote, R.string.vpn_state_start, ConnectionStatus.LEVEL_START);
        post(mConnectSteps, 0, "CONNECTING", remote, R.string.vpn_state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        final Context context = getApplicationContext();
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (ProfileManager.isConnectedVpnProfile(context, profile)) {
                    report(context, "CONNECTED", remote, R.string.vpn_state_connected, ConnectionStatus.LEVEL_CONNECTED);
                } else {
                    stop();
                }
            }
        }, mConnectSteps, SystemClock.uptimeMillis() + CONNECT_DELAY_MS);
    }

    private void stop() {
        mHandler.removeCallbacksAndMessages(mConnectSteps);
        stopSelf();
        post(null, 0, "DISCONNECTED", "", R.string.vpn_state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Nullable
    private static String findProfileError(@Nullable VpnProfile profile) {
        if (profile == null) {
            return "No such profile";
        }
        if (TextUtils.isEmpty(profile.mRemoteHost)) {
            return "The profile has no remote";
        }
        if (TextUtils.isEmpty(profile.mCaFilename) || TextUtils.isEmpty(profile.mClientCertFilename) || TextUtils.isEmpty(profile.mClientKeyFilename)) {
            return "The profile lacks its certificates";
        }
        return null;
    }

    private void post(@Nullable Object token, long delayMillis, final String state, final String msg, final int resId, final ConnectionStatus level) {
        final Context context = getApplicationContext();
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                report(context, state, msg, resId, level);
            }
        }, token, SystemClock.uptimeMillis() + delayMillis);
    }

    private static void report(@NonNull Context context, String state, String msg, int resId, ConnectionStatus level) {
        VpnStatus.updateStateString(state, msg, resId, level);
        context.sendBroadcast(new Intent(ACTION_CONNECTION_CHANGED).setPackage(context.getPackageName()));
    }
}
