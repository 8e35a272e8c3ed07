/*
 * Drives the rate dialog through MainFragment, using the launch counter stored under "ratcount" in
 * RateDialog's preferences. Each check raises the stored count by one, and the dialog shows only
 * when the new count is 5, 15 or 30. The neighbours 3, 5, 13, 15, 28 and 30, which become 4, 6,
 * 14, 16, 29 and 31, show nothing. Five stars alone opens the store page and shows one toast.
 * Three stars sent with the rate button shows another toast, and cancel shows none.
 */
package com.obletec.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RatingBar;

import com.obletec.android.R;
import com.obletec.android.app.rate.RateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    /**
     * Fragment tag under which the shown RateDialog is looked up in the activity's fragment
     * manager.
     */
    private static final String TAG = "RatingDialogFragment";
    /**
     * Preference key of the launch counter.
     */
    private static final String COUNT = "ratcount";

    @Test
    public void fifthStartShowsTheDialogAndGoodRatingsGoToTheStore() throws Exception {
        // Stored as 4 so that the start's own increment makes 5, the first count that shows the
        // dialog.
        prefs().edit().putInt(COUNT, 4).commit();
        final Screen screen = Screen.start();
        try {
            assertEquals(5, prefs().getInt(COUNT, 0));
            ((RatingBar) dialog(screen).findViewById(R.id.rating_bar)).setRating(5);
            // Only setting five stars, without pressing rate, is expected to start the store's
            // details view for the app's package.
            assertEquals("market://details?id=com.obletec.android",
                    shadowOf(screen.activity).getNextStartedActivity().getDataString());
            assertEquals(screen.activity.getString(R.string.ratedlg_toast_with_confirm), ShadowToast.getTextOfLatestToast());
            assertClosed(screen);

            // Stored 14 becomes 15 inside the check, the second count that shows the dialog.
            show(screen, 14);
            final Dialog rated = dialog(screen);
            ((RatingBar) rated.findViewById(R.id.rating_bar)).setRating(3);
            rated.findViewById(R.id.ratedlg_rateBtn).performClick();
            assertEquals(screen.activity.getString(R.string.ratedlg_toast_wo_confirm), ShadowToast.getTextOfLatestToast());
            assertClosed(screen);

            // Stored 29 becomes 30, the third showing count.
            show(screen, 29);
            dialog(screen).findViewById(R.id.ratedlg_cancelBtn).performClick();
            assertClosed(screen);
            // Only the two rating paths showed a toast; cancel added none.
            assertEquals(2, ShadowToast.shownToastCount());
        } finally {
            screen.close();
        }
    }

    @Test
    public void otherCountsShowNoDialog() throws Exception {
        final Screen screen = Screen.start();
        try {
            // After the first start the counter is present and holds 0.
            assertEquals(0, prefs().getInt(COUNT, -1));
            for (int count : new int[] {3, 5, 13, 15, 28, 30}) {
                prefs().edit().putInt(COUNT, count).commit();
                // The count in the message names which value showed a dialog; the counter rises
                // whether or not one is shown.
                assertFalse(String.valueOf(count), screen.mainFragment().showRateDialogIfConditionOk());
                assertEquals(count + 1, prefs().getInt(COUNT, 0));
            }
            // Running the activity through restart triggers the check by the normal lifecycle
            // path: stored 30 becomes 31 and no dialog fragment appears.
            screen.controller.pause().stop().restart().resume();
            screen.device.step();
            assertEquals(31, prefs().getInt(COUNT, 0));
            assertNull(screen.activity.getFragmentManager().findFragmentByTag(TAG));
        } finally {
            screen.close();
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RateDialog.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void show(Screen screen, int count) {
        prefs().edit().putInt(COUNT, count).commit();
        assertTrue(screen.mainFragment().showRateDialogIfConditionOk());
    }

    private static Dialog dialog(Screen screen) {
        // Stepping lets the pending fragment transaction run before the tag is looked up.
        screen.device.step();
        final Dialog dialog = ((RateDialog) screen.activity.getFragmentManager().findFragmentByTag(TAG)).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * getNextStartedActivity consumes the queue, so a null here means nothing else was started
     * after any store intent already read.
     */
    private static void assertClosed(Screen screen) {
        screen.device.step();
        assertNull(screen.activity.getFragmentManager().findFragmentByTag(TAG));
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
    }
}
