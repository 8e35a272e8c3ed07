/*
 * Opens the profile from the main screen's user status and checks the Free and Basic labels and
 * the visible upgrade button. It goes back and checks the main plan line. It then opens the
 * profile directly through openProfile with premium values and checks that the upgrade button is
 * gone.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obletec.android.R;
import com.obletec.android.app.main.MainFragment;
import com.obletec.android.app.profile.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void profileShowsPlanAndAccessAndOffersTheUpgradeToFreeUsersOnly() throws Exception {
        final Screen screen = Screen.start();
        try {
            Nav.click(screen, R.id.linearlayout_main_user_status);
            assertTrue(Nav.shown(screen) instanceof ProfileFragment);
            assertEquals("Free", screen.text(R.id.profile_vpn_plan_val));
            assertEquals("Basic", screen.text(R.id.profile_vpn_access_val));
            assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.upgrade_btn).getVisibility());
            Nav.click(screen, R.id.profile_back);
            assertTrue(Nav.shown(screen) instanceof MainFragment);
            assertEquals("Your plan\nFree", screen.text(R.id.textview_main_plan));

            // Called directly with premium values, reusing the main fragment's token, instead of
            // going through a click.
            screen.activity.openProfile(screen.mainFragment().mToken, "Premium", "Unlimited", "", true);
            // Lets the fragment change take effect before its views are read.
            screen.device.step();
            assertEquals("Premium", screen.text(R.id.profile_vpn_plan_val));
            assertEquals(View.GONE, screen.activity.findViewById(R.id.upgrade_btn).getVisibility());
        } finally {
            screen.close();
        }
    }
}
