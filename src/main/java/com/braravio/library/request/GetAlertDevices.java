/*
 * Looks up this device's alert-device id on a background thread and hands it to a Handler.
 * doInBackground reads the status code and scans the alert_devices list for Android entries.
 * onPostExecute packs a tag string and the found id into a list sent as the message's obj.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlertDevices extends AsyncTask<String, Void, String>{
	
	private String token = "";
    private int statusCode = 0;
    private String apiKey = "";
    private int deviceId = 0;
    
    /**
     * Static, so every GetAlertDevices shares this one list: each completion clears and refills it
     * and sends the same list object.
     */
    private static List resultObject = new ArrayList();
    
	private static final String TAG_STATUS = "status";
	private static final String TAG_STATUS_CODE ="status_code";
	
	protected Context context;
    private Handler handler;

    public GetAlertDevices(Context context, Handler h) {
        this.context = context;
        handler = h;
    }

    @Override
    protected void onPreExecute() {

    }

	@Override
	protected void onPostExecute(String result) {
		
		Message m = new Message();
        m.what = statusCode;
        resultObject.clear();
        resultObject.add("GetAlertDevicesRequest");
        // The list is [tag, id]; the id is 0 when no Android entry was found or parsing failed
        // first.
        resultObject.add(deviceId);
        m.obj = resultObject;
        handler.sendMessage(m);
		
	}

	@Override
	protected String doInBackground(String... params) {
		apiKey = params[0];
		token = params[1];
		
        HashMap<String, String> args = null;

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/alert/getAlertDevices", apiKey, token, args);
        Log.d("GetAlertDevicesRequest", url.split("\\?", 2)[0]);

        try {
            // get JSON Object
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            statusCode = json.getJSONObject(TAG_STATUS).getInt(TAG_STATUS_CODE);
            
            JSONArray alerts = json.getJSONArray("alert_devices");
            for (int i = 0; i < alerts.length(); i++) {
            	JSONObject c = alerts.getJSONObject(i);
            	// The type matches Android case-insensitively, and a later match overwrites an
            	// earlier one: for types iOS id 5, Android id 7, android id 9 the result is 9. A
            	// missing type or id throws and ends the scan, keeping any id already found.
            	if(c.getString("type").equalsIgnoreCase("Android")){
            		Log.d("AlertDeviceRequest", "Device ID: " + c.getInt("id"));
            		deviceId = c.getInt("id");
            	}
            }
        }
        catch (JSONException e) {
            Log.e("GetAlertDeviceRequest", "Error parsing data " + e.toString());
        }

        return String.valueOf(statusCode);
	}
}
