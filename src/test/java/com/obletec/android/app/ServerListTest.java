/*
 * Exercises the server country list opened from the main screen. A free user's pick of a free
 * server moves the check at once, returns to MainFragment, relabels the server button and rewrites
 * the config file with that server's remote. A premium row instead raises an upgrade dialog whose
 * positive button leads to UpgradeVPNPlanFragment, and the check stays where it was. While
 * connected, the server button shows a dialog asking to disconnect and the list stays closed.
 * openList rechecks names, flags and the check mark on every opening.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.android.R;
import com.obletec.android.app.main.MainFragment;
import com.obletec.android.app.purchase.UpgradeVPNPlanFragment;
import com.obletec.android.app.servers.CountryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server list. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Expected row order. By the test's outcomes, index 1 is a free server and index 3 a premium
     * one.
     */
    private static final String[] NAMES = {"Luxembourg", "United States", "Netherlands", "Singapore", "Hong Kong"};
    /**
     * Flag resources, matched to NAMES by index.
     */
    private static final int[] FLAGS = {R.drawable.ic_country_lu, R.drawable.ic_country_us, R.drawable.ic_country_nl,
            R.drawable.ic_country_sg, R.drawable.ic_country_hk};

    @Test
    public void listPicksAFreeServerAndSendsAFreeUserFromAPremiumOneToTheUpgrade() throws Exception {
        final Screen screen = Screen.start();
        try {
            // Luxembourg, row 0, is the current server after start.
            ListView list = openList(screen, 0);
            // The check moves to the picked row at once.
            assertEquals(1, click(list, 1));
            assertTrue(Nav.shown(screen) instanceof MainFragment);
            assertEquals("Server: United States", screen.text(R.id.button_main_server));
            // The config is rewritten later, so the test waits for it; a null file content becomes
            // "null" through valueOf, so contains is false instead of throwing.
            assertTrue(screen.device.waitFor(() -> String.valueOf(MainActivity.getFileContent(screen.configFile()))
                    .contains("remote us.vpn.example"), Screen.TIMEOUT_MS));

            // United States is now current.
            list = openList(screen, 1);
            // The check stays on row 1 because the premium row is refused for a free user.
            assertEquals(1, click(list, 3));
            final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.activity.getString(R.string.premium_server_update_dlg), shadowOf(dialog).getMessage());
            // Accepting the upgrade; the step then runs the navigation it posts.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            screen.device.step();
            assertTrue(Nav.shown(screen) instanceof UpgradeVPNPlanFragment);
            // The annual button's text ends with "per month" only once prices have loaded, so the
            // test waits for it.
            assertTrue(screen.device.waitFor(() -> screen.text(R.id.button_purchase_annual).endsWith("per month"), Screen.TIMEOUT_MS));
        } finally {
            screen.close();
        }
    }

    @Test
    public void whileConnectedTheListAsksToDisconnectFirst() throws Exception {
        final Screen screen = Screen.start();
        try {
            Nav.click(screen, R.id.button_main_connect);
            // Connecting first starts the system's VPN prepare activity for a result; feeding
            // RESULT_OK back lets the connection go ahead.
            final ShadowActivity.IntentForResult prepare = shadowOf(screen.activity).getNextStartedActivityForResult();
            shadowOf(screen.activity).receiveResult(prepare.intent, Activity.RESULT_OK, null);
            // The status view's second line reads "Connected" once the tunnel is up.
            assertTrue(screen.device.waitFor(() -> screen.text(R.id.textview_main_status).endsWith("\nConnected"), Screen.TIMEOUT_MS));
            Nav.click(screen, R.id.button_main_server);
            assertEquals(screen.activity.getString(R.string.serv_sel_dlg),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The list was not opened; the main screen stays.
            assertTrue(Nav.shown(screen) instanceof MainFragment);
        } finally {
            screen.close();
        }
    }

    /** Opens the list and checks its rows: sorted by num, flags by code, the current one checked. */
    private static ListView openList(Screen screen, int current) {
        Nav.click(screen, R.id.button_main_server);
        assertTrue(Nav.shown(screen) instanceof CountryListFragment);
        final ListView list = screen.activity.findViewById(R.id.servers_list);
        assertEquals(NAMES.length, list.getAdapter().getCount());
        for (int i = 0; i < NAMES.length; i++) {
            // A null convertView makes the adapter build a fresh row, so each row is read on its
            // own, whatever is on screen.
            final View row = list.getAdapter().getView(i, null, list);
            assertEquals(NAMES[i], ((TextView) row.findViewById(R.id.country_name)).getText().toString());
            // getCreatedFromResId names the resource the flag drawable was loaded from.
            assertEquals(FLAGS[i], shadowOf(((ImageView) row.findViewById(R.id.country_flag_img)).getDrawable()).getCreatedFromResId());
            final ImageView check = row.findViewById(R.id.country_selected_img);
            // Only the current row has a check drawable; the country name labels a failing row.
            assertEquals(NAMES[i], i == current, check.getDrawable() != null);
        }
        return list;
    }

    /** Clicks a row; returns the row checked right after the click, before the screen changes. */
    private static int click(ListView list, int position) {
        // The position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // -1 is returned if no row is checked; if several are, the last one wins.
        int checked = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.country_selected_img)).getDrawable() != null) {
                checked = i;
            }
        }
        // The main looper is idled only after the check is read, so the screen change posted by
        // the click cannot hide the row state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return checked;
    }
}
