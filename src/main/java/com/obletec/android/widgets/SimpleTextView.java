/*
 * A text view that renders its first three lines in separate text appearances by passing the text
 * to MultiLineWidgetHelper. CompoundDrawablesHelper sets compound drawables from the style once,
 * in the constructor. The initial text is set by AppCompatTextView before either helper is
 * assigned, so the constructor re-runs setText afterwards. When the helper returns nothing,
 * setText hands the raw text to the parent.
 */
package com.obletec.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.obletec.android.R;
import com.obletec.android.widgets.helpers.CompoundDrawablesHelper;
import com.obletec.android.widgets.helpers.MultiLineWidgetHelper;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class SimpleTextView extends AppCompatTextView {

    @NonNull
    private final CompoundDrawablesHelper mCompoundDrawablesHelper;

    /**
     * Reads as null during super(), which calls setText before this field is assigned.
     */
    @Nullable
    private final MultiLineWidgetHelper mMultiLineWidgetHelper;

    public SimpleTextView(@NonNull final Context context) {
        this(context, null);
    }

    public SimpleTextView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        // The default style comes from the theme attribute R.attr.simpleTextView.
        this(context, attrs, R.attr.simpleTextView);
    }

    @SuppressLint("PrivateResource")
    public SimpleTextView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SimpleTextView, defStyleAttr, R.style.Widget_ObleTec_SimpleTextView);
        try {
            mCompoundDrawablesHelper = new CompoundDrawablesHelper(this, attrs, defStyleAttr, R.style.Widget_ObleTec_SimpleTextView);
            mMultiLineWidgetHelper = new MultiLineWidgetHelper(this, attrs, defStyleAttr, R.style.Widget_ObleTec_SimpleTextView);
        } finally {
            typedArray.recycle();
        }
        // Re-sends the XML text so that it gets the per-line spans missed during the parent
        // constructor.
        setText(getText(), BufferType.NORMAL);
    }

    @Override
    public final void setText(@Nullable final CharSequence text, @NonNull final BufferType type) {
        final SpannableStringBuilder multiStyleText;
        if (mMultiLineWidgetHelper != null && !TextUtils.isEmpty(text)) {
            multiStyleText = mMultiLineWidgetHelper.setText(text);
        } else {
            multiStyleText = null;
        }
        // A null result occurs for empty input or for text made only of separators. The original
        // text and buffer type then pass through untouched.
        if (multiStyleText == null) {
            super.setText(text, type);
        } else {
            super.setText(multiStyleText, BufferType.SPANNABLE);
        }
    }
}
