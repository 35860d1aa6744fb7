/*
 * An EditText that applies the typeface CalvaRixApplication returns for the font name in the
 * TypefacedTextView styleable. The constructor that only takes a Context reads no attributes and
 * keeps the inherited typeface, and so does the layout editor preview.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;

public class TypefacedEditText extends EditText {

    public TypefacedEditText(final Context context) {
        super(context);
    }

    public TypefacedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor preview, so no font lookup happens there.
        if (isInEditMode()) {
            return;
        }

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedTextView);
        // index 0: typeface
        final String customFont = a
                .getString(0);
        a.recycle();
        // A missing attribute gives null and leaves the current typeface unchanged.
        if (customFont != null) {
            setTypeface(CalvaRixApplication.getTypeface(context, customFont));
        }
    }
}
