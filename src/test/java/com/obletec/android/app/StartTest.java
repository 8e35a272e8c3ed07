/*
 * After one start the main screen shows the free plan, a disconnected status and Luxembourg as
 * server. The config file has content, and the backend's registered tokens include the
 * MainFragment's token, tying the first server's keys to this registration.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obletec.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts, registers, gets the server list and the first server's keys. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersAndDownloadsTheFirstServersKeys() throws Exception {
        final Screen screen = Screen.start();
        try {
            assertEquals("Your plan\nFree", screen.text(R.id.textview_main_plan));
            assertEquals("Your connection\nDisconnected", screen.text(R.id.textview_main_status));
            assertEquals("Server: Luxembourg", screen.text(R.id.button_main_server));
            assertTrue(screen.configFile().length() > 0);
            // mToken is read from the fragment, so the check matches whatever token the app
            // registered with.
            assertTrue(device.Device.backend().getTokens().contains(screen.mainFragment().mToken));
        } finally {
            screen.close();
        }
    }
}
