/*
 * Collects free-text feedback on a forecast. Submitting blank text shows a toast. Otherwise the
 * text is combined with the forecast and published-forecast ids from the launching intent into a
 * Feedback object, which RequestManager posts.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvarix.android.R;
import com.calvarix.android.data.Feedback;
import com.calvarix.android.request.RequestManager;

public class ForecastFeedbackActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast_feedback);
        mTitle.setText(R.string.feedback);
        final Button button = (Button) findViewById(R.id.submitFeedback);
        final EditText etFeedback = (EditText) findViewById(R.id.feedbackEditText);
    	button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty checks length only, so whitespace-only feedback is still
                // submitted.
                if (TextUtils.isEmpty(etFeedback.getText().toString())) {
                    Toast.makeText(getApplicationContext(), "Feedback is blank.", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = getIntent().getExtras();
                    // getInt returns 0 when an id extra is missing, but a launch with no extras at
                    // all would throw here.
                    int mForecastId = bundle.getInt("mForecastId");
                    int mPublishedForecastId = bundle.getInt("mPublishedForecastId");
                    Feedback feedback = new Feedback(mForecastId,mPublishedForecastId,etFeedback.getText().toString());
                    RequestManager.getInstance(ForecastFeedbackActivity.this).postFeedback(feedback);
                }
            }
        });
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}
