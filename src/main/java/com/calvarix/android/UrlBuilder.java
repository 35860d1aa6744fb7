/*
 * Assembles the query parameters shared by server requests. They come from the current user's
 * token, the unit preferences, the flavor brand string and a value from Util.adPa, followed by
 * fixed version and platform fields.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calvarix.android.data.User;
import com.calvarix.android.request.RequestManager;

/**
 * Helper class for building server urls
 */
public class UrlBuilder {

    /**
     * Helper method for adding common url params
     * @param context application context
     * @return String containing parameters
     * */
    public static String getCommonUrlParams(Context context){

        // getUser must return a user here, since its token is read below.
        User user = RequestManager.getInstance(context).getUser();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults apply when no unit has been chosen: kph, C and km.
        String wind_unit = prefs.getString("wind_speed_unit", "kph");
        String temp_unit = prefs.getString("temperature_unit", "C");
        String distance_unit = prefs.getString("distance_unit", "km");
        String brand = context.getString(R.string.flavor);

        // The result begins with an ampersand, so it is appended to a URL that already has a query
        // string; values are concatenated as they are.
        return "&wf_token=" + user.getToken() + "&units_wind=" + wind_unit + "&units_temp=" + temp_unit + "&units_distance=" + distance_unit + "&brand=" + brand + "&dfpPA=" + Util.adPa(context) + "&v=5.0&ga=UA-XXXXXXX-XX&platform=android";
    }

}
