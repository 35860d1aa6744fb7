/*
 * Saves the last map position to default shared preferences under last_lat, last_lon and
 * last_zoom, committed asynchronously with apply.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {
	public static void saveLatLonPreference(Context context, double lat, double lon, int zoom) {
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// All three values are stored as floats, so the doubles lose precision past about seven
		// significant digits, and readers must use getFloat even for the integer zoom.
		mPreferences.edit()
				.putFloat("last_lat", (float)lat)
				.putFloat("last_lon", (float) lon)
				.putFloat("last_zoom", zoom)
				.apply();
	}
}
