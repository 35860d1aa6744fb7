package com.braravio.library.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A forecast model available for a place, with its runs. Serializable because the map settings
 * keep the model list.
 */
public class Models implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelID;
    private String modelName;
    private String modelShortName;
    private double overlapPercent;
    private String localTimeZone;
    private String localTimeZoneShort;
    private boolean isPremium;
    private boolean upgradeAvailable;
    private ArrayList<ModelRuns> modelRuns;

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelShortName() {
        return modelShortName;
    }

    public void setModelShortName(String modelShortName) {
        this.modelShortName = modelShortName;
    }

    public void setOverlapPercent(double overlapPercent) {
        this.overlapPercent = overlapPercent;
    }

    public String getLocalTimeZone() {
        return localTimeZone;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    public void setLocalTimeZoneShort(String localTimeZoneShort) {
        this.localTimeZoneShort = localTimeZoneShort;
    }

    public boolean getIsPremium() {
        return isPremium;
    }

    public void setIsPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    public boolean getUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setUpgradeAvailable(boolean upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }

    public ArrayList<ModelRuns> getModelRuns() {
        return modelRuns;
    }

    public void setModelRuns(ArrayList<ModelRuns> modelRuns) {
        this.modelRuns = modelRuns;
    }
}
