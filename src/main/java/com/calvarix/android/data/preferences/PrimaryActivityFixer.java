/*
 * Checks the primary activity stored in the default shared preferences against the app's list of
 * allowed activity labels, and replaces it when it matches none. fixPas reads the current value
 * and compares it case-insensitively with each allowed item. Only when nothing matches does it
 * write the label chosen by getDefaultPa back under the same key.
 */
package com.calvarix.android.data.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calvarix.android.R;

public class PrimaryActivityFixer
{
    private Context context;

    public PrimaryActivityFixer(Context context)
    {
        this.context = context;
    }

    public void fixPas()
    {
        // An unset preference reads as "Fish", which is then checked like any stored value.
        String prefPrimaryActivity = getPa();
        String[] allowedPas = context.getResources().getStringArray(R.array.PrimaryActivityItems);
        boolean isPaFixNeeded = true;

        for (String ap : allowedPas)
        {
            if (prefPrimaryActivity.equalsIgnoreCase(ap))
            {
                isPaFixNeeded = false;
                break;
            }
        }

        if (isPaFixNeeded)
        {
            String defPa = getDefaultPa();
            setPA(defPa);
        }
    }

    private String getDefaultPa()
    {
        // The switch value is a fixed app name, lowercased; a name that matches no case reaches
        // the default branch and returns null.
        switch ("iKitesurf".toLowerCase())
        {
            case "calvarix":
                return context.getString(R.string.settings_activity_other);

            case "iwindsurf":
                return context.getString(R.string.settings_activity_windsurf);

            case "sailflow":
                return context.getString(R.string.settings_activity_sail);

            default:
                break;
        }

        return null;
    }

    private String getPa()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("primary_activity", "Fish");
    }

    private void setPA(String pa)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("primary_activity", pa).apply();
    }

    public boolean isPaFixNeeded()
    {
        return false;
    }
}
