/*
 * Bottom sheet that lists the profiles of the parent UniversalMapFragment and switches the user to
 * the one tapped. onCreateView reads the profiles from the parent's mSettings and passes them,
 * with a shared click listener, to MapProfilesAdapter. A tap changes the active profile, stores
 * its name in a static field of the parent class, asks the parent to rerun its last search and
 * dismisses the sheet. Every path casts getParentFragment to UniversalMapFragment, so the sheet
 * must be shown as a child of that fragment.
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
import com.braravio.library.data.Profile;
import com.calvarix.android.MapProfilesAdapter;
import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;

import java.util.ArrayList;

public class ProfilesBottomSheetFragment extends BottomSheetDialogFragment {
    ArrayList<Profile> profiles;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Each time the dialog is shown, the sheet starts half expanded instead of at its default
        // state.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            BottomSheetBehavior behavior = d.getBehavior();
            behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The sheet's container is the inflated view's parent. Clearing its tint and background
        // makes it transparent, so only the layout's own background is visible.
        View parent = (View) view.getParent();
        parent.setBackgroundTintMode(PorterDuff.Mode.CLEAR);
        parent.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params of the root element are not applied.
        View view = inflater.inflate(R.layout.map_profiles_list_view, null);
        ImageView fillerView = view.findViewById(R.id.close_x);
        fillerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The adapter and modelClick share this same list, so row positions index straight into
        // it.
        profiles = ((UniversalMapFragment)getParentFragment()).mSettings.getProfiles();

        RecyclerView recycler = view.findViewById(R.id.map_profiles_recycler);
        MapProfilesAdapter adapter = new MapProfilesAdapter(requireContext(), profiles, modelClick);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        return view;
    }

    View.OnClickListener modelClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each row's tag must hold its Integer position in profiles; a missing or non-Integer
            // tag makes this cast fail.
            Profile p = profiles.get((Integer)view.getTag());
            // changeProfileTo receives the parent's activity and the chosen profile's id.
            RequestManager.getInstance(((UniversalMapFragment)getParentFragment()).getActivity()).getUser().changeProfileTo(((UniversalMapFragment)getParentFragment()).getActivity(), p.getProfileID());
            UniversalMapFragment.activeProfileName = p.getName();
            ((UniversalMapFragment)getParentFragment()).refreshLastSearch();
            dismiss();
        }
    };

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Runs on every dismissal, whether from the close button, a profile tap or any other way.
        // The parent therefore refreshes its map type in all cases.
        super.onDismiss(dialog);
        ((UniversalMapFragment)getParentFragment()).updateMapType();
    }
}
