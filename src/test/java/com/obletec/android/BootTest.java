/*
 * Runs two device sessions. In the first, a boot with the VPN off starts no activity, and the VPN
 * is then connected. In the second, the boot starts MainActivity, which must reach the connected
 * status and keep it after the app goes to the background and returns.
 */
package com.obletec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obletec.android.app.MainActivity;
import com.obletec.android.app.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import device.Device;

/** After boot, a VPN that was on is connected again (and only then). */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootReconnectsTheVpnThatWasOn() throws Exception {
        // A null prepare result means the VPN permission counts as already granted, so connecting
        // shows no consent screen.
        ShadowVpnService.setPrepareResult(null);
        final Screen screen = Screen.start();
        try {
            screen.device.sendBootCompleted();
            // Nothing was on before, so this boot must start no activity.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            ShortcutTest.connect(screen);
        } finally {
            screen.close();
        }
        // The second Device.boot() runs in the same application, so the VPN state left by the
        // first session decides what this boot starts.
        final Device device = Device.boot();
        device.sendBootCompleted();
        final Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // As on Android, the started service runs after the activity has resumed, before the
        // looper turns again (setup() would turn it first).
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start)
                .create().start().postCreate(null).resume();
        try {
            // Turns the looper so the work queued by the boot and the resume gets to run.
            device.step();
            controller.visible();
            final TextView status = controller.get().findViewById(R.id.textview_main_status);
            assertTrue(device.waitFor(() -> device.isVpnRunning() && "Your connection\nConnected".equals(status.getText().toString()), Screen.TIMEOUT_MS));
            // Back to the app later: it stays connected.
            controller.pause().stop().restart().resume();
            device.step();
            assertTrue(device.isVpnRunning());
            assertEquals("Your connection\nConnected", status.getText().toString());
        } finally {
            controller.pause().stop().destroy();
            device.shutdown();
        }
    }
}
