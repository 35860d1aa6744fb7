package com.braravio.library.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable record of one sent alert. Fields are package-private, so code in this package can
 * read or write them without going through the accessors.
 */
public class AlertHistory implements Serializable {
    /**
     * A fixed serialVersionUID; renaming or retyping fields can still break reading instances
     * serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    int alertId;
    int favSpotId;
    int spotId;
    /**
     * The boolean is named isForecastAlert, so the accessor pair is
     * isForecastAlert()/setForecastAlert().
     */
    boolean isForecastAlert;
    String name;
    String timeZone;
    String timeZoneShort;
    /**
     * Date is mutable and the accessors hand over the same instance, so a caller changing it
     * changes this record.
     */
    Date timeSent;

    /**
     * @return the alertId
     */
    public int getAlertId() {
        return alertId;
    }

    /**
     * @param alertId the alertId to set
     */
    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    /**
     * @return the favSpotId
     */
    public int getFavSpotId() {
        return favSpotId;
    }

    /**
     * @param favSpotId the favSpotId to set
     */
    public void setFavSpotId(int favSpotId) {
        this.favSpotId = favSpotId;
    }

    /**
     * @return the spotId
     */
    public int getSpotId() {
        return spotId;
    }

    /**
     * @param spotId the spotId to set
     */
    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    /**
     * @return the isForecastAlert
     */
    public boolean isForecastAlert() {
        return isForecastAlert;
    }

    /**
     * @param isForecastAlert the isForecastAlert to set
     */
    public void setForecastAlert(boolean isForecastAlert) {
        this.isForecastAlert = isForecastAlert;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the timeZone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @param timeZone the timeZone to set
     */
    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * @return the timeZoneShort
     */
    public String getTimeZoneShort() {
        return timeZoneShort;
    }

    /**
     * @param timeZoneShort the timeZoneShort to set
     */
    public void setTimeZoneShort(String timeZoneShort) {
        this.timeZoneShort = timeZoneShort;
    }

    /**
     * @return the timeSent
     */
    public Date getTimeSent() {
        return timeSent;
    }

    /**
     * @param timeSent the timeSent to set
     */
    public void setTimeSent(Date timeSent) {
        this.timeSent = timeSent;
    }
}
