/*
 * Lets the user choose a map overlay of none, nautical charts or SST, stored under the map_overlay
 * preference, and checks membership before keeping a gated choice. initializeAdapter saves the
 * currently stored value in currentSetting, then fillAdapter fills the list with the three
 * options. onSettingClicked reads the value now stored under map_overlay. If the user's level is
 * missing from the matching SettingsFragment list, it shows a prompt whose buttons restore
 * currentSetting. Otherwise it writes the lowercase value. Once a choice is settled, the screen
 * goes back.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.request.RequestManager;

public class MapOverlayFragment extends SettingFragment {

    /**
     * Kept from onAttach so the prompt's buttons can start SignUpActivity and go back through it.
     */
    private Activity activity;
    /**
     * The overlay value stored before this screen was used; both prompt buttons write it back so a
     * refused choice is undone.
     */
    private String currentSetting;
    /**
     * Held so onDestroy can dismiss a prompt that is still open, which would otherwise outlive the
     * fragment's window.
     */
    private AlertDialog mMembershipDialog;

    public MapOverlayFragment()
    {
        super(R.string.MapOverlay);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    protected void initializeAdapter()
    {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // Read before any row is chosen; defaults to none when nothing is stored.
        currentSetting = prefs.getString("map_overlay", "none");
        adapter = new SettingsAdapter(getActivity(), "map_overlay", "none", this);
    }

    @Override
    protected void fillAdapter()
    {	
        // Change notification is off while adding, so the list redraws once at
        // notifyDataSetChanged instead of after each add.
        adapter.setNotifyOnChange(false);
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_overlay_none), "none"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_overlay_nautical_charts), "nautical"));
        adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_overlay_sst), "sst"));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSettingClicked()
    {
        if(getActivity() != null) {
            // Compared ignoring case, so Nautical or nautical both match; any value other than
            // nautical or sst falls to the final branch and is stored as none.
            if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "").equalsIgnoreCase("Nautical")) {
                Log.d("CalvaRix", "changed to nautical charts");
                // Levels allowed to use charts come from SettingsFragment.chartsArrayList; a level
                // not in it gets the prompt.
                if (!SettingsFragment.chartsArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel())) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the user must press Yes or No. Both write currentSetting
                    // with commit, which saves synchronously before the back press leaves the
                    // screen.
                    builder.setMessage(R.string.know_more)
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.startActivity(new Intent(activity, SignUpActivity.class));
                                    //back to the previous setting
                                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                    activity.onBackPressed();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    //back to the previous setting
                                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                    activity.onBackPressed();
                                }
                            });
                    mMembershipDialog = builder.create();
                    mMembershipDialog.show();
                } else {
                    // Stores the value in its lowercase form before going back.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_overlay", "nautical").commit();
                    getActivity().onBackPressed();
                }
            } else if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "").equalsIgnoreCase("SST")) {
                Log.d("CalvaRix", "changed to sst tiles");
                Log.d("CalvaRix","SST Availability (Level: " + RequestManager.getInstance(getActivity()).getUser().getMemberLevel() + "): " + SettingsFragment.sstArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel()));
                // Same gate as for charts, but checked against SettingsFragment.sstArrayList.
                if (!SettingsFragment.sstArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel())) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.know_more)
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    activity.startActivity(new Intent(activity, SignUpActivity.class));
                                    //back to the previous setting
                                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                    getActivity().onBackPressed();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    //back to the previous setting
                                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("map_overlay", currentSetting).commit();
                                    activity.onBackPressed();
                                }
                            });
                    mMembershipDialog = builder.create();
                    mMembershipDialog.show();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_overlay", "sst").commit();
                    getActivity().onBackPressed();
                }
            } else {
                // Any other stored value is normalised to none.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_overlay", "none").commit();
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no prompt was ever shown.
        if (mMembershipDialog != null) {
            mMembershipDialog.dismiss();
        }
    }
}
