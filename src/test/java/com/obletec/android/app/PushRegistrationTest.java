/*
 * Checks that the app sends its push token to the backend once per installed version code. Two
 * starts at the same version leave one copy of the token in the backend's list. After the version
 * code is raised, a third start adds exactly one more. Each start waits for the expected count,
 * then allows time for any surplus send before asserting the exact number.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import device.Device;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token goes to the backend once per app version. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Test
    public void pushTokenIsSentOncePerAppVersion() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The token comes from the InstanceID of the test's own context, so it is the value
        // searched for in the backend's token list.
        final String token = InstanceID.getInstance(context).getToken("YOUR_GCM_SENDER_ID", "GCM");
        start(token, 1);
        start(token, 1);
        // Raising versionCode in the shadow package info makes the next start look like a new
        // version; counts add up, so 2 is then expected.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode++;
        start(token, 2);
    }

    private static int sent(String token) {
        // frequency counts duplicates, so a resend shows as 2 instead of being hidden by a
        // contains check.
        return Collections.frequency(Device.backend().getPushTokens(), token);
    }

    /** Starts and closes the app; by then the backend has had the token so many times, no more. */
    private static void start(String token, int times) throws Exception {
        final Screen screen = Screen.start();
        try {
            screen.device.waitFor(() -> sent(token) >= times, Screen.TIMEOUT_MS);
            // Its result is ignored: this wait only gives an extra send one second to arrive, so
            // the exact assert below can catch it.
            screen.device.waitFor(() -> sent(token) > times, 1000);
            assertEquals(times, sent(token));
        } finally {
            screen.close();
        }
    }
}
