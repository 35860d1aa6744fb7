/*
 * Declares what a screen hosting several spots can be asked to do: show, hide and query its map,
 * redraw map overlays, switch location and station layers, refresh, show progress, change or
 * toggle the view mode, go home and quit.
 */
package com.calvarix.android;

import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;

public interface MultipleSpotActions {
    void showMap();

    void toggleMyLocation();

    void toggleVirtualStations();

    void refreshAll();

    void showProgress(ProgressBar pb);

    void showHomeScreen();

    void toggleViewMode();

    void setViewMode(int mode);

    void hideMap();

    void invalidateMapOverlays();

    void quit();

    GoogleMap getMap();
}
