/*
 * Sends a device's push token to the unregister endpoint off the UI thread and reports the
 * server's reply to a Handler. doInBackground builds the address through UrlBuilderLib, fetches
 * JSON with RequestUtilities, and stores status_code and status_message in fields. onPostExecute
 * then runs on the UI thread and posts them as the what and obj of one Message.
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

public class UnregisterAndroidTokenRequest extends AsyncTask<String, Void, String> {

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
	public UnregisterAndroidTokenRequest(Context context, Handler handler) {
		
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
		int argoffset = 2;
		
		// Expects at least three params: the api key, the session token and, at index 2, the token
		// to unregister.
		apiKey = params[0];
		token = params[1];
		
		// Add parameters
		HashMap<String, String> urlParameterMap = new HashMap<String, String>();
		urlParameterMap.put("android_token", params[argoffset]);
		
		// Get URL
		urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_UNREGISTER_DEVICE, apiKey, token, urlParameterMap);
		// Log only the address without the query, which carries the api key and token
		Log.d("RegisterAndroidToken", urlParameterList.split("\\?")[0]);
		
		try {
			
			JSONObject json = RequestUtilities.getJSONfromURL(urlParameterList);

	        // Getting status values
			statusCode = json.getInt(TAG_STATUS_CODE);
			statusMessage = json.getString(TAG_STATUS_MESSAGE);

		}
		catch (JSONException e) {
			Log.e("RegisterAndroidToken", "Error parsing data " + e.toString());
		}		
			
		return String.valueOf(statusCode);
		
	}			
	
}
