/*
 * Settings screen that picks the value stored under profile_view_state, with 5 as the default. It
 * offers six rows, each a label string paired with a code from 1 to 6.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class ProfileFragment  extends SettingFragment {

	public ProfileFragment() {
		super(R.string.Profiles);
	}

	@Override 
	protected void initializeAdapter() {	
		adapter = new SettingsAdapter(getActivity(), "profile_view_state", "5", this);	
	}

	@Override
	protected void fillAdapter() {
		// Do not update the List after each add operation  
		adapter.setNotifyOnChange(false);
		
		// Rows appear in the order they are added, not by code, so the default 5 comes first. Each
		// code must stay in step with what readers of profile_view_state expect.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_avg_wind_speed), "5"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_rank), "4"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_user_defined), "6"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_latest_reading), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_name), "2"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_provider), "3"));
		
		// Apply all items add to the adapter
		adapter.notifyDataSetChanged();
	}
}
