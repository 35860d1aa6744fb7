/*
 * A Button that reads a font name from the TypefacedTextView styleable and applies the typeface
 * CalvaRixApplication returns for it. When the attribute is absent, or in the layout editor, the
 * inherited typeface stays.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;

public class TypefacedButton extends Button {

    public TypefacedButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedTextView);
        // index 0: typeface
        final String customFont = a
                .getString(0);
        // The font string has already been read out, so the array can be recycled before it is
        // used.
        a.recycle();
        if (customFont != null) {
            setTypeface(CalvaRixApplication.getTypeface(context, customFont));
        }
    }

}
