/*
 * Picker page for wind speed units. It binds a SettingsAdapter to the SPEED_UNITS key with the
 * summary's default and lists five unit choices, each pairing a localized label with its stored
 * code.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class WindMeterSettingsSpeedFragment extends SettingFragment {

	public WindMeterSettingsSpeedFragment() {
		super(R.string.speed_units);
	}

	@Override
	protected void initializeAdapter() {
		adapter = new SettingsAdapter(getActivity(),
				WindMeterSettingsFragment.SPEED_UNITS,
				WindMeterSettingsFragment.DEFAULT_SPEED_UNITS, this);
	}

	@Override
	protected void fillAdapter() {
		adapter.setNotifyOnChange(false);
		// Codes "mph", "kts", "kph", "mps" and "bft" match the summary page's comparisons. mph
		// comes first and is also that page's fallback.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.mph),
				"mph"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.kts),
				"kts"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.kph),
				"kph"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.mps),
				"mps"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.bft),
				"bft"));
		adapter.notifyDataSetChanged();
	}

}
