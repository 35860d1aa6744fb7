package com.calvarix.android.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store kept in its own private preferences file, apart from the app's default
 * preferences.
 */
public class GraphModelIdPreferences
{
    // preferences filename
    private final static String PREF_NAME = "graph_model_id_preferences";

    // link to SharedPreferences object
    private final SharedPreferences sharedPreferences;

    // ctor
    public GraphModelIdPreferences(Context context)
    {
        this.sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // save graph model ids string into preferences by key
    public void saveGraphModelIds(String spotIDsWithModels, String favSpot)
    {
        sharedPreferences.edit().putString(spotIDsWithModels, favSpot).apply();
    }

    // return graph model ids string from preferences by key stored as string
    public String getGraphModelIds(int dailyOrFiveDay)
    {
         if (sharedPreferences.contains(String.valueOf(dailyOrFiveDay)))
         {
             return sharedPreferences.getString(String.valueOf(dailyOrFiveDay), "");
         }
         else
         {
             return null;
         }
    }
}
