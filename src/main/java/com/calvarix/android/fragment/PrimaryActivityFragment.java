/*
 * Settings screen for the stored primary_activity value, with the windsurf string as the default.
 * It shows one row per entry of the PrimaryActivityItems string array.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class PrimaryActivityFragment  extends SettingFragment {

	public PrimaryActivityFragment() {
		super(R.string.PrimaryActivity);
	}

	@Override 
	protected void initializeAdapter() {	
		adapter = new SettingsAdapter(getActivity(), "primary_activity", getString(R.string.settings_activity_windsurf), this);	
	}

	@Override
	protected void fillAdapter() {
		// Do not update the List after each add operation  
		adapter.setNotifyOnChange(false);
		
		String[] ActivityItems = getResources().getStringArray(R.array.PrimaryActivityItems);
		for (String activityItem : ActivityItems) {
			// Label and value are the same text, so the array entry itself is what gets stored.
			// ProForecastFragment later compares it against kite, sail, fish and windsurf,
			// ignoring case.
			SettingsAdapter.SettingItem item = new SettingsAdapter.SettingItem(activityItem, activityItem);
			adapter.add(item);
		}
		
		// Apply all items add to the adapter
		adapter.notifyDataSetChanged();
	}
}
