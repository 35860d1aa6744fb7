package com.calvarix.android.mvp.windlist;

/**
 * A latitude and longitude pair in degrees.
 */
public class LatLon {

    private double lat;
    private double lon;

    public LatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
