/*
 * Settings screen titled with the manage-account string that lists two entries, delete account and
 * reset password, using the same text for each entry's two fields.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

public class ManageAccountFragment extends SettingFragment {

    public ManageAccountFragment() {
        super(R.string.manage_account);
    }

    @Override
    protected void initializeAdapter() {
        adapter = new SettingsAdapter(getActivity(), "manage_account", "", this);
    }

    @Override
    protected void fillAdapter() {
        // Notification is turned off so the two adds lead to a single refresh through
        // notifyDataSetChanged.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.delete_account), getString(R.string.delete_account)));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.reset_password), getString(R.string.reset_password)));
        adapter.notifyDataSetChanged();
    }
}
