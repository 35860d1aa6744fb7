/*
 * Offers a Yes or No choice stored under the map_vs preference as 1 or 0, defaulting to 1;
 * fillAdapter needs the adapter that initializeAdapter creates, and it redraws once after adding
 * both rows.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class MapStationsFragment extends SettingFragment {

    public MapStationsFragment()
    {
        super(R.string.MapVS);
    }

    @Override
    protected void initializeAdapter()
    {
        adapter = new SettingsAdapter(getActivity(), "map_vs", "1", this);
    }

    @Override
    protected void fillAdapter()
    {	
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.setting_yes), "1"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.setting_no), "0"));
        adapter.notifyDataSetChanged();
    }
}
