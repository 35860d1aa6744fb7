/*
 * Builds the bitmap marker shown on the map for a spot. The icon is chosen from the spot's status,
 * provider, type and the current map mode, rotated to the wind direction when an arrow is shown,
 * and optionally widened to the right with the rounded average wind speed as text. The text is
 * drawn twice with two shared static Paints, first with a black outline and shadow and then a
 * colour fill, so the outline shows around the coloured digits. The Paints are set up once, from
 * the application's display metrics, in static initializers, and each call changes the fill colour
 * before it measures the text. Every public entry point ends in the five-argument getDrawable.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.UniversalMapFragment;

public class MarkerDrawable extends BitmapDrawable{

    /**
     * Read at class load from the application instance, so the application must exist before this
     * class is first used.
     */
    private static DisplayMetrics metrics = CalvaRixApplication.getInstance().getResources().getDisplayMetrics();

    /**
     * Shared by all calls; getDrawable sets its colour each time before measuring and drawing.
     */
    private static Paint paintFill = new Paint();

    private static Paint paintStroke;
    static {
        paintFill.setAntiAlias(true);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setTextAlign(Paint.Align.LEFT);
        paintFill.setTypeface(Typeface.DEFAULT_BOLD);
        paintFill.setTextSize(CalvaRixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.spot_text_size));
    }

    static {
        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        // Outline width in pixels: 1 at low or medium density, 2 at high, tv, xhigh or 400 dpi,
        // and 4 at any other density.
        int scale = 4;
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            scale = 1;
        } else {
            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH || metrics.densityDpi == DisplayMetrics.DENSITY_400) {
                scale = 2;
            }
        }
        paintStroke.setStrokeWidth(scale);
        paintStroke.setStrokeJoin(Paint.Join.ROUND);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(Color.BLACK);
        paintStroke.setTextAlign(Paint.Align.LEFT);
        paintStroke.setTypeface(Typeface.DEFAULT_BOLD);
        paintStroke.setTextSize(CalvaRixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.spot_text_size));
        // Shadow with radius 3, offset 1 px right and down, which darkens the outline further.
        paintStroke.setShadowLayer(3, 1, 1, Color.BLACK);
    }
    public BitmapDrawable getDrawable(Context context, Spot spot, boolean deadSelected) {
        return getDrawable(context, spot, true, false, deadSelected);
    }
    public BitmapDrawable getDrawable(Context context, Spot spot){
        return getDrawable(context,spot,true,false, false);
    }
    public BitmapDrawable getDrawableNowcast(Context context, Spot spot){
        return getDrawable(context,spot,true,true, false);
    }
    /**
     * Branches are tried in order and the first match wins: status 4, status 7, provider 1, 1047,
     * 1370, type 1, then types 100, 101 or 138. So a spot with status 7 and provider 1 gets the
     * gray marker.
     */
    public BitmapDrawable getDrawable(Context context, Spot spot, boolean useScale, boolean isNowcast, boolean deadSelected) {

        boolean showDir = false;
        boolean showText = true;

        int resource = -1;
        int color = -1;
        // -1 means no wind speed to draw; 999.99 marks a missing reading
        long wind = -1;

        // Status 4 shows only the down icon, with no speed text.
        if (spot.getStatusID() == 4) {//dead
            showText = false;
            if(deadSelected){
                resource = R.drawable.down_selected;
            }else {
                resource = R.drawable.down;
            }
        } else if (spot.getStatusID() == 7) {
            // A direction text that is present and not the literal "null" gives a rotated arrow in
            // modes 0, 13, 3 and 10. Other modes use a square icon without text, and a missing
            // direction gives a dot-style icon that still shows the speed.
            if (!TextUtils.isEmpty(spot.getWindDirectionTxt()) && !spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                if (UniversalMapFragment.getMode() == 0 || UniversalMapFragment.getMode() == 13 || UniversalMapFragment.getMode() == 3 || UniversalMapFragment.getMode() == 10){
                    showDir = true;
                    if(deadSelected){
                        resource = R.drawable.gray_arrow_selected;
                    }else{
                        resource = R.drawable.gray_arrow;
                    }
                } else {
                    showText = false;
                    resource = R.drawable.ws_square;
                }
            } else {
                if(deadSelected){
                    resource = R.drawable.gray_null_selected;
                } else {
                    resource = R.drawable.gray_null;
                }
            }
            // Math.round rounds half up, so 12.5 gives 13 and 12.4 gives 12. A reading of exactly
            // 999.99 leaves wind at -1.
            if (Double.compare(spot.getWindSpeedAvg(), 999.99) != 0) {
                wind = Math.round(spot.getWindSpeedAvg());
            }
            // Used only as the fill colour of the speed text.
            color = context.getResources().getColor(R.color.spot_gray);
        } else if (spot.getProvider() == 1) {
            if (!TextUtils.isEmpty(spot.getWindDirectionTxt()) && !spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                if (UniversalMapFragment.getMode() == 0 || UniversalMapFragment.getMode() == 13 || UniversalMapFragment.getMode() == 3 || UniversalMapFragment.getMode() == 10) {
                    showDir = true;
                    if(deadSelected){
                        resource = R.drawable.yellow_arrow_selected;
                    } else {
                        resource = R.drawable.yellow_arrow;
                    }
                } else {
                    showText = false;
                    resource = R.drawable.wf_square;
                }
            } else {
                if(deadSelected){
                    resource = R.drawable.yellow_null_selected;
                } else {
                    resource = R.drawable.yellow_null;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                wind = Math.round(spot.getWindSpeedAvg());
            }
            color = context.getResources().getColor(R.color.spot_yellow);
        } else if (spot.getProvider() == 1047) {
            if (!TextUtils.isEmpty(spot.getWindDirectionTxt()) && !spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                if (UniversalMapFragment.getMode() == 0 || UniversalMapFragment.getMode() == 13 || UniversalMapFragment.getMode() == 3 || UniversalMapFragment.getMode() == 10) {
                    showDir = true;
                    if(deadSelected){
                        resource = R.drawable.green_arrow_selected;
                    } else {
                        resource = R.drawable.green_arrow;
                    }
                } else {
                    showText = false;
                    resource = R.drawable.sw_square;
                }
            } else {
                if(deadSelected){
                    resource = R.drawable.green_null_selected;
                } else {
                    resource = R.drawable.green_null;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                wind = Math.round(spot.getWindSpeedAvg());
            }
            color = context.getResources().getColor(R.color.spot_green);
        } else if (spot.getProvider() == 1370) {
            if (!TextUtils.isEmpty(spot.getWindDirectionTxt()) && !spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                if (UniversalMapFragment.getMode() == 0 || UniversalMapFragment.getMode() == 13 || UniversalMapFragment.getMode() == 3 || UniversalMapFragment.getMode() == 10) {
                    showDir = true;
                    if(deadSelected){
                        resource = R.drawable.arrow_aib_selected;
                    } else {
                        resource = R.drawable.arrow_aib;
                    }
                } else {
                    showText = false;
                    resource = R.drawable.square_aib;
                }
            } else {
                if(deadSelected){
                    resource = R.drawable.dot_aib_selected;
                } else {
                    resource = R.drawable.dot_aib;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                wind = Math.round(spot.getWindSpeedAvg());
            }
            color = context.getResources().getColor(R.color.spot_orange);
        } else if (spot.getType() == 1) {
            if (!TextUtils.isEmpty(spot.getWindDirectionTxt()) && !spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                if (UniversalMapFragment.getMode() == 0 || UniversalMapFragment.getMode() == 13 || UniversalMapFragment.getMode() == 3 || UniversalMapFragment.getMode() == 10) {
                    showDir = true;
                    if(deadSelected){
                        resource = R.drawable.white_arrow_selected;
                    } else {
                        resource = R.drawable.white_arrow;
                    }
                } else {
                    showText = false;
                    resource = R.drawable.ws_square;
                }
            } else {
                if(deadSelected){
                    resource = R.drawable.white_null_selected;
                } else {
                    resource = R.drawable.white_null;
                }
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                wind = Math.round(spot.getWindSpeedAvg());
            }
            color = context.getResources().getColor(R.color.spot_white);
        } else if (spot.getType() == 100 || spot.getType() == 101 || spot.getType() == 138) {
            // Because && binds tighter than ||, mode 4 shows the arrow even with no direction
            // text. Without direction text outside mode 4, showText stays true, so the point icon
            // still gets speed text.
            if (UniversalMapFragment.getMode() == 4 || !TextUtils.isEmpty(spot.getWindDirectionTxt()) && !spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                if (UniversalMapFragment.getMode() == 4 || UniversalMapFragment.getMode() == 0 || UniversalMapFragment.getMode() == 13 || UniversalMapFragment.getMode() == 3 || UniversalMapFragment.getMode() == 10) {
                    showDir = true;
                    if(deadSelected){
                        resource = R.drawable.blue_arrow_nowcast_selected;
                    } else {
                        resource = R.drawable.blue_arrow_nowcast;
                    }
                } else {
                    showText = false;
                    resource = R.drawable.poi;
                }
            } else {
                resource = R.drawable.poi;
            }
            if (spot.getWindSpeedAvg() != 999.99) {
                wind = Math.round(spot.getWindSpeedAvg());
            }
            color = context.getResources().getColor(R.color.spot_blue);
        }

        // No branch matched, so the caller gets null instead of a marker.
        if (resource == -1) {
            return null;
        }

        Bitmap temp = null;

        // If decoding throws, the exception is printed and temp stays null.
        try {
            temp = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), resource));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Rotated by the spot's wind direction in degrees.
        if (showDir) {
            temp = getRotatedBitmap(temp, (float) spot.getWindDirectionDeg());
        }

        Bitmap bitmap = null;

        // Text layout: width is icon width plus text width plus 20 px, and height is the larger of
        // the two heights. With a 40 px icon and 20 px text, the baseline is 40 - (40 - 20) / 2 =
        // 30.
        if (showText) {
            String windText = String.valueOf(wind);

            paintFill.setColor(color);
            Rect bounds = new Rect();
            paintFill.getTextBounds(windText, 0, windText.length(), bounds);

            int height = Math.max(temp.getHeight(), bounds.height());
            int mHeight = Math.min(temp.getHeight(), bounds.height());

            int mWidth = temp.getWidth();
            int width = mWidth + bounds.width() + 20;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(bitmap);
            c.drawBitmap(temp, 0, 0, null);
            // The icon has been copied onto the new bitmap, so it is recycled at once to free its
            // memory.
            temp.recycle();
            temp = null;

            // With no speed reading the extra width stays blank.
            if (wind != -1) {
                // Outline first, fill second, so the coloured text sits on top of the black edge.
                c.drawText(windText, mWidth, height - (height - mHeight) / 2, paintStroke);
                c.drawText(windText, mWidth, height - (height - mHeight) / 2, paintFill);
            }
        } else {
            // Without text, the icon is copied unchanged into a new ARGB_4444 bitmap of the same
            // size.
            bitmap = Bitmap.createBitmap(temp.getWidth(), temp.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(bitmap);
            c.drawBitmap(temp, 0, 0, null);
            temp.recycle();
            temp = null;
        }

        // Scales to the bitmap's own size with filtering.
        bitmap = getScaledBitmap(bitmap);

        BitmapDrawable result = new BitmapDrawable(bitmap);

        return result;
    }

    /**
     * Moves the angle by at most one turn: -90 becomes 270 and 400 becomes 40. The rotation is
     * about the centre, and the new bitmap takes the rotated bounds, so angles that are not
     * multiples of 90 make it larger. The source is recycled only when a new bitmap comes back.
     */
    private Bitmap getRotatedBitmap(Bitmap temp, float rotateDegree) {
        if (rotateDegree < 0) {
            rotateDegree += 360;
        } else if (rotateDegree > 360) {
            rotateDegree -= 360;
        }

        Matrix matrix = new Matrix();

        matrix.setRotate(rotateDegree, temp.getWidth() / 2, temp.getHeight() / 2);

        Bitmap result = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);

        if (result != temp) {
            temp.recycle();
            temp = null;
        }

        return result;
    }

    /**
     * The target size equals the source size, so Bitmap.createScaledBitmap may return the same
     * bitmap. The identity check keeps the returned bitmap from being recycled.
     */
    private Bitmap getScaledBitmap(Bitmap bitmap) {
        Bitmap result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        if (result != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }

        return result;
    }

    /**
     * Doubles both sides with filtering; for example, 40x30 becomes 80x60. The source is recycled
     * when it differs from the result.
     */
    private Bitmap getScaledBitmapToBig(Bitmap bitmap) {
        Bitmap result = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true);

        if (result != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }

        return result;
    }
    /**
     * Same marker as getDrawable(context, spot).
     */
    public BitmapDrawable getDrawableForList(Context context, Spot spot){
        return getDrawable(context,spot,true, false, false);
    }
    /**
     * Same marker as getDrawableNowcast.
     */
    public BitmapDrawable getDrawableForNowCastList(Context context, Spot spot){
        return getDrawableNowcast(context,spot);
    }
}
