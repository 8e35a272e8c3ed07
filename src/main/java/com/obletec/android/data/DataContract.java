/*
 * Public entry point of the data layer. Static factories return the package-private
 * implementations typed as the nested interfaces, and close() disposes of them afterwards. Callers
 * first read the authority from resources, acquire a ContentProviderClient for it, and pass both
 * to createBackendApi. Each implementation is Closeable, so close() handles it directly, while a
 * provider client goes through an API-level check.
 */
package com.obletec.android.data;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepPublicClassMembers
public final class DataContract {
    /**
     * Throws even when reached through reflection, so the class is never instantiated.
     */
    private DataContract() {
        super();
        throw new AssertionError();
    }

    @NonNull
    public static String getAppDataAuthority(@NonNull Context context) {
        return context.getString(R.string.data_authority_name);
    }

    @NonNull
    public static ContentProviderClient openAppDataProvider(@NonNull ContentResolver resolver, @NonNull String authority) {
        // acquireContentProviderClient returns null when no provider matches; that becomes an
        // unchecked RuntimeException naming the authority.
        ContentProviderClient client = resolver.acquireContentProviderClient(authority);
        if (client == null) {
            throw new RuntimeException("Can't find " + authority);
        }
        return client;
    }

    @NonNull
    public static Analytics createAnalytics(@NonNull android.app.Application application) {
        // Fully qualified names select the implementation class, because inside this class
        // Analytics and the other simple names refer to the nested interfaces.
        return new com.obletec.android.data.Analytics(application);
    }

    @NonNull
    public static Notifications createNotifications(@NonNull Context context) {
        return new com.obletec.android.data.Notifications(context);
    }

    @NonNull
    public static Toasts createToasts(@NonNull Context context) {
        return new com.obletec.android.data.Toasts(context);
    }

    @NonNull
    public static Billing createBilling(@NonNull Context context) {
        return new com.obletec.android.data.Billing(context);
    }

    @NonNull
    public static BackendApi createBackendApi(@NonNull ContentProviderClient client, @NonNull String authority) {
        return new com.obletec.android.data.BackendApi(client, authority);
    }

    @NonNull
    public static LocalStorage createLocalStorage(@NonNull Context context) {
        return new com.obletec.android.data.LocalStorage(context);
    }

    /**
     * Closeable is tested first, so every implementation created here takes that branch and any
     * IOException is dropped. An object that is neither Closeable nor a ContentProviderClient is
     * left untouched.
     */
    public static void close(@NonNull Object instance) {
        if (instance instanceof Closeable) {
            try {
                ((Closeable) instance).close();
            } catch (IOException e) {
                // ignore
            }
        } else if (instance instanceof ContentProviderClient) {
            closeProvider((ContentProviderClient) instance);
        }
    }

    private static void closeProvider(@NonNull ContentProviderClient client) {
        // ContentProviderClient.close() exists only from API 24 (N); older releases use release(),
        // which close() replaces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            closeNougat(client);
        } else {
            closeBase(client);
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private static void closeNougat(@NonNull ContentProviderClient client) {
        client.close();
    }

    private static void closeBase(@NonNull ContentProviderClient client) {
        client.release();
    }

    @Keep
    @KeepPublicClassMembers
    public interface LocalStorage {
    }

    @Keep
    @KeepPublicClassMembers
    public interface Billing {

    }

    @Keep
    @KeepPublicClassMembers
    public interface Notifications {
        void showPush(@NonNull String text);

        void showShortcut();

        void hideShortcut();
    }

    @Keep
    @KeepPublicClassMembers
    public interface Toasts {
        void showCantStartTheApp();
    }

    /**
     * The calls that take a CancellationSignal report failures as IOException; sendSupportRequest
     * declares no exception.
     */
    @Keep
    @KeepPublicClassMembers
    public interface BackendApi {
        void sendPurchaseToken(@NonNull String token, @NonNull CancellationSignal signal) throws IOException;

        String getDeviceId(@NonNull Context context);

        String getGcmToken(@NonNull Context context) throws IOException;

        @NonNull
        String reg(@NonNull CancellationSignal signal) throws IOException;

        @NonNull
        ZipInputStream config(@NonNull String country, @NonNull CancellationSignal signal) throws IOException;

        void sendGcmToken(@NonNull String token, @NonNull CancellationSignal signal) throws IOException;

        void sendSupportRequest(@NonNull String email, @NonNull String message);
    }

    public interface Analytics {
        void missingHost(@NonNull String host);

        void mainView();

        void profileView();

        void purchaseView();

        void serversView();

        void supportView();
    }
}
