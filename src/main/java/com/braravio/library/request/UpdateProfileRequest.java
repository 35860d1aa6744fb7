/*
 * Renames a profile through the update-profile endpoint off the UI thread and reports the outcome
 * to a Handler. doInBackground builds the address with UrlBuilderLib, fetches JSON through
 * RequestUtilities, and keeps status_code and status_message in fields. onPostExecute, on the UI
 * thread, posts those fields as the Message's what and obj.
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

public class UpdateProfileRequest extends AsyncTask<String, Void, String> {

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
	public UpdateProfileRequest(Context context, Handler handler) {
		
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
		// Profile values start at index 3: callers pass the api key at 0, the token at 1, the
		// profile id at 3 and the new name at 4.
		int argoffset = 3;
		
		apiKey = params[0];
		token = params[1];
		
		// Add parameters
		HashMap<String, String> urlParameterMap = new HashMap<String, String>();
		urlParameterMap.put("profile_id", params[argoffset]);
		urlParameterMap.put("name", params[argoffset + 1]);
		
		// Get URL
		urlParameterList = UrlBuilderLib.getInstance().getUrl(context, UrlBuilderLib.PATH_UPDATE_PROFILE, apiKey, token, urlParameterMap);
		// Log only the address without the query, which carries the api key and token
		Log.d("UpdateProfileRequest", urlParameterList.split("\\?")[0]);
		
		try {
			
			JSONObject json = RequestUtilities.getJSONfromURL(urlParameterList);

	        // Getting status values
			statusCode = json.getInt(TAG_STATUS_CODE);
			statusMessage = json.getString(TAG_STATUS_MESSAGE);

		}
		catch (JSONException e) {
			Log.e("UpdateProfileRequest", "Error parsing data " + e.toString());
		}		
			
		return String.valueOf(statusCode);
		
	}			
	
}
