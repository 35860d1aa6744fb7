/*
 * Shows a single-choice picker of primary-activity names taken from a string-array resource, with
 * the saved choice checked, and saves the tapped name under PRIMARY_ACTIVITY. show first builds
 * the name list that the click handler later indexes, then builds and shows the dialog. Cancel
 * closes it without writing anything.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class PrimaryActivityDialog {
	private static ProgressDialog mProgressDialog;
	private AlertDialog mActivityPicker;
	/**
	 * Filled in the same order as the resource array, so the index passed to the click listener
	 * maps straight to the name to save.
	 */
	private ArrayList<String> mActivities;

	public void show(Activity act) {

		requestActivities(act);
	}

	private void requestActivities(Activity act) {

		mActivities = new ArrayList<String>();

		CharSequence[] activities = act.getResources().getTextArray(R.array.PrimaryActivityItems);
		for (int i = 0; i < activities.length; i++) {
			mActivities.add(activities[i].toString());
		}

		setupActivityPickerDialog(act, activities);
	}

	private void setupActivityPickerDialog( final Activity c, CharSequence[] items) {

		View customTitle = View.inflate(c, R.layout.view_title_subtitle, null);
		TextView title = (TextView) customTitle.findViewById(R.id.title);
		TextView subtitle = (TextView) customTitle.findViewById(R.id.subtitle);
		title.setText(R.string.PrimaryActivity);
		subtitle.setText(R.string.DoYouPrimarily);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String activity = prefs.getString(Preferences.PRIMARY_ACTIVITY, null);
		// -1 tells setSingleChoiceItems to check nothing. That happens when no value is stored or
		// when the stored name is not among the resource items.
		int selectedValue = -1;
		if(activity != null && mActivities.contains(activity)) {
			selectedValue = mActivities.indexOf(activity);
		}

		AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(c);
		pickerBuilder.setCustomTitle(customTitle);
		pickerBuilder.setSingleChoiceItems(items, selectedValue,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						SharedPreferences.Editor edt = prefs.edit();
						edt.putString(Preferences.PRIMARY_ACTIVITY, mActivities.get(item));
						// commit writes synchronously, so the choice is on disk before the dialog
						// closes.
						edt.commit();

						dialog.dismiss();
					}
				});

		pickerBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
			}
		});

		mActivityPicker = pickerBuilder.create();
		mActivityPicker.show();
	}
}
