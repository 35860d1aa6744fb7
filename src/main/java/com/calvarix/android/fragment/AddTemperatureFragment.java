/*
 * Lets the user choose a temperature on a seekbar and, on Save, writes it to the host activity in
 * Fahrenheit through IAddOnsiteReport. The argument arrives in the display unit and is converted
 * to Fahrenheit, which is the only unit this class keeps internally. The seekbar runs in tenths of
 * a Fahrenheit degree from TEMP_MIN to TEMP_MAX, and each change updates tempInFahrenheit and
 * redraws the label in the chosen unit. Back and Save both leave through onBackPressed; only Save
 * stores the value.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvarix.android.IAddOnsiteReport;
import com.calvarix.android.R;
import com.calvarix.android.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AddTemperatureFragment extends BaseFragment {

    private static final String TEMP_KEY = "temp_key";
    private static final String IS_CELCIUS_KEY = "is_celcius_key";

    private TextView temperatureTv;
    private DecimalFormat df;

    /**
     * The range is -40 to 160 °F, giving a seekbar of 2000 steps of 0.1 °F.
     */
    private static final int TEMP_MAX = 160;
    private static final int TEMP_MIN = -40;
    private double tempInFahrenheit;
    private boolean isCelsius;
    private IAddOnsiteReport iAddOnsiteReport;

    public static AddTemperatureFragment instance(double temp, boolean isCelcius) {
        AddTemperatureFragment fragment = new AddTemperatureFragment();
        Bundle args = new Bundle();
        args.putDouble(TEMP_KEY, temp);
        args.putBoolean(IS_CELCIUS_KEY, isCelcius);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IAddOnsiteReport) {
            iAddOnsiteReport = (IAddOnsiteReport) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_add_temperature, container, false);

        if(getArguments() != null) {
            // A missing temperature starts the seekbar at its left end.
            tempInFahrenheit = getArguments().getDouble(TEMP_KEY, TEMP_MIN);
            isCelsius = getArguments().getBoolean(IS_CELCIUS_KEY, false);
            // A Celsius argument is converted, so 10 °C is held as 50 °F.
            if(isCelsius) {
                tempInFahrenheit = Util.celsiusToFahrenheit(tempInFahrenheit);
            }
        }

        hideProgressBar();

        actionBarHolder.btnMenu.setVisibility(View.GONE);
        actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
        actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);
        actionBarHolder.quickAction.setVisibility(View.GONE);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText("Temperature");
        actionBarHolder.btnRightText.setVisibility(View.VISIBLE);
        actionBarHolder.btnRightText.setText("Save");
        actionBarHolder.progressBar.setVisibility(View.GONE);

        df = new DecimalFormat((isCelsius) ? "0" : "0.0");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(symbols);

        temperatureTv = (TextView) view.findViewById(R.id.direction_text_under_seekbar);
        SeekBar directionSeekbar = (SeekBar) view.findViewById(R.id.seekbar_direction);
        // Seekbar progress is in tenths of a degree Fahrenheit, offset by TEMP_MIN
        double val = (tempInFahrenheit - TEMP_MIN) * 10;
        setTemperatureText();

        directionSeekbar.setMax((TEMP_MAX - TEMP_MIN) * 10);
        // For example, 50 °F gives (50 + 40) × 10 = 900. The int cast truncates anything finer
        // than a tenth, and SeekBar clamps values outside 0..max.
        directionSeekbar.setProgress((int) val);
        directionSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above: progress 900 becomes 50 °F.
                tempInFahrenheit = (double) progress / 10.0 + TEMP_MIN;
                setTemperatureText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        actionBarHolder.btnRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the interface, Save goes back without storing anything.
                if (iAddOnsiteReport != null) {
                    iAddOnsiteReport.setTemperature(tempInFahrenheit);
                }
                getActivity().onBackPressed();
            }
        });

        actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        fixBackgroundRepeat(view);

        return view;
    }

    /**
     * Shows the value in the display unit: Celsius is rounded to whole degrees and Fahrenheit to
     * one decimal, with '.' as the separator.
     */
    private void setTemperatureText() {
        String direction = String.format("%s °%s", df.format(isCelsius ? Util.fahrenheitToCelsius(tempInFahrenheit) : tempInFahrenheit), (isCelsius) ? "C" : "F");
        temperatureTv.setText(direction);
    }


}
