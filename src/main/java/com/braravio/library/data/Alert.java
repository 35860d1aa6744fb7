package com.braravio.library.data;

import java.util.ArrayList;

/**
 * An alert as GetAlertsRequest reads it from getAlerts.
 */
public class Alert {

    private boolean active;
    private boolean enabled;
    private int alertDeviceId;
    private ArrayList<Integer> days;
    private ArrayList<Integer> directions;
    private int fromHour;
    private int toHour;
    private int fromMinute;
    private int toMinute;
    private int frequency;
    private int alertId;
    private boolean forecast;
    private int windMax;
    private int windMin;
    private int profileId;
    private int spotId;
    private String alertName;
    private String trigger;

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAlertDeviceId(int alertDeviceId) {
        this.alertDeviceId = alertDeviceId;
    }

    public void setDays(ArrayList<Integer> days) {
        this.days = days;
    }

    public void setDirections(ArrayList<Integer> directions) {
        this.directions = directions;
    }

    public void setFromHour(int fromHour) {
        this.fromHour = fromHour;
    }

    public void setToHour(int toHour) {
        this.toHour = toHour;
    }

    public void setFromMinute(int fromMinute) {
        this.fromMinute = fromMinute;
    }

    public void setToMinute(int toMinute) {
        this.toMinute = toMinute;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    public void setForecast(boolean forecast) {
        this.forecast = forecast;
    }

    public void setWindMax(int windMax) {
        this.windMax = windMax;
    }

    public void setWindMin(int windMin) {
        this.windMin = windMin;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }
}
