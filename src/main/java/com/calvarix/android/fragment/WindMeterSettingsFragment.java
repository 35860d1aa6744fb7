/*
 * Builds the wind meter settings summary screen. It turns the shared action bar into a titled bar
 * with a single back button. It then reads four string preferences from the default
 * SharedPreferences and maps each stored code to a localized label in one of four TextViews.
 * Tapping a row opens its picker fragment through replaceFragment, and those pickers store their
 * choice under the key constants declared here. The labels are read only in onCreateView, so a
 * change shows only when the view is created again.
 */
package com.calvarix.android.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvarix.android.R;

public class WindMeterSettingsFragment extends BaseFragment {

    /**
     * Preference keys shared with the picker fragments, which hand them to SettingsAdapter.
     * Renaming one means values saved under the old key are no longer read.
     */
    public static final String SPEED_UNITS = "wind_meter_speed_units";
    public static final String DIRECTION_DISPLAY = "wind_meter_direction_display";
    public static final String MAGNETIC_DECLINATION = "wind_meter_magnetic_declination";
    public static final String MAXIMUM_SAMPLE_PERIOD = "wind_meter_maximum_sample_period";

    /**
     * Values getString returns when a key was never stored. DEFAULT_SAMPLE_PERIOD is "30s", while
     * the sample period picker stores bare numbers such as "30".
     */
    public static final String DEFAULT_SPEED_UNITS = "mph";
    public static final String DEFAULT_DIRECTION_DISPLAY = "text";
    public static final String DEFAULT_MAGNETIC_DECLINATION = "tn";
    public static final String DEFAULT_SAMPLE_PERIOD = "30s";

    /**
     * Stored codes for the north reference. The summary tests only MAGNETIC_NORTH, so any other
     * value is shown as true north.
     */
    public static final String TRUE_NORTH = "tn";
    public static final String MAGNETIC_NORTH = "mn";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        hideProgressBar();

        // Hides every action bar control except the title and the left text button, which becomes
        // a back button with a left-arrow icon.
        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);
        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText(R.string.settings);
        actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
        actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's back handling, the same path the system back key
                // takes.
                getActivity().onBackPressed();
            }
        });

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_wind_meter_settings, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String curSpeedUnits = prefs.getString(SPEED_UNITS, DEFAULT_SPEED_UNITS);
        String curDirectionDisplay = prefs.getString(DIRECTION_DISPLAY, DEFAULT_DIRECTION_DISPLAY);
        String curMagneticDeclination = prefs.getString(MAGNETIC_DECLINATION, DEFAULT_MAGNETIC_DECLINATION);
        String curMaxSamplePeriod = prefs.getString(MAXIMUM_SAMPLE_PERIOD, DEFAULT_SAMPLE_PERIOD);

        // TextUtils.equals accepts null without throwing. Any unlisted code, including the default
        // "mph", takes the else branch and shows the mph label.
        String curSpeedUnitsStr = "";
        if (TextUtils.equals(curSpeedUnits, "kts")) {
            curSpeedUnitsStr = getString(R.string.kts);
        } else if (TextUtils.equals(curSpeedUnits, "kph")) {
            curSpeedUnitsStr = getString(R.string.kph);
        } else if (TextUtils.equals(curSpeedUnits, "mps")) {
            curSpeedUnitsStr = getString(R.string.mps);
        } else if (TextUtils.equals(curSpeedUnits, "bft")) {
            curSpeedUnitsStr = getString(R.string.bft);
        } else {
            curSpeedUnitsStr = getString(R.string.mph);
        }

        String curDirectionDisplayStr = "";
        // Only "degrees" selects the degrees label. The default "text" and any other value show
        // the text label.
        if (TextUtils.equals(curDirectionDisplay, "degrees")) {
            curDirectionDisplayStr = getString(R.string.direction_degrees);
        } else {
            curDirectionDisplayStr = getString(R.string.direction_text);
        }

        String curMagneticDeclinationStr = "";
        if (TextUtils.equals(curMagneticDeclination, MAGNETIC_NORTH)) {
            curMagneticDeclinationStr = getString(R.string.magnetic_north);
        } else {
            curMagneticDeclinationStr = getString(R.string.true_north);
        }

        String curMaxSamplePeriodStr = "";
        // Compares against the bare-second codes the sample period picker stores. A missing key
        // returns "30s", which matches no case and lands in the final branch. Example: no stored
        // value → "30s" → no match → R.string.s30 label, the same label a stored "30" gives.
        if (TextUtils.equals(curMaxSamplePeriod, "3")) {
            curMaxSamplePeriodStr = getString(R.string.s3);
        } else if (TextUtils.equals(curMaxSamplePeriod, "5")) {
            curMaxSamplePeriodStr = getString(R.string.s5);
        } else if (TextUtils.equals(curMaxSamplePeriod, "10")) {
            curMaxSamplePeriodStr = getString(R.string.s10);
        } else if (TextUtils.equals(curMaxSamplePeriod, "15")) {
            curMaxSamplePeriodStr = getString(R.string.s15);
        } else if (TextUtils.equals(curMaxSamplePeriod, "20")) {
            curMaxSamplePeriodStr = getString(R.string.s20);
        } else if (TextUtils.equals(curMaxSamplePeriod, "30")) {
            curMaxSamplePeriodStr = getString(R.string.s30);
        } else if (TextUtils.equals(curMaxSamplePeriod, "45")) {
            curMaxSamplePeriodStr = getString(R.string.s45);
        } else if (TextUtils.equals(curMaxSamplePeriod, "60")) {
            curMaxSamplePeriodStr = getString(R.string.s60);
        } else {
            curMaxSamplePeriodStr = getString(R.string.s30);
        }

        // The inflated layout must contain all eight ids. Otherwise findViewById returns null and
        // the setText or setOnClickListener calls below fail.
        TextView valueSpeedUnits = (TextView) view.findViewById(R.id.valueSpeedUnits);
        TextView valueDirectionDisplay = (TextView) view.findViewById(R.id.valueDirectionDisplay);
        TextView valueMagneticDeclination = (TextView) view.findViewById(R.id.valueMagneticDeclination);
        TextView valueMaximumSamplePeriod = (TextView) view.findViewById(R.id.valueMaximumSamplePeriod);

        View btnSpeedUnits = view.findViewById(R.id.btnSpeedUnits);
        View btnDirectionDisplay = view.findViewById(R.id.btnDirectionDisplay);
        View btnMagneticDeclination = view.findViewById(R.id.btnMagneticDeclination);
        View btnMaximumSamplePeriod = view.findViewById(R.id.btnMaximumSamplePeriod);

        valueSpeedUnits.setText(curSpeedUnitsStr);
        valueDirectionDisplay.setText(curDirectionDisplayStr);
        valueMagneticDeclination.setText(curMagneticDeclinationStr);
        valueMaximumSamplePeriod.setText(curMaxSamplePeriodStr);

        // Each tap creates a new picker instance for that row's setting and swaps it in with
        // replaceFragment.
        btnSpeedUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new WindMeterSettingsSpeedFragment());
            }
        });
        btnDirectionDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new WindMeterSettingsDirectionFragment());
            }
        });
        btnMagneticDeclination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new WindMeterSettingsMagneticDeclinationFragment());
            }
        });
        btnMaximumSamplePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(new WindMeterSettingsSamplePeriodFragment());
            }
        });

        fixBackgroundRepeat(view);
        return view;
    }

}
