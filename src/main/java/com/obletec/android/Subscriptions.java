/*
 * Queries the in-app billing service for subscription details and purchases through RemoteObject,
 * which binds, runs one transact and unbinds on every call. All calls share one billing helper
 * configured for subscriptions with this package name and key. Because transact returns nothing,
 * results leave the anonymous RemoteObject through a one-slot array or a captured list.
 * getSubscriptions binds on AsyncTask's thread pool and blocks on the resulting Future.
 * getSubscriptions2 and getPurchases bind on the calling thread.
 */
package com.obletec.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public final class Subscriptions {

    private static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final String PACKAGE_NAME = "com.obletec.android";

    private static final InAppBillingHelper2 IN_APP_BILLING_HELPER = InAppBillingHelper2.create(PACKAGE_NAME)
                                                                                         .subs()
                                                                                         .key(PUBLIC_KEY)
                                                                                         .build();

    private static final Intent INTENT = InAppBillingHelper2.IN_APP_BILLING_SERVICE_BIND_INTENT;

    @Nullable
    public static InAppBillingHelper2.SkuDetails[] getSubscriptions(@NonNull final Context context, @NonNull final String... skus) {
        try {
            // The executor is cast to ThreadPoolExecutor to reach submit, whose Future's get
            // blocks the caller until the worker's bind-and-wait ends.
            return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).submit(new Callable<InAppBillingHelper2.SkuDetails[]>() {
                @Override
                public InAppBillingHelper2.SkuDetails[] call() throws Exception {
                    final Object[] result = new Object[1];
                    new RemoteObject(context, INTENT) {
                        @Override
                        protected void transact(@NonNull IBinder binder) {
                            result[0] = IN_APP_BILLING_HELPER.getSkuDetails(binder, skus);
                        }
                    };
                    return (InAppBillingHelper2.SkuDetails[]) result[0];
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.w("Subscriptions", e);
        }
        return null;
    }

    @Nullable
    public static InAppBillingHelper2.SkuDetails[] getSubscriptions2(@NonNull final Context context, @NonNull final String... skus) {
        final Object[] result = new Object[1];
        new RemoteObject(context, INTENT) {
            @Override
            protected void transact(@NonNull IBinder binder) {
                result[0] = IN_APP_BILLING_HELPER.getSkuDetails(binder, skus);
            }
        };
        // Unlike getSubscriptions, a failed bind or transact propagates here as a RuntimeException
        // instead of yielding null. A normal return gives whatever getSkuDetails produced, which
        // may be null.
        return (InAppBillingHelper2.SkuDetails[]) result[0];
    }

    @NonNull
    public static ArrayList<InAppBillingHelper2.Purchase> getPurchases(@NonNull Context context) {
        final ArrayList<InAppBillingHelper2.Purchase> result = new ArrayList<>();
        new RemoteObject(context, INTENT) {
            @Override
            protected void transact(@NonNull IBinder binder) {
                final InAppBillingHelper2.Purchase[] list = IN_APP_BILLING_HELPER.getPurchases(binder);
                // A null list from the helper leaves the result empty, which keeps the non-null
                // return contract.
                if (list != null) {
                    Collections.addAll(result, list);
                }
            }
        };
        return result;
    }

}
