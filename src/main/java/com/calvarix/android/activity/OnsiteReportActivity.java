/*
 * Hosts AddOnsiteReportFragment for a location passed as latitude and longitude extras and holds
 * the report's values for it through IAddOnsiteReport. The plain setters for wind average, gust
 * and direction mark wind as updated, and the temperature setter marks temperature as updated. The
 * Silence variants store values without touching those flags. Nothing in this class resets the
 * flags or dataLoaded.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calvarix.android.IAddOnsiteReport;
import com.calvarix.android.R;
import com.calvarix.android.fragment.AddOnsiteReportFragment;

public class OnsiteReportActivity extends BaseFragmentActivity implements IAddOnsiteReport {

	public static final String LAT_KEY = "onsite_report_lat_key";
	public static final String LON_KEY = "onsite_report_lon_key";
	private double avg;
	private double gust;
	private int direction;
	private double temperature;
	private boolean isWindUpdated;
	private boolean isTemperatureUpdated;
	private boolean dataLoaded;

	/**
	 * The caller receives this screen's result in onActivityResult under requestCode.
	 */
	public static void startForResult(Activity activity, double lat, double lon, int requestCode) {
		Intent intent = new Intent(activity, OnsiteReportActivity.class);
		intent.putExtra(LAT_KEY, lat);
		intent.putExtra(LON_KEY, lon);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		double lat = 0;
		double lon = 0;
		if (getIntent() != null) {
			// A missing extra or intent leaves the coordinate at 0.
			lat = getIntent().getDoubleExtra(LAT_KEY, 0);
			lon = getIntent().getDoubleExtra(LON_KEY, 0);
		}

		// After recreation the fragment manager restores the existing fragment, so adding only on
		// first creation avoids a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.root, AddOnsiteReportFragment.instance(lat, lon))
					.commit();
		}
	}

	@Override
	public void setAvg(double avg) {
		this.avg = avg;
		isWindUpdated = true;
	}

	@Override
	public void setGust(double gust) {
		this.gust = gust;
		isWindUpdated = true;
	}

	@Override
	public void setDirection(int direction) {
		this.direction = direction;
		isWindUpdated = true;
	}

	@Override
	public void setTemperature(double temperature) {
		this.temperature = temperature;
		isTemperatureUpdated = true;
	}

	@Override
	public void setAvgSilence(double avg) {
		this.avg = avg;
	}

	@Override
	public void setGustSilence(double gust) {
		this.gust = gust;
	}

	@Override
	public void setDirectionSilence(int direction) {
		this.direction = direction;
	}

	@Override
	public void setTemperatureSilence(double temperature) {
		this.temperature = temperature;
	}

	@Override
	public double getAvg() {
		return avg;
	}

	@Override
	public double getGust() {
		return gust;
	}

	@Override
	public int getDirection() {
		return direction;
	}

	@Override
	public double getTemperature() {
		return temperature;
	}

	@Override
	public boolean isWindUpdated() {
		return isWindUpdated;
	}

	@Override
	public boolean isTemperatureUpdated() {
		return isTemperatureUpdated;
	}

	@Override
	public void setDataLoaded(boolean dataLoaded) {
		this.dataLoaded = dataLoaded;
	}

	@Override
	public boolean isDataLoaded() {
		return dataLoaded;
	}
}
