/*
 * Serializable holder for one timed observation reading. The measured values are boxed Doubles, so
 * a missing reading can be null, while wind direction and wave period are primitive ints that
 * default to 0 and cannot express absence. Getters and setters store and return values exactly as
 * given, with no checks or conversions.
 */
package com.braravio.library.data;

import java.io.Serializable;
import java.util.Date;

public class Observation implements Serializable {

    /**
     * Fixed explicitly so that serialized instances stay readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;


    private Double windAvg;
    private Double windLull;
    private Double windGust;
    private Double airTemp;
    private Double waterTemp;
    private Double waveHeight;
    private Double pressure;
    /**
     * An int, unlike the Double readings, so 0 comes back both for a real zero and for a value
     * never set.
     */
    private int windDirection;
    private int wavePeriod;
    private Date timestamp;
    private String windDirectionText;     // Cardinal direction represented in text form (Ex. NW)
    private String windDescriptionString; // Description of the wind

    /**
     * @return the windDirectionText
     */
    public java.lang.String getWindDirectionText() {
        return windDirectionText;
    }

    /**
     * @param windDirectionText the windDirectionText to set
     */
    public void setWindDirectionText(java.lang.String windDirectionText) {
        this.windDirectionText = windDirectionText;
    }

    /**
     * @return the windDescriptionString
     */
    public String getWindDescriptionString() {
        return windDescriptionString;
    }

    /**
     * @param windDescriptionString the windDescriptionString to set
     */
    public void setWindDescriptionString(String windDescriptionString) {
        this.windDescriptionString = windDescriptionString;
    }


    /**
     * Returns the boxed value; unboxing a null into a double at the call site throws
     * NullPointerException.
     */
    public Double getWindAvg() {
        return windAvg;
    }

    public void setWindAvg(Double avg_wind) {
        this.windAvg = avg_wind;
    }

    public Double getWindLull() {
        return windLull;
    }

    public void setWindLull(Double lull_wind) {
        this.windLull = lull_wind;
    }

    public Double getWindGust() {
        return windGust;
    }

    public void setWindGust(Double max_gust) {
        this.windGust = max_gust;
    }

    public Double getAirTemp() {
        return airTemp;
    }

    public void setAirTemp(Double airTemp) {
        this.airTemp = airTemp;
    }

    public Double getWaterTemp() {
        return waterTemp;
    }

    public void setWaterTemp(Double waterTemp) {
        this.waterTemp = waterTemp;
    }

    public Double getWaveHeight() {
        return waveHeight;
    }

    public void setWaveHeight(Double wave_height) {
        this.waveHeight = wave_height;
    }

    public Double getPressure() {
        return pressure;
    }

    public void setPressure(Double pressure) {
        this.pressure = pressure;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(int wind_direction) {
        this.windDirection = wind_direction;
    }

    public int getWavePeriod() {
        return wavePeriod;
    }

    public void setWavePeriod(int wave_period) {
        this.wavePeriod = wave_period;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing it changes this observation.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the caller's Date reference as it is.
     */
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

}
