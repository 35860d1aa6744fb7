/*
 * Requests the "alert_devices" list and copies the fields of entries typed "Android", ignoring
 * case, into one AlertDevice. That device is always sent to the handler as message.obj, and the
 * method returns null rather than the response. If no entry matches, or parsing fails first, the
 * handler receives a device with none of these fields set here.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvarix.android.data.AlertDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDevicesRequest extends Request {
	
	private Handler mHandler;
	
	public AlertDevicesRequest(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}
	
	@Override
	public JSONObject doInBackground(UrlBuilder... params) {
		JSONArray deviceObjects;
		
		ArrayList<AlertDevice> tmpDeviceList=new ArrayList<AlertDevice>();
		// A single instance is reused across the loop, so when two Android entries exist, the
		// second overwrites the first.
		AlertDevice device=new AlertDevice();
		
		try{
			Log.d("Alerts",params[0].getURI().getPath());
			
			JSONObject jsonObject = super.doInBackground(params);
			
			deviceObjects = jsonObject.getJSONArray("alert_devices");
			Log.d("Alerts",deviceObjects.toString(4));
			JSONObject deviceA;
			Log.d("Alerts", "AlertDeviceRequest-1");
			for(int i=0;i<deviceObjects.length();i++){
				deviceA=deviceObjects.getJSONObject(i);
				Log.d("Alerts", "AlertDeviceRequest-2");
				
				String deviceType=deviceA.getString("type");
				Log.d("Alerts", deviceType);
				// Entries of any other type are skipped and leave the device untouched.
				if(deviceType.equalsIgnoreCase("Android")){
					Log.d("Alerts", "AlertDeviceRequest-Android");
					
					
					Log.d("Alerts","Device ID: "+String.valueOf(deviceA.getInt("id")));
					device.setID(deviceA.getInt("id"));
	                device.setAddress(deviceA.getString("address"));
	                device.setName(deviceA.getString("name"));
	                device.setAlertsEnabled(deviceA.getBoolean("alerts_enabled"));
	                device.setMaxMessageCount(deviceA.getInt("max_message_count"));
	                device.setMemberLevelMaxMessageCount(deviceA.getInt("member_level_max_message_count"));
	                device.setMessageCount(deviceA.getInt("message_count"));
	                // Every matched device gets the fixed type value 5, whatever the server sent.
	                device.setType(5);
				}
			}
						 
		 }catch(JSONException err){
			// A JSONException ends the loop at once; fields already set stay on the device, and
			// the message below is still sent.
			err.printStackTrace();
		 }
		
		
		
		Message message = new Message();
        message.obj = device;
        mHandler.sendMessage(message);
        
		
        return null;
	}
}
