package com.obletec.android.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.obletec.android.InAppBillingHelper2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the connection to the Play Store billing service, queries the owned subscriptions and the
 * products' details, and runs a purchase, on top of {@link InAppBillingHelper2} and the service's
 * binder. Purchases are verified with the public key given. Every listener is called on the main
 * thread; the methods are to be called on the main thread too.
 */
public final class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /** The inventory is null when the result is a failure. */
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        /** The purchase is null when the result is a failure. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    static final int RESULT_OK                  = 0;
    static final int RESULT_SERVICE_UNAVAILABLE = -1001;
    static final int RESULT_QUERY_FAILED        = -1002;
    static final int RESULT_VERIFICATION_FAILED = -1003;
    static final int RESULT_PURCHASE_REFUSED    = -1004;
    static final int RESULT_USER_CANCELLED      = -1005;
    static final int RESULT_BAD_PURCHASE_DATA   = -1006;
    static final int RESULT_LAUNCH_FAILED       = -1007;

    private static final String TAG                                   = "IabHelper";
    private static final String SUBS                                  = "subs";
    private static final int    NO_REQUEST                            = -1;
    private static final int    BILLING_RESPONSE_RESULT_OK            = 0;
    private static final int    BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final String RESPONSE_INAPP_PURCHASE_DATA          = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE              = "INAPP_DATA_SIGNATURE";
    private static final String JSON_KEY_PRODUCT_ID                   = "productId";
    private static final String JSON_KEY_PURCHASE_TOKEN               = "purchaseToken";

    @NonNull
    private final Context             mContext;
    @NonNull
    private final String              mPublicKey;
    /** Queries go to the subscriptions, the only kind of product the app sells. */
    @NonNull
    private final InAppBillingHelper2 mSubscriptions;
    @NonNull
    private final Handler             mMainHandler = new Handler(Looper.getMainLooper());

    @Nullable
    private IBinder                         mService          = null;
    private boolean                         mBound            = false;
    private boolean                         mDisposed         = false;
    @Nullable
    private OnIabSetupFinishedListener      mSetupListener    = null;
    private int                             mPurchaseRequest  = NO_REQUEST;
    @Nullable
    private OnIabPurchaseFinishedListener   mPurchaseListener = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            if (mDisposed) return;

            final boolean supported = service != null && mSubscriptions.isBillingSupported(service);
            mService = supported ? service : null;

            // Only the first connection answers the setup; a later one is a reconnect of the service.
            final OnIabSetupFinishedListener listener = mSetupListener;
            mSetupListener = null;
            if (listener == null) return;

            listener.onIabSetupFinished(supported
                    ? new IabResult(RESULT_OK, "Setup successful")
                    : new IabResult(RESULT_SERVICE_UNAVAILABLE, "Billing service unavailable"));
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mService = null;
        }
    };

    public IabHelper(@NonNull final Context context, @NonNull final String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
        mSubscriptions = billing(SUBS);
    }

    /**
     * Binds the billing service; the listener hears whether it answers and supports subscriptions.
     */
    public void startSetup(@NonNull final OnIabSetupFinishedListener listener) {
        mSetupListener = listener;
        mBound = mContext.bindService(new Intent(InAppBillingHelper2.IN_APP_BILLING_SERVICE_BIND_INTENT), mConnection, Context.BIND_AUTO_CREATE);
        if (mBound) return;

        mSetupListener = null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    listener.onIabSetupFinished(new IabResult(RESULT_SERVICE_UNAVAILABLE, "Billing service unavailable"));
                }
            }
        });
    }

    /**
     * Reads the owned subscriptions (each verified with the key) and, when asked, the store's details
     * of the given products, off the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, @NonNull final List<String> moreSkus, @NonNull final QueryInventoryFinishedListener listener) {
        final IBinder service = mService;
        final String[] skus = moreSkus.toArray(new String[0]);

        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(RESULT_OK, "Inventory read");
                Inventory inventory = new Inventory();

                if (service == null) {
                    result = new IabResult(RESULT_SERVICE_UNAVAILABLE, "Billing service unavailable");
                    inventory = null;
                } else {
                    // Null when the store fails or any owned item's signature does not verify.
                    final InAppBillingHelper2.Purchase[] purchases = mSubscriptions.getPurchases(service);
                    final InAppBillingHelper2.SkuDetails[] details = querySkuDetails ? mSubscriptions.getSkuDetails(service, skus) : new InAppBillingHelper2.SkuDetails[0];
                    if (purchases == null) {
                        result = new IabResult(RESULT_QUERY_FAILED, "Could not read or verify the owned items");
                        inventory = null;
                    } else if (details == null) {
                        result = new IabResult(RESULT_QUERY_FAILED, "Could not read the products' details");
                        inventory = null;
                    } else {
                        for (final InAppBillingHelper2.Purchase purchase : purchases) {
                            inventory.addPurchase(new Purchase(purchase.getProductId(), purchase.getPurchaseToken()));
                        }
                        for (final InAppBillingHelper2.SkuDetails detail : details) {
                            inventory.addSkuDetails(detail);
                        }
                    }
                }

                final IabResult outcome = result;
                final Inventory found = inventory;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(outcome, found);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the store for the product's buy screen and opens it for a result with the given request
     * code; that result is to be handed to {@link #handleActivityResult}. A refused request or a
     * helper that is not set up goes to the listener at once.
     */
    public void launchPurchaseFlow(@NonNull final Activity activity, @NonNull final String sku, @NonNull final String itemType, final int requestCode, @NonNull final OnIabPurchaseFinishedListener listener, @NonNull final String developerPayload) {
        final IBinder service = mService;
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_SERVICE_UNAVAILABLE, "Billing service unavailable"), null);
            return;
        }

        final Bundle buyIntent = billing(itemType).getBuyIntent(service, sku, developerPayload);
        if (buyIntent == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_PURCHASE_REFUSED, "The store refused the buy request"), null);
            return;
        }

        mPurchaseRequest = requestCode;
        mPurchaseListener = listener;
        try {
            final IntentSender sender = buyIntent.getParcelable(InAppBillingHelper2.BUNDLE_INTENT);
            final Intent fillInIntent = buyIntent.getParcelable(InAppBillingHelper2.BUNDLE_FILL_IN_INTENT);
            activity.startIntentSenderForResult(sender, requestCode, fillInIntent,
                    buyIntent.getInt(InAppBillingHelper2.BUNDLE_FLAG_MASK),
                    buyIntent.getInt(InAppBillingHelper2.BUNDLE_FLAGS_VALUES),
                    buyIntent.getInt(InAppBillingHelper2.BUNDLE_EXTRA_FLAGS));
        } catch (final IntentSender.SendIntentException e) {
            Log.w(TAG, e);
            mPurchaseRequest = NO_REQUEST;
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(RESULT_LAUNCH_FAILED, "Could not open the store's buy screen"), null);
        }
    }

    /**
     * Takes the result of the buy screen opened by {@link #launchPurchaseFlow}.
     *
     * @return false for any request code but that purchase's, true once the purchase's listener
     * has heard the outcome.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null || requestCode != mPurchaseRequest) return false;

        mPurchaseRequest = NO_REQUEST;
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELLED, "User cancelled"), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_BAD_PURCHASE_DATA, "The buy screen gave no purchase"), null);
            return true;
        }

        final Bundle extras = data.getExtras();
        final int response = InAppBillingHelper2.getResponseCodeFromBundle(extras != null ? extras : Bundle.EMPTY);
        if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELLED, "User cancelled"), null);
            return true;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_PURCHASE_REFUSED, "The store refused the purchase (response " + response + ")"), null);
            return true;
        }

        final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
            return true;
        }

        final Purchase purchase;
        try {
            final JSONObject json = new JSONObject(purchaseData);
            purchase = new Purchase(json.getString(JSON_KEY_PRODUCT_ID), json.getString(JSON_KEY_PURCHASE_TOKEN));
        } catch (final JSONException e) {
            Log.w(TAG, e);
            listener.onIabPurchaseFinished(new IabResult(RESULT_BAD_PURCHASE_DATA, "Unreadable purchase data"), null);
            return true;
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_BAD_PURCHASE_DATA, "The purchase has no token"), null);
            return true;
        }

        listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Purchase successful"), purchase);
        return true;
    }

    /**
     * Unbinds the service; no listener is called afterwards.
     */
    public void dispose() {
        mDisposed = true;
        mSetupListener = null;
        mPurchaseListener = null;
        mPurchaseRequest = NO_REQUEST;
        mService = null;
        if (mBound) {
            mBound = false;
            mContext.unbindService(mConnection);
        }
    }

    /**
     * Checks the store's signature of the purchase data against the app's key, as
     * {@link InAppBillingHelper2} checks the owned purchases; a key that is not Base64 fails it.
     */
    private boolean verifyPurchase(@Nullable final String purchaseData, @Nullable final String signature) {
        try {
            return InAppBillingHelper2.verifyPurchase(mPublicKey, purchaseData, signature);
        } catch (final IllegalArgumentException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    @NonNull
    private InAppBillingHelper2 billing(@NonNull final String itemType) {
        final InAppBillingHelper2.Builder builder = InAppBillingHelper2.create(mContext.getPackageName()).key(mPublicKey);
        return (SUBS.equals(itemType) ? builder.subs() : builder).build();
    }
}
