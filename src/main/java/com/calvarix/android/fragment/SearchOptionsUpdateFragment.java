/*
 * Settings screen for search_options, which stores one of the text keys wind_list, live_wind or
 * wind_map, with wind_list as the default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class SearchOptionsUpdateFragment extends SettingFragment
{
	public SearchOptionsUpdateFragment()
	{
		super(R.string.SearchOptionSettings);
	}

	@Override 
	protected void initializeAdapter()
	{	
	    adapter = new SettingsAdapter(getActivity(), "search_options", "wind_list", this);
	    
	}

	@Override
	protected void fillAdapter()
	{
		// Do not update the List after each add operation  
		adapter.setNotifyOnChange(false);
		
		// Values here are text keys rather than numbers, so readers of search_options compare
		// strings. The first row matches the default key.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_search_options_wind_list), "wind_list"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_search_options_live_wind), "live_wind"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_search_options_wind_map), "wind_map"));
		
		// Apply all items add to the adapter
		adapter.notifyDataSetChanged();
	}
}
