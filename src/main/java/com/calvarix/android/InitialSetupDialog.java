/*
 * Shows a setup window that picks wind speed, distance and temperature units, and it requires a
 * primary activity to be chosen first. The setup button opens PrimaryActivityDialog while no
 * primary_activity preference exists. Once one does, the button maps each spinner position to its
 * stored value, commits the three units and finishes. onWindowFocusChanged refreshes the activity
 * button label whenever the window regains focus, such as after that dialog closes. The back key
 * and outside touches are swallowed, so the window cannot be left another way.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;

public class InitialSetupDialog extends Activity {

	private Spinner mSpeedSpinner;
	private Spinner mDistanceSpinner;
	private Spinner mTemperatureSpinner;
	private Button paButton;
	
	/** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_NOT_TOUCH_MODAL together with FLAG_WATCH_OUTSIDE_TOUCH makes the window receive
        // ACTION_OUTSIDE events, which onTouchEvent then consumes.
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
        		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
        		WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        this.setContentView(R.layout.initial_setup_dialog);
        
        
        mSpeedSpinner = (Spinner) findViewById(R.id.InitialSetupSpeedSpinner);
        mDistanceSpinner = (Spinner) findViewById(R.id.InitialSetupDistanceSpinner);
        mTemperatureSpinner = (Spinner) findViewById(R.id.InitialSetupTemperatureSpinner);
        paButton = (Button) findViewById(R.id.InitialSetupActivityButton);
        
        // The activity button starts hidden, though onWindowFocusChanged still sets its label.
        paButton.setVisibility(Button.GONE);
        
        // Index 1 preselects the second entry of each spinner, so each entries list needs at least
        // two items.
        mSpeedSpinner.setSelection(1);
        mSpeedSpinner.setVerticalScrollBarEnabled(true);
        mDistanceSpinner.setSelection(1);
        mDistanceSpinner.setVerticalScrollBarEnabled(true);
        mTemperatureSpinner.setSelection(1);
        mTemperatureSpinner.setVerticalScrollBarEnabled(true);
    }
    
    public void setupButtonClicked(View v) {
    	// Without a stored primary activity nothing is saved and the window stays open while the
    	// dialog is shown instead.
    	if (!(PreferenceManager.getDefaultSharedPreferences(this).getString("primary_activity", null) != null)) {
    		PrimaryActivityDialog primaryActivityDialog;
			primaryActivityDialog = new PrimaryActivityDialog();
			primaryActivityDialog.show(this);
    	} else { 
    		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();	   		
    		// The spinner position indexes the matching values array, so each values array must
    		// list its entries in the same order the spinner shows them.
    		ed.putString("wind_speed_unit", getResources().getStringArray(R.array.PrefWindSpeedUnitsValues)[mSpeedSpinner.getSelectedItemPosition()]);
    		ed.putString("distance_unit", getResources().getStringArray(R.array.PrefDistanceUnitsValues)[mDistanceSpinner.getSelectedItemPosition()]);
    		ed.putString("temperature_unit", getResources().getStringArray(R.array.PrefTemperatureUnitsValues)[mTemperatureSpinner.getSelectedItemPosition()]);
    		
    		if (!(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("primary_activity", null) != null)) {
				ed.putString("primary_activity", "Kite");
				
    		}
    		// commit writes synchronously, so the units are stored before finish closes the
    		// window.
    		ed.commit();
    	
    		finish();
    	}
    	    	
    }
    
    public void activityButtonClicked(View v) {
		PrimaryActivityDialog primaryActivityDialog;
		primaryActivityDialog = new PrimaryActivityDialog();
		primaryActivityDialog.show(this);
    }
        
    protected void onStart(Bundle savedInstanceState) {
    	Log.d("CalvaRix","dialog resumed!");
    }
    
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.d("CalvaRix","onWindowsFocusChanged!");
    	if (!(PreferenceManager.getDefaultSharedPreferences(this).getString("primary_activity", null) != null)) {
    		paButton.setText("Primary Activity:  Please Select");
    	} else { 
    		paButton.setText("Primary Activity:  "+PreferenceManager.getDefaultSharedPreferences(this).getString("primary_activity","Please Select"));
    	}
    }
 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
	    // Returning true swallows the back key, so the window cannot be dismissed before setup
	    // completes.
	    if(keyCode == KeyEvent.KEYCODE_BACK) 
	    { 
	        return true; 
	    } 
	    return super.onKeyDown(keyCode, event); 
	} 

    public boolean onTouchEvent(MotionEvent event) 
    {   
        if(MotionEvent.ACTION_OUTSIDE == event.getAction()) 
        { 
            return true; 
        } 
        return super.onTouchEvent(event); 
    }
    
}
