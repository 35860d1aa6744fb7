/*
 * Builds the home-screen widget's RemoteViews for one weather spot and hands them to
 * AppWidgetManager. updateWidget calls buildWidget, which looks the spot up through RequestManager
 * and stores it in default shared preferences as the last searched spot. It then fills either an
 * upgrade panel or the full reading panel: arrow, speed, gust, temperature, direction and time.
 * Each private setter writes into the same RemoteViews instance. Clicks are wired to
 * PendingIntents that open the spot detail screen or the sign-up screen, or that broadcast a
 * refresh for the widget id. Separate helpers format a relative age string and a graph image URL.
 */
package com.calvarix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class WidgetBuilder {
    /**
     * Default shared preferences of the context given to the constructor. They are read for the
     * temperature unit and written by saveSearchParameter.
     */
    private SharedPreferences preferences;
    private Context context;

    public WidgetBuilder(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a fresh RemoteViews on every call, so each build starts from the layout's defaults.
     * Nothing set by an earlier build carries over.
     */
    private RemoteViews getRemoteViews() {
        return new RemoteViews(context.getPackageName(), R.layout.widget);
    }

    /**
     * Pushes a complete rebuild for one widget id. An early return in buildWidget still sends the
     * bare layout.
     */
    public void updateWidget(int appWidgetId, int spotId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, buildWidget(appWidgetId, spotId));
    }

    /**
     * With spotId 0, or when no spot is found, the method returns the unfilled layout without
     * touching preferences or click handlers. Otherwise exactly one of the upgrade panel and the
     * reading wrapper is made visible.
     */
    public RemoteViews buildWidget(int appWidgetId, int spotId) {
        RemoteViews remoteViews = getRemoteViews();

        if (spotId == 0) {
            Log.e("CalvaRix", "WIDGET ERROR! Trying to update non existing widget!");
            return remoteViews;
        }

        RequestManager requestManager = RequestManager.getInstance(context);

        Spot spot = requestManager.getSpotById(spotId);

        if (spot == null)
            return remoteViews;

        // Runs on every successful build, so when several widgets refresh, the preference holds
        // the spot of whichever was built last.
        saveSearchParameter(spotId);

        setBorderColor(remoteViews);

        if (spot.isUpgradeAvailable()) {
            setBackgroundGradient(spot, remoteViews);
            remoteViews.setViewVisibility(R.id.WidgetUpgradeLayout, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.WidgetWrapper, View.GONE);
            // Providers 1 and 1370 get the PRO label with the yellow arrow. Every other provider
            // gets the PLUS label with the green arrow.
            if (spot.getProvider() == 1 || spot.getProvider() == 1370) {
                remoteViews.setCharSequence(R.id.WidgetUpgradeLabel, "setText", "PRO\nStation");
                remoteViews.setInt(R.id.WidgetArrowUpgrade, "setBackgroundResource", R.drawable.yellow_arrow);
            } else {
                remoteViews.setCharSequence(R.id.WidgetUpgradeLabel, "setText", "PLUS\nStation");
                remoteViews.setInt(R.id.WidgetArrowUpgrade, "setBackgroundResource", R.drawable.green_arrow);
            }
            setUpgradeButtonColor(remoteViews);

            remoteViews.setCharSequence(R.id.WidgetNameUpgrade, "setText", spot.getName());
            // On the upgrade panel the whole layout opens the sign-up screen. No refresh handler
            // is attached here.
            remoteViews.setOnClickPendingIntent(R.id.WidgetUpgradeLayout, getMembershipPendingIntent());

        } else {
            remoteViews.setViewVisibility(R.id.WidgetUpgradeLayout, View.GONE);
            remoteViews.setViewVisibility(R.id.WidgetWrapper, View.VISIBLE);

            // The gradient is applied to the normal background view here, because
            // setBackgroundGradient picks the view from isUpgradeAvailable, which is false in this
            // branch.
            setBackgroundGradient(spot, remoteViews);
            setWindArrow(spot, remoteViews);
            setWindSpeed(spot, remoteViews);
            setTemperature(spot, remoteViews);
            setWindGust(spot, remoteViews);
            setWindDirection(spot, remoteViews);
            setIconDrawable(remoteViews);

            remoteViews.setCharSequence(R.id.WidgetName, "setText", spot.getName());
            remoteViews.setCharSequence(R.id.WidgetTime, "setText", getTimeString(spot.getTimestamp()));
            remoteViews.setOnClickPendingIntent(R.id.WidgetFrame, getStationActivityPendingIntent(spot));
            // The refresh button broadcasts back to the widget provider with this widget's id, so
            // only this widget is rebuilt.
            remoteViews.setOnClickPendingIntent(R.id.WidgetRefreshButton, getRefreshPendingIntent(appWidgetId));
        }

        return remoteViews;
    }

    /**
     * A null date gives an empty string with no suffix. Minutes are zero-padded, so 9 h 5 min
     * becomes "9:05 am".
     */
    private String getTimeString(Date date) {
        String result = "";
        String suffix = "";
        if (date != null) {
            try {
                int hour = date.getHours();

                // Hours 12 to 23 are pm, hours above 12 are reduced and hour 0 reads 12. For
                // example, 12 stays "12:05 pm", 13 becomes "1:05 pm" and 0 becomes "12:05 am".
                if (hour > 11)
                    suffix = " pm";
                else suffix = " am";

                if (hour > 12)
                    hour -= 12;
                else if (hour == 0)
                    hour = 12;

                result = String.format("%d:%02d", hour, date.getMinutes());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result + suffix;
    }

    /**
     * Returns a relative age string in seconds, minutes, hours or days. If any step throws, for
     * example on a null timestamp, the caught exception leaves the default "0 min ago".
     */
    public String getAge(Spot spot) {

        String age = "0 min ago";
        try {
            Log.d("CalvaRix", String.valueOf(spot.getTimestamp()));

            Long unixTimeStart = -1L;
            // For status 4 the start time is the last wind observation value when it is non-zero,
            // used as seconds. Otherwise it is the spot timestamp converted from milliseconds to
            // seconds.
            if (spot.getStatusID() == 4) { //check if down
                if (spot.getLastWindObTimestamp() != 0) { //check if received from server
                    spot.getLastWindObTimestamp();
                    unixTimeStart = spot.getLastWindObTimestamp(); //set start time to that
                } else {
                    unixTimeStart =
                            spot.getTimestamp().getTime() / 1000L;  //else use global timestamp
                }
            } else {
                if (!Objects.isNull(spot.getTimestamp().getTime())) {
                    unixTimeStart =
                            spot.getTimestamp().getTime() / 1000L;
                }
            }
            
            // The age is measured in whole seconds against the current clock, and the later lines
            // read the clock again in the same way.
            Long ageSeconds = new Date().getTime() / 1000L - unixTimeStart;

            Float minutes = ((new Date().getTime() / 1000L - unixTimeStart) / 60.0F);

            Integer intMinutes = Math.round(minutes);
            Long mins = (new Date().getTime() / 1000L - unixTimeStart) / 60L;
            Long hrs = 0L;
            Long days = 0L;
            // Worked cases: 45 s gives "45 secs ago". 150 s gives 2.5 minutes, which rounds to "3
            // mins ago". 7300 s gives 121 whole minutes, so "2 hrs ago". 90000 s gives 1500
            // minutes, or 25 hours, so "1 day ago".
            if (ageSeconds < 60) {
                age = (ageSeconds + " secs ago");
            } else if ((mins / 60L) == 0L) {
                // This branch shows the rounded float minutes, while the hour and day branches use
                // truncated whole minutes.
                age = (intMinutes.intValue() == 1 ? intMinutes + " min ago" : intMinutes + " mins ago");
            } else if ((mins / 60L) < 24L) {
                hrs = mins / 60L;
                age = (hrs == 1L ? hrs + " hr ago" : hrs + " hrs ago");
            } else {
                days = mins / 60L / 24L;
                age = (days == 1L ? days + " day ago" : days + " days ago");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return age;
    }

    private void setBorderColor(RemoteViews remoteViews) {
        // The frame and the upgrade button both get the same fixed dark colour.
        remoteViews.setInt(R.id.WidgetFrame, "setBackgroundColor", Color.parseColor("#1F1E1E"));
    }

    private void setUpgradeButtonColor(RemoteViews remoteViews) {
        remoteViews.setInt(R.id.WidgetUpgradeButtonBackground, "setBackgroundColor",Color.parseColor("#1F1E1E"));
    }

    private void setIconDrawable(RemoteViews remoteViews) {
        // Puts the app icon image on the refresh button of the reading panel.
        remoteViews.setImageViewResource(R.id.WidgetRefreshButton, R.drawable.ikitesurfwidgeticon);
    }

    /**
     * Only the unit symbol depends on the preference. The stored air temperature is printed
     * rounded either way. For example, 21.6 with unit "c" or "C" gives "22℃", and any other unit
     * string gives "22℉".
     */
    private void setTemperature(Spot spot, RemoteViews remoteViews) {
        String temperatureUnit = preferences.getString("temperature_unit", "C");
        // Status 4 or an air temperature of exactly 999.99 shows "NA" instead of a number.
        if (spot.getStatusID() == 4 || spot.getAirTemp() == 999.99) {
            remoteViews.setCharSequence(R.id.WidgetTemperature, "setText", "NA");
        }
        else if (temperatureUnit.equalsIgnoreCase("c")) {
            remoteViews.setCharSequence(R.id.WidgetTemperature, "setText", String.format("%s\u2103", Math.round(spot.getAirTemp())));
        }
        else {
            remoteViews.setCharSequence(R.id.WidgetTemperature, "setText", String.format("%s\u2109", Math.round(spot.getAirTemp())));
        }
    }

    private void setWindSpeed(Spot spot, RemoteViews remoteViews) {
        try {
            // A wind speed of exactly 999.99 blanks the number and leaves the unit label as the
            // layout has it.
            if (spot.getWindSpeedAvg() == 999.99) {
                remoteViews.setCharSequence(R.id.WidgetWindSpeed, "setText", "");
            } else {
                // The unit comes from the default preferences of the application instance, with
                // "kph" as the default. It is upper-cased with the root locale, so "kph" shows as
                // "KPH" on every device language.
                String windSpeedUnit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "kph");
                remoteViews.setCharSequence(R.id.WidgetWindSpeed, "setText", String.valueOf(Math.round(spot.getWindSpeedAvg())));
                remoteViews.setCharSequence(R.id.WidgetMPH, "setText", windSpeedUnit.toUpperCase(Locale.ROOT));
            }
        } catch (Exception e) {
            remoteViews.setCharSequence(R.id.WidgetWindSpeed, "setText", "");
        }
    }

    private void setWindGust(Spot spot, RemoteViews remoteViews) {
        try {
            // Same rules as setWindSpeed, applied to the gust value and the gust unit label.
            if (spot.getWindSpeedGust() == 999.99) {
                remoteViews.setCharSequence(R.id.WidgetGustSpeed, "setText", "");
            } else {
                String windSpeedUnit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "kph");
                remoteViews.setCharSequence(R.id.WidgetGustSpeed, "setText", String.valueOf(Math.round(spot.getWindSpeedGust())));
                remoteViews.setCharSequence(R.id.WidgetGustMPH, "setText", windSpeedUnit.toUpperCase(Locale.ROOT));
            }
        } catch (Exception e) {
            remoteViews.setCharSequence(R.id.WidgetGustSpeed, "setText", "");
        }
    }

    private void setWindDirection(Spot spot, RemoteViews remoteViews) {
        try {
            // A null direction text is shown as an empty string rather than left at the layout's
            // default.
            if (spot.getWindDirectionTxt() == null) {
                remoteViews.setCharSequence(R.id.WidgetDirection, "setText", "");
            }else {
                remoteViews.setCharSequence(R.id.WidgetDirection, "setText", spot.getWindDirectionTxt());
            }
        } catch (Exception e) {
            remoteViews.setCharSequence(R.id.WidgetDirection, "setText", "");
        }
    }

    /**
     * isUpgradeAvailable picks the view: the upgrade background or the normal background. The
     * provider picks the drawable. Providers 1 and 1370 get the pro gradient and 1047 gets the
     * plus gradient. Any other provider gets the plus gradient on the upgrade view and the rounded
     * rectangle on the normal view.
     */
    private void setBackgroundGradient(Spot spot, RemoteViews remoteViews) {
        if (spot.getProvider() == 1 || spot.getProvider() == 1370) {
            //pro
            if (spot.isUpgradeAvailable()) {
                remoteViews.setInt(R.id.WidgetBackgroundUpgrade, "setBackgroundResource",
                        R.drawable.pro_gradient);
            } else {
                remoteViews.setInt(R.id.WidgetBackground, "setBackgroundResource",
                        R.drawable.pro_gradient);
            }
        } else if (spot.getProvider() == 1047) {
            //plus
            if (spot.isUpgradeAvailable()) {
                remoteViews.setInt(R.id.WidgetBackgroundUpgrade, "setBackgroundResource",
                        R.drawable.plus_gradient);
            } else {
                remoteViews.setInt(R.id.WidgetBackground, "setBackgroundResource",
                        R.drawable.plus_gradient);
            }
        } else {
            if (spot.isUpgradeAvailable()) {
                remoteViews.setInt(R.id.WidgetBackgroundUpgrade, "setBackgroundResource",
                        R.drawable.plus_gradient);
            } else {
                remoteViews.setInt(R.id.WidgetBackground, "setBackgroundResource",
                        R.drawable.rounded_rectangle_widget);
            }
        }
    }

    private void setWindArrow(Spot spot, RemoteViews remoteViews) {
        BitmapDrawable bdRotated;
        // Concatenating with "" turns a null direction text into the string "null". The later
        // checks treat that string, in any case, as "no direction".
        String str = "" + spot.getWindDirectionTxt();
        // Status 4 always shows the unrotated "down" image and skips the colour and rotation
        // logic.
        if (spot.getStatusID() == 4) {
            BitmapDrawable drawableUnrotated = new BitmapDrawable(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.down));
            bdRotated = drawableUnrotated;
            remoteViews.setImageViewBitmap(R.id.WidgetArrow, bdRotated.getBitmap());
            return;
        }
        int arrowImage = R.drawable.white_null;
        int degree = 0;
        // Colour is chosen in this order: status 7 gives gray, then provider 1 gives yellow,
        // provider 1047 gives green, and anything else gives white. Within each colour, both
        // outcomes of the 999.99 speed check do the same thing. The arrow image and its degree are
        // used when a direction text exists; otherwise the "null" image stays at degree 0.
        if (spot.getStatusID() == 7) {
            arrowImage = R.drawable.gray_null;
            if (spot.getWindSpeedAvg() != 999.99) {
                if (!str.equalsIgnoreCase("null")) {
                    arrowImage = R.drawable.gray_arrow;
                    degree = spot.getWindDirectionDeg();
                }
            } else if (!str.equalsIgnoreCase("null")) {
                arrowImage = R.drawable.gray_arrow;
                degree = spot.getWindDirectionDeg();
            }
        } else if (spot.getProvider() == 1) {
            arrowImage = R.drawable.yellow_null;
            if (spot.getWindSpeedAvg() != 999.99) {
                if (!str.equalsIgnoreCase("null")) {
                    arrowImage = R.drawable.yellow_arrow;
                    degree = spot.getWindDirectionDeg();
                }
            } else if (!str.equalsIgnoreCase("null")) {
                arrowImage = R.drawable.yellow_arrow;
                degree = spot.getWindDirectionDeg();
            }
        } else if (spot.getProvider() == 1047) {
            arrowImage = R.drawable.green_null;
            if (spot.getWindSpeedAvg() != 999.99) {
                if (!str.equalsIgnoreCase("null")) {
                    arrowImage = R.drawable.green_arrow;
                    degree = spot.getWindDirectionDeg();
                }
            } else if (!str.equalsIgnoreCase("null")) {
                arrowImage = R.drawable.green_arrow;
                degree = spot.getWindDirectionDeg();
            }
        } else if (spot.getWindSpeedAvg() != 999.99) {
            if (!str.equalsIgnoreCase("null")) {
                arrowImage = R.drawable.white_arrow;
                degree = spot.getWindDirectionDeg();
            }
        } else if (!str.equalsIgnoreCase("null")) {
            arrowImage = R.drawable.white_arrow;
            degree = spot.getWindDirectionDeg();
        }

        // Degree 0 skips rotation and decodes the image as is. This applies both to the "null"
        // images and to a true reading of 0°. Example: provider 1047 with text "NE" and 45° gives
        // the green arrow rotated by 45.
        if (degree == 0) {
            BitmapDrawable drawableUnrotated = new BitmapDrawable(BitmapFactory.decodeResource(this.context.getResources(), arrowImage));
            bdRotated = drawableUnrotated;
        }
        else bdRotated = Util.rotateBitmap(BitmapFactory.decodeResource(this.context.getResources(), arrowImage), degree);

        Log.d("SET IMAGE ", "ARROW");

        // The image is sent as a bitmap, so the rotated pixels travel inside the RemoteViews.
        remoteViews.setImageViewBitmap(R.id.WidgetArrow, bdRotated.getBitmap());
    }

    private PendingIntent getStationActivityPendingIntent(Spot spot) {
        Intent intent = new Intent(context, SpotDetailActivity.class);
        // The spot travels as an extra under "key_spot_bundle", which the detail activity must
        // read under the same key.
        intent.putExtra("key_spot_bundle", spot);
        intent.setData(Uri.parse("foobar://" + System.currentTimeMillis())); //has to be unique to update extra
        // Request code 0 is shared by every widget's detail intent. The unique data URI set above
        // is what keeps these PendingIntents distinct.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getRefreshPendingIntent(int appWidgetId) {
        // Using the widget id as the request code, together with FLAG_UPDATE_CURRENT, gives each
        // widget its own refresh PendingIntent with current extras.
        return PendingIntent.getBroadcast(context, appWidgetId, getRefreshIntent(appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getMembershipPendingIntent() {
        // Opens the sign-up screen with no extras, so one PendingIntent serves every widget.
        Intent intent = new Intent(context, SignUpActivity.class);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent getRefreshIntent(int appWidgetId) {
        Intent intent = new Intent(context, CalvaRixWidgetProvider.class);
        // The action and the widget-id extra must match what the widget provider's receiver
        // checks, or the refresh broadcast does nothing.
        intent.setAction(CalvaRixWidgetProvider.WIDGET_UPDATE);
        intent.putExtra(CalvaRixWidgetProvider.EXTRA_REFRESH_WIDGET_ID, appWidgetId);
        // A unique data URI keeps refresh intents built at different times from matching each
        // other; the widget id used as request code keeps different widgets apart.
        intent.setData(Uri.parse("foobar://"+ System.currentTimeMillis()));
        return intent;
    }

    private void saveSearchParameter(int spotId) {
        // Stores the spot id as a string along with the "PROFILE" state. apply() writes in the
        // background, so a read right after may not yet see the change on disk.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("search_parameter_spotid", String.valueOf(spotId));
        editor.putString("last_state", "PROFILE");
        editor.apply();
    }

    private void setGraph(Spot spot, RemoteViews remoteViews) {
    }
    private static String getThumbnailUrl(Context context, int spotId, boolean isFavorite) {

        // The device string is "35" followed by thirteen digits, each the length of one Build
        // field modulo 10. For example, a brand string of length 6 contributes 6, and a model
        // string of length 12 contributes 2.
        String instance = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        String versionName;

        try {
            // If the package cannot be found, the version parameter is sent as "UNKNOWN" instead
            // of failing.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "UNKNOWN";
        }

        UrlBuilder urlBuilder = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");

        // Screens with density below 1.5, such as 1.0, get scale 0.2 and a transparent background.
        // Density 1.5 and above, such as 2.0, gets scale 0.3 and a white background. All other
        // parameters are identical.
        if(context.getResources().getDisplayMetrics().density < 1.5){
            try {
                urlBuilder.setFormat("raw");
                // Favourites send the id as fav_spot_id and other spots as spot_id, so exactly one
                // of the two appears in the URL.
                if(isFavorite)
                    urlBuilder.addParameter("fav_spot_id", String.valueOf(spotId));
                else
                    urlBuilder.addParameter("spot_id", String.valueOf(spotId));
                urlBuilder
                        .addParameter("scale", "0.200000")
                        .addParameter("spot_types","1")
                        .addParameter("graph_height", String.valueOf(585))
                        .addParameter("graph_width", String.valueOf(1120))
                        .addParameter("hide_arrows", "true")
                        .addParameter("color_bg", "transparent")
                        .addParameter("color_axes", "transparent")
                        .addParameter("font_size", "0")
                        .addParameter("device_id", instance)
                        .addParameter("device_type", "Android")
                        .addParameter("device_os", Build.VERSION.RELEASE)
                        .addParameter("wa_ver", versionName)
                        .addParameter("time_end_offset_hours", 3)
                        .addParameter("time_start_offset_hours", -4)
                        .addParameter("color_grid_x", "transparent")
                        .addParameter("color_grid_y", "transparent");
                // A MalformedURLException is caught and returns null, so callers must handle a
                // null URL.
                return urlBuilder.getURI().toURL().toExternalForm();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

        }
        else{
            try {
                urlBuilder.setFormat("raw");
                if(isFavorite)
                    urlBuilder.addParameter("fav_spot_id", String.valueOf(spotId));
                else
                    urlBuilder.addParameter("spot_id", String.valueOf(spotId));
                // The graph covers a window from 4 hours before to 3 hours after the current time,
                // at a fixed 1120 × 585 size with arrows and fonts hidden.
                urlBuilder
                        .addParameter("scale", "0.300000")
                        .addParameter("spot_types","1")
                        .addParameter("graph_height", String.valueOf(585))
                        .addParameter("graph_width", String.valueOf(1120))
                        .addParameter("hide_arrows", "true")
                        .addParameter("color_bg", "0xffffffff")
                        .addParameter("color_axes", "transparent")
                        .addParameter("font_size", "0")
                        .addParameter("device_id", instance)
                        .addParameter("device_type", "Android")
                        .addParameter("device_os", Build.VERSION.RELEASE)
                        .addParameter("wa_ver", versionName)
                        .addParameter("time_end_offset_hours", 3)
                        .addParameter("time_start_offset_hours", -4)
                        .addParameter("color_grid_x", "transparent")
                        .addParameter("color_grid_y", "transparent");
                return urlBuilder.getURI().toURL().toExternalForm();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
