/*
 * Runs IabHelper against PaidPlayStore registered on a booted Device. Setup must succeed before
 * any purchase flow. A flow started with request code 7 is then ended two ways. A cancelled result
 * gives -1005 "User cancelled". An OK result whose signature is checked against an unrelated key
 * gives a -1003 failure with no Purchase. The listeners write into mResult and mPurchase, which
 * the assertions read.
 */
package com.obletec.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.obletec.android.PaidPlayStore;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import playstore.PlayStoreBillingService;

/** A cancelled buy and a purchase that fails verification are failures, named by their codes. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * Written by the setup and purchase listeners and cleared before a new result is expected.
     */
    private IabResult mResult;
    private Purchase mPurchase;

    @Test
    public void cancelledAndUnverifiedPurchasesAreRefused() throws Exception {
        final Device device = Device.boot();
        final PaidPlayStore store = PaidPlayStore.register();
        try {
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A valid RSA key, but not the store's: the store's signature must not verify.
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 1024 bits keeps key generation quick; any key that is not the store's makes
            // verification fail.
            generator.initialize(1024);
            final IabHelper helper = new IabHelper(activity,
                    Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
            helper.startSetup(result -> mResult = result);
            // Setup reports through its listener later, so the test waits for the result.
            assertTrue(device.waitFor(() -> mResult != null, 5000));
            assertTrue(mResult.getMessage(), mResult.isSuccess());

            final IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> {
                mResult = result;
                mPurchase = purchase;
            };
            // Cleared so that the assertions below read the purchase listener's result, not
            // setup's.
            mResult = null;
            helper.launchPurchaseFlow(activity, PlayStoreBillingService.SKU_PREMIUM_ANNUAL, "subs", 7, listener, "");
            // Request code 8 does not match the flow's 7, so the helper returns false and the flow
            // stays open.
            assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, store.buyResult()));
            // Matching code with RESULT_CANCELED is handled (true) and reported as a failure.
            assertTrue(helper.handleActivityResult(7, Activity.RESULT_CANCELED, null));
            assertTrue(mResult.isFailure());
            assertEquals("-1005:User cancelled", mResult.getMessage());

            helper.launchPurchaseFlow(activity, PlayStoreBillingService.SKU_PREMIUM_ANNUAL, "subs", 7, listener, "");
            // The store's signed result is checked against the generated key and fails
            // verification.
            assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, store.buyResult()));
            assertTrue(mResult.isFailure());
            assertTrue(mResult.getMessage(), mResult.getMessage().startsWith("-1003:Purchase"));
            assertNull(mPurchase);
            // With no flow pending, the same code and data are declined.
            assertFalse(helper.handleActivityResult(7, Activity.RESULT_OK, store.buyResult()));
            // The helper is disposed before the device shuts down in finally.
            helper.dispose();
        } finally {
            device.shutdown();
        }
    }
}
