/*
 * Runs MainActivity against the device's BackendServer and makes its answers fail. The first test
 * fails registration, restarts the backend and presses Retry. It then makes config downloads fail
 * while a country is picked, retries once they work, and presses Quit on a third failure, which
 * finishes the activity. The second test connects, recreates the activity while downloads fail,
 * and counts config_zip requests to show the next try waits over 1.5 seconds. waitForDialog tells
 * a new dialog from one already answered.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.obletec.android.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import backend.BackendServer;
import device.Device;

/** Failed registration and failed keys download show the error dialog; Retry, Quit. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {
    @Test
    public void errorDialogRetriesAndQuits() throws Exception {
        final Device device = Device.boot();
        final BackendServer backend = Device.backend();
        // The backend is down: the registration fails at once, before the screen's first layout.
        backend.stop();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            final MainActivity activity = controller.get();
            // This is the keys file a successful config download writes; its presence shows the
            // retry got through.
            final File config = new File(activity.getFilesDir(), "config-tls.ovpn");
            // No earlier dialog is given, so any dialog that is showing counts.
            AlertDialog dialog = waitForDialog(device, null);
            assertEquals("Connection error", shadowOf(dialog).getTitle());
            // Restarted before Retry is pressed, so the retried registration reaches the backend.
            backend.start();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The file and the server label together show that both registration and the keys
            // download went through.
            assertTrue(device.waitFor(() -> config.exists() && "Server: Luxembourg".equals(
                    ((TextView) activity.findViewById(R.id.button_main_server)).getText().toString()), Screen.TIMEOUT_MS));

            backend.setConfigFailing(true);
            activity.onServerSelected("United States");
            // The earlier dialog is passed so that only a new one is accepted.
            dialog = waitForDialog(device, dialog);
            // Turned off before Retry, so the retried download succeeds.
            backend.setConfigFailing(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The keys file now holds the United States config, and the connect button is enabled
            // again.
            assertTrue(device.waitFor(() -> String.valueOf(MainActivity.getFileContent(config)).contains("us.vpn.example")
                    && activity.findViewById(R.id.button_main_connect).isEnabled(), Screen.TIMEOUT_MS));

            backend.setConfigFailing(true);
            activity.onServerSelected("Netherlands");
            dialog = waitForDialog(device, dialog);
            // The negative button, Quit, finishes the activity.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            device.step();
            assertTrue(activity.isFinishing());
        } finally {
            // Restores the backend whatever happened above, so it is left up and answering.
            backend.setConfigFailing(false);
            backend.start();
            controller.pause().stop().destroy();
            device.shutdown();
        }
    }

    /** Started again while the VPN runs, a failing keys download is tried again after a pause, not at once. */
    @Test
    public void whileConnectedAFailedKeysDownloadIsTriedAgainAfterAPause() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        final Screen screen = Screen.start();
        final Device device = screen.device;
        final BackendServer backend = Device.backend();
        ActivityController<MainActivity> again = null;
        try {
            screen.activity.findViewById(R.id.button_main_connect).performClick();
            assertTrue(device.waitFor(() -> ConnectTest.CONNECTED.equals(screen.text(R.id.textview_main_status)), Screen.TIMEOUT_MS));
            // Only the activity is destroyed here; the device and its VPN keep running.
            screen.controller.pause().stop().destroy();
            backend.setConfigFailing(true);
            // Counted before the new activity starts, so only the requests it makes are measured.
            final long before = configRequests(backend);
            again = Robolectric.buildActivity(MainActivity.class).setup();
            // One download asks the stored host, then the host id: both fail.
            assertTrue(device.waitFor(() -> configRequests(backend) >= before + 2, Screen.TIMEOUT_MS));
            final long failed = configRequests(backend);
            // With no further request within 1.5 seconds, the retry waits instead of repeating at
            // once; waitFor returns false when its time runs out.
            assertFalse(device.waitFor(() -> configRequests(backend) > failed, 1500));
            backend.setConfigFailing(false);
            // Once config works again, a retry does arrive after the pause.
            assertTrue(device.waitFor(() -> configRequests(backend) > failed, Screen.TIMEOUT_MS));
        } finally {
            backend.setConfigFailing(false);
            if (again != null) {
                again.pause().stop().destroy();
            }
            device.shutdown();
        }
    }

    /**
     * Counts the config download requests among those the backend recorded.
     */
    private static long configRequests(BackendServer backend) {
        return backend.getRequests().stream().filter(request -> request.contains("config_zip")).count();
    }

    /**
     * ShadowAlertDialog reports only the latest dialog, so a new one is recognized as a different
     * object from previous that is also showing.
     */
    private static AlertDialog waitForDialog(Device device, AlertDialog previous) throws Exception {
        assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), Screen.TIMEOUT_MS));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
