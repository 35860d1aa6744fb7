/*
 * Stores one integer model id per daily-or-five-day key in a private preferences file, using the
 * int's decimal string as the key; lookups return null for a key that was never saved.
 */
package com.calvarix.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SpotForecastIdPreferences
{
    // preferences filename
    private final static String PREF_NAME = "model_id_preferences";

    // link to SharedPreferences object
    private final SharedPreferences sharedPreferences;

    // ctor
    public SpotForecastIdPreferences(Context context)
    {
        this.sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // save ModelId into preferences by key
    public void saveModelId(int dailyOrFiveDay, int modelID)
    {
        sharedPreferences.edit().putInt(String.valueOf(dailyOrFiveDay), modelID).apply();
    }

    // return ModelId from preferences by key
    public Integer getModelId(int dailyOrFiveDay)
    {
         // Checking contains first lets callers tell a missing key (null) from any stored int, so
         // the -4 fallback is not handed out for absent keys.
         if (sharedPreferences.contains(String.valueOf(dailyOrFiveDay)))
         {
             return sharedPreferences.getInt(String.valueOf(dailyOrFiveDay), -4);
         }
         else
         {
             return null;
         }
    }
}
