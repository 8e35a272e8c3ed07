/*
 * Puts a widget's text into a string resource used as a format and marks the inserted text with a
 * TextAppearanceSpan. The constructor reads the format id and the appearance id from the style
 * once. setText applies them to each new text and returns a spannable, which MultiStyleButton and
 * MultiStyleTextView set as their text.
 */
package com.obletec.android.widgets.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obletec.android.R;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Helper that inserts a widget's text into a format string and styles the inserted part.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class MultiStyleWidgetHelper {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * String resource id read from textFormat. It is 0 when the attribute is unset, and 0 names no
     * string, so the style or XML must provide it before setText can format anything.
     */
    private final int mFormat;

    /**
     * Appearance for the inserted text. It defaults to the theme's button text appearance, or to
     * the platform's device-default button appearance when the theme has none.
     */
    private final int mStyle;

    @NonNull
    private final TextView mTextView;

    public MultiStyleWidgetHelper(@NonNull final TextView textView, @Nullable final AttributeSet attrs,
                                  @AttrRes final int defStyleAttr, @StyleRes final int defStyleRes) {
        mTextView = textView;
        final Resources.Theme theme = mTextView.getContext().getTheme();
        final TypedValue typedValue = new TypedValue();
        final int attribute;
        if (theme.resolveAttribute(android.R.attr.textAppearanceButton, typedValue, true)) {
            attribute = typedValue.resourceId;
        } else {
            attribute = android.R.style.TextAppearance_DeviceDefault_Widget_Button;
        }
        final TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.MultiStyleWidgetHelper, defStyleAttr, defStyleRes);
        try {
            mStyle = typedArray.getResourceId(R.styleable.MultiStyleWidgetHelper_insertedTextAppearance, attribute);
            mFormat = typedArray.getResourceId(R.styleable.MultiStyleWidgetHelper_textFormat, 0);
        } finally {
            typedArray.recycle();
        }
    }

    @NonNull
    public final SpannableStringBuilder setText(@NonNull final String text) {
        final Context context = mTextView.getContext();
        // The text is passed as the first format argument. For example, the format "Buy %1$s now"
        // with the text "Milk" gives "Buy Milk now".
        final String actualText = context.getString(mFormat, text);
        // The span is placed at the first occurrence of the text in the result, which here gives
        // start 4 and end 8. If the fixed part of the format contains the same text before the
        // placeholder, that earlier copy is the one that gets styled.
        final int start = actualText.indexOf(text);
        final int end = start + text.length();
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(actualText);
        // EXCLUSIVE_EXCLUSIVE keeps text typed or inserted at either edge from taking on the
        // inserted text's style.
        spannableStringBuilder.setSpan(new TextAppearanceSpan(context, mStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }
}
