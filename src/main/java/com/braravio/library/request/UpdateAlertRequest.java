/*
 * Sends changed alert settings to the update-alert endpoint off the UI thread and hands the
 * server's status to a Handler. doInBackground copies ten positional params into query parameters,
 * builds the address with UrlBuilderLib, and reads status_code and status_message from the JSON
 * reply into fields. onPostExecute, on the UI thread, posts them as the Message's what and obj.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAlertRequest extends AsyncTask<String, Void, String> {

	// 	 Private Variables
	protected Context context;
	private Handler handler;
	private String token = "";
	private int statusCode = 0;
	private String statusMessage = "";
	private String apiKey = "";
	
    // JSON node names
	private static final String TAG_STATUS_CODE = "status_code";
	private static final String TAG_STATUS_MESSAGE = "status_message";
	
	// Constructor
	public UpdateAlertRequest(Context context, Handler handler) {
		
		this.context = context;
		this.handler = handler;
		
	}
	
	protected void onPostExecute(String result) {
		
		Message msg = new Message();
		msg.what = statusCode;
		msg.obj = statusMessage;
		handler.sendMessage(msg);		
		
	}

	protected void onPreExecute(){}

	protected String doInBackground(String... params) {
		
		//	Initialize variables
		String urlParameterList = "";
		// Alert values start at index 3, so callers must pass at least thirteen params: the api
		// key at 0, the token at 1 and the ten alert values at 3 to 12. Fewer params throws
		// ArrayIndexOutOfBoundsException here in the background thread.
		int argoffset = 3;
		
		apiKey = params[0];
		token = params[1];
		
		// Add parameters
		HashMap<String, String> urlParameterMap = new HashMap<String, String>();
		urlParameterMap.put("alert_id", params[argoffset]);
		urlParameterMap.put("max_threshold", params[argoffset + 1]);
		urlParameterMap.put("min_threshold", params[argoffset + 2]);
		urlParameterMap.put("start_time", params[argoffset + 3]);
		urlParameterMap.put("end_time", params[argoffset + 4]);
		urlParameterMap.put("frequency", params[argoffset + 5]);
		urlParameterMap.put("trigger", params[argoffset + 6]);
		urlParameterMap.put("directions", params[argoffset + 7]);
		urlParameterMap.put("days", params[argoffset + 8]);
		urlParameterMap.put("alert_devices", params[argoffset + 9]);
		
		// Get URL
		urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_UPDATE_ALERT, apiKey, token, urlParameterMap);
		// Log only the address without the query, which carries the api key and token
		Log.d("UpdateAlertRequest", urlParameterList.split("\\?")[0]);
		
		try {
			
			JSONObject json = RequestUtilities.getJSONfromURL(urlParameterList);

	        // Getting status values
			statusCode = json.getInt(TAG_STATUS_CODE);
			statusMessage = json.getString(TAG_STATUS_MESSAGE);

		}
		catch (JSONException e) {
			Log.e("UpdateAlertRequest", "Error parsing data " + e.toString());
		}		
			
		return String.valueOf(statusCode);
		
	}			
	
}
