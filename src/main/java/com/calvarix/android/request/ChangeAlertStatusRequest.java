/*
 * Sends an alert status change through the base class and logs the status code with the indented
 * response. It then messages the handler with SUCCESS (1) when the status is 0 or FAILED (2)
 * otherwise, and returns the response unchanged.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAlertStatusRequest extends Request {
	public static final int FAILED = 2;
    public static final int SUCCESS = 1;
	
	private Handler mHandler;
	
	public ChangeAlertStatusRequest(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}
	
	@Override
	public JSONObject doInBackground(UrlBuilder... params) {
		JSONObject response = super.doInBackground(params);
		int status = getStatusCode();
		try {
	        Log.d("CalvaRix", String.format("%d\n%s", status, response.toString(4)));
		} catch (JSONException err) {
			err.printStackTrace();
		}
        if (status == 0) {
            mHandler.sendEmptyMessage(SUCCESS);
        } else {
            mHandler.sendEmptyMessage(FAILED);
        }
		return response;
	}
	
}
