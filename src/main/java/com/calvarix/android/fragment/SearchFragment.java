/*
 * Settings screen for sort_order_search, default 2, offering five sort choices keyed by the codes
 * 1 to 5.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class SearchFragment extends SettingFragment {

	public SearchFragment() {
		super(R.string.Search);
	}

	@Override 
	protected void initializeAdapter() {	
		adapter = new SettingsAdapter(getActivity(), "sort_order_search", "2", this);	
	}

	@Override
	protected void fillAdapter() {
		// Do not update the List after each add operation  
		adapter.setNotifyOnChange(false);
		
		// Rows are not in code order; name uses the default code 2, so it leads the list. Name,
		// provider, rank and average wind speed use the same codes, 2 to 5, as in ProfileFragment.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_name), "2"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_distance), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_provider), "3"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_rank), "4"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_profile_avg_wind_speed), "5"));
		
		// Apply all items add to the adapter
		adapter.notifyDataSetChanged();
	}
}
