package com.obletec.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's widgets, as its screens show them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    public void widgetsStyleTheAppsScreens() throws Exception {
        final Screen screen = Screen.start();
        try {
            // SimpleTextView and SimpleButton: an appearance a line, the second one bold.
            assertEquals("[Your plan, *Free]", styled(screen, R.id.textview_main_plan));
            assertEquals("[Go Premium, *All servers, unlimited access]", styled(screen, R.id.button_main_purchase));
            // MultiStyleButton: the name put into "Server: %1$s", styled alone.
            assertEquals("[*Luxembourg]", styled(screen, R.id.button_main_server));
            // CompoundDrawablesHelper: the purchase button's left drawable only.
            final Drawable[] sides = ((TextView) screen.activity.findViewById(R.id.button_main_purchase)).getCompoundDrawables();
            assertEquals(R.drawable.ic_icon_check_active, shadowOf(sides[0]).getCreatedFromResId());
            assertArrayEquals(new Drawable[3], new Drawable[] {sides[1], sides[2], sides[3]});
            // ActionBarHelper: the logo fills the action bar.
            final ImageView logo = (ImageView) ((ViewGroup) screen.activity.findViewById(R.id.action_bar)).getChildAt(0);
            assertEquals(R.drawable.ic_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, logo.getLayoutParams().width);
            // MultiStyleTextView: the plan on the profile.
            Nav.click(screen, R.id.linearlayout_main_user_status);
            assertEquals("[*Free]", styled(screen, R.id.profile_vpn_plan_val));
        } finally {
            screen.close();
        }
    }

    /** The view's styled parts in order, each bold one marked with "*". */
    private static String styled(Screen screen, int id) {
        final Spanned text = (Spanned) ((TextView) screen.activity.findViewById(id)).getText();
        final List<String> parts = new ArrayList<>();
        for (TextAppearanceSpan span : text.getSpans(0, text.length(), TextAppearanceSpan.class)) {
            final String part = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            parts.add((span.getTextStyle() & Typeface.BOLD) != 0 ? "*" + part : part);
        }
        return parts.toString();
    }
}
