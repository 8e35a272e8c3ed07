/*
 * Follows the "Not connected" notification at id 0 through its life. A CONNECTION_CHANGED
 * broadcast posts it while disconnected, connecting removes it and disconnecting brings it back.
 * The test then binds DomainService, turns the main notification off through IDomain and checks
 * that the next broadcast removes it. Last, the kept shortcut's Connect action is fired, and the
 * activity intent it starts is replayed into a new MainActivity on a freshly booted Device, which
 * must connect with no button press. connect is the helper PushTest also uses.
 */
package com.obletec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;

import com.obletec.android.app.MainActivity;
import com.obletec.android.app.Screen;
import com.obletec.android.domain.IDomain;
import com.obletec.android.domain.main.DomainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVpnService;

import device.Device;

/** The "Not connected" shortcut follows the VPN service and the setting; Connect connects. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    /**
     * The action is sent with setPackage so that only this app receives it; the waits below expect
     * the app to post or remove the shortcut in answer.
     */
    static final String CONNECTION_CHANGED = "com.obletec.android.intent.action.CONNECTION_CHANGED";

    @Test
    public void shortcutShowsWhileNotConnectedAndItsActionConnects() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Declared outside the try so that the started intent can still be used after the first
        // screen is closed.
        final Intent open;
        final Screen screen = Screen.start();
        try {
            final Context app = screen.activity.getApplicationContext();
            final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            app.sendBroadcast(new Intent(CONNECTION_CHANGED).setPackage(app.getPackageName()));
            assertTrue(screen.device.waitFor(() -> "Not connected".equals(PushTest.text(notifications.getNotification(0))), Screen.TIMEOUT_MS));
            // Kept so its Connect action can still be fired after the notification itself has been
            // cancelled below.
            final Notification shortcut = notifications.getNotification(0);

            connect(screen);
            assertTrue(screen.device.waitFor(() -> notifications.getNotification(0) == null, Screen.TIMEOUT_MS));
            // Pressed while connected, the button disconnects, and the shortcut comes back.
            screen.activity.findViewById(R.id.button_main_connect).performClick();
            assertTrue(screen.device.waitFor(() -> notifications.getNotification(0) != null, Screen.TIMEOUT_MS));

            // A one-element array lets the anonymous connection store the interface in a variable
            // the test can read.
            final IDomain[] domain = new IDomain[1];
            app.bindService(new Intent(app, DomainService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    domain[0] = IDomain.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            // Runs pending work so onServiceConnected has already been called; otherwise domain[0]
            // would still be null on the next line.
            screen.device.step();
            domain[0].setMainNotificationEnabled(false);
            // A new broadcast makes the shortcut be reconsidered, this time with the setting off.
            app.sendBroadcast(new Intent(CONNECTION_CHANGED).setPackage(app.getPackageName()));
            assertTrue(screen.device.waitFor(() -> notifications.getNotification(0) == null, Screen.TIMEOUT_MS));

            assertEquals("Connect", String.valueOf(shortcut.actions[0].title));
            // The PendingIntent still works after its notification is gone; the activity it starts
            // is read as the next start that Robolectric recorded.
            shortcut.actions[0].actionIntent.send();
            open = shadowOf(screen.activity.getApplication()).getNextStartedActivity();
            assertNotNull(open);
        } finally {
            screen.close();
        }
        // Boots a new Device for the second activity because the first screen has already been
        // closed.
        final Device device = Device.boot();
        // setup takes the activity through create, start and resume with the shortcut's intent,
        // and that alone is expected to make it connect.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        try {
            assertTrue(device.waitFor(() -> device.isVpnRunning() && "Your connection\nConnected".equals(
                    ((TextView) controller.get().findViewById(R.id.textview_main_status)).getText().toString()), Screen.TIMEOUT_MS));
        } finally {
            // Torn down in finally so that the activity and the device do not outlive a failed
            // wait.
            controller.pause().stop().destroy();
            device.shutdown();
        }
    }

    /** Presses the connect button (VPN permission granted) and waits until connected. */
    static void connect(Screen screen) throws Exception {
        // Both the running VPN and the status text are required, because the service can already
        // be up while the button still reads Connecting.
        screen.activity.findViewById(R.id.button_main_connect).performClick();
        assertTrue(screen.device.waitFor(() -> screen.device.isVpnRunning()
                && "Your connection\nConnected".equals(screen.text(R.id.textview_main_status)), Screen.TIMEOUT_MS));
    }
}
