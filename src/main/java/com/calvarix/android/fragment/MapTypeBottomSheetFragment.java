/*
 * Bottom sheet where the user picks one of three map types and switches zoom buttons, map buttons
 * and the top legend on or off, saving each choice in the default shared preferences. The dialog
 * opens half expanded, and onCreateView highlights the stored map type and sets each switch from
 * its stored flag. A map-type tap only moves the highlight and commits the value; the parent
 * UniversalMapFragment applies it when the sheet is dismissed, through updateMapType and then
 * resumeFlowIfNeeded. A switch change reaches the parent at once instead, through its mSettings
 * and the matching toggle method.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.imageview.ShapeableImageView;
import com.calvarix.android.R;

public class MapTypeBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Map type read from preferences in onCreateView; it is used only there, to pick which button
     * starts highlighted.
     */
    String currentSelection;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The superclass builds the dialog, and the cast holds because BottomSheetDialogFragment
        // creates a BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(dialogInterface -> {
            // The state is set in the show listener, once the dialog is showing, so the sheet
            // opens half expanded.
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The inflated layout sits inside the sheet's container; clearing that parent's tint and
        // colour makes the container transparent, so only the layout's own background is drawn.
        final View parent = ((View) view.getParent());
        parent.setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        parent.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View view = inflater.inflate(R.layout.map_type_view , null);

        ImageView close = (ImageView)view.findViewById(R.id.close_x);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ShapeableImageView streetBtn = (ShapeableImageView)view.findViewById(R.id.street_button);
        final ShapeableImageView satBtn = (ShapeableImageView)view.findViewById(R.id.sat_button);
        final ShapeableImageView hybridBtn = (ShapeableImageView)view.findViewById(R.id.hybrid_button);

        // A selected button gets a lite_black outline and the others a transparent one, so the
        // stroke colour alone marks the choice.
        final ColorStateList selectedColor = ColorStateList.valueOf(getResources().getColor(R.color.lite_black));
        final ColorStateList unselectedColor = ColorStateList.valueOf(getResources().getColor(R.color.transparent));

        // Falls back to the satellite string when no map type has been saved, so the first opening
        // highlights the satellite button.
        currentSelection = (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", getString(R.string.settings_map_type_satellite)));
        if(currentSelection.equals(getString(R.string.settings_map_type_map))) {
            streetBtn.setStrokeColor(selectedColor);
            satBtn.setStrokeColor(unselectedColor);
            hybridBtn.setStrokeColor(unselectedColor);
        }else if(currentSelection.equals(getString(R.string.settings_map_type_satellite))) {
            streetBtn.setStrokeColor(unselectedColor);
            satBtn.setStrokeColor(selectedColor);
            hybridBtn.setStrokeColor(unselectedColor);
        }else {
            // Any other stored value, including the terrain string that the hybrid button writes,
            // highlights the hybrid button.
            streetBtn.setStrokeColor(unselectedColor);
            satBtn.setStrokeColor(unselectedColor);
            hybridBtn.setStrokeColor(selectedColor);
        }

        // Each map-type listener resets all three outlines and commits the new value
        // synchronously; the map itself changes only when the sheet is dismissed.
        streetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streetBtn.setStrokeColor(selectedColor);
                satBtn.setStrokeColor(unselectedColor);
                hybridBtn.setStrokeColor(unselectedColor);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_type", getString(R.string.settings_map_type_map)).commit();
            }
        });

        satBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streetBtn.setStrokeColor(unselectedColor);
                satBtn.setStrokeColor(selectedColor);
                hybridBtn.setStrokeColor(unselectedColor);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_type", getString(R.string.settings_map_type_satellite)).commit();
            }
        });

        hybridBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streetBtn.setStrokeColor(unselectedColor);
                satBtn.setStrokeColor(unselectedColor);
                hybridBtn.setStrokeColor(selectedColor);
                // The hybrid button stores the terrain string, which is the third value
                // MapTypeFragment also offers.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_type", getString(R.string.settings_map_type_terrain)).commit();
            }
        });

        Switch zoomToggle = (Switch)view.findViewById(R.id.zoom_toggle);
        Switch mapButtonsToggle = (Switch)view.findViewById(R.id.map_buttons_toggle);
        Switch legendToggle = (Switch)view.findViewById(R.id.legend_toggle);

        // Each switch is set from its preference, defaulting to on, before its listener is
        // attached, so this initial setChecked writes no preference and does not call the parent.
        boolean zoomButtons = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_zoom_buttons", true);
        if(zoomButtons) {
            zoomToggle.setChecked(true);
        }else {
            zoomToggle.setChecked(false);
        }

        // On change: persist the flag, mirror it into the parent's mSettings, then ask the parent
        // to apply it; the other two switches repeat the same three steps with their own keys.
        zoomToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_zoom_buttons", true).commit();
                    ((UniversalMapFragment)getParentFragment()).mSettings.setZoomButtons(true);
                }else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_zoom_buttons", false).commit();
                    ((UniversalMapFragment)getParentFragment()).mSettings.setZoomButtons(false);
                }
                ((UniversalMapFragment)getParentFragment()).toggleZoom();
            }
        });

        boolean mapButtons = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_map_buttons", true);
        if(mapButtons) {
            mapButtonsToggle.setChecked(true);
        }else {
            mapButtonsToggle.setChecked(false);
        }

        mapButtonsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_map_buttons", true).commit();
                    ((UniversalMapFragment)getParentFragment()).mSettings.setMapButtons(true);
                }else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_map_buttons", false).commit();
                    ((UniversalMapFragment)getParentFragment()).mSettings.setMapButtons(false);
                }
                ((UniversalMapFragment)getParentFragment()).toggleMapButtons();
            }
        });

        boolean showLegend = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_top_legend", true);
        if(showLegend) {
            legendToggle.setChecked(true);
        }else {
            legendToggle.setChecked(false);
        }

        legendToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_top_legend", true).commit();
                    ((UniversalMapFragment)getParentFragment()).mSettings.setLegend(true);
                }else {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_top_legend", false).commit();
                    ((UniversalMapFragment)getParentFragment()).mSettings.setLegend(false);
                }
                ((UniversalMapFragment)getParentFragment()).toggleLegend();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the base class finishes dismissing; then the parent applies the map
        // type committed by the buttons and calls resumeFlowIfNeeded.
        super.onDismiss(dialog);
        // Precondition: the sheet must be shown from a UniversalMapFragment's child fragment
        // manager, or this cast and the ones in the switch listeners fail.
        UniversalMapFragment parentFragment = (UniversalMapFragment) getParentFragment();
        parentFragment.updateMapType();
        parentFragment.resumeFlowIfNeeded();
    }
}
