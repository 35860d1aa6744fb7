/*
 * Runs the base request, logs the status code and the indented reply together, and posts SUCCESS
 * to the handler only for status 0, otherwise FAILED.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAlertRequest extends Request {
	
	private Handler mHandler;
	
	public static final int SUCCESS = 1;
	public static final int FAILED = 2;
	
	public RemoveAlertRequest(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}
	
	@Override
	public JSONObject doInBackground(UrlBuilder... args) {
		JSONObject jSonObject = super.doInBackground(args);
		int code = this.getStatusCode();
		
		try {
			Log.d("CalvaRix", String.format("%d\n%s", code, jSonObject.toString(4)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Any non-zero code, including -1 when no reply was parsed, falls to the default branch
		// and posts FAILED (2).
		switch (code) {
			case Request.STATUS_SUCCESS: 
				mHandler.sendEmptyMessage(SUCCESS);
				break;
			default: 
				mHandler.sendEmptyMessage(FAILED);
		}
		
		return jSonObject;
	}
}
