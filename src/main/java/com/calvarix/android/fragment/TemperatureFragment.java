/*
 * Settings screen for choosing Celsius or Fahrenheit, stored under temperature_unit with F as the
 * default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class TemperatureFragment extends SettingFragment {

	public TemperatureFragment() {
		super(R.string.Temperature);
	}

	@Override
	protected void initializeAdapter() {
		adapter = new SettingsAdapter(getActivity(), "temperature_unit", "F", this);
	}

	@Override
	protected void fillAdapter() {
		// Refresh settings items
		adapter.setNotifyOnChange(false);
		// Change notifications are paused while both items are added, so the list refreshes once
		// at the end.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_temperature_celsius), "C"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_temperature_fahrenheit), "F"));
		adapter.notifyDataSetChanged();

	}

}
