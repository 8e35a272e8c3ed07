/*
 * The IDomain binder object that DomainService returns to bound clients. It forwards push messages
 * to the notifications helper and can disconnect the VPN, and it keeps a "notification" flag in
 * the preferences it is given. updateMainNotificationStatus combines that flag with the VPN
 * service state to show or hide the shortcut notification.
 */
package com.obletec.android.domain.main;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.obletec.android.data.DataContract;
import com.obletec.android.domain.DomainContract;
import com.obletec.android.domain.IDomain;

import java.io.Closeable;
import java.io.IOException;

final class Interactor extends IDomain.Stub implements Closeable {

    private boolean isEnabled = true;

    @NonNull
    private final DataContract.BackendApi mBackendApi;
    @NonNull
    private final DomainContract.VpnManager mVpnManager;
    @NonNull
    private final DataContract.Notifications mNotifications;
    private final SharedPreferences mPrefs;

    Interactor(
            @NonNull final DomainContract.VpnManager mVpnManager,
            @NonNull final DataContract.BackendApi mBackendApi,
            @NonNull final DataContract.Notifications mNotifications,
            final SharedPreferences mPrefs
    ) throws IOException {
        this.mBackendApi = mBackendApi;
        this.mVpnManager = mVpnManager;
        this.mNotifications = mNotifications;
        this.mPrefs = mPrefs;
    }

    @Override
    public void onPushReceived(final String msg, final boolean disconnect) throws RemoteException {
        mNotifications.showPush(msg);

        if (disconnect) {
            mVpnManager.disconnect();
        }
    }

    @Override
    public final boolean setMainNotificationEnabled(final boolean enabled) throws RemoteException {
        // commit writes synchronously and returns whether the write succeeded, and the caller
        // receives that result.
        return mPrefs.edit().putBoolean("notification", enabled).commit();
    }

    @Override
    public boolean isMainNotificationEnabled() throws RemoteException {
        // The flag defaults to true when it has never been set.
        return mPrefs.getBoolean("notification", true);
    }

    @Override
    public final void updateMainNotificationStatus() throws RemoteException {
        final boolean isServiceStarted = mVpnManager.isServiceStarted();

        // The shortcut is shown only when the flag is on and the VPN service is not started. For
        // example, with the flag on and the service running, the shortcut is hidden.
        if (isMainNotificationEnabled() && !isServiceStarted) {
            mNotifications.showShortcut();
        } else {
            mNotifications.hideShortcut();
        }
    }

    @Override
    public final void close() {
    }
}
