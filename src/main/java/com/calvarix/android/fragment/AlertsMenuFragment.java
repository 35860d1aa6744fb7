/*
 * Alerts menu screen that sets up the action bar with the Alerts title and wires two choices. Both
 * the active-alerts button and its surrounding row open ActiveAlertsFragment, and both the edit
 * button and its row open AllAlertsFragment. Each opens through replaceFragment.
 */
package com.calvarix.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvarix.android.R;
import com.calvarix.android.widgets.TypefacedButton;

public class AlertsMenuFragment extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_alerts_menu, container, false);

		// Hides the search, filler and location controls with INVISIBLE, not GONE, so they still
		// take up action-bar space.
		actionBarHolder.btnMenu.setVisibility(View.VISIBLE);
		actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
		actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
		actionBarHolder.btnLocation.setVisibility(View.INVISIBLE);
		actionBarHolder.title.setText(R.string.Alerts);
		actionBarHolder.title.setVisibility(View.VISIBLE);
		
		LinearLayout activeAlerts = (LinearLayout) v.findViewById(R.id.active_alerts);
		LinearLayout editAlerts = (LinearLayout) v.findViewById(R.id.edit_alerts);
		// The casts to TypefacedButton need these ids to be TypefacedButton instances in the
		// layout, or a ClassCastException is thrown.
		Button activeAlertsButton = (TypefacedButton) v.findViewById(R.id.active_alerts_button);
		Button editAlertsButton = (TypefacedButton) v.findViewById(R.id.edit_alerts_button);
		
		activeAlertsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(new ActiveAlertsFragment());
			}
		});
		
		editAlertsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(new AllAlertsFragment());
			}
		});
		
		// The whole row is clickable too, giving a larger target with the same destination as its
		// button.
		activeAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(new ActiveAlertsFragment());
			}
		});
		
		editAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceFragment(new AllAlertsFragment());
			}
		});
		return v;
	}

}
