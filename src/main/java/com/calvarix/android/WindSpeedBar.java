/*
 * Progress bar for wind speed with a fixed maximum of 54 that also stores gust and lull values
 * next to its progress; drawing is left to the standard progress bar.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class WindSpeedBar extends ProgressBar {
     private static int LINE_WIDTH = 2;
     private static int LINE_ALPHA;
     private static int LEFT_MARGIN = 40;
     private static int TOP_MARGIN = 5;
     private static int GAP = 2;          //Gap in between tracker and overall value...
     /**
      * Serves as the progress maximum and as the top of the pixel scale in valueToPixel.
      */
     private static int MAX_VALUE = 54;

     private float mGustValue = 0f;
     private float mLullValue = 0f;

     private Paint mPaint;
     private Rect mRect;


     /**
      * The paint is set up once here, filled and in the gust color with a stroke of LINE_WIDTH.
      */
     public WindSpeedBar(Context context, AttributeSet attrs) {
          super(context, attrs);
          mPaint = new Paint();
          mPaint.setStyle(Paint.Style.FILL);
          mPaint.setColor(getResources().getColor(R.color.GustColor));
          mPaint.setStrokeWidth(LINE_WIDTH);
          setMax(MAX_VALUE);
     }

     @Override
     protected synchronized void onDraw(Canvas canvas) {
          super.onDraw(canvas);
     }

     public void setGustValue(float value){
          mGustValue = value;
     }

     public float getGustValue(){
          return mGustValue;
     }

     public void setLullValue(float value){
          mLullValue = value;
     }

     public float getLullValue(){
          return mLullValue;
     }

     /**
      * Scales a value across the width left after LEFT_MARGIN; with barWidth 580 and value 27, 27
      * / 54 * 540 rounds to 270.
      */
     private static int valueToPixel(float value, int barWidth){
          return Math.round((float)value/(float)MAX_VALUE * (barWidth - LEFT_MARGIN));
     }
}
