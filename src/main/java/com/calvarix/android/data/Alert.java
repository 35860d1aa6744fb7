package com.calvarix.android.data;

import com.calvarix.android.Util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A legacy wind alert. Wind limits are held in mph, as the server takes them; 9999 as the maximum
 * means "any". Times are hour and minute, sent to the server as "HH:mm".
 */
public class Alert {

	private int alertId;
	private int alertDeviceId;
	private int spotId;
	private Spot spot;
	private String alertName;
	private boolean active;
	private boolean enabled;
	private ArrayList<Integer> days = new ArrayList<Integer>();
	private ArrayList<Integer> directions = new ArrayList<Integer>();
	private int fromHour;
	private int fromMinute;
	private int toHour;
	private int toMinute;
	private int frequency;
	private int trigger;
	private int windMin;
	private int windMax = 9999;

	public int getAlertId() {
		return alertId;
	}

	public void setAlertId(int alertId) {
		this.alertId = alertId;
	}

	public int getAlertDeviceId() {
		return alertDeviceId;
	}

	public void setAlertDeviceId(int alertDeviceId) {
		this.alertDeviceId = alertDeviceId;
	}

	public int getSpotId() {
		return spotId;
	}

	public void setSpotId(int spotId) {
		this.spotId = spotId;
	}

	public void setSpot(Spot spot) {
		this.spot = spot;
	}

	public String getAlertName() {
		return alertName;
	}

	public void setAlertName(String alertName) {
		this.alertName = alertName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ArrayList<Integer> getDays() {
		return days;
	}

	public void setDays(ArrayList<Integer> days) {
		this.days = days;
	}

	public ArrayList<Integer> getDirections() {
		return directions;
	}

	public void setDirections(ArrayList<Integer> directions) {
		this.directions = directions;
	}

	public void setFromTime(int hour, int minute) {
		fromHour = hour;
		fromMinute = minute;
	}

	public int getFromHour() {
		return fromHour;
	}

	public int getFromMinute() {
		return fromMinute;
	}

	/** The start time as the server takes it, "HH:mm". */
	public String getFromTime() {
		return String.format(Locale.US, "%02d:%02d", fromHour, fromMinute);
	}

	public void setToTime(int hour, int minute) {
		toHour = hour;
		toMinute = minute;
	}

	public int getToHour() {
		return toHour;
	}

	public int getToMinute() {
		return toMinute;
	}

	/** The end time as the server takes it, "HH:mm". */
	public String getToTime() {
		return String.format(Locale.US, "%02d:%02d", toHour, toMinute);
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	/** 1 = average wind, 2 = gust. */
	public int getTrigger() {
		return trigger;
	}

	public void setTrigger(int trigger) {
		this.trigger = trigger;
	}

	/** Minimum wind in mph. */
	public int getWindMin() {
		return windMin;
	}

	/** Stores the minimum given in units (kph, mph, kts, mps) as mph. */
	public void setWindMin(int windMin, String units) {
		this.windMin = Util.convertSpeed(units, Util.MILES_PER_HOUR, windMin);
	}

	/** Maximum wind in mph; 9999 means any. */
	public int getWindMax() {
		return windMax;
	}

	/** Stores the maximum given in units as mph; 9999 ("any") is kept as it is. */
	public void setWindMax(int windMax, String units) {
		this.windMax = windMax == 9999 ? 9999 : Util.convertSpeed(units, Util.MILES_PER_HOUR, windMax);
	}
}
