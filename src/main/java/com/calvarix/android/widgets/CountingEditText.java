/*
 * Builds a vertical layout holding an EditText and, below it, a right-aligned counter TextView,
 * both created in code. The constructor reads the hint and maxLength attributes in the android
 * namespace from the layout's AttributeSet and applies them to the text box. It then installs a
 * TextWatcher whose afterTextChanged refreshes the counter on every edit. The maximum is kept in a
 * final field, so updateCounter can choose between the "typed/max" form and the plain-count form.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text box with a character counter below it. The android:hint and android:maxLength given in
 * the layout apply to the text box; with a maximum the counter shows "typed/max", e.g. "12/140",
 * otherwise only the number typed.
 */
public class CountingEditText extends LinearLayout {

    /**
     * Namespace URI used to look up the standard android: attributes on this custom view's
     * AttributeSet.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final EditText editText;
    private final TextView counter;
    private final int maxLength;

    public CountingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // A hint given as a string resource returns a nonzero id. A literal hint returns 0 and is
        // read as raw text instead, which is null when no hint is set.
        int hintId = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0);
        if (hintId != 0) {
            editText.setHint(hintId);
        } else {
            editText.setHint(attrs.getAttributeValue(ANDROID_NS, "hint"));
        }
        // A value of 0 means no limit: no LengthFilter is installed, and the counter shows only
        // the count.
        maxLength = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 0);
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        counter = new TextView(context);
        counter.setGravity(Gravity.END);
        addView(counter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCounter();
            }
        });
        // Shows the starting count, e.g. "0/140", because the watcher fires only on later edits.
        updateCounter();
    }

    /**
     * The typed text as a String, never null.
     */
    public String getText() {
        return editText.getText().toString();
    }

    private void updateCounter() {
        int length = editText.length();
        counter.setText(maxLength > 0 ? length + "/" + maxLength : String.valueOf(length));
    }
}
