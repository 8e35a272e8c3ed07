/*
 * Opens the support form from the profile and checks validation and sending. Each refused form
 * shows an alert and leaves the form on screen. A valid form shows a toast, returns to the profile
 * and reaches the backend with its email and message unchanged. The size of the backend list
 * before sending marks which entry is the new one.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import backend.BackendServer;

import com.obletec.android.R;
import com.obletec.android.app.profile.ProfileFragment;
import com.obletec.android.app.support.SupportRequestFragment;

import device.Device;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The support request form. */
@RunWith(RobolectricTestRunner.class)
public class SupportRequestTest {
    private static final String MESSAGE = "The VPN drops every few minutes on my home network";

    @Test
    public void formRefusesBadInputAndSendsAValidRequest() throws Exception {
        // MESSAGE is exactly 50 characters, so substring(1) gives 49. The test expects 49 to be
        // refused and 50 to be accepted.
        assertEquals(50, MESSAGE.length());
        final Screen screen = Screen.start();
        try {
            Nav.click(screen, R.id.linearlayout_main_user_status);
            Nav.click(screen, R.id.support_req_btn);
            assertTrue(Nav.shown(screen) instanceof SupportRequestFragment);
            final int before = Device.backend().getSupportRequests().size();
            // Refused cases: no "@", no dot in the domain, nothing after the dot, and a valid
            // email with the 49-character message.
            final String[][] refused = {{"user.example.com", MESSAGE}, {"user@example", MESSAGE}, {"a@b.", MESSAGE},
                    {"user@example.com", MESSAGE.substring(1)}};
            for (String[] form : refused) {
                send(screen, form[0], form[1]);
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(form[0], dialog != null && dialog.isShowing());
                // Dismissal matters: if the next attempt showed no alert, getLatestAlertDialog
                // would return this one, and it would then fail the isShowing check.
                dialog.dismiss();
                assertTrue(Nav.shown(screen) instanceof SupportRequestFragment);
            }

            send(screen, "user@example.com", MESSAGE);
            assertEquals("Your message has been sent", ShadowToast.getTextOfLatestToast());
            assertTrue(Nav.shown(screen) instanceof ProfileFragment);
            // The request reaches the backend after the toast, so the test waits for the list to
            // grow.
            assertTrue(screen.device.waitFor(() -> Device.backend().getSupportRequests().size() > before, Screen.TIMEOUT_MS));
            final List<BackendServer.SupportRequest> requests = Device.backend().getSupportRequests();
            assertEquals(before + 1, requests.size());
            // The new request is appended, so it sits at index before.
            assertEquals("user@example.com", requests.get(before).email);
            assertEquals(MESSAGE, requests.get(before).message);
        } finally {
            screen.close();
        }
    }

    /**
     * Fills both fields, then taps send; the caller reads the outcome afterwards.
     */
    private static void send(Screen screen, String email, String message) {
        ((EditText) screen.activity.findViewById(R.id.sup_req_email)).setText(email);
        ((EditText) screen.activity.findViewById(R.id.sup_req_msg)).setText(message);
        Nav.click(screen, R.id.sup_req_send_btn);
    }
}
