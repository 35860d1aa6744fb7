/*
 * Runs the base request, logs the reply, and reports the outcome to the handler as one Message
 * whose what field is derived from the status code.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceRequest extends Request {

	private Handler mHandler;
	
	public RegisterDeviceRequest (Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}

	@Override
	public JSONObject doInBackground(UrlBuilder ... args) {
		JSONObject jSonObject = super.doInBackground(args);
		
		try {
			Log.d("CalvaRix", "REGISTER DEVICE RESPONSE :: " + jSonObject.toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	
		Message message = new Message();
		message.setTarget(mHandler);
		
		// Status 0 stays 0 and STATUS_INVALID_CREDS (5) becomes 1. Every other code passes through
		// unchanged, so status 9 arrives as what = 9, and -1 arrives when no status was parsed.
		switch (this.getStatusCode()) {
		case 0:
			message.what = 0;
			break;
		case 5:
			message.what = 1;
			break;
		default:
			message.what = getStatusCode();
		}
	
		message.sendToTarget();

		return jSonObject;
	}
	
}
