/*
 * Serializable, mutable record of a spot that callers fill field by field, optionally with its
 * latest Observation attached. Position and distance are boxed Doubles that can be null, whereas
 * ids, status, ordering and rank are ints that default to 0, and the flags default to false.
 * Nothing here validates or links values, so a spot can be marked favorite while favSpotId is 0.
 * Serializing a spot also writes its Observation and Date, both Serializable.
 */
package com.braravio.library.data;

import java.io.Serializable;
import java.util.Date;

public class Spot implements Serializable {

    /**
     * Fixed explicitly so that serialized spots stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;


    private String name;
    private String spotStatusMessage;
    private String spotMessage;
    private String sourceMessage;
    /**
     * Only stored; nothing in this class derives distance from latitude and longitude.
     */
    private Double distance;
    private Double latitude;
    private Double longitude;
    private int spotId;
    /**
     * Separate from spotId; setFavorite neither sets nor clears it, so the two can disagree.
     */
    private int favSpotId;
    private int spotType;
    private int spotStatus;
    private int spotProvider;
    private int regionId;
    /**
     * A plain int with no range; the setter accepts negative values and the same value on several
     * spots.
     */
    private int favSortOrder;
    private int spotRank;
    private boolean upgradeAvailable;
    private boolean isFavorite;
    /**
     * calvaRixExists and calvaRixActive are independent flags; nothing makes active imply
     * exists.
     */
    private boolean calvaRixExists;
    private boolean calvaRixActive;
    /**
     * Held by reference; setObservation shares the caller's object, so later changes to it show
     * through getObservation.
     */
    private Observation observation;
    private Date currentLocalTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpotStatusMessage() {
        return spotStatusMessage;
    }

    public void setSpotStatusMessage(String spotStatusMessage) {
        this.spotStatusMessage = spotStatusMessage;
    }

    public String getSpotMessage() {
        return spotMessage;
    }

    public void setSpotMessage(String spotMessage) {
        this.spotMessage = spotMessage;
    }

    public String getSourceMessage() {
        return sourceMessage;
    }

    /**
     * The parameter is stored as sourceMessage, which getSourceMessage returns.
     */
    public void setSourceMessage(String messageMessage) {
        this.sourceMessage = messageMessage;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * A null latitude or longitude throws NullPointerException when unboxed into a double.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public int getSpotId() {
        return spotId;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public int getSpotType() {
        return spotType;
    }

    public void setSpotType(int spotType) {
        this.spotType = spotType;
    }

    public int getSpotStatus() {
        return spotStatus;
    }

    public void setSpotStatus(int spotStatus) {
        this.spotStatus = spotStatus;
    }

    public int getSpotProvider() {
        return spotProvider;
    }

    public void setSpotProvider(int spotProvider) {
        this.spotProvider = spotProvider;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getFavSpotId() {
        return favSpotId;
    }

    public void setFavSpotId(int favSpotId) {
        this.favSpotId = favSpotId;
    }

    public int getFavSortOrder() {
        return favSortOrder;
    }

    public void setFavSortOrder(int favSortOrder) {
        this.favSortOrder = favSortOrder;
    }

    public int getSpotRank() {
        return spotRank;
    }

    public void setSpotRank(int spotRank) {
        this.spotRank = spotRank;
    }

    public boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }

    public void setUpgradeAvailable(boolean upgradeAvailable) {
        this.upgradeAvailable = upgradeAvailable;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isCalvaRixExists() {
        return calvaRixExists;
    }

    public void setCalvaRixExists(boolean calvaRixExists) {
        this.calvaRixExists = calvaRixExists;
    }

    public boolean isCalvaRixActive() {
        return calvaRixActive;
    }

    public void setCalvaRixActive(boolean calvaRixActive) {
        this.calvaRixActive = calvaRixActive;
    }

    /**
     * Returns the stored Date reference, not a copy.
     */
    public Date getCurrentLocalTime() {
        return currentLocalTime;
    }

    public void setCurrentLocalTime(Date currentLocalTime) {
        this.currentLocalTime = currentLocalTime;
    }

    public Observation getObservation() {
        return observation;
    }

    public void setObservation(Observation observation) {
        this.observation = observation;
    }
}
