/*
 * Presents a bottom-sheet panel of switches, forecast tabs and an opacity slider that read and
 * write the map overlay flags held in the parent UniversalMapFragment's settings object.
 * onCreateView finds each control and sets it from the current flags before attaching its
 * listener. Later user changes then write straight back into that shared object. Nowcast spots and
 * points of interest exclude each other. Turning the forecast on switches off and disables most
 * other overlays until it is turned off again. Opacity is also kept in default shared preferences,
 * and dismissing the sheet stores the whole settings object as JSON before calling back into the
 * parent.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.calvarix.android.R;
import com.calvarix.android.data.MapSettingsControl;

public class MapCustomizeFragment extends BottomSheetDialogFragment {
    /**
     * Switches here and on the next line mirror one settings flag each; while a forecast is shown,
     * every one of them except nautical and forecast is switched off and disabled.
     */
    SwitchCompat nowcastToggle,onsiteToggle,satelliteToggle,nauticalToggle,forecastToggle, weatherStationToggle;
    SwitchCompat poiToggle,radarToggle,sstToggle;
    RelativeLayout forecastDetail;
    /**
     * Labels beside the switches, greyed during a forecast; nauticalText is found but never
     * recoloured, and opacityValue shows the slider percentage.
     */
    TextView weatherText,nowcastText,poiText,onsiteText,radarText,satelliteText,sstText,nauticalText,opacityValue;
    SeekBar opacitySeek;
    TabLayout forecastTabs;
    TabItem windTab,tempTab,pressureTab;
    /**
     * Reference copied from the parent in onCreateView; the forecast tabs, forecast switch,
     * opacity slider and the two helpers use it, while the other listeners re-read the parent's
     * field each time.
     */
    MapSettingsControl mSettings;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass builds the dialog, and the cast holds because BottomSheetDialogFragment
        // creates a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = d.getBehavior();

            // Set on each show, so the sheet always opens half expanded whatever state it was last
            // left in.
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        });
        return dialog;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The view's parent is the container the bottom-sheet dialog places the layout in;
        // clearing its tint and colour leaves only the inflated layout's own background visible.
        View parentView = (View) view.getParent();
        parentView.setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        parentView.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        parentView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout comes back unattached and the fragment
        // machinery adds it to the dialog.
        View view = inflater.inflate(R.layout.map_custom_view,null);
        // The cast requires this sheet to be shown as a child of UniversalMapFragment; any other
        // parent type throws ClassCastException here and in every listener that repeats the cast.
        mSettings = ((UniversalMapFragment)getParentFragment()).mSettings;
        ImageView close_x = view.findViewById(R.id.close_x);
        close_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        forecastDetail = view.findViewById(R.id.forecast_detail);
        // The forecast details stay hidden unless a forecast flag is found set further down.
        forecastDetail.setVisibility(View.GONE);
        forecastTabs = view.findViewById(R.id.forecast_toggle_layout);
        windTab = view.findViewById(R.id.wind_config);
        tempTab = view.findViewById(R.id.temp_config);
        pressureTab = view.findViewById(R.id.pressure_config);
        opacityValue = view.findViewById(R.id.opacity_value_label);
        weatherStationToggle = view.findViewById(R.id.weather_station_toggle);
        // Every switch follows the same order: its checked state is set from the flag first and
        // its listener is attached afterwards, so this initial setChecked writes nothing back.
        // With no settings object the switch simply starts off.
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isWeatherStation()){
                weatherStationToggle.setChecked(true);
            } else {
                weatherStationToggle.setChecked(false);
            }
        } else {
            weatherStationToggle.setChecked(false);
        }
        // Copies the new state into the flag; with no settings object the switch still moves but
        // nothing is recorded.
        weatherStationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setWeatherStation(true);
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setWeatherStation(false);
                    }
                }
            }
        });
        nowcastToggle = view.findViewById(R.id.nowcast_toggle);
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isNowcastSpots()){
                nowcastToggle.setChecked(true);
            } else {
                nowcastToggle.setChecked(false);
            }
        } else {
            nowcastToggle.setChecked(false);
        }
        nowcastToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    // Nowcast spots and points of interest exclude each other: turning nowcast on
                    // clears the POI flag and switch. Unchecking poiToggle also fires its own
                    // listener with false, which sets the same flag again. poiToggle is assigned
                    // further down this method, so it is in place by the time a user can tap this
                    // switch.
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setNowcastSpots(true);
                        if (((UniversalMapFragment)getParentFragment()).mSettings.isPoi()){
                            poiToggle.setChecked(false);
                            ((UniversalMapFragment)getParentFragment()).mSettings.setPoi(false);
                        }
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setNowcastSpots(false);
                    }
                }
            }
        });
        poiToggle = view.findViewById(R.id.poi_toggle);
        // The POI switch follows the settings, but is forced off while nowcast spots are on.
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isPoi()&&!((UniversalMapFragment)getParentFragment()).mSettings.isNowcastSpots()){
                poiToggle.setChecked(true);
            } else {
                poiToggle.setChecked(false);
            }
        } else {
            poiToggle.setChecked(false);
        }
        poiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setPoi(true);
                        // Same rule seen from the other side: turning POI on clears the nowcast
                        // flag and switch.
                        if (((UniversalMapFragment)getParentFragment()).mSettings.isNowcastSpots()){
                            nowcastToggle.setChecked(false);
                            ((UniversalMapFragment)getParentFragment()).mSettings.setNowcastSpots(false);
                        }
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setPoi(false);
                    }
                }
            }
        });
        onsiteToggle = view.findViewById(R.id.onsite_toggle);
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isOnsiteReports()){
                onsiteToggle.setChecked(true);
            } else {
                onsiteToggle.setChecked(false);
            }
        } else {
            onsiteToggle.setChecked(false);
        }
        onsiteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setOnsiteReports(true);
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setOnsiteReports(false);
                    }
                }
            }
        });
        radarToggle = view.findViewById(R.id.radar_toggle);
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isRadar()){
                radarToggle.setChecked(true);
            } else {
                radarToggle.setChecked(false);
            }
        } else {
            radarToggle.setChecked(false);
        }
        radarToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setRadar(true);
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setRadar(false);
                    }
                }
            }
        });
        satelliteToggle = view.findViewById(R.id.satellite_toggle);
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isSatellite()){
                satelliteToggle.setChecked(true);
            } else {
                satelliteToggle.setChecked(false);
            }
        } else {
            satelliteToggle.setChecked(false);
        }
        satelliteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setSatellite(true);
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setSatellite(false);
                    }
                }
            }
        });
        sstToggle = view.findViewById(R.id.sst_toggle);
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isSst()){
                sstToggle.setChecked(true);
            } else {
                sstToggle.setChecked(false);
            }
        } else {
            sstToggle.setChecked(false);
        }
        sstToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setSst(true);
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setSst(false);
                    }
                }
            }
        });
        nauticalToggle = view.findViewById(R.id.nautical_toggle);
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
            if (((UniversalMapFragment)getParentFragment()).mSettings.isNautical()){
                nauticalToggle.setChecked(true);
            } else {
                nauticalToggle.setChecked(false);
            }
        } else {
            nauticalToggle.setChecked(false);
        }
        nauticalToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                    if (isChecked){
                        ((UniversalMapFragment)getParentFragment()).mSettings.setNautical(true);
                    } else {
                        ((UniversalMapFragment)getParentFragment()).mSettings.setNautical(false);
                    }
                }
            }
        });
        forecastToggle = view.findViewById(R.id.forecast_toggle);
        // The forecast switch starts on when any of the three forecast flags is set. The panel is
        // then shown and a tab picked before any listener is attached, so neither
        // disableForForecast nor the tab listener runs at this point.
        if (((UniversalMapFragment)getParentFragment()).mSettings!=null&&
                (((UniversalMapFragment)getParentFragment()).mSettings.isWindforecast()||
                ((UniversalMapFragment)getParentFragment()).mSettings.isTempforecast()||
                        ((UniversalMapFragment)getParentFragment()).mSettings.isPressureforecast())){
            forecastToggle.setChecked(true);
            forecastDetail.setVisibility(View.VISIBLE);
            // When several flags are set, wind wins over temperature and temperature over
            // pressure; for example, temperature and pressure both true selects tab 1.
            if (mSettings.isWindforecast()){
                // The layout must define at least three tabs, since getTabAt returns null for a
                // missing position and select() would then throw.
                forecastTabs.getTabAt(0).select();
            } else if (mSettings.isTempforecast()){
                forecastTabs.getTabAt(1).select();
            } else {
                forecastTabs.getTabAt(2).select();
            }
        } else {
            forecastToggle.setChecked(false);
        }
        forecastTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each selection leaves exactly one forecast flag true: position 0 is wind, 1 is
                // temperature, and any other position is pressure.
                if (tab.getPosition()==0){
                    mSettings.setWindforecast(true);
                    mSettings.setTempforecast(false);
                    mSettings.setPressureforecast(false);
                } else if (tab.getPosition()==1){
                    mSettings.setWindforecast(false);
                    mSettings.setTempforecast(true);
                    mSettings.setPressureforecast(false);
                } else {
                    mSettings.setWindforecast(false);
                    mSettings.setTempforecast(false);
                    mSettings.setPressureforecast(true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Tapping the tab that is already selected fires this instead of onTabSelected, so the
            // flags stay as they were.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        forecastToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //send details to map
                if (mSettings!=null){
                    if (isChecked){
                        // The panel is shown before disableForForecast runs; that helper's
                        // setChecked calls fire the other switches' listeners, which write through
                        // the parent's settings.
                        forecastDetail.setVisibility(View.VISIBLE);
                        //turn off the other overlays while a forecast is shown
                        disableForForecast();
                        if (((UniversalMapFragment)getParentFragment()).mSettings!=null){
                            if (((UniversalMapFragment)getParentFragment()).mSettings.isWindforecast()||
                                    ((UniversalMapFragment)getParentFragment()).mSettings.isTempforecast()||
                                    ((UniversalMapFragment)getParentFragment()).mSettings.isPressureforecast()){

                            }else {
                                // If no forecast kind is set yet, wind is set directly before tab
                                // 0 is selected. When tab 0 is already the selected tab, select()
                                // reports a reselection, which leaves the flags alone, so without
                                // this line no forecast flag would be set.
                                mSettings.setWindforecast(true);
                                forecastTabs.getTabAt(0).select();
                            }
                        }

                    } else {
                        //hide the forecast and restore the other overlays
                        forecastDetail.setVisibility(View.GONE);
                        // Turning the forecast off clears all three kinds, so switching it on
                        // again falls back to wind.
                        mSettings.setWindforecast(false);
                        mSettings.setTempforecast(false);
                        mSettings.setPressureforecast(false);
                        enableEverything();
                    }
                }
            }
        });
        opacitySeek = view.findViewById(R.id.opacity_seek);
        // Looks up the same label view found earlier.
        opacityValue = view.findViewById(R.id.opacity_value_label);
        // The stored value is expected in 0–100 and defaults to 0 when unset, as the map reads
        // it. The bar and label show 100 minus it, with a percent sign, so a stored 80 becomes
        // "20%".
        opacityValue.setText(String.format("%s%%",100-PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity",0)));
        // The bar position is the inverse of the stored value; a stored 100 gives position 0 and
        // the label "0%".
        opacitySeek.setProgress(100-PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity",0));
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // While dragging, only the label follows the bar; the settings and preferences
                // change only when the touch ends.
                opacityValue.setText(String.format("%s%%", seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The applied and stored opacity is 100 minus the bar position. Releasing at 30
                // sets opacity 70 and stores 70, which the next opening shows again as 30%.
                mSettings.setOpacity(100-seekBar.getProgress());
                opacityValue.setText(String.format("%s%%", seekBar.getProgress()));
                //update the shared preference
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_overlay_opacity",100-seekBar.getProgress()).commit();
            }
        });
        // The labels are found last; they are read only by disableForForecast and
        // enableEverything, which run from the forecast listener after this method has returned.
        weatherText = view.findViewById(R.id.weather_text);
        nowcastText = view.findViewById(R.id.nowcast_text);
        poiText = view.findViewById(R.id.poi_text);
        onsiteText = view.findViewById(R.id.onsiteText);
        radarText = view.findViewById(R.id.radar_text);
        satelliteText = view.findViewById(R.id.satellite_text);
        sstText = view.findViewById(R.id.sst_text);
        nauticalText = view.findViewById(R.id.nautical_text);
        return view;
    }
    /**
     * Greys and disables every overlay switch except nautical and forecast, then unchecks them.
     * setChecked(false) on a switch that was on fires its listener, which clears the flag through
     * the parent's settings.
     */
    private void disableForForecast(){
        weatherText.setTextColor(getResources().getColor(R.color.light_gray));
        nowcastText.setTextColor(getResources().getColor(R.color.light_gray));
        poiText.setTextColor(getResources().getColor(R.color.light_gray));
        onsiteText.setTextColor(getResources().getColor(R.color.light_gray));
        radarText.setTextColor(getResources().getColor(R.color.light_gray));
        satelliteText.setTextColor(getResources().getColor(R.color.light_gray));
        sstText.setTextColor(getResources().getColor(R.color.light_gray));
        // Disabling blocks only user taps; the programmatic setChecked calls below still change
        // the switches and fire their listeners.
        weatherStationToggle.setEnabled(false);
        nowcastToggle.setEnabled(false);
        poiToggle.setEnabled(false);
        onsiteToggle.setEnabled(false);
        radarToggle.setEnabled(false);
        satelliteToggle.setEnabled(false);
        sstToggle.setEnabled(false);
        weatherStationToggle.setChecked(false);
        nowcastToggle.setChecked(false);
        poiToggle.setChecked(false);
        onsiteToggle.setChecked(false);
        radarToggle.setChecked(false);
        satelliteToggle.setChecked(false);
        sstToggle.setChecked(false);
        // The flags are also cleared directly through the cached settings, which covers switches
        // that were already off and so fired no listener.
        mSettings.setWeatherStation(false);
        mSettings.setNowcastSpots(false);
        mSettings.setPoi(false);
        mSettings.setOnsiteReports(false);
        mSettings.setRadar(false);
        mSettings.setSatellite(false);
        mSettings.setSst(false);

    }
    /**
     * Restores black labels and re-enables the switches, but leaves each one off. The flags are
     * not touched here, so they keep the false values disableForForecast gave them, and each
     * overlay must be switched back on again.
     */
    private void enableEverything(){
        weatherText.setTextColor(getResources().getColor(R.color.Black));
        nowcastText.setTextColor(getResources().getColor(R.color.Black));
        poiText.setTextColor(getResources().getColor(R.color.Black));
        onsiteText.setTextColor(getResources().getColor(R.color.Black));
        radarText.setTextColor(getResources().getColor(R.color.Black));
        satelliteText.setTextColor(getResources().getColor(R.color.Black));
        sstText.setTextColor(getResources().getColor(R.color.Black));
        weatherStationToggle.setEnabled(true);
        nowcastToggle.setEnabled(true);
        poiToggle.setEnabled(true);
        onsiteToggle.setEnabled(true);
        radarToggle.setEnabled(true);
        satelliteToggle.setEnabled(true);
        sstToggle.setEnabled(true);
        weatherStationToggle.setChecked(false);
        nowcastToggle.setChecked(false);
        poiToggle.setChecked(false);
        onsiteToggle.setChecked(false);
        radarToggle.setChecked(false);
        satelliteToggle.setChecked(false);
        sstToggle.setChecked(false);
    }


    /**
     * Saves the parent's settings as JSON under "map_settings" and then calls the parent's
     * setMode(11). Gson writes the text "null" if the settings are null. commit() writes
     * synchronously, so the saved value is in place before setMode runs. The settings count as
     * changed, so leaving the map from the side menu first offers the save-map dialog.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Serialises the parent's current settings object, which includes every change made
        // through the cached mSettings as long as both refer to the same object.
        String json = new Gson().toJson(((UniversalMapFragment)getParentFragment()).mSettings);
        editor.putString("map_settings", json);
        editor.commit();
        UniversalMapFragment.sSettingsChanged = true;
        ((UniversalMapFragment)getParentFragment()).setMode(11);
    }

}
