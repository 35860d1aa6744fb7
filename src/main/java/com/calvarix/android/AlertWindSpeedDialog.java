package com.calvarix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user choose a minimum and maximum wind speed and whether the alert fires on average
 * wind or on gusts. Two single-choice lists show the same generated range of speeds in the user's
 * unit, and the max list has an extra Any row at index 0. Row clicks update minValue or maxValue,
 * move the highlight through that list's adapter and refresh the summary text. OK returns both
 * values and the trigger type. Saved instance state overrides the intent extras after a recreate.
 */
public class AlertWindSpeedDialog extends Activity {

	public static final String EXTRA_MIN_VALUE = "alertMinThreshold";
	public static final String EXTRA_MAX_VALUE = "alertMaxThreshold";
	public static final String EXTRA_AVG_TRIGGER = "alertTrigger";

	public static final int RESULT_CODE = 0;
	public static final String RESULT_MINIMUM = "min";
	public static final String RESULT_MAXIMUM = "max";
	public static final String RESULT_TYPE = "type";
	/**
	 * ANY is a sentinel meaning no upper limit. It is the same value 9999 that AllAlertsAdapter
	 * shows as "any".
	 */
	public static final int ANY = 9999;

	private int minValue;
	private int maxValue;

	private ArrayList<String> minimumList;
	private ArrayList<String> maximumList;

	private ListView mListViewMin;
	private ListView mListViewMax;

