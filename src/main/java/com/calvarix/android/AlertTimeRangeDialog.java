package com.calvarix.android;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

/**
 * Lets the user pick a start and end time of day and returns them as result extras. Each button
 * opens a 24-hour TimePickerDialog seeded with its current value, and the listener stores the
 * picked time in the matching fields and refreshes both labels. OK packs the four fields under the
 * same EXTRA_ keys that can preset them on input.
 */
public class AlertTimeRangeDialog extends Activity {

	public static final String EXTRA_FROM_HOUR = "fromHour";
	public static final String EXTRA_TO_HOUR = "toHour";
	public static final String EXTRA_FROM_MINUTE = "fromMinute";
	public static final String EXTRA_TO_MINUTE = "toMinute";

	/**
	 * The range defaults to 06:00 to 18:00 when the starting intent carries no extras.
	 */
	private int fromHour = 6;
	private int toHour = 18;

	private int fromMinute = 0;
	private int toMinute = 0;

	private Button fromButton;
	private Button toButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alert_time_range);

		// Can use Extras to preset the from and to fields if need be.
		if (this.getIntent().getExtras() != null) {
			// If any extras exist, each missing key reads as 0. Passing only the two hours
			// therefore leaves both minutes at 0.
			fromHour = this.getIntent().getExtras().getInt(EXTRA_FROM_HOUR);
			fromMinute = this.getIntent().getExtras().getInt(EXTRA_FROM_MINUTE);
			toHour = this.getIntent().getExtras().getInt(EXTRA_TO_HOUR);
			toMinute = this.getIntent().getExtras().getInt(EXTRA_TO_MINUTE);
		}

		// Leaving any way other than OK reports a cancelled result with no data.
		setResult(Activity.RESULT_CANCELED);

		fromButton = (Button) findViewById(R.id.AlertTimeRangeButtonFrom);
		fromButton.setOnClickListener(fromButtonOnClickListener);

		toButton = (Button) findViewById(R.id.AlertTimeRangeButtonTo);
		toButton.setOnClickListener(toButtonOnClickListener);

		View okButton = findViewById(R.id.AlertTimeRangeButtonOK);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_FROM_HOUR, fromHour);
				intent.putExtra(EXTRA_TO_HOUR, toHour);
				intent.putExtra(EXTRA_FROM_MINUTE, fromMinute);
				intent.putExtra(EXTRA_TO_MINUTE, toMinute);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// This must run after both buttons are found, since it writes to both.
		updateButtonText();
	}

	View.OnClickListener fromButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					fromHour = hourOfDay;
					fromMinute = minute;
					updateButtonText();
				}
			};

			TimePickerDialog timePicker = new TimePickerDialog(AlertTimeRangeDialog.this, onTimeSetListener, fromHour, fromMinute, true);
			timePicker.show();
		}
	};

	View.OnClickListener toButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					toHour = hourOfDay;
					toMinute = minute;
					updateButtonText();
				}
			};

			TimePickerDialog timePicker = new TimePickerDialog(AlertTimeRangeDialog.this, onTimeSetListener, toHour, toMinute, true);
			timePicker.show();
		}
	};

	void updateButtonText() {
		// Values are zero-padded to two digits, e.g. hour 6 and minute 5 show as 06:05. Nothing
		// checks that the start comes before the end.
		fromButton.setText(String.format("%02d:%02d", fromHour, fromMinute));
		toButton.setText(String.format("%02d:%02d", toHour, toMinute));
	}

}
