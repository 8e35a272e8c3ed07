/*
 * Boots a device, then checks each static billing call of InAppBillingHelper and Subscriptions
 * against the unpaid PlayStoreBillingService. It expects subscriptions to be supported, one priced
 * SKU, no purchases, no buy intent and a failed consume. Every call goes through call(), which
 * runs it on a thread of its own and waits for it through the device.
 */
package com.obletec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import playstore.PlayStoreBillingService;

/** InAppBillingHelper's static calls and Subscriptions answer from the (unpaid) store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingCallsTest {
    private static final String SKU = PlayStoreBillingService.SKU_PREMIUM_ANNUAL;

    /**
     * Set by the test before any call(), which needs it to wait, and shut down in the finally
     * block.
     */
    private Device mDevice;

    /** The calls block until the binding is delivered on the main looper, so they run on a thread of their own. */
    private <T> T call(Callable<T> callable) throws Exception {
        final FutureTask<T> task = new FutureTask<>(callable);
        new Thread(task).start();
        // Waits at most 10000 ms for the worker to finish, so a stuck call fails the assertion
        // instead of hanging the test. get() then returns the value, or rethrows the call's
        // exception wrapped in an ExecutionException.
        assertTrue(mDevice.waitFor(task::isDone, 10000));
        return task.get();
    }

    @Test
    public void billingCallsAnswerFromTheStore() throws Exception {
        mDevice = Device.boot();
        try {
            final Context context = mDevice.context();
            final String subs = InAppBillingHelper.SUBS;
            assertTrue(call(() -> InAppBillingHelper.isBillingSupported(context, subs)));
            final InAppBillingHelper.SkuDetails[] details = call(() -> InAppBillingHelper.getSkuDetails(context, subs, new ArrayList<>(Collections.singletonList(SKU))));
            assertEquals(1, details.length);
            assertEquals("$29.99", details[0].getPrice());
            assertEquals(0, call(() -> InAppBillingHelper.getPurchases(context, subs, InAppBillingHelper.BASE64_PUBLIC_KEY)).length);
            assertNull(call(() -> InAppBillingHelper.getBuyIntent(context, subs, SKU, "")));
            assertFalse(call(() -> InAppBillingHelper.consumePurchase(context, "token")));

            // The micros string is the price times a million: 29.99 × 1,000,000 = 29,990,000.
            assertEquals("29990000", call(() -> Subscriptions.getSubscriptions(context, SKU))[0].getPriceAmountMicros());
            final InAppBillingHelper2.SkuDetails[] details2 = call(() -> Subscriptions.getSubscriptions2(context, SKU));
            assertEquals(SKU, details2[0].getProductId());
            assertEquals("USD", details2[0].getPriceCurrencyCode());
            assertTrue(call(() -> Subscriptions.getPurchases(context)).isEmpty());
        } finally {
            mDevice.shutdown();
        }
    }
}
