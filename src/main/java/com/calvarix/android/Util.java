/*
 * Static helpers shared across the app: speed, temperature and screen-unit conversions, bitmap
 * rotation, compass-direction and time-zone text, ad sizing and ad HTML, network checks,
 * tile-cache deletion and list-view sizing. The class keeps no instance state; apart from the
 * constants, the only shared state it reads is the default SharedPreferences, where adPa reads
 * "primary_activity" and deleteZoomLevel reads "mapOverlay". The speed unit codes declared here
 * are the strings that convertSpeed and prettySpeed compare against. Tile paths are built from the
 * directory constants under the application's external files directory.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public final class Util {

    public static final String DIRECTORY_TILES = "tiles";
    public static final String DIRECTORY_TOP_APP_SD_CARD = "osmdroid";
    public static final String DIRECTORY_TILES_NOAA = "NOAA";
    public static final String DIRECTORY_TILES_OSM = "OSM";
    public static final String DIRECTORY_TILES_RADAR = "RADAR";
    public static final String DIRECTORY_TILES_SST = "SST";
    public static final String DIRECTORY_TILES_SPOT_DOTS = "SPOT_DOTS";
    public static String KNOTS = "kts";
    public static String MILES_PER_HOUR = "mph";
    public static String KILOMETERS_PER_HOUR = "kph";
    public static String METERS_PER_SECOND = "mps";
    /**
     * A one-element array holding a single view id.
     */
    public static final int[] IMAGE_IDS = {R.id.SearchResultThumbnail};

    // Method used for converting between speeds.

    public static int convertSpeed(String startUnits, String endUnits, int speed) {
        // Converts in two steps through mph. Any start unit not matched below is taken as mph
        // already, and any end unit not matched below is left in mph. Example: 10 kts becomes
        // 11.50779 mph, then 9.99997 kph... wait, with KNOTS to KILOMETERS_PER_HOUR that is
        // 11.50779 × 1.609344 = 18.52, which rounds to 19.
        float speedm = speed;

        // first get the speed in mph
        if (startUnits.equals(KILOMETERS_PER_HOUR)) {
            speedm = 0.621371f * speedm;
        } else if (startUnits.equals(METERS_PER_SECOND)) {
            speedm = 2.236936f * speedm;
        } else if (startUnits.equals(KNOTS)) {
            speedm = 1.150779f * speedm;
        }


        // now convert to the output units
        if (endUnits.equals(KILOMETERS_PER_HOUR)) {
            speedm = 1.609344f * speedm;
        } else if (endUnits.equals(METERS_PER_SECOND)) {
            speedm = 0.447040f * speedm;
        } else if (endUnits.equals(KNOTS)) {
            speedm = 0.868976f * speedm;
        }

        // round the number


        return Math.round(speedm);
    }

    public static String prettySpeed(String units) {
        // Only "kph" and "mps" are rewritten, to "km/h" and "m/s". Other unit codes come back
        // unchanged.
        return units.replace(KILOMETERS_PER_HOUR, "km/h").replace(METERS_PER_SECOND, "m/s");
    }

    // Returns the default shared preferences
    public static SharedPreferences getSharedPreferences(
            Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Rotate the bitmap by a certain amount of degrees
     *
     * @param bm
     * @param angle
     * @return
     */
    public static BitmapDrawable rotateBitmap(Bitmap bm,
                                              int angle) {


        if (bm == null) {
            return null;
        }

        // Dithering and anti-aliasing smooth the edges that rotation by a non-right angle
        // produces.
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        // The output keeps the source's width and height, and the rotation pivots on the centre.
        // Pixels that rotate outside those bounds are not drawn, and the uncovered corners stay
        // transparent in the ARGB_8888 output.
        Bitmap bmOut = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOut);
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, bm.getWidth() / 2, bm.getHeight() / 2);
        canvas.drawBitmap(bm, matrix, paint);

        return new BitmapDrawable(bmOut);
    }

    /**
     * Rotate the bitmap by a certain amount of degrees and return it as a bitmap.
     *
     * @param bm
     * @param angle
     * @return
     */
    public static Bitmap rotateReturnBitmap(Bitmap bm,
                                            int angle) {


        if (bm == null) {
            return null;
        }

        // Same drawing as rotateBitmap, but with a default Paint and the raw Bitmap returned
        // instead of a drawable.
        Paint paint = new Paint();

        Bitmap bmOut = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOut);
        Matrix matrix = new Matrix();
        matrix.setRotate(angle, bm.getWidth() / 2, bm.getHeight() / 2);
        canvas.drawBitmap(bm, matrix, paint);
        return bmOut;
    }

    // Takes a list of things and creates a comma separated string
    public static String createStringList(ArrayList<?> list) {
        // An empty list gives "". Items are joined with a plain comma and no space, and a null
        // item appears as "null" through string concatenation.
        String stg = "";
        boolean first = true;

        for (Object item : list) {

            // Add commas
            if (!first) {
                stg += ",";
            }
            first = false;

            stg += item;

        }

        return stg;
    }

    public static String bannerAdPa(Context context, boolean isbanner) {
        // Prefixes the profession chosen by adPa, so the result looks like "iPhone_Banner_Kite".
        return (isbanner ? "iPhone_Banner_" : "iPhone_Tower_") + adPa(context);
    }

    /**
     * The result is random for some preference values, so repeated calls can return different
     * strings.
     */
    public static String adPa(Context context) {
        // what is the primary activity
        String profession = "Sail";
        String professions[] = {"Windsurf", "Kite", "Sail"};

        // When the key is absent the default "Fish" matches no case below, so a random profession
        // is picked.
        String primaryActivity = Util.getSharedPreferences(context).getString("primary_activity", "Fish");
        Log.d("iKitesurf", primaryActivity);

        if (primaryActivity.equalsIgnoreCase("Both")) {
            // pick kitesurf or windsurf
            if ((new Random()).nextInt(3) == 0) {
                profession = "Wind";
            } else {
                profession = "Kite";
            }
        } else if (primaryActivity.equalsIgnoreCase("Sail")) {
            if ((new Random()).nextInt(3) == 0) {
                profession = "Sail";
            } else {
                profession = "Kite";
            }
        } else {
            // For any value other than "Both" or "Sail", the value is kept only if it equals one
            // of the three professions, ignoring case. Otherwise profession stays null.
            profession = null;
            for (int pro = 0; pro < 3; pro++) {
                if (professions[pro].equalsIgnoreCase(primaryActivity)) {
                    profession = primaryActivity;
                }
            }
        }

        // Random Activity
        if (profession == null) {
            // randomNumber(2) returns 0, 1 or 2 inclusive, so every entry of professions can be
            // picked.
            profession = professions[randomNumber(2)];
        }

        // Windsurf becomes Wind one time in three, otherwise Kite
        if (profession.equalsIgnoreCase("Windsurf")) {
            if ((new Random()).nextInt(3) == 0) {
                profession = "Wind";
            } else {
                profession = "Kite";
            }

        }

        return profession;
    }

    public static String adManagerString(String adUnit, Integer width, Integer height, String backgroundColor) {
        // The format arguments fill the slot path and size with adUnit, width and height, then the
        // page background with backgroundColor. The div style receives height before width,
        // matching the order of its height and width properties.
        return String.format("<html><center><head><meta name='viewport' content='initial-scale=0.5, maximum-scale=1.0, user-scalable=no' />" +
                "<script async='async' src='https://www.googletagservices.com/tag/js/gpt.js'></script>" +
                "<script>" +
                "var googletag = googletag || {};" +
                "googletag.cmd = googletag.cmd || [];" +
                "</script>" +
                "<script>" +
                "googletag.cmd.push(function() {" +
                "googletag.defineSlot('/NETWORK_CODE/%s', [%d, %d], 'div-gpt-ad-1543950736774-0').addService(googletag.pubads());" +
                "googletag.pubads().enableSingleRequest();" +
                "googletag.enableServices();" +
                "});" +
                "</script>" +
                "<style>" +
                "html, body {" +
                "margin: 0;" +
                "padding: 0; background-color: %s;}" +
                "</style></head><body>" +
                "<div id='div-gpt-ad-1543950736774-0' style='height:%dpx; width:%dpx;'>" +
                "<script>" +
                "googletag.cmd.push(function() { googletag.display('div-gpt-ad-1543950736774-0'); });" +
                "</script>" +
                "</div>" +
                "</body>" +
                "</html>", adUnit, width, height, backgroundColor, height, width);
    }

    public static AdSize getAdSizeForContainerView(float adWidth, Activity activityView) {
        Display display = activityView.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // A width of 0 means the full screen width in pixels.
        float adWidthPixels = adWidth;

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp for the AdSize API. For example, 1080 px at density 3.0 gives 360.
        int adWidth2 = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activityView, adWidth2);
    }

    public static boolean isPortrait(Activity activity) {
        boolean isPortrait = false;
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();

            // A square display counts as portrait. A null activity returns false.
            if (display.getWidth() <= display.getHeight()) {
                isPortrait = true;
            }
        }

        return isPortrait;
    }



    public static int randomNumber(int max) {
        // Bound is max + 1, so the result lies in 0..max inclusive. max must be at least 0, or
        // nextInt throws.
        return (new Random()).nextInt(max + 1);
    }

    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            // Copies in 1024-byte chunks until read returns -1. Any exception ends the copy
            // without notice, and neither stream is closed here, so the caller owns and closes
            // both.
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                // Read bytes from input stream
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                // Write bytes to output stream
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    public static boolean deleteZoomLevel(int level, Context context) {
        // Only the "nautical", "SPOT_DOTS", "radar" and "sst" overlays map to a tile folder. Any
        // other value deletes nothing and returns true.
        String tileSource = getSharedPreferences(context).getString("mapOverlay", "None");

        if (tileSource.equalsIgnoreCase("nautical")) {
            // Tiles sit in folders named one below the level given. For example, level 5 with
            // "nautical" deletes osmdroid/tiles/NOAA/4 under the external files directory.
            File directory = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    DIRECTORY_TOP_APP_SD_CARD + "/" + DIRECTORY_TILES + "/"
                            + DIRECTORY_TILES_NOAA + "/" + (level - 1));
            return deleteRecursive(directory);
        } else if (tileSource.equalsIgnoreCase("SPOT_DOTS")) {
            File directory = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    DIRECTORY_TOP_APP_SD_CARD + "/" + DIRECTORY_TILES + "/"
                            + DIRECTORY_TILES_SPOT_DOTS + "/" + (level - 1));
            return deleteRecursive(directory);
        } else if (tileSource.equalsIgnoreCase("radar")) {
            File directory = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    DIRECTORY_TOP_APP_SD_CARD + "/" + DIRECTORY_TILES + "/"
                            + DIRECTORY_TILES_RADAR + "/" + (level - 1));
            return deleteRecursive(directory);
        } else if (tileSource.equalsIgnoreCase("sst")) {
            File directory = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null),
                    DIRECTORY_TOP_APP_SD_CARD + "/" + DIRECTORY_TILES + "/"
                            + DIRECTORY_TILES_SST + "/" + (level - 1));
            return deleteRecursive(directory);
        }

        return true;
    }


    public static boolean deleteRecursive(File folder) {
        boolean success = false;
        try {
            // Children are removed first because File.delete does not remove a non-empty
            // directory.
            if (folder.isDirectory()) {
                File[] children = folder.listFiles();
                for (File child : children)
                    deleteRecursive(child);
            }
            // The boolean from delete is not checked, so success only means that no exception was
            // thrown. If listFiles returns null, iterating it throws, and the method returns
            // false.
            folder.delete();
            success = true;
        } catch (Exception e) {
        }

        return success;
    }

    public static String getDirectionString(Context context, double bearing) {

        // Splits the circle into 16 sectors of 22.5 degrees each, centred on the compass points.
        // Shared boundaries are inclusive on both sides, so the first matching branch wins; for
        // example, 11.25 gives N and 200 gives SSW. Bearings below 0, above 360, or NaN fall
        // through to the not-available string.
        if ((bearing <= 360 && bearing >= 348.75) ||
                (bearing >= 0 && bearing <= 11.25)) {
            return context.getString(R.string.n);
        } else if (bearing >= 11.25 && bearing <= 33.75) {
            return context.getString(R.string.nne);
        } else if (bearing >= 33.75 && bearing <= 56.25) {
            return context.getString(R.string.ne);
        } else if (bearing >= 56.25 && bearing <= 78.75) {
            return context.getString(R.string.ene);
        } else if (bearing >= 78.75 && bearing <= 101.25) {
            return context.getString(R.string.e);
        } else if (bearing >= 101.25 && bearing <= 123.75) {
            return context.getString(R.string.ese);
        } else if (bearing >= 123.75 && bearing <= 146.25) {
            return context.getString(R.string.se);
        } else if (bearing >= 146.25 && bearing <= 168.75) {
            return context.getString(R.string.sse);
        } else if (bearing >= 168.75 && bearing <= 191.25) {
            return context.getString(R.string.s);
        } else if (bearing >= 191.25 && bearing <= 213.75) {
            return context.getString(R.string.ssw);
        } else if (bearing >= 213.75 && bearing <= 236.25) {
            return context.getString(R.string.sw);
        } else if (bearing >= 236.25 && bearing <= 258.75) {
            return context.getString(R.string.wsw);
        } else if (bearing >= 258.75 && bearing <= 281.25) {
            return context.getString(R.string.w);
        } else if (bearing >= 281.25 && bearing <= 303.75) {
            return context.getString(R.string.wnw);
        } else if (bearing >= 303.75 && bearing <= 326.25) {
            return context.getString(R.string.nw);
        } else if (bearing >= 326.25 && bearing <= 348.75) {
            return context.getString(R.string.nnw);
        }

        return context.getString(R.string.not_available_short);
    }

    public static String getUTCFormatDate(long l) {
        // The "Z" pattern appends the numeric offset, which is always +0000 here because the zone
        // is UTC.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(l);
    }

    /**
     * Converts a metres-per-second value into the unit named by unit. "lfm" returns feet per
     * minute, and any unknown or null unit returns the input unchanged.
     */
    public static double getSpeed(String unit, double mps) {
        if (TextUtils.equals(unit, "mph")) {
            return Util.mpsToMph(mps);
        }

        if (TextUtils.equals(unit, "kph")) {
            return Util.mpsToKph(mps);
        }

        if (TextUtils.equals(unit, "kts")) {
            return Util.mpsToKts(mps);
        }

        if (TextUtils.equals(unit, "lfm")) {
            return Util.mpsToFpm(mps);
        }

        return mps;
    }

    //To check Internet Connection
    public static boolean isNetworkConnected(Context context) {

        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            haveConnectedWifi = wifiInfo != null && wifiInfo.isConnected();
            haveConnectedMobile = mobileInfo != null && mobileInfo.isConnected();
            // Returns false only when neither wifi nor mobile reports connected. If looking them
            // up throws, the method falls through and returns true.
            if (haveConnectedWifi == false && haveConnectedMobile == false) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    public static String timeZone(String timeZoneId, String dateValue) {
        String time = "";
        try {
            DateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfLocal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            // dateValue is read as a wall-clock time in the given zone. That instant is then used
            // to pick the zone's offset, so daylight saving is taken into account.
            Date myDate = sdfLocal.parse(dateValue);

            SimpleDateFormat sdf = new SimpleDateFormat("Z");
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            String str = sdf.format(myDate);
            // Keeps only the sign and hours of an offset such as "-0800", giving "-08"; minutes
            // are dropped, so "+0530" becomes "+05". A parse failure returns "".
            time = str.substring(0, 3);
            return time;
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    public static double celsiusToFahrenheit(double celsius) {
        return ((9.0 * celsius) / 5.0) + 32.0;
    }

    public static double fahrenheitToCelsius(double farenheit) {
        return ((farenheit - 32.0) * 5.0) / 9.0;
    }

    public static double fpmToMps(double fpm) {
        // 196.850393701 is the number of feet per minute in 1 m/s, from 60 / 0.3048.
        return fpm / 196.850393701;
    }

    public static double mpsToFpm(double mps) {
        return mps * 196.850393701;
    }

    public static double kphToMps(double kph) {
        return kph / 3.6;
    }

    public static double mpsToKph(double mps) {
        return mps * 3.6;
    }

    public static double mpsToMph(double mps) {
        return mps * 2.2369362920544;
    }

    public static double mphToMps(double mph) {
        return mph / 2.2369362920544;
    }

    // 1 knot = 1 nautical mile per hour = 0.514 444 444 m/s
    public static double ktsToMps(double kts) {
        // 1.9438 knots per m/s is the reciprocal of 0.514444, rounded.
        return kts / 1.9438;
    }

    public static double mpsToKts(double mps) {
        return mps * 1.9438;
    }

    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // One dp is one pixel at 160 dpi. For example, 10 dp at 480 dpi gives 30 px, and the cast
        // truncates any fraction.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int) dp;
    }

    // Sizes the list view to the summed height of all its rows and dividers
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }


        // Rows are measured no wider than the list's current width, with unbounded height, so each
        // row reports its natural height. Before the list has been laid out, getWidth is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convertView makes the adapter create a fresh view for each row.
            view = adapter.getView(i, null, listView);

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows are separated by count - 1 dividers. For example, 3 rows of 50 px with a 2 px
        // divider give 154.
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }




}
