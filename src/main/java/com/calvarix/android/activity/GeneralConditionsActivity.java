/*
 * Shows three text extras from the launching Intent (spotDate, spotOther and spotSpeed), separated
 * by blank lines, under a title taken from spotName.
 */
package com.calvarix.android.activity;

import android.os.Bundle;

import com.calvarix.android.R;
import com.calvarix.android.widgets.TypefacedTextView;

public class GeneralConditionsActivity extends CalvaRixActivity {

	private TypefacedTextView mData;

	@Override
	int getAppStateKey() {
		return 0;
	}

    @Override
    public void onCreate(Bundle bundle) {
            super.onCreate(bundle);

            setMarginToTitle();
            
            setContentView(R.layout.general_conditions_activity);
            
            // getExtras() is null when the Intent carries no extras, so callers must supply them.
            // A missing key gives null, which the concatenation below prints as "null".
            setTitle(getIntent().getExtras().getString("spotName"));
            
			mData = (TypefacedTextView) findViewById(R.id.date);

            String message = getIntent().getExtras().getString("spotDate") + "\n\n" + getIntent().getExtras().getString("spotOther") + "\n\n" + getIntent().getExtras().getString("spotSpeed");

            mData.setText(message);
            
            }
}
