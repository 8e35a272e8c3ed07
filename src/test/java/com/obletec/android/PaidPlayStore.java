/*
 * Implements the in-app billing binder so that getBuyIntent hands out a PendingIntent for a buy
 * screen, while the four other calls are passed unchanged to a PlayStoreBillingService. register()
 * builds one and binds it in place of the default service. A test then feeds buyResult() to the
 * app as that screen's result. Each store makes its own RSA pair when it is built.
 */
package com.obletec.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import playstore.PlayStoreBillingService;

/**
 * Test helper: a Play Store that takes a buy request, for the tests that register it themselves.
 * Its buy screen's result is the purchase signed with a key of its own, which the app's key does
 * not match; everything else it answers as the unpaid store stand-in does.
 */
public final class PaidPlayStore extends IInAppBillingService.Stub {
    /**
     * Answers every call but getBuyIntent, so prices, purchases and consumes behave as they do
     * with PlayStoreBillingService.
     */
    private final IInAppBillingService mUnpaid = new PlayStoreBillingService();
    private final KeyPair mKeys;

    private PaidPlayStore() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit RSA pair made once per store. Only its private half is used, to sign
        // buyResult().
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    /** Makes the app's billing binds, from now on, reach this store instead of the unpaid one. */
    public static PaidPlayStore register() throws GeneralSecurityException {
        final PaidPlayStore store = new PaidPlayStore();
        // Robolectric's shadow now answers a bindService for an intent with this action and
        // package with this binder, under a component named Paid.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayStoreBillingService.ACTION_BIND).setPackage(PlayStoreBillingService.PACKAGE),
                new ComponentName(PlayStoreBillingService.PACKAGE, "Paid"), store);
        return store;
    }

    /** What the buy screen gives back once paid: the purchase and its signature. */
    public Intent buyResult() throws Exception {
        // The purchase JSON as one string. The signature covers exactly these bytes, so the string
        // must be verified as received.
        final String purchase = new JSONObject()
                .put("orderId", "GPA.0000-0000-0000-00001")
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", PlayStoreBillingService.SKU_PREMIUM_ANNUAL)
                .put("purchaseTime", 1500000000000L)
                .put("purchaseState", 0)
                .put("developerPayload", "")
                .put("purchaseToken", "paid-store-purchase-token")
                .put("autoRenewing", true)
                .toString();
        // SHA1withRSA over the UTF-8 bytes of the JSON, the same text carried in
        // INAPP_PURCHASE_DATA.
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(mKeys.getPrivate());
        signature.update(purchase.getBytes(StandardCharsets.UTF_8));
        // A response code of 0 marks success, and NO_WRAP keeps the Base64 signature on one line.
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        // The sku extra carries the requested product to the buy screen.
        final Intent buyScreen = new Intent("playstore.BUY").setPackage(PlayStoreBillingService.PACKAGE).putExtra("sku", sku);
        final Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        // FLAG_IMMUTABLE keeps the receiver from changing the buy screen's intent. Request code 0
        // is the only one this store uses.
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        // Passed through to PlayStoreBillingService, as are the three calls below.
        return mUnpaid.isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
        return mUnpaid.getSkuDetails(apiVersion, packageName, type, skus);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
        return mUnpaid.getPurchases(apiVersion, packageName, type, token);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException {
        return mUnpaid.consumePurchase(apiVersion, packageName, token);
    }
}
