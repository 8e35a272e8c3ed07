/*
 * Covers the upgrade screen's price and the buy flow against billing services that the test
 * supplies through Robolectric. annual opens the upgrade screen from the menu and reads the annual
 * button once it no longer says Loading. The tests check the price from the store's inventory and
 * the error from an unpaid buy. They also check that a store without details (NoDetailsStore)
 * leaves the fixed price, and that a purchase failing verification keeps the plan Free with no new
 * token sent. Another test checks that two PreferencesManager saves in turn keep the premium flag.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.obletec.android.PaidPlayStore;
import com.obletec.android.PreferencesManager;
import com.obletec.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import device.Device;
import playstore.PlayStoreBillingService;

/** Upgrade screen, its price and the purchase flow against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static String annual(Screen screen) throws Exception {
        shadowOf(screen.activity).clickMenuItem(R.id.menu_disable_ads);
        // The wait's result is ignored; text still loading after the timeout is returned as is and
        // fails the caller's equals.
        screen.device.waitFor(() -> !screen.text(R.id.button_purchase_annual).contains("Loading"), Screen.TIMEOUT_MS);
        return screen.text(R.id.button_purchase_annual);
    }

    @Test
    public void upgradeScreenShowsTheStorePriceAndAnUnpaidBuyEndsInAnError() throws Exception {
        final Screen screen = Screen.start();
        try {
            final SharedPreferences store = screen.activity.getSharedPreferences("store", Context.MODE_PRIVATE);
            // The price is stored under the product id in the "store" preferences once the
            // inventory query at start has run.
            assertTrue("inventory queried at start", screen.device.waitFor(
                    () -> "$29.99".equals(store.getString("premium1_annual", null)), Screen.TIMEOUT_MS));
            // The annual $29.99 is shown per month: 29.99 / 12 is about 2.50.
            assertEquals("Annual plan\n2.50 $ per month", annual(screen));

            screen.activity.findViewById(R.id.button_purchase_annual).performClick();
            screen.device.step();
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog != null && dialog.isShowing());
            final String message = shadowOf(dialog).getMessage().toString();
            // Only the start of the message is checked; the rest depends on how the purchase
            // failed.
            assertTrue(message, message.startsWith("Error: Error purchasing: -1004:"));
        } finally {
            screen.close();
        }
    }

    /** The premium flag that one caller sets is not written back stale by another caller's save. */
    @Test
    public void premiumFlagSurvivesAnotherCallersSave() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final PreferencesManager first = PreferencesManager.getInstance(context);
        final PreferencesManager second = PreferencesManager.getInstance(context);
        first.setPremium(true);
        first.save();
        // second saves after first without having set the flag itself, so writing back a stale
        // copy would turn premium off.
        second.save();
        // Both saves are written once the manager's writer has run them.
        final Field writer = PreferencesManager.class.getDeclaredField("EXECUTOR_SERVICE");
        // The executor is private and static, so reflection reaches it; an empty task queued
        // behind the saves is then waited on.
        writer.setAccessible(true);
        ((ExecutorService) writer.get(null)).submit(() -> { }).get();
        // A fresh getInstance reads back what the two saves left.
        assertTrue(PreferencesManager.getInstance(context).getPremium());
    }

    @Test
    public void aStoreWithoutDetailsLeavesTheFixedPrice() throws Exception {
        final Screen screen = Screen.start();
        try {
            // Routes the billing bind intent to NoDetailsStore.
            shadowOf(screen.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(PlayStoreBillingService.ACTION_BIND).setPackage(PlayStoreBillingService.PACKAGE),
                    new ComponentName(PlayStoreBillingService.PACKAGE, "NoDetails"), new NoDetailsStore());
            // With no product details, the button keeps its fixed price text.
            assertEquals("Annual plan\n304,16 rub per month", annual(screen));
        } finally {
            screen.close();
        }
    }

    @Test
    public void aPurchaseThatFailsVerificationLeavesTheUserFree() throws Exception {
        final Device device = Device.boot();
        // Registered before the screen starts, so the app binds to this store.
        final PaidPlayStore store = PaidPlayStore.register();
        final Screen screen = Screen.start(device);
        try {
            // These are the tokens the backend already holds, copied so the list can be compared
            // after the buy.
            final List<String> sent = new ArrayList<>(Device.backend().getPurchaseTokens());
            screen.mainFragment().buyAnnualSubs();
            // The buy starts an intent sender for result, and its request code routes the answer
            // back to the purchase handling.
            final int requestCode = shadowOf(screen.activity).getLastIntentSenderRequest().requestCode;
            // Feeds the store's buy result back as if the user had completed the purchase.
            shadowOf(screen.activity).callOnActivityResult(requestCode, Activity.RESULT_OK, store.buyResult());
            screen.device.step();
            assertEquals("Your plan\nFree", screen.text(R.id.textview_main_plan));
            // No new purchase token reached the backend.
            assertEquals(sent, Device.backend().getPurchaseTokens());
        } finally {
            screen.close();
        }
    }

    /** A store that answers, but with no details for any product. */
    private static final class NoDetailsStore extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Reports billing as supported, so the app goes on to ask for details.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            final Bundle response = new Bundle();
            // Only an empty DETAILS_LIST is put in the reply, with no product in it.
            response.putStringArrayList("DETAILS_LIST", new ArrayList<>());
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // Buying is not answered here; this returns null.
            return null;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            return null;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String token) {
            return 8;
        }
    }
}
