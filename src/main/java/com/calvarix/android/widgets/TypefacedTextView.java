/*
 * A TextView whose two constructors that take attributes both pass them to one private helper.
 * That helper reads a font name from the TypefacedTextView styleable and applies the typeface
 * CalvaRixApplication returns for it. The Context-only constructor has no attributes to read and
 * keeps the inherited typeface.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;

public class TypefacedTextView extends TextView {

    public TypefacedTextView(final Context context, final AttributeSet attrs,
                            final int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(context, attrs);
    }

    public TypefacedTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setTypeface(context, attrs);
    }

    public TypefacedTextView(final Context context) {
        super(context);
    }

    /**
     * Overloads the inherited setTypeface by its parameter types; in the edit-mode preview it
     * returns before touching any attributes.
     */
    private void setTypeface(final Context context, final AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TypefacedTextView);

        // index 0: typeface
        final String customFont = a
                .getString(0);

        a.recycle();
        if (customFont != null) {
            // Resolves to the inherited setTypeface(Typeface), not to this helper, so there is no
            // recursion.
            setTypeface(CalvaRixApplication.getTypeface(context, customFont));
        }
    }

}
