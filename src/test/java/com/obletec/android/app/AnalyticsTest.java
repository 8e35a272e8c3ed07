/*
 * Walks through every screen reachable from the main one: profile, support, back twice, servers,
 * back, and purchases. It then reads what ShadowLog captured under the GoogleAnalytics tag. Every
 * logged hit must be a screen view, and the names from its cd field must follow the order the
 * screens appeared, so going back counts as a new view of the screen underneath.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obletec.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Every screen reports its view. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Group 1 takes the word after &cd=, and the t=screenview part makes any other hit type fail
     * the match.
     */
    private static final Pattern SCREEN_VIEW = Pattern.compile("hit \\{.*&cd=(\\w+),.*&t=screenview.*");

    @Test
    public void everyScreenReportsItsView() throws Exception {
        final Screen screen = Screen.start();
        try {
            Nav.click(screen, R.id.linearlayout_main_user_status);
            Nav.click(screen, R.id.support_req_btn);
            Nav.back(screen);
            Nav.back(screen);
            Nav.click(screen, R.id.button_main_server);
            Nav.back(screen);
            Nav.click(screen, R.id.button_main_purchase);
            // Waits until the annual price is shown, so the purchase screen is fully up before the
            // log is read.
            assertTrue(screen.device.waitFor(() -> screen.text(R.id.button_purchase_annual).endsWith("per month"), Screen.TIMEOUT_MS));

            final List<String> views = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
                final Matcher matcher = SCREEN_VIEW.matcher(item.msg);
                assertTrue(item.msg, matcher.matches());
                views.add(matcher.group(1));
            }
            assertEquals(Arrays.asList("Main", "Profile", "Support", "Profile", "Main", "Servers", "Main", "Purchases"), views);
        } finally {
            screen.close();
        }
    }
}
