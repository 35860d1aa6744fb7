/*
 * Runs one remove-spot-from-profile call off the main thread and reports the server's answer to a
 * Handler. doInBackground builds the URL, fetches and parses the JSON, and stores the result in
 * the statusCode and statusMessage fields. onPostExecute, which AsyncTask runs after it, reads
 * those fields into a Message.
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

public class RemoveSpotFromProfileRequest extends AsyncTask<String, Void, String> {

	private static final String TAG_STATUS_CODE = "status_code";
	private static final String TAG_STATUS_MESSAGE = "status_message";

	
	protected Context context;
	private String token = "";
	private int statusCode = 0;
	private String statusMessage = "";
	private String apiKey = "";

	private Handler handler;

	/**
	 * A task to remove a spot from a profile on our server. The result is
	 * sent to the handler as status code and status message.
	 * 
	 * @param context
	 * @param handler
	 */
	public RemoveSpotFromProfileRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(String result) {

		// The handler gets the status code in what and the message text in obj; the result
		// argument is not read.
		Message m = new Message();
		m.what = statusCode;
		m.obj = statusMessage;
		handler.sendMessage(m);
		
	}

	@Override
	protected String doInBackground(String... params) {

		// Arguments are positional: apiKey, token, then profile id at index 3 and spot id at index
		// 4; index 2, where RequestManager puts the request type code, is not read here.
		apiKey = params[0];
		token = params[1];

		
		HashMap<String, String> query = new HashMap<String, String>();

		query.put("profile_id", params[3]);
		query.put("spot_id", params[4]);


		
		String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/profile/removeSpotFromProfile", apiKey, token, query);
		
		
		// Only the part before '?' is logged, so the query string is left out of the log.
		Log.d("RemoveSpotFromProfileRequest", url.split("\\?", 2)[0]);
	
		
		try {
			JSONObject json = RequestUtilities.getJSONfromURL(url);

			statusCode = json.getInt(TAG_STATUS_CODE);
			statusMessage = json.getString(TAG_STATUS_MESSAGE);
			
			
		} catch (JSONException e) {
			// On a parse error statusCode stays 0 and statusMessage stays empty, and the handler
			// still receives those values.
			Log.e("RemoveSpotFromProfileRequest", "Error parsing data " + e.toString());

		}

		
		return  String.valueOf(statusCode);
	}
}
