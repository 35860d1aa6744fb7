/*
 * Renders each Alert as a list row showing its name, speed range, trigger type, check frequency
 * and enabled icon. getView inflates a row or reuses a recycled one, caching its child views in a
 * ViewHolder tag. It converts stored speeds from mph into the preferred unit and turns the
 * frequency in minutes into readable text.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarix.android.data.Alert;

import java.util.ArrayList;

/**
 * How to present all alerts to the user.
 * 
 */
public class AllAlertsAdapter extends ArrayAdapter<Alert> {

	private ArrayList<Alert> items;
	private Context context;
	private int viewResource;

	/**
	 * This field is reassigned on every getView call. The per-row holder lives in each view's tag.
	 */
	private ViewHolder holder;

	public AllAlertsAdapter(Context context, int viewResourceId, ArrayList<Alert> items) {
		super(context, viewResourceId, items);
		this.context = context;
		this.items = items;
		this.viewResource = viewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Alert alert = items.get(position);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(viewResource, null);

			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.alertName);
			holder.enabled = (ImageView) convertView.findViewById(R.id.enabledIndicator);
			holder.threshold = (TextView) convertView.findViewById(R.id.alertWindThreshold);
			holder.trigger = (TextView) convertView.findViewById(R.id.alertWindTrigger);
			holder.frequency = (TextView) convertView.findViewById(R.id.alertFrequency);
			holder.direction = (ImageView) convertView.findViewById(R.id.directionIndicator);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(String.valueOf(alert.getAlertName()));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String windSpeedUnits = prefs.getString("wind_speed_unit", "kph");

		//wind threshold
		String lowSpeed, highSpeed;
		// The "any" label uses the raw unit preference string, e.g. "any kph".
		highSpeed = "any " + windSpeedUnits;
		
		if (alert.getWindMax() != 9999) { //9999 means "any" max speed
			// Speeds are stored in mph and converted to the preferred unit, which defaults to
			// "kph".
			highSpeed = Util.convertSpeed("mph", windSpeedUnits, alert.getWindMax()) + " " + windSpeedUnits;
		}
		
		lowSpeed = Util.convertSpeed("mph", windSpeedUnits, alert.getWindMin()) + " " + windSpeedUnits;

		
		holder.threshold.setText(lowSpeed + " - " + highSpeed);

		//trigger "average wind" or "wind gust"
		if (alert.getTrigger() == 1)
			holder.trigger.setText(context.getString(R.string.AlertsAverage));
		else
			holder.trigger.setText(context.getString(R.string.AlertsGust));
		
		// Frequency is in minutes. Above 60 and below 1440 it shows whole hours, truncated, e.g.
		// 90 becomes "Every 1 Hours". 1440 or more shows once a day. 60 or less shows minutes,
		// e.g. "Every 60 minutes".
		int freq = alert.getFrequency();
		String frequencyAsString;

		if (freq > 60 && freq < 1440) {
			int frequencyConverted = freq / 60;
			frequencyAsString = getContext().getString(R.string.Every) + " " + frequencyConverted + " Hours";
		} else if (freq >= 1440) {
			frequencyAsString = getContext().getString(R.string.OnceADay);
		} else {
			frequencyAsString = getContext().getString(R.string.Every) + " " + freq + " " + getContext().getString(R.string.AlertsMinutes);
		}
		
		//frequency
		holder.frequency.setText(frequencyAsString);

		// The enabled icon is chosen from the alert's flag on every bind, so a recycled row never
		// keeps the previous alert's state.
		holder.enabled.setScaleType(ImageView.ScaleType.FIT_XY);
		if (alert.isEnabled()) {
			holder.enabled.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.alerts_enabled)));
		} else {
			holder.enabled.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.alerts_disabled)));
		}

		holder.direction.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		holder.direction.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.indicator)));

		return convertView;
	}

	/**
	 * Rounds through float, so halves round upward: 2.5 gives 3 and -2.5 gives -2.
	 */
	public static int doubleToInt(double d) {
		return Math.round((float) d);
	}

	/**
	 * Returns the backing list itself, the same reference the adapter displays.
	 */
	public ArrayList<Alert> getItems() {
		return items;
	}

	public static class ViewHolder {
		public TextView name;
		public ImageView enabled;
		public TextView threshold;
		public TextView trigger;
		public TextView frequency;
		public ImageView direction;
	}
}
