/*
 * A ProgressBar that draws one line of text centred over the bar. Each constructor that runs
 * setAttrs first sets the shared textPaint to the field defaults, then, if XML attributes are
 * given, loads typeface, text, colour and size from the TextProgressBar styleable. Each setter
 * stores its value, updates textPaint where it uses it, and calls postInvalidate so the next
 * onDraw shows it. onDraw draws the bar first, then measures and draws the text with the same
 * textPaint.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.calvarix.android.R;
import com.calvarix.android.CalvaRixApplication;

public class TextProgressBar extends ProgressBar {

    private String text = "";
    private int textColor = Color.BLACK;
    private float textSize = 15;
    /**
     * Reused by every onDraw call to receive the measured text bounds.
     */
    private final Rect bounds = new Rect();
    private final Paint textPaint = new Paint();
    private Typeface typeface;

    public TextProgressBar(Context context) {
        super(context);
        setAttrs(null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview setAttrs is skipped, so textPaint keeps none of the colour,
        // size or anti-alias settings.
        if (!isInEditMode()) {
            setAttrs(attrs);
        }
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            setAttrs(attrs);
        }
    }

    /**
     * Called once from a constructor; attrs may be null, and then only the field defaults reach
     * textPaint.
     */
    private void setAttrs(AttributeSet attrs) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.TextProgressBar);
            // index 0: typeface
            String f = a.getString(0);
            // f is null when the attribute is absent, and it is still passed on here.
            typeface = CalvaRixApplication.getTypeface(getContext(), f);
            textPaint.setTypeface(typeface);
            a.recycle();
            // Opened a second time with no default style attribute or style resource, for the
            // appearance values.
            TypedArray appearance = getContext().obtainStyledAttributes(attrs, R.styleable.TextProgressBar, 0, 0);

            // indices 3: text, 1: textColor, 2: textSize
            setText(appearance.getString(3));
            setTextColor(appearance.getColor(1, Color.BLACK));
            // getDimension returns pixels, so the fallback 15 is a raw pixel size.
            setTextSize(appearance.getDimension(2, 15));
            appearance.recycle();
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // text is never null, because setText turns null into an empty string.
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Example: width 200 and bounds 0..80 give centerX 40, so x = 100 - 40 = 60 and the text
        // is centred horizontally.
        int x = getWidth() / 2 - bounds.centerX();
        // Bounds are relative to the baseline, so top -20 and bottom 0 give centerY -10; with
        // height 50, y = 25 + 10 = 35, and the baseline sits below the middle so the glyphs are
        // centred.
        int y = getHeight() / 2 - bounds.centerY();
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text the text to set
     */
    public synchronized void setText(String text) {
        // A null argument becomes an empty string, which onDraw measures and draws as nothing.
        if (text != null) {
            this.text = text;
        } else {
            this.text = "";
        }
        postInvalidate();
    }

    /**
     * @return the textColor
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * @param textColor the textColor to set
     */
    public synchronized void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        postInvalidate();
    }

    /**
     * @return the textSize
     */
    public float getTextSize() {
        return textSize;
    }

    /**
     * @param textSize the textSize to set
     */
    public synchronized void setTextSize(float textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        postInvalidate();
    }
}
