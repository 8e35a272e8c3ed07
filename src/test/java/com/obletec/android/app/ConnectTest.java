/*
 * press clicks the main connect button, catches the VPN consent activity that Android starts, and
 * feeds back the user's answer. The first test takes the button through its labels and checks the
 * device's VPN state each time: Turn on, then Connecting… with a cancel question, Turn off once
 * connected, and Turn on after disconnecting. The second refuses consent and checks that nothing
 * starts while the server list still opens. The third calls clickConnectBtn on a MainFragment that
 * has no view.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obletec.android.R;
import com.obletec.android.app.main.MainFragment;
import com.obletec.android.app.servers.CountryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The connect button connects and disconnects the VPN. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The status view's two-line text; ErrorDialogTest uses it as well.
     */
    static final String CONNECTED = "Your connection\nConnected";
    static final String DISCONNECTED = "Your connection\nDisconnected";

    @Test
    public void connectButtonConnectsCancelsAndDisconnects() throws Exception {
        final Screen screen = Screen.start();
        try {
            press(screen, Activity.RESULT_OK);
            // The label and the running VPN are checked together, to catch the span between the
            // VPN starting and the connection completing.
            assertTrue(screen.device.waitFor(() -> "Connecting…".equals(screen.text(R.id.button_main_connect)) && screen.device.isVpnRunning(), Screen.TIMEOUT_MS));
            // Pressed while connecting, it asks whether to cancel; yes stops the VPN.
            screen.activity.findViewById(R.id.button_main_connect).performClick();
            final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Stop connecting to the VPN?", shadowOf(ask).getMessage());
            // Answering yes on the dialog cancels the connection attempt.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(screen.device.waitFor(() -> !screen.device.isVpnRunning() && "Turn on".equals(screen.text(R.id.button_main_connect)), Screen.TIMEOUT_MS));

            press(screen, Activity.RESULT_OK);
            assertTrue(screen.device.waitFor(() -> CONNECTED.equals(screen.text(R.id.textview_main_status)), Screen.TIMEOUT_MS));
            assertEquals("Turn off", screen.text(R.id.button_main_connect));
            assertTrue(screen.device.isVpnRunning());

            screen.activity.findViewById(R.id.button_main_connect).performClick();
            assertTrue(screen.device.waitFor(() -> !screen.device.isVpnRunning() && DISCONNECTED.equals(screen.text(R.id.textview_main_status)), Screen.TIMEOUT_MS));
            assertEquals("Turn on", screen.text(R.id.button_main_connect));
        } finally {
            screen.close();
        }
    }

    /** Refused VPN permission: not connected, and the server list still opens. */
    @Test
    public void refusedPermissionLeavesTheAppDisconnected() throws Exception {
        final Screen screen = Screen.start();
        try {
            press(screen, Activity.RESULT_CANCELED);
            // Runs the queued result handling before the button label is read.
            screen.device.step();
            assertEquals("Turn on", screen.text(R.id.button_main_connect));
            assertFalse(screen.device.isVpnRunning());
            screen.activity.findViewById(R.id.button_main_server).performClick();
            screen.device.step();
            assertTrue(screen.activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CountryListFragment);
        } finally {
            screen.close();
        }
    }

    /** Asked to connect before its view exists, the main screen waits for the view instead of failing. */
    @Test
    public void connectAskedBeforeTheViewExistsWaits() {
        // Passes if no exception is thrown; this fragment was never attached, so it has no view.
        new MainFragment().clickConnectBtn();
    }

    /** Presses the connect button; Android asks for the VPN permission and the user answers. */
    static void press(Screen screen, int answer) {
        screen.activity.findViewById(R.id.button_main_connect).performClick();
        // The consent screen must have been started for result; otherwise
        // getNextStartedActivityForResult gives null and reading .intent throws.
        final Intent consent = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        // Delivers the answer as the consent activity's result, as if the user had chosen it.
        shadowOf(screen.activity).receiveResult(consent, answer, null);
    }
}
