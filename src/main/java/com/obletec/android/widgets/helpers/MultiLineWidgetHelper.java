/*
 * Splits a widget's text on the line separator and rebuilds it as a spannable in which each of the
 * first three lines carries its own TextAppearanceSpan. The constructor reads the three appearance
 * ids once from the style, and each id falls back to the theme's small text appearance. setText
 * then applies the ids by line index. SimpleButton and SimpleTextView call setText from their own
 * setText override and use the plain text when it returns null.
 */
package com.obletec.android.widgets.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.obletec.android.R;

import java.util.ArrayList;
import java.util.List;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Helper that applies a separate text appearance to each of the first lines of a widget's text.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class MultiLineWidgetHelper {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Holds exactly three ids in line order. Its length caps how many lines receive a span.
     */
    private final Integer[] mTextAppearances;

    @NonNull
    private final TextView mTextView;

    public MultiLineWidgetHelper(@NonNull final TextView textView, @Nullable final AttributeSet attrs,
                                 @AttrRes final int defStyleAttr, @StyleRes final int defStyleRes) {
        mTextView = textView;
        final Resources.Theme theme = mTextView.getContext().getTheme();
        final TypedValue typedValue = new TypedValue();
        final int attribute;
        // Resolves the theme's textAppearanceSmall, following references, as the default for every
        // line. If the theme lacks it, the platform's device-default small appearance is used.
        if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, typedValue, true)) {
            attribute = typedValue.resourceId;
        } else {
            attribute = android.R.style.TextAppearance_DeviceDefault_Small;
        }
        final TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.MultiLineWidgetHelper, defStyleAttr, defStyleRes);
        try {
            {
                // The list order fixes the mapping: index 0 styles the first line, index 1 the
                // second, and index 2 the third.
                final List<Integer> textAppearances = new ArrayList<Integer>() {
                    {
                        add(typedArray.getResourceId(R.styleable.MultiLineWidgetHelper_firstLineTextAppearance, attribute));
                        add(typedArray.getResourceId(R.styleable.MultiLineWidgetHelper_secondLineTextAppearance, attribute));
                        add(typedArray.getResourceId(R.styleable.MultiLineWidgetHelper_thirdLineTextAppearance, attribute));
                    }
                };
                mTextAppearances = textAppearances.toArray(new Integer[textAppearances.size()]);
            }
        } finally {
            typedArray.recycle();
        }
    }

    @CheckResult
    @Nullable
    public final SpannableStringBuilder setText(@NonNull final CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // strings. Trailing separators are therefore lost, and text made only of separators
            // gives an empty array. With \n as the separator, "Title\nSub\nA\nB" gives four lines;
            // the first three are styled and "B" is appended plain.
            @NonNull final String[] lines = text.toString().split(LINE_SEPARATOR);
            if (lines.length != 0) {
                final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                final int lastIndex = lines.length - 1;
                for (int i = 0; i < lines.length; i++) {
                    final String line = lines[i];
                    // start is the builder's length before the append, so each span covers only
                    // its own line. In the example, Title spans 0 to 5 and Sub spans 6 to 9, with
                    // the separator at index 5 between them.
                    final int start = spannableStringBuilder.length();
                    spannableStringBuilder.append(line);
                    if (i < mTextAppearances.length) {
                        final Context context = mTextView.getContext();
                        // EXCLUSIVE_EXCLUSIVE keeps the span from extending over the separator
                        // appended right after it.
                        spannableStringBuilder.setSpan(new TextAppearanceSpan(context, mTextAppearances[i]), start,
                                spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // No separator follows the last line, so the result has one separator fewer
                    // than it has lines.
                    if (i < lastIndex) {
                        spannableStringBuilder.append(LINE_SEPARATOR);
                    }
                }
                return spannableStringBuilder;
            }
        }
        // Null tells the calling widget to set the original text unchanged.
        return null;
    }
}
