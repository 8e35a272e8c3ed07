// Stand-in for the Play Store's in-app billing service (package com.android.vending, bound with
// the action com.android.vending.billing.InAppBillingService.BIND), on the test class path. It
// answers unpaid, and only so: billing is supported, its catalogue's details are given, nothing is
// owned, a buy request is refused and nothing is consumed.
package playstore;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public final class PlayStoreBillingService extends IInAppBillingService.Stub {

    public static final String SKU_PREMIUM_ANNUAL = "premium1_annual";
    public static final String ACTION_BIND        = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE            = "com.android.vending";

    private static final String SUBS                         = "subs";
    private static final int    RESULT_OK                    = 0;
    private static final int    RESULT_BILLING_UNAVAILABLE   = 3;
    private static final int    RESULT_ITEM_NOT_OWNED        = 8;
    private static final String RESPONSE_CODE                = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST                 = "ITEM_ID_LIST";
    private static final String DETAILS_LIST                 = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_ITEM_LIST     = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST     = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST    = "INAPP_DATA_SIGNATURE_LIST";

    /** The catalogue: one yearly subscription at 29.99 US dollars. */
    private static final String PRICE                        = "$29.99";
    private static final long   PRICE_AMOUNT_MICROS          = 29990000L;
    private static final String PRICE_CURRENCY_CODE          = "USD";
    private static final String TITLE                        = "Premium, one year";
    private static final String DESCRIPTION                  = "Every server, no limits, for a year";

    /**
     * Makes every bindService for the billing service's intent reach a new instance (Robolectric).
     */
    public static void register(@NonNull final Application application) {
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_BIND).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PlayStoreBillingService.class.getName()),
                new PlayStoreBillingService());
    }

    @Override
    public int isBillingSupported(final int apiVersion, final String packageName, final String type) {
        // Every argument is ignored here, so any API version, package and item type count as
        // supported, unlike the Play Store, which answers according to the version and type asked
        // about.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<>();
        final ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList(ITEM_ID_LIST);
        if (SUBS.equals(type) && skus != null && skus.contains(SKU_PREMIUM_ANNUAL)) {
            try {
                details.add(new JSONObject()
                        .put("productId", SKU_PREMIUM_ANNUAL)
                        .put("type", SUBS)
                        .put("price", PRICE)
                        .put("price_amount_micros", PRICE_AMOUNT_MICROS)
                        .put("price_currency_code", PRICE_CURRENCY_CODE)
                        .put("title", TITLE)
                        .put("description", DESCRIPTION)
                        .toString());
            } catch (final JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        final Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, RESULT_OK);
        response.putStringArrayList(DETAILS_LIST, details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type, final String developerPayload) {
        final Bundle response = new Bundle();
        // A buy request is always refused here with code 3 and no BUY_INTENT, whatever the SKU,
        // unlike the Play Store, which returns a purchase PendingIntent for a known item, so no
        // purchase flow can start.
        response.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return response;
    }

    @Override
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken) {
        final Bundle response = new Bundle();
        // The type and continuation token are ignored, and the three lists are always empty, so
        // the app never sees an owned item.
        response.putInt(RESPONSE_CODE, RESULT_OK);
        response.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>());
        response.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        response.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return response;
    }

    /** The catalogue holds a subscription only, and a subscription is never consumed. */
    @Override
    public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
