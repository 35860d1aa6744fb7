/*
 * Holds one set of map settings as plain mutable fields. The constructor sets five of them; the
 * other fields start at Java defaults (false, 0 or null), except the two button flags, which start
 * true. Callers read and change the fields through the getters and setters. equals and hashCode
 * let two copies be compared, for example the settings before and after an edit. The lists are
 * stored as passed in, so a caller that later changes a list it handed over also changes this
 * object.
 */
package com.calvarix.android.data;

import com.braravio.library.data.Models;
import com.braravio.library.data.Profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The map's layer and overlay settings. It travels as a Serializable (instance state,
 * MapSettingsActivity) and is kept as Gson JSON in the "map_settings" preference, so every field
 * is plain data. equals compares the settings themselves (not the server lists of models and
 * profiles), so the map can tell whether an edit changed anything.
 */
public class MapSettingsControl implements Serializable {

    /**
     * Java serialization checks this id when it reads an instance back, so changing it makes
     * instances written under the old id unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** Map background: map, satellite or terrain. */
    private String mapType;
    /** Onsite-report period index: 0 = 72 h, 1 = 48 h, 2 = 24 h. */
    private int duration;
    /** Forecast-map parameter index. */
    private int parameter;
    /** Forecast overlay opacity, 0-100. */
    private int opacity;
    private int mode;
    /** Forecast model names, parallel to forecastIds. */
    private List<String> forecastModel;
    /**
     * Null until setForecastIds is called. equals uses Objects.equals here, so two nulls match but
     * null and an empty list do not.
     */
    private List<String> forecastIds;
    private String lastForecastId;
    private String activeModelTimeStep;
    /**
     * These two lists are left out of both equals and hashCode. When this object is serialized,
     * their elements are written too, so the Models and Profile objects they hold must be
     * Serializable or writing fails with NotSerializableException.
     */
    private ArrayList<Models> forecastModelObjects;
    private ArrayList<Profile> profiles;
    /**
     * All layer and overlay flags from here to loadSettingsFragment start false and take part in
     * equals.
     */
    private boolean weatherStation;
    private boolean nowcastSpots;
    private boolean poi;
    private boolean onsiteReports;
    private boolean radar;
    private boolean satellite;
    private boolean sst;
    private boolean nautical;
    private boolean legend;
    private boolean windforecast;
    private boolean tempforecast;
    private boolean pressureforecast;
    private boolean loadSettingsFragment;
    /** Shown unless turned off, like the show_zoom_buttons / show_map_buttons prefs. */
    private boolean zoomButtons = true;
    private boolean mapButtons = true;

