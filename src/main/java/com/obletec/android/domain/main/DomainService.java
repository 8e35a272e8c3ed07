/*
 * A bound service that builds its helpers in onCreate in dependency order and hands an Interactor
 * to clients as its binder. The app-data provider client feeds the backend API, which feeds the
 * VPN manager, and these plus notifications and preferences feed the Interactor. onDestroy closes
 * them in exactly the reverse order and nulls each field. If the Interactor constructor throws
 * IOException, the service stops itself, and onBind reports the failure through the
 * InitErrorListener carried in the bind intent.
 */
package com.obletec.android.domain.main;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obletec.android.data.DataContract;
import com.obletec.android.domain.DomainContract;

import java.io.IOException;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "InstantiationOfUtilityClass"})
@Keep
@KeepPublicProtectedClassMembers
public class DomainService extends Service {
    // Explicit target used by newIntent, so the bind or start intent reaches this service by class
    // rather than by intent filter.
    @NonNull
    public static final ComponentName COMPONENT_NAME = new ComponentName("com.obletec.android", "com.obletec.android.domain.main.DomainService");
    @Nullable
    private DataContract.Toasts mToasts = null;
    @Nullable
    private DataContract.Notifications mNotifications = null;
    @Nullable
    private ContentProviderClient mAppDataProvider = null;
    @Nullable
    private DataContract.BackendApi mBackendApi = null;
    @Nullable
    private DomainContract.VpnManager mVpnManager = null;
    // Stays null if construction failed, and onBind uses that null to choose its error path.
    @Nullable
    private Interactor mInteractor = null;

    @Override
    public final void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        final ContentResolver resolver = context.getContentResolver();

        mToasts = DataContract.createToasts(context);
        mNotifications = DataContract.createNotifications(context);

        final String authority = DataContract.getAppDataAuthority(context);

        // Order matters: the backend API is built on this provider client and its authority, and
        // the VPN manager is built on the backend API.
        mAppDataProvider = DataContract.openAppDataProvider(resolver, authority);
        mBackendApi = DataContract.createBackendApi(mAppDataProvider, authority);
        mVpnManager = DomainContract.createVpnManager(context, mBackendApi);

        // Private preferences file where the Interactor stores and reads its "notification" flag.
        final SharedPreferences prefs = getSharedPreferences("noti_prefs", MODE_PRIVATE);

        try {
            mInteractor = new Interactor(mVpnManager, mBackendApi, mNotifications, prefs);
        } catch (IOException ignored) {
            // mInteractor stays null, so any bind that arrives before the service is gone goes
            // through the error branch in onBind.
            stopSelf();
        }
    }

    @Override
    public final void onDestroy() {
        // The Interactor is closed before the objects it was given, so it never outlives them.
        if (mInteractor != null) {
            mInteractor.close();
            mInteractor = null;
        }

        DataContract.close(mVpnManager);
        mVpnManager = null;
        DataContract.close(mBackendApi);
        mBackendApi = null;
        DataContract.close(mAppDataProvider);
        mAppDataProvider = null;
        DataContract.close(mNotifications);
        mNotifications = null;
        DataContract.close(mToasts);
        mToasts = null;

        super.onDestroy();
    }

    @Override
    public final IBinder onBind(final Intent intent) {
        // Without an interactor the caller's listener is told of the error, a toast is shown, and a
        // null binder is returned.
        if (mInteractor == null) {
            // Taking the listener also removes it from the intent, and the result may be null when
            // the client sent none.
            final InitErrorListener receiver = InitErrorListener.from(intent);

            if (receiver != null) {
                receiver.error();
            }

            mToasts.showCantStartTheApp();
        }

        return mInteractor;
    }

    @SuppressWarnings("unused")
    @NonNull
    public static Intent newIntent() {
        return new Intent().setComponent(COMPONENT_NAME);
    }
}
