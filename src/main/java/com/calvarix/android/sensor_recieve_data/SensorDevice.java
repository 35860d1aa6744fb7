/*
 * Collects device and app facts for the upload payload. The object starts with every field at its
 * default, and only fillInfo sets them, so callers must call it after construction. fillInfo reads
 * Build constants, the current orientation, a one-off battery snapshot, the package name and
 * version, and two string resources. Each private static helper derives one value from the
 * Context, and the getters return what fillInfo stored.
 */
package com.calvarix.android.sensor_recieve_data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.calvarix.android.R;

@SuppressWarnings("unused")
public class SensorDevice
{
    @SerializedName("applicationId")
    private int applicationBuild;

    @SerializedName("applicationIdentifier")
    private String applicationIdentifier;

    @SerializedName("applicationName")
    private String applicationName;

    @SerializedName("applicationVersion")
    private String applicationVersion;

    @SerializedName("batteryLevel")
    private double batteryLevel;

    @SerializedName("batteryState")
    private String batteryState;

    @SerializedName("model")
    private String model;

    @SerializedName("modelHardware")
    private String modelHardware;

    @SerializedName("orientation")
    private String orientation;

    @SerializedName("osVersion")
    private String osVersion;

    @SerializedName("sensorLibraryVersion")
    private String sensorLibraryVersion;

    @SerializedName("uniqueIdentifier")
    private String uniqueIdentifier;

    /**
     * If the package lookup throws NameNotFoundException or NullPointerException, the exception is
     * logged. applicationVersion then stays null and applicationBuild stays 0, while the remaining
     * fields are still filled.
     */
    public void fillInfo(Context context)
    {
        model = Build.MODEL;
        uniqueIdentifier = getUniqueIdentifier(context);
        orientation = getOrientation(context);
        BatteryState batteryState = getBatteryState(context);
        this.batteryState = batteryState.status;
        this.batteryLevel = batteryState.percents;
        modelHardware = Build.HARDWARE;
        osVersion = getAndroidVersion();
        // The package name gets .android appended, so com.example.app is reported as
        // com.example.app.android.
        applicationIdentifier = context.getPackageName() + ".android";
        applicationName = context.getString(R.string.appname);
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = pInfo.versionName;
            applicationBuild = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        sensorLibraryVersion = context.getString(R.string.sensor_library_version);

    }

    /**
     * Holds the status text and charge fraction that getBatteryState returns. Its constructor is
     * private, so only code inside SensorDevice creates instances.
     */
    static class BatteryState
    {
        public String status;
        public float percents;

        private BatteryState(String status, float percents)
        {
            this.status = status;
            this.percents = percents;
        }
    }

    /**
     * Maps the configuration orientation to a localized string. Any value other than portrait or
     * landscape, such as undefined, falls back to the unknown string.
     */
    private static String getOrientation(Context context)
    {
        int orientation = context.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return context.getString(R.string.portrait);
            case Configuration.ORIENTATION_LANDSCAPE:
                return context.getString(R.string.landscape);
            default:
                return context.getString(R.string.unknown);
        }
    }

    public String getApplicationIdentifier()
    {
        return applicationIdentifier;
    }

    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public String getApplicationVersion()
    {
        return applicationVersion;
    }

    public double getBatteryLevel()
    {
        return batteryLevel;
    }

    public String getBatteryState()
    {
        return batteryState;
    }

    public String getModel()
    {
        return model;
    }

    public String getModelHardware()
    {
        return modelHardware;
    }

    public String getOrientation()
    {
        return orientation;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public String getSensorLibraryVersion()
    {
        return sensorLibraryVersion;
    }

    public int getApplicationBuild()
    {
        return applicationBuild;
    }

    private static String getAndroidVersion()
    {
        // Reports only the API level, for example "SDK_INT: 30", not the release name.
        return "SDK_INT: " + Build.VERSION.SDK_INT;
    }

    /**
     * Build.SERIAL is kept unless it is empty or equals unknown. The Wi-Fi branch expects
     * getSystemService and getConnectionInfo to return non-null objects.
     */
    private static String getUniqueIdentifier(Context context)
    {
        String identifier = android.os.Build.SERIAL;
        // fall back to the Wi-Fi MAC address when no serial is available
        if (TextUtils.isEmpty(identifier) || TextUtils.equals("unknown", identifier))
        {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            identifier = manager.getConnectionInfo().getMacAddress();
        }
        return identifier;
    }

    private static BatteryState getBatteryState(Context context)
    {
        // Registering a null receiver for the sticky battery broadcast returns the last broadcast
        // intent without subscribing, so this is a single snapshot. A null result means no such
        // broadcast is available.
        Intent battery_intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery_intent == null)
        {
            return new BatteryState(context.getString(R.string.unknown),-1);
        }

        int battery_level = battery_intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int battery_scale = battery_intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // The result is a fraction, not a percent: level 45 of scale 100 gives 0.45. If the level
        // extra is missing and the scale is 100, the -1 default gives -0.01.
        float battery_percents = (float) battery_level / (float) battery_scale;

        int status = battery_intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean is_charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        boolean is_full = status == BatteryManager.BATTERY_STATUS_FULL;

        // Only the charging and full statuses get their own strings. Discharging, not charging,
        // unknown or a missing extra (-1) all report unplugged.
        if (is_charging) {
            return new BatteryState(context.getString(R.string.plugged),battery_percents);
        }

        if (is_full) {
            return new BatteryState(context.getString(R.string.full),battery_percents);
        }

        return new BatteryState(context.getString(R.string.unplugged),battery_percents);
    }

}
