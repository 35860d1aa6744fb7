/*
 * Picker page for the north reference. It binds a SettingsAdapter to the MAGNETIC_DECLINATION key
 * with the summary's default, then lists true and magnetic north with the codes the summary page
 * compares against.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class WindMeterSettingsMagneticDeclinationFragment extends SettingFragment {

    public WindMeterSettingsMagneticDeclinationFragment() {
        super(R.string.magnetic_declination);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(),
                WindMeterSettingsFragment.MAGNETIC_DECLINATION,
                WindMeterSettingsFragment.DEFAULT_MAGNETIC_DECLINATION, this);
    }

    @Override
    protected void fillAdapter() {
        // Notification is switched off during the adds and a single notifyDataSetChanged follows,
        // so the list is refreshed once instead of once per item.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.true_north),
                WindMeterSettingsFragment.TRUE_NORTH));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.magnetic_north),
                WindMeterSettingsFragment.MAGNETIC_NORTH));
        adapter.notifyDataSetChanged();
    }

}
