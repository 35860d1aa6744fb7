package com.braravio.library.data;

/**
 * An operational forecast available for an area, as GetAvailableOperationalForecastsRequest
 * reads it.
 */
public class OperationalForecast {

    private int forecastId;
    private String forecastName;

    public void setForecastId(int forecastId) {
        this.forecastId = forecastId;
    }

    public void setForecastName(String forecastName) {
        this.forecastName = forecastName;
    }
}
