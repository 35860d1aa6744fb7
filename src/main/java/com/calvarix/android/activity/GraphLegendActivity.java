/*
 * Shows the graph legend screen. The left title-bar button resets the saved search state and then
 * closes the screen.
 */
package com.calvarix.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.calvarix.android.R;

public class GraphLegendActivity extends CalvaRixActivity {

	@Override
	int getAppStateKey() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setMarginToTitle();
		setContentView(R.layout.graph_legend);
		setTitle("Legend");
		
		mBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GraphLegendActivity.this);
				SharedPreferences.Editor spe = sp.edit();
				// Stores the literal text "null" rather than removing the key, and records HOME as
				// the last state; commit writes both synchronously before finish.
				spe.putString("search_parameter_spotid", "null");
				spe.putString("last_state", "HOME");
				spe.commit();
				finish();
			}
		});
	}

}
