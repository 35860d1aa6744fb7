/*
 * Declares a contract for reading and writing average wind, gust, wind direction and temperature,
 * each also with a Silence setter, plus flags for updated wind, updated temperature and loaded
 * data.
 */
package com.calvarix.android;

public interface IAddOnsiteReport {
	
	public double getAvg();
	public void setAvg(double v);
	public void setAvgSilence(double v);
	public double getGust();
	public void setGust(double v);
	public void setGustSilence(double v);
	public int getDirection();
	public void setDirection(int v);
	public void setDirectionSilence(int v);
	public double getTemperature();
	public void setTemperature(double v);
	public void setTemperatureSilence(double v);
	public boolean isWindUpdated();
	public boolean isTemperatureUpdated();
	public boolean isDataLoaded();
	public void setDataLoaded(boolean v);
	
}
