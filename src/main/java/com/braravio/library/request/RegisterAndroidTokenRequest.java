/*
 * Registers an Android token with the alert service and reports the outcome to a Handler.
 * doInBackground takes the API key, the session token and the Android token from the three
 * arguments, calls registerAndroidToken, and keeps the response's status code and message.
 * onPostExecute posts these as the message's what and obj.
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

public class RegisterAndroidTokenRequest extends AsyncTask<String, Void, String> {
	protected Context context;
	private Handler handler;

	private String apiKey = "";
	private String token = "";
	
	private int statusCode = 0;
	/**
	 * Stays empty if parsing fails, so the handler then receives -1 with an empty message.
	 */
	private String statusMessage = "";
	
	private static final String TAG_STATUS_CODE = "status_code";
	private static final String TAG_STATUS_MESSAGE = "status_message";
	
	public RegisterAndroidTokenRequest(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	@Override
    protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(String result) {
		Message msg = new Message();
		msg.what = statusCode;
		msg.obj = statusMessage;		
		handler.sendMessage(msg);
	}
	
	@Override
	protected String doInBackground(String... arg0) {
		apiKey = arg0[0];
		token = arg0[1];

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("android_token", arg0[2]);
				
		String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/alert/registerAndroidToken", apiKey, token, params);
		// Only the part before the first "?" is logged, so the token values in the query stay out
		// of the log.
		Log.d("RegisterAndroidToken", url.split("\\?", 2)[0]);
		
		try {
			JSONObject json = RequestUtilities.getJSONfromURL(url);
			// status_code and status_message are read from the top level, not from a nested
			// "status" object. On a parse failure the status code is set to -1.
			statusCode = json.getInt(TAG_STATUS_CODE);
			statusMessage = json.getString(TAG_STATUS_MESSAGE);
			
		} catch (JSONException e) {
			Log.e("RegisterAndroidToken", "Error parsing data " + e.toString());
			statusCode = -1;
		}

		// onPostExecute ignores this return value and reads the fields instead.
		return String.valueOf(statusCode);
	}

}
