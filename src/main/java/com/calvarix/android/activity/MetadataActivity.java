/*
 * Shows a metadata text for one spot. The screen title comes from the "spotName" extra, and the
 * metadata_top string is formatted with the "spotSourceMessage" extra and the saved wind speed
 * unit.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calvarix.android.R;
import com.calvarix.android.widgets.TypefacedTextView;

public class MetadataActivity extends CalvaRixActivity {
	
	private TypefacedTextView mMetadata;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metadata_activity);
		setMarginToTitle();
		
		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getString("spotName"));
		
		mMetadata = (TypefacedTextView) findViewById(R.id.metadata);
		
		String metaDataString = getResources().getString(R.string.metadata_top);
		String spotSource = getIntent().getExtras().getString("spotSourceMessage");
		
		// Falls back to "kph" when no unit preference has been saved.
		String wind_speed_units = PreferenceManager.getDefaultSharedPreferences(this).
				getString("wind_speed_unit", "kph");
		
		// The metadata_top format string receives the spot source first and the unit second, so
		// its placeholders must follow that order.
		mMetadata.setText(String.format(metaDataString, spotSource, wind_speed_units));
	}

	@Override
	int getAppStateKey() {
		return 0;
	}
}
