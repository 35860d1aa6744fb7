package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * Single yes/no setting stored under "show_nearcast_toggle"; picking an item returns to the
 * previous screen.
 */
public class NearcastToggleFragment extends SettingFragment {

	public NearcastToggleFragment() {
		super(R.string.settings_nearcast_toggle);
	}

	@Override 
	protected void initializeAdapter() {	
		adapter = new SettingsAdapter(getActivity(), "show_nearcast_toggle", "1", this);	
	}

	@Override
	protected void fillAdapter() {
		// Do not update the List after each add operation  
		adapter.setNotifyOnChange(false);
		
		// Stored values are "1" and "0"; the "1" passed in initializeAdapter matches the yes item.
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.setting_yes), "1"));
		adapter.add(new SettingsAdapter.SettingItem(getString(R.string.setting_no), "0"));
		
		// Apply all items add to the adapter
		adapter.notifyDataSetChanged();
	}
}
