/*
 * Returns the device's last known location, trying GPS, then network, then the passive provider.
 * It returns null when fine location permission is missing or no provider has a fix.
 */
package com.calvarix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

public class LocationRequest {
    /*
    Locate user location using location providers, if available
     */
    public static Location getProvidersLocation(Activity activity) {
        // Only ACCESS_FINE_LOCATION is checked, so an app holding just coarse permission gets
        // null.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // getLastKnownLocation requests no new fix, so the result may be old. The first
            // non-null provider wins even if a later one holds a newer fix.
            Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                return gpsLocation;
            }
            Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (networkLocation != null) {
                return networkLocation;
            }
            Location passiveLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (passiveLocation != null) {
                return passiveLocation;
            }
        }
        return null;
    }

}
