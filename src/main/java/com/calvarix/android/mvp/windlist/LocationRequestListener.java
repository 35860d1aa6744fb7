/*
 * Callback carrying the result of a location request, either a location or a denial.
 */
package com.calvarix.android.mvp.windlist;

public interface LocationRequestListener {

    public void onLocationAllowed(LatLon latLon);
    public void onLocationDenied();
}
