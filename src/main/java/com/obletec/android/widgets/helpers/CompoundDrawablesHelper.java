/*
 * Reads four drawable resource attributes from a widget's XML and style, turns each non-zero id
 * into a Drawable, and sets all four on the TextView in one call. All of the work happens in the
 * constructor. Each widget class builds one of these right after its parent constructor returns.
 */
package com.obletec.android.widgets.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obletec.android.R;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class CompoundDrawablesHelper {

    @NonNull
    private final TextView mTextView;

    public CompoundDrawablesHelper(@NonNull final TextView textView, @Nullable final AttributeSet attrs,
                                   @AttrRes final int defStyleAttr, @StyleRes final int defStyleRes) {
        mTextView = textView;
        final Context context = mTextView.getContext();
        final Resources.Theme theme = context.getTheme();
        // The lookup order is the XML attributes first, then the style that defStyleAttr names in
        // the theme, then defStyleRes. The widgets pass their own Widget_ObleTec style as
        // defStyleRes.
        final TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.CompoundDrawablesHelper, defStyleAttr, defStyleRes);
        try {
            // Styleable indices: 0 bottom, 1 left, 2 right, 3 top
            final Drawable leftDrawable;
            // getResourceId returns the fallback 0 when the attribute is not set, and 0 stands for
            // no drawable on that side.
            final int leftDrawableId = typedArray.getResourceId(R.styleable.CompoundDrawablesHelper_compoundDrawableLeft, 0);
            if (leftDrawableId != 0) {
                // AppCompatResources can also inflate vector drawables on platform versions that
                // lack native vector support.
                leftDrawable = AppCompatResources.getDrawable(context, leftDrawableId);
            } else {
                leftDrawable = null;
            }

            final Drawable topDrawable;
            final int topDrawableId = typedArray.getResourceId(R.styleable.CompoundDrawablesHelper_compoundDrawableTop, 0);
            if (topDrawableId != 0) {
                topDrawable = AppCompatResources.getDrawable(context, topDrawableId);
            } else {
                topDrawable = null;
            }

            final Drawable rightDrawable;
            final int rightDrawableId = typedArray.getResourceId(R.styleable.CompoundDrawablesHelper_compoundDrawableRight, 0);
            if (rightDrawableId != 0) {
                rightDrawable = AppCompatResources.getDrawable(context, rightDrawableId);
            } else {
                rightDrawable = null;
            }

            final Drawable bottomDrawable;
            final int bottomDrawableId = typedArray.getResourceId(R.styleable.CompoundDrawablesHelper_compoundDrawableBottom, 0);
            if (bottomDrawableId != 0) {
                bottomDrawable = AppCompatResources.getDrawable(context, bottomDrawableId);
            } else {
                bottomDrawable = null;
            }

            // Sets all four sides at once, each sized to its intrinsic bounds. An unset side is
            // null here, so this replaces any drawable the parent constructor placed on that side
            // from the platform drawable attributes.
            textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
        } finally {
            // Recycling in finally returns the array to the pool even if a drawable lookup throws.
            typedArray.recycle();
        }
    }

}
