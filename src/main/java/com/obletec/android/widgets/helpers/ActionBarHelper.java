/*
 * Static helpers for the action bar. One finds the action bar view of a window by its resource
 * name, and the other stretches the image held as its first child to the full toolbar width.
 * getActionBarView supplies the ViewGroup that fixActionBarLogo expects.
 */
package com.obletec.android.widgets.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ActionBarHelper {

    @Nullable
    public static ViewGroup getActionBarView(@NonNull final Window window) {
        final Context context = window.getContext();
        final String packageName = context.getPackageName();
        final Resources resources = context.getResources();
        // The id is looked up by name in the app's own package, so it resolves only if the app's
        // resources define an id named action_bar. getIdentifier returns 0 when there is none.
        final int actionBarId = resources.getIdentifier("action_bar", "id", packageName);
        // The result is cast to ViewGroup. The method returns null when the window holds no view
        // with that id.
        return (ViewGroup) window.findViewById(actionBarId);
    }

    /**
     * Makes the logo image (the first child of the toolbar) fill the toolbar width.
     */
    public static void fixActionBarLogo(@NonNull final ViewGroup actionBarViewGroup) {

        // Convert size of image in dp to pixels (the result is not used)
        final float logoSizeDp = 36;
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, logoSizeDp, actionBarViewGroup.getResources().getDisplayMetrics());

        // The first child must be an AppCompatImageView with Toolbar.LayoutParams, or the casts
        // throw ClassCastException. The width is changed on the existing params object, so it
        // takes effect when the view is next laid out.
        final AppCompatImageView logoView = (AppCompatImageView) actionBarViewGroup.getChildAt(0);
        ((Toolbar.LayoutParams) logoView.getLayoutParams()).width = Toolbar.LayoutParams.MATCH_PARENT;
    }

}
