/*
 * Requests the user's alerts and converts each JSON entry into an Alert, including its days,
 * directions, time window, trigger, wind thresholds and device IDs. The finished list is stored in
 * the static AllAlertsFragment.alertsList before the handler receives what = 1. A handler reacting
 * to that message therefore sees the new list. The method returns null, not the response.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.AllAlertsFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertRequest extends Request {
	
	private Handler mHandler;
	
	public AlertRequest(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}
	
	@Override
	public JSONObject doInBackground(UrlBuilder... params) {
		ArrayList<Alert> alertList = new ArrayList<Alert>();
		JSONArray alertObjects;
		try {
			JSONObject jsonObject = super.doInBackground(params);
			
			alertObjects = jsonObject.getJSONArray("alerts");
			Log.d("CalvaRix", alertObjects.toString(4));
			JSONObject a;
			for(int i=0;i<alertObjects.length();i++){
				a=alertObjects.getJSONObject(i);
				
				Alert newAlert=new Alert();
				
				newAlert.setAlertId(a.getInt("id"));
				newAlert.setActive(a.getBoolean("active"));
				
				JSONArray dayObjects;
				dayObjects=a.getJSONArray("days");
				ArrayList<Integer> dList=new ArrayList<Integer>();
				for(int j=0;j<dayObjects.length();j++)
				{	
					dList.add(dayObjects.getInt(j));
				}
				newAlert.setDays(dList);
				
				JSONArray dirObjects;
				dirObjects=a.getJSONArray("directions");
				ArrayList<Integer> dirList=new ArrayList<Integer>();
				for(int j=0;j<dirObjects.length();j++)
				{	
					dirList.add(dirObjects.getInt(j));
				}
				newAlert.setDirections(dirList);
				
				newAlert.setEnabled(a.getBoolean("enabled"));
				
				// Times are "HH:MM" strings: "18:30" gives hour 18 and minute 30. Anything after a
				// second colon is ignored.
				newAlert.setToTime(Integer.valueOf(a.getString("end_time").split(":")[0].toString()),Integer.valueOf(a.getString("end_time").split(":")[1].toString()));
						
				newAlert.setFromTime(Integer.valueOf(a.getString("start_time").split(":")[0].toString()),Integer.valueOf(a.getString("start_time").split(":")[1].toString()));
				newAlert.setFrequency(a.getInt("frequency"));
				
				// A trigger of "Average", in any case, becomes 1; every other value becomes 2.
				if(a.getString("trigger").equalsIgnoreCase("Average")){
					newAlert.setTrigger(1);
				}else{
					newAlert.setTrigger(2);
				}
				try {
					// Thresholds arrive as strings, are parsed as doubles and truncated, so "12.7"
					// becomes 12. A missing or unparsable maximum falls back to 9999 mph, and a
					// minimum falls back to 0 mph.
					newAlert.setWindMax((int)Double.valueOf(a.getString("max_threshold")).doubleValue(),"mph");
			    } catch (Exception e) {
			    	newAlert.setWindMax(9999,"mph");
			    }
				try {
					newAlert.setWindMin((int)Double.valueOf(a.getString("min_threshold")).doubleValue(),"mph");
			    } catch (Exception e) {
			    	newAlert.setWindMin(0,"mph");
			    }
				newAlert.setSpotId(a.getInt("spot_id"));
				newAlert.setAlertName(a.getString("spot_name"));
				
				JSONArray adObjects;
				adObjects=a.getJSONArray("alert_devices");
				ArrayList<Long> adList=new ArrayList<Long>();
				for(int j=0;j<adObjects.length();j++)
				{	
					// setAlertDeviceId is called once for each ID in the entry's "alert_devices"
					// array.
					newAlert.setAlertDeviceId(adObjects.getInt(j));
				}
				
				alertList.add(newAlert);
			}
			 
		 }catch(JSONException err){
			// A JSONException in any entry stops parsing. Alerts added before it stay in the list,
			// and the list is still published, possibly partial or empty.
			err.printStackTrace();
		 }
		
        AllAlertsFragment.alertsList = alertList;
        
        mHandler.sendEmptyMessage(1);
		
        return null;
	}
}
