// Stand-in for the Play Store's in-app billing service (package com.android.vending, bound with
// the action com.android.vending.billing.InAppBillingService.BIND), on the test class path. It
// answers unpaid: billing is supported, its catalogue's details are given, nothing is owned and a
// buy request is refused. Only a test may switch it to paid with setPaid(true).
package playstore;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class PlayStoreBillingService extends IInAppBillingService.Stub {

    public static final String SKU_PREMIUM_ANNUAL = "premium1_annual";
    public static final String ACTION_BIND        = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE            = "com.android.vending";

    /** The action of the intent behind the buy screen (paid only). */
    public static final String ACTION_BUY         = "playstore.BUY";

    private static final String SUBS                         = "subs";
    private static final int    RESULT_OK                    = 0;
    private static final int    RESULT_BILLING_UNAVAILABLE   = 3;
    private static final int    RESULT_ITEM_NOT_OWNED        = 8;
    private static final String RESPONSE_CODE                = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST                 = "ITEM_ID_LIST";
    private static final String DETAILS_LIST                 = "DETAILS_LIST";
    private static final String BUY_INTENT                   = "BUY_INTENT";
    private static final String INAPP_PURCHASE_ITEM_LIST     = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST     = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST    = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_PURCHASE_DATA          = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE         = "INAPP_DATA_SIGNATURE";

    /** The catalogue: one yearly subscription at 29.99 US dollars. */
    private static final String PRICE                        = "$29.99";
    private static final long   PRICE_AMOUNT_MICROS          = 29990000L;
    private static final String PRICE_CURRENCY_CODE          = "USD";
    private static final String TITLE                        = "Premium, one year";
    private static final String DESCRIPTION                  = "Every server, no limits, for a year";

    private static final String PURCHASE_TOKEN               = "playstore-stand-in-purchase-token";
    private static final long   PURCHASE_TIME                = 1500000000000L;

    private static volatile boolean sPaid = false;
    private static KeyPair sSigningKeys = null;

    /**
     * Makes every bindService for the billing service's intent reach a new instance (Robolectric).
     */
    public static void register(@NonNull final Application application) {
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_BIND).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PlayStoreBillingService.class.getName()),
                new PlayStoreBillingService());
    }

    /**
     * For tests only. Paid, the store accepts a buy request (its buy screen gives
     * {@link #buyResult}) and reports the subscription as owned, signed with the store's own key
     * (which the app's key does not match).
     */
    public static void setPaid(final boolean paid) {
        sPaid = paid;
    }

    /**
     * The result data the buy screen gives back once paid: the purchase and its signature.
     */
    @NonNull
    public static Intent buyResult() {
        final String purchase = purchaseData(RuntimeEnvironment.getApplication().getPackageName());
        return new Intent()
                .putExtra(RESPONSE_CODE, RESULT_OK)
                .putExtra(INAPP_PURCHASE_DATA, purchase)
                .putExtra(INAPP_DATA_SIGNATURE, sign(purchase));
    }

    @Override
    public int isBillingSupported(final int apiVersion, final String packageName, final String type) {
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
        if (!sPaid) {
            response.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
            return response;
        }

        final Intent buyScreen = new Intent(ACTION_BUY).setPackage(PACKAGE).putExtra("sku", sku);
        response.putInt(RESPONSE_CODE, RESULT_OK);
        response.putParcelable(BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken) {
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<String> data = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        if (sPaid && SUBS.equals(type)) {
            final String purchase = purchaseData(packageName);
            items.add(SKU_PREMIUM_ANNUAL);
            data.add(purchase);
            signatures.add(sign(purchase));
        }

        final Bundle response = new Bundle();
        response.putInt(RESPONSE_CODE, RESULT_OK);
        response.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, items);
        response.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        response.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return response;
    }

    /** The catalogue holds a subscription only, and a subscription is never consumed. */
    @Override
    public int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @NonNull
    private static String purchaseData(final String packageName) {
        try {
            return new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-00001")
                    .put("packageName", packageName)
                    .put("productId", SKU_PREMIUM_ANNUAL)
                    .put("purchaseTime", PURCHASE_TIME)
                    .put("purchaseState", 0)
                    .put("developerPayload", "")
                    .put("purchaseToken", PURCHASE_TOKEN)
                    .put("autoRenewing", true)
                    .toString();
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs as the store does (SHA1withRSA, Base64), with a key of the stand-in's own. */
    @NonNull
    private static synchronized String sign(@NonNull final String purchaseData) {
        try {
            if (sSigningKeys == null) {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                sSigningKeys = generator.generateKeyPair();
            }
            final Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sSigningKeys.getPrivate());
            signature.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