	private AlertWindSpeedDialogAdapter mAdapterMin;
	private AlertWindSpeedDialogAdapter mAdapterMax;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_wind_speed);

		// Can use Extras to preset the thresholds if need be.
		if (this.getIntent().getExtras() != null) {
			// A missing key reads as 0.
			minValue = this.getIntent().getExtras().getInt(EXTRA_MIN_VALUE);
			maxValue = this.getIntent().getExtras().getInt(EXTRA_MAX_VALUE);
		}

		if (savedInstanceState != null) {
			minValue = savedInstanceState.getInt("minValue");
			maxValue = savedInstanceState.getInt("maxValue");
		}

		// RESULT_CODE is 0, the same as Activity.RESULT_CANCELED, so leaving without OK reports a
		// cancel.
		setResult(RESULT_CODE);

		mListViewMin = (ListView) findViewById(R.id.AlertWindSpeedList);
		mListViewMax = (ListView) findViewById(R.id.AlertWindSpeedList2);

		mListViewMin.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// In the min list the row index equals the speed value, because the list starts at 0 and
		// steps by one unit.
		mAdapterMin = new AlertWindSpeedDialogAdapter(this, R.layout.wind_speed_list_item, generateMinimumSpeedList());
		mListViewMin.setAdapter(mAdapterMin);

		mListViewMax.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapterMax = new AlertWindSpeedDialogAdapter(this, R.layout.wind_speed_list_item, generateMaximumSpeedList());
		mListViewMax.setAdapter(mAdapterMax);
		
		mListViewMin.setOnItemClickListener(mOnMinimumItemClickListener);
		mListViewMax.setOnItemClickListener(mOnMaximumItemClickListener);

		View okButton = findViewById(R.id.AlertWindSpeedButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (maxValue != ANY) {
					intent.putExtra(EXTRA_MAX_VALUE, maxValue);
				} else {
					intent.putExtra(EXTRA_MAX_VALUE, maxValue);
				}
				intent.putExtra(EXTRA_MIN_VALUE, minValue);

				// The trigger is 1 for average and 2 otherwise. AllAlertsAdapter shows "average"
				// only for 1.
				if (((RadioButton) findViewById(R.id.AlertWindSpeedRadioAvg)).isChecked()) {
					intent.putExtra(EXTRA_AVG_TRIGGER, 1);					
				} else {
					intent.putExtra(EXTRA_AVG_TRIGGER, 2);										
				}
				
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		updateSpeedText();

		// The max row is the value plus one because of the Any row, e.g. maxValue 10 selects row
		// 11, and ANY selects row 0. The list children may not be laid out yet, so the view can be
		// null. The adapter still records the position and highlights that row when getView draws
		// it.
		if (null == savedInstanceState) {
			setSelectedRowMin(minValue);
			setSelectedRowMax(maxValue == ANY ? 0 : maxValue + 1);
		} else {
			setSelectedRowMin(minValue);
			setSelectedRowMax(maxValue == ANY ? 0 : maxValue + 1);
		}
		
		mListViewMin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	//Keep the parent from intercepting the list's touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event to the list's own scrolling and click handling.
                return false;
            }
        });
		mListViewMin.setSelector(R.drawable.listselector);
		
		mListViewMax.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	//Keep the parent from intercepting the list's touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
		mListViewMax.setSelector(R.drawable.listselector);		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys match the ones read back in onCreate.
		outState.putInt("minValue", minValue);
		outState.putInt("maxValue", maxValue);

	}

	/**
	 * Builds one entry per whole unit, from 0 up to the 45 mph cap converted into the preferred
	 * unit. Index i therefore reads as "i <unit>". The unit preference defaults to "kph".
	 */
	private ArrayList<String> generateSpeedList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String windSpeedUnits = prefs.getString("wind_speed_unit", "kph");
		int maxinumSpeed = 45;

		maxinumSpeed = Util.convertSpeed(Util.MILES_PER_HOUR, windSpeedUnits, maxinumSpeed);

		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i <= maxinumSpeed; i++) {
			values.add(String.format("%d %s", i, Util.prettySpeed(windSpeedUnits)));
		}

		return values;
	}

	private ArrayList<String> generateMinimumSpeedList() {
		minimumList = generateSpeedList();
		return minimumList;
	}

	private ArrayList<String> generateMaximumSpeedList() {
		// A fresh speed list is built, then Any is inserted at index 0, which shifts each speed to
		// row value + 1.
		maximumList = generateMinimumSpeedList();
		maximumList.add(0, getString(R.string.Any));

		return maximumList;
	}

	void updateSpeedText() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String windSpeedUnits = prefs.getString("wind_speed_unit", "kph");

		TextView minimum = (TextView) findViewById(R.id.AlertMinimumText);
		TextView maximum = (TextView) findViewById(R.id.AlertMaximumText);
		
		minimum.setText(String.format("%d %s", minValue, Util.prettySpeed(windSpeedUnits)));

		if (maxValue == ANY) {
			maximum.setText(getString(R.string.Any));
		} else {
			// A finite maximum uses the same "value unit" format as the minimum.
			maximum.setText(String.format("%d %s", maxValue, Util.prettySpeed(windSpeedUnits)));
		}
	}
	
	public void setSelectedRowMin(int selectedRow) {
        // if listview is not set up yet
        if (mListViewMin == null)
            return;

        // getChildAt indexes only the visible children, so the adapter position is offset by the
        // first visible position. A row that is off screen yields null, and the adapter then only
        // remembers the position.
        int row = selectedRow - mListViewMin.getFirstVisiblePosition();
        View view = mListViewMin.getChildAt(row);

        mAdapterMin.setCurrentHighlidedView(view, selectedRow);
    }
	
	public void setSelectedRowMax(int selectedRow) {
        // if listview is not set up yet
        if (mListViewMax == null)
            return;

        int row = selectedRow - mListViewMax.getFirstVisiblePosition();
        View view = mListViewMax.getChildAt(row);

        mAdapterMax.setCurrentHighlidedView(view, selectedRow);
    }
	
	AdapterView.OnItemClickListener mOnMinimumItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setSelectedRowMin(position);
			minValue = position;
			updateSpeedText();
		}
	};
	
	AdapterView.OnItemClickListener mOnMaximumItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setSelectedRowMax(position);
			// Any is detected by matching the row text against the Any string, ignoring case. Any
			// other row maps back to its speed, e.g. row 5 becomes 4.
			if (maximumList.get(position).equalsIgnoreCase(getString(R.string.Any))) {
				maxValue = ANY;
			} else {
				//first value is Any so subtract it out.
				maxValue = position - 1;
			}
			updateSpeedText();			
		}
	};
}