    /**
     * Only these five fields are set here. forecastIds, lastForecastId, activeModelTimeStep and
     * both object lists stay null until their setters run. The forecastModel list is kept as the
     * same reference, not a copy.
     */
    public MapSettingsControl(String mapType, int duration, int parameter, int opacity, List<String> forecastModel) {
        this.mapType = mapType;
        this.duration = duration;
        this.parameter = parameter;
        this.opacity = opacity;
        this.forecastModel = forecastModel;
    }

    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getParameter() {
        return parameter;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the stored list itself, so adding to it changes what equals sees for this object.
     */
    public List<String> getForecastModel() {
        return forecastModel;
    }

    public void setForecastModel(List<String> forecastModel) {
        this.forecastModel = forecastModel;
    }

    public List<String> getForecastIds() {
        return forecastIds;
    }

    public void setForecastIds(List<String> forecastIds) {
        this.forecastIds = forecastIds;
    }

    public String getLastForecastId() {
        return lastForecastId;
    }

    public void setLastForecastId(String lastForecastId) {
        this.lastForecastId = lastForecastId;
    }

    public String getActiveModelTimeStep() {
        return activeModelTimeStep;
    }

    public void setActiveModelTimeStep(String activeModelTimeStep) {
        this.activeModelTimeStep = activeModelTimeStep;
    }

    public ArrayList<Models> getForecastModelObjects() {
        return forecastModelObjects;
    }

    public void setForecastModelObjects(ArrayList<Models> forecastModelObjects) {
        this.forecastModelObjects = forecastModelObjects;
    }

    public ArrayList<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(ArrayList<Profile> profiles) {
        this.profiles = profiles;
    }

    public boolean isWeatherStation() {
        return weatherStation;
    }

    public void setWeatherStation(boolean weatherStation) {
        this.weatherStation = weatherStation;
    }

    public boolean isNowcastSpots() {
        return nowcastSpots;
    }

    public void setNowcastSpots(boolean nowcastSpots) {
        this.nowcastSpots = nowcastSpots;
    }

    public boolean isPoi() {
        return poi;
    }

    public void setPoi(boolean poi) {
        this.poi = poi;
    }

    public boolean isOnsiteReports() {
        return onsiteReports;
    }

    public void setOnsiteReports(boolean onsiteReports) {
        this.onsiteReports = onsiteReports;
    }

    public boolean isRadar() {
        return radar;
    }

    public void setRadar(boolean radar) {
        this.radar = radar;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
    }

    public boolean isSst() {
        return sst;
    }

    public void setSst(boolean sst) {
        this.sst = sst;
    }

    public boolean isNautical() {
        return nautical;
    }

    public void setNautical(boolean nautical) {
        this.nautical = nautical;
    }

    public boolean isLegend() {
        return legend;
    }

    public void setLegend(boolean legend) {
        this.legend = legend;
    }

    public boolean isWindforecast() {
        return windforecast;
    }

    public void setWindforecast(boolean windforecast) {
        this.windforecast = windforecast;
    }

    public boolean isTempforecast() {
        return tempforecast;
    }

    public void setTempforecast(boolean tempforecast) {
        this.tempforecast = tempforecast;
    }

    public boolean isPressureforecast() {
        return pressureforecast;
    }

    public void setPressureforecast(boolean pressureforecast) {
        this.pressureforecast = pressureforecast;
    }

    public boolean isLoadSettingsFragment() {
        return loadSettingsFragment;
    }

    public void setLoadSettingsFragment(boolean loadSettingsFragment) {
        this.loadSettingsFragment = loadSettingsFragment;
    }

    public boolean isZoomButtons() {
        return zoomButtons;
    }

    public void setZoomButtons(boolean zoomButtons) {
        this.zoomButtons = zoomButtons;
    }

    public boolean isMapButtons() {
        return mapButtons;
    }

    public void setMapButtons(boolean mapButtons) {
        this.mapButtons = mapButtons;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also accepts subclasses, and it rejects null, because null is never an
        // instance of any type.
        if (!(other instanceof MapSettingsControl)) {
            return false;
        }
        MapSettingsControl o = (MapSettingsControl) other;
        // The primitive fields are compared first, then the reference fields through
        // Objects.equals, which handles nulls. Lists match only element by element and in the same
        // order, so ["GFS","NAM"] does not equal ["NAM","GFS"].
        return duration == o.duration && parameter == o.parameter && opacity == o.opacity &&
                mode == o.mode && weatherStation == o.weatherStation &&
                nowcastSpots == o.nowcastSpots && poi == o.poi &&
                onsiteReports == o.onsiteReports && radar == o.radar && satellite == o.satellite &&
                sst == o.sst && nautical == o.nautical && legend == o.legend &&
                windforecast == o.windforecast && tempforecast == o.tempforecast &&
                pressureforecast == o.pressureforecast &&
                loadSettingsFragment == o.loadSettingsFragment && zoomButtons == o.zoomButtons &&
                mapButtons == o.mapButtons && Objects.equals(mapType, o.mapType) &&
                Objects.equals(forecastModel, o.forecastModel) &&
                Objects.equals(forecastIds, o.forecastIds) &&
                Objects.equals(lastForecastId, o.lastForecastId) &&
                Objects.equals(activeModelTimeStep, o.activeModelTimeStep);
    }

    @Override
    public int hashCode() {
        // Hashes 12 of the fields that equals compares. Every hashed field is also checked by
        // equals, so equal objects always get equal hashes. Two objects that differ only in an
        // unhashed field, such as poi, share a hash, and equals still tells them apart. Any field
        // added here must also be compared in equals.
        return Objects.hash(mapType, duration, parameter, opacity, mode, lastForecastId, weatherStation,
                nowcastSpots, onsiteReports, radar, sst, windforecast);
    }
}
