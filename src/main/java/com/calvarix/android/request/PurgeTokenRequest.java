/*
 * Runs the base GET request and logs the indented reply. On status 0 it blanks the stored token in
 * the private "wfPrefs" preferences, asks RequestManager for a new token, and then posts SUCCESS
 * to the handler. Any other status, including the -1 left when no status was parsed, posts FAIL.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PurgeTokenRequest extends Request {

	public static final int SUCCESS = 1;
	public static final int FAIL = 2;
	
	private Handler mHandler;
	
	public PurgeTokenRequest(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}

	@Override
	public JSONObject doInBackground(UrlBuilder ... args) {
		JSONObject jSonObject = super.doInBackground(args);
		
		try {
			Log.d("CalvaRix", "PURGE TOKEN RESPONSE: " + jSonObject.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (this.getStatusCode() == Request.STATUS_SUCCESS) {
			Log.d("CalvaRix", "purge token");
			// commit() writes before it returns, so the blank token is already stored when
			// getWfToken is called on the next step.
			this.context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE)
					.edit()
					.putString("token", "")
					.commit();
			RequestManager.getInstance(context).getWfToken();
			mHandler.sendEmptyMessage(SUCCESS);
		} else {
			mHandler.sendEmptyMessage(FAIL);
		}
		return jSonObject;
	}
	
}
