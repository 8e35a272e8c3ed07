/*
 * Drives the app through a Screen with VPN consent already granted, connects with
 * ShortcutTest.connect, then sends two push messages from the device and checks notification slot
 * 1 for each text. The first push leaves the VPN up and the number of bound service connections
 * unchanged. The second must stop the VPN, set the status to Disconnected and bring the "Not
 * connected" shortcut back into slot 0. text reads a notification's body and is shared with
 * ShortcutTest.
 */
package com.obletec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obletec.android.app.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

/** A push message shows its text; with disconnect set it also disconnects the VPN. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void pushShowsItsTextAndDisconnectsWhenAsked() throws Exception {
        // A null prepare result means the VPN consent counts as already given, so pressing connect
        // starts the service without a permission screen.
        ShadowVpnService.setPrepareResult(null);
        final Screen screen = Screen.start();
        try {
            final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                    screen.activity.getSystemService(Context.NOTIFICATION_SERVICE));
            ShortcutTest.connect(screen);
            // This baseline count is taken after connecting, so the later comparison only sees
            // connections that the push handling leaves behind.
            final int bound = shadowOf(screen.activity.getApplication()).getBoundServiceConnections().size();

            screen.device.push("New servers", false);
            // Pushes are shown under id 1, apart from the shortcut at id 0; waitFor polls until
            // the text matches or the timeout runs out.
            assertTrue(screen.device.waitFor(() -> "New servers".equals(text(notifications.getNotification(1))), Screen.TIMEOUT_MS));
            assertTrue(screen.device.isVpnRunning());
            // The receiver lets go of the service once the push is handed on.
            assertEquals(bound, shadowOf(screen.activity.getApplication()).getBoundServiceConnections().size());

            // The three conditions are waited on together because the notification, the VPN stop
            // and the status text may change in any order.
            screen.device.push("Maintenance", true);
            assertTrue(screen.device.waitFor(() -> "Maintenance".equals(text(notifications.getNotification(1)))
                    && !screen.device.isVpnRunning()
                    && "Your connection\nDisconnected".equals(screen.text(R.id.textview_main_status)), Screen.TIMEOUT_MS));
            // The service has stopped, so the "Not connected" shortcut shows again.
            assertTrue(screen.device.waitFor(() -> "Not connected".equals(text(notifications.getNotification(0))), Screen.TIMEOUT_MS));
        } finally {
            // Closed in finally so that a failed assertion does not leave this screen's device and
            // activity running.
            screen.close();
        }
    }

    /**
     * Gives null for a missing notification, so it can sit inside a waitFor predicate before
     * anything is posted; a notification without text gives the string "null".
     */
    static String text(Notification notification) {
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
