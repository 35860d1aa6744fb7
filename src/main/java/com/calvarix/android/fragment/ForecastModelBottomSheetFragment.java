/*
 * Bottom sheet that lists forecast models from the parent UniversalMapFragment's settings, split
 * into regular and premium lists for ForecastModelAdapter. It opens half expanded with a
 * transparent container. Tapping a model saves the row's tag as the last forecast id, forces a
 * refresh and dismisses the sheet. onDismiss then makes the parent update its map type and resume
 * its flow. Every call casts getParentFragment, so the sheet must be shown as a child of
 * UniversalMapFragment.
 */
package com.calvarix.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.braravio.library.data.Models;
import com.calvarix.android.ForecastModelAdapter;
import com.calvarix.android.R;

import java.util.ArrayList;

public class ForecastModelBottomSheetFragment extends BottomSheetDialogFragment {

    ArrayList<Models> premiumArray;
    ArrayList<Models> regularArray;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The content view's parent is the sheet container; clearing its tint and background lets
        // the layout's own shape show through.
        View bottomSheet = (View)view.getParent();
        bottomSheet.setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        bottomSheet.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetBehavior behavior = dialog.getBehavior();
            // The state is set in the show listener so that it takes effect once the dialog is on
            // screen.
            behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forecast_model_view, null);
        ImageView close_x = view.findViewById(R.id.close_x);
        close_x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ArrayList<Models> modelArray = ((UniversalMapFragment)getParentFragment()).mSettings.getForecastModelObjects();
        premiumArray = new ArrayList<Models>();
        regularArray = new ArrayList<Models>();
        // A null model list leaves both lists empty, and the adapter then shows nothing.
        if (modelArray != null) {
            for (int i = 0; i < modelArray.size(); i++) {
                final Models model = modelArray.get(i);
                // Each model goes into exactly one list, and source order is kept within each
                // list.
                if (model.getIsPremium()) {
                    premiumArray.add(model);
                } else {
                    regularArray.add(model);
                }
            }
        }

        RecyclerView modelRecyclerView = view.findViewById(R.id.forecast_model_list_view);

        // Regular models are passed before premium ones, and all rows share modelClick.
        ForecastModelAdapter adapter = new ForecastModelAdapter(requireContext(), regularArray, premiumArray, modelClick);
        modelRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        modelRecyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs on every dismissal, whether by the close button, a model tap or a swipe,
        // so the parent map always refreshes its type.
        UniversalMapFragment mapFrag = (UniversalMapFragment)getParentFragment();
        mapFrag.updateMapType();
        mapFrag.resumeFlowIfNeeded();
    }

    /**
     * Each row's tag must be a String forecast id for the cast to succeed.
     */
    View.OnClickListener modelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((UniversalMapFragment)getParentFragment()).mSettings.setLastForecastId((String)view.getTag());
            ((UniversalMapFragment)getParentFragment()).forceFMRefresh();
            // Dismissing after forceFMRefresh leads to onDismiss, which then calls updateMapType
            // and resumeFlowIfNeeded.
            dismiss();
        }
    };
}
