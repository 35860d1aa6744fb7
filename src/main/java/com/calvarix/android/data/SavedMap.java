package com.calvarix.android.data;

/**
 * A map view the user saved: its camera position and zoom and the map settings to restore.
 */
public class SavedMap {

    private final double lat;
    private final double lon;
    private final float zoom;
    private final MapSettingsControl mapSettingsControl;

    public SavedMap(double lat, double lon, float zoom, MapSettingsControl mapSettingsControl) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.mapSettingsControl = mapSettingsControl;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getZoom() {
        return zoom;
    }

    public MapSettingsControl getMapSettingsControl() {
        return mapSettingsControl;
    }
}
