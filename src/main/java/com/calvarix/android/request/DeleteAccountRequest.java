/*
 * Deletes an account through the base request and, after it finishes, calls the listener's
 * onSuccess when the status code is 0 and onFailed for any other code.
 */
package com.calvarix.android.request;

import android.content.Context;

import org.json.JSONObject;

public class DeleteAccountRequest extends Request {

	private IOnDeleteAccountListener listener;
	private Context context;
	
	public DeleteAccountRequest(Context context, IOnDeleteAccountListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}
	
	public static interface IOnDeleteAccountListener {
		void onSuccess();
		void onFailed();
	}
	
	@Override
	protected JSONObject doInBackground(UrlBuilder... params) {
		JSONObject json =  super.doInBackground(params);
		
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		
		// The listener is called without a null check, so it must not be null.
		if(getStatusCode() == 0) {
			listener.onSuccess();
		} else {
			listener.onFailed();
		}
	}

}
