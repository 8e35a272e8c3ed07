/*
 * A button that routes every non-empty text it is given through MultiStyleWidgetHelper. The helper
 * places the text inside a format string taken from the style and gives the inserted part its own
 * text appearance. The constructor also hands the XML attributes to CompoundDrawablesHelper, which
 * sets the four compound drawables once. The parent constructor sets the initial text before the
 * helpers exist, so the constructor ends by passing that text through setText again.
 */
package com.obletec.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.obletec.android.R;
import com.obletec.android.widgets.helpers.CompoundDrawablesHelper;
import com.obletec.android.widgets.helpers.MultiStyleWidgetHelper;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * The ProGuard keep annotations keep the class name and its public and protected constructors, so
 * layout inflation can still find them by name.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class MultiStyleButton extends AppCompatButton {

    @NonNull
    private final CompoundDrawablesHelper mCompoundDrawablesHelper;
    /**
     * Reads as null while the AppCompatButton constructor runs, because field assignments happen
     * only after super() returns. setText checks for this case.
     */
    @Nullable
    private final MultiStyleWidgetHelper  mMultiStyleWidgetHelper;

    public MultiStyleButton(@NonNull final Context context) {
        this(context, null);
    }

    public MultiStyleButton(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        // The theme attribute R.attr.multiStyleButton lets a theme supply the default style for
        // every instance.
        this(context, attrs, R.attr.multiStyleButton);
    }

    @SuppressLint("PrivateResource")
    public MultiStyleButton(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultiStyleButton, defStyleAttr,
                                                                                R.style.Widget_ObleTec_MultiStyleButton);
        try {
            mCompoundDrawablesHelper = new CompoundDrawablesHelper(this, attrs, defStyleAttr, R.style.Widget_ObleTec_MultiStyleButton);
            mMultiStyleWidgetHelper = new MultiStyleWidgetHelper(this, attrs, defStyleAttr, R.style.Widget_ObleTec_MultiStyleButton);
        } finally {
            typedArray.recycle();
        }
        // Re-applies the text from the XML now that the helper exists. The parent constructor's
        // own setText call took the plain branch.
        setText(getText(), BufferType.NORMAL);
    }

    @Override
    public final void setText(@Nullable final CharSequence text, @NonNull final BufferType type) {
        // Null or empty text bypasses the format string entirely and keeps the caller's buffer
        // type.
        if (mMultiStyleWidgetHelper != null && !TextUtils.isEmpty(text)) {
            final SpannableStringBuilder multiStyleText = mMultiStyleWidgetHelper.setText(text.toString());
            super.setText(multiStyleText, BufferType.SPANNABLE);
        } else {
            super.setText(text, type);
        }
    }

}
