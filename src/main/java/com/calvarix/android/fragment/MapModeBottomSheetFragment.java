/*
 * Shows a bottom sheet listing map modes and passes the chosen mode to the parent
 * UniversalMapFragment. onCreateView builds the fixed item list and works out whether the user's
 * membership level is in SettingsFragment.sstArrayList. It hands both to MapTypeAdapter along with
 * clickListener. A tap looks the item up by the view's tag and then does one of three things:
 * applies it through the parent's setMode, opens the parent's customize options, or shows a
 * sign-in prompt for gated items. Dismissing the sheet tells the parent to rebuild its map buttons
 * and resume its flow, so the sheet must be shown as a child of that fragment.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvarix.android.MapTypeAdapter;
import com.calvarix.android.MapTypeItem;
import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;

import java.util.ArrayList;

public class MapModeBottomSheetFragment extends BottomSheetDialogFragment {

    RecyclerView mListView;
    MapTypeAdapter mapTypeAdapter;
    /**
     * Menu entries in display order; a tapped view's tag is used as an index into this list, so
     * the adapter's row positions must match it.
     */
    ArrayList<MapTypeItem> mItems;
    /**
     * True only when the membership-level list is loaded and contains the user's level; set in
     * onCreateView before the adapter or clickListener can read it.
     */
    Boolean sstAllowed;

    public MapModeBottomSheetFragment() { }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The state is set each time the dialog shows, so the sheet opens half expanded rather
        // than in the behavior's default collapsed state.
        dialog.setOnShowListener((DialogInterface.OnShowListener) dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;

            BottomSheetBehavior<FrameLayout> behavior = d.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The inflated view sits inside the sheet's container; the container's tint, tint mode and
        // background colour are all cleared so only the layout's own background is drawn.
        View parent = (View) view.getParent();
        parent.setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        parent.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so layout params declared on the root element are not applied
        // here.
        View vw = inflater.inflate(R.layout.map_mode_view, null);
        mListView = vw.findViewById(R.id.map_type_list_view);
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The list is filled before the adapter is created because the adapter receives this same
        // list; initItems only appends, so a second call would duplicate every entry.
        mItems = new ArrayList<>();
        initItems();

        // Starting from false means a null level list keeps ids 4, 7 and 10 behind the prompt;
        // e.g. with sstArrayList null, tapping the SST row shows the membership alert.
        sstAllowed = false;
        if (SettingsFragment.sstArrayList != null) {
            sstAllowed = SettingsFragment.sstArrayList.contains(RequestManager.getInstance(getActivity()).getUser().getMemberLevel());
        }
        // The same flag goes to the adapter, so the adapter and clickListener work from one value.
        mapTypeAdapter = new MapTypeAdapter(getContext(), R.layout.map_mode_item_view, mItems, clickListener, sstAllowed);

        mListView.setAdapter(mapTypeAdapter);

        // dismiss() here goes through onDismiss, so the close icon also makes the parent refresh
        // its buttons and resume.
        ImageView closeButton = vw.findViewById(R.id.close_x);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return vw;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // The parent is cast without a check, so the sheet has to be hosted by a
        // UniversalMapFragment.
        UniversalMapFragment parentFragment = (UniversalMapFragment) getParentFragment();
        parentFragment.setUpMapButtons();
        parentFragment.resumeFlowIfNeeded();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        UniversalMapFragment parentFragment = (UniversalMapFragment) getParentFragment();
        parentFragment.setUpMapButtons();
        parentFragment.resumeFlowIfNeeded();
    }

    /**
     * Appends the entries in the order listed, which is also the order shown. Each id is what
     * setMode receives and what clickListener tests for gating. Titles come from getString, so the
     * fragment must be attached when this runs.
     */
    public void initItems() {
        MapTypeItem item;

        item = new MapTypeItem();
        item.setGraphic(R.drawable.flow_map_graphic);
        item.setIcon(R.drawable.flow_map_icon);
        item.setTitle(getString(R.string.flow_map_menu_title));
        item.setItemId(12);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.forecast_map_wind);
        item.setIcon(R.drawable.wind_forecast_icon);
        item.setTitle(getString(R.string.wind_forecast_map));
        item.setItemId(2);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.forecast_map_temperature);
        item.setIcon(R.drawable.temp_forecast_icon);
        item.setTitle(getString(R.string.temperature_forecast_map));
        item.setItemId(8);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.forecast_map_pressure);
        item.setIcon(R.drawable.pressure_forecast_icon);
        item.setTitle(getString(R.string.pressure_forecast_map));
        item.setItemId(9);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.wind_map);
        item.setIcon(R.drawable.wind_map_icon);
        item.setTitle(getString(R.string.wind_map));
        item.setItemId(0);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.live_wind_graphic);
        item.setIcon(R.drawable.live_wind_icon);
        item.setTitle(getString(R.string.live_wind_map));
        item.setItemId(13);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.nowcast_map);
        item.setIcon(R.drawable.nowcast_icon);
        item.setTitle(getString(R.string.nowcast_map));
        item.setItemId(4);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.radar_map);
        item.setIcon(R.drawable.radar_map_icon);
        item.setTitle(getString(R.string.radar_map));
        item.setItemId(5);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.satellite_map);
        item.setIcon(R.drawable.satellite_map_icon);
        item.setTitle(getString(R.string.satellite_map));
        item.setItemId(6);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.sst_map);
        item.setIcon(R.drawable.sst_map_icon);
        item.setTitle(getString(R.string.sst_map));
        item.setItemId(7);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.wind_map);
        item.setIcon(R.drawable.favorites_map_icon);
        item.setTitle(getString(R.string.favorite_stations_map));
        item.setItemId(3);
        mItems.add(item);

        item = new MapTypeItem();
        item.setGraphic(R.drawable.nautical_charts_map);
        item.setIcon(R.drawable.nautical_charts_icon);
        item.setTitle(getString(R.string.nautical_map));
        item.setItemId(10);
        mItems.add(item);

        // The only entry with a literal title and no graphic or icon; clickListener handles its id
        // itself instead of passing it to setMode.
        item = new MapTypeItem();
        item.setTitle("Customize Map");
        item.setItemId(20);
        mItems.add(item);
    }

    /**
     * Views without a tag are ignored. The tag is the item's position in mItems: e.g. a tag of 2
     * picks the third entry added, the temperature forecast, and setMode receives id 8.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                MapTypeItem item = mItems.get((Integer) view.getTag());

                // 20: customize map
                if (item.getItemId() == 20) {
                    dismiss();
                    UniversalMapFragment parent = (UniversalMapFragment) getParentFragment();
                    parent.showCustomizeOptions();
                // 3: favorite stations map, requires sign-in
                } else if (item.getItemId() == 3) {
                    // Without a context, tapping favorites does nothing, since both the sign-in
                    // check and the alert need one.
                    if (getContext() != null) {
                        if (!RequestManager.getInstance(getContext()).isSignedIn()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.MembershipRequired);
                            builder.setMessage(R.string.NeedToBeSignedInAlerts);
                            builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Sign in closes the sheet and asks the parent for its sign-in
                                    // or upgrade screen; Cancel only closes the alert and leaves
                                    // the sheet open.
                                    dismiss();
                                    UniversalMapFragment parent = (UniversalMapFragment) getParentFragment();
                                    parent.showSignInUpgrade();
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // Signed-in users get the favorites mode applied directly.
                            UniversalMapFragment parent = (UniversalMapFragment) getParentFragment();
                            parent.setMode(item.getItemId());
                            dismiss();
                        }

                    }
                // 4: nowcast, 7: SST, 10: nautical charts, gated by membership level
                } else if (!sstAllowed && (item.getItemId() == 7
                        || item.getItemId() == 4
                        || item.getItemId() == 10)) {
                    // Reached only when sstAllowed is false and the id is 4, 7 or 10; it shows the
                    // same alert as signed-out favorites. Without a context the mode is applied
                    // without the alert.
                    if (getContext() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.MembershipRequired);
                        builder.setMessage(R.string.NeedToBeSignedInAlerts);
                        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismiss();
                                UniversalMapFragment parent = (UniversalMapFragment) getParentFragment();
                                parent.showSignInUpgrade();
                            }
                        });
                        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        UniversalMapFragment parent = (UniversalMapFragment) getParentFragment();
                        parent.setMode(item.getItemId());
                        dismiss();
                    }
                } else {
                    // All other ids go straight to setMode and close the sheet, including 4, 7 and
                    // 10 when sstAllowed is true.
                    UniversalMapFragment parent = (UniversalMapFragment) getParentFragment();
                    parent.setMode(item.getItemId());
                    dismiss();
                }
            }
        }
    };
}
