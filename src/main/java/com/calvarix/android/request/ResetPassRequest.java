/*
 * Adds page, device type and Android release parameters to the first URL builder before the base
 * GET runs. Then, on the UI thread, it calls the listener's onSuccess for status 0 and onFailed
 * for anything else.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

public class ResetPassRequest extends Request {

	private IOnResetPassRequestListener listener;
    private Context context;
	
	public ResetPassRequest(Context context, IOnResetPassRequestListener listener) {
		super(context);
        // This private field hides the protected context in Request. Both are set to the same
        // object here, since super(context) stores it too.
        this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected JSONObject doInBackground(UrlBuilder... urlBuilders) {		
		// Mutates the caller's builder in place, so reusing that builder for another request would
		// carry these parameters along.
		urlBuilders[0].addParameter("page", "1")
                                .addParameter("device_type", "Android")
                                .addParameter("device_os", Build.VERSION.RELEASE);

		return super.doInBackground(urlBuilders);
	}

	@Override
	protected void onPostExecute(JSONObject jSonObject) {
		// Called first so the base class can still send its "lostConnection" broadcast when errors
		// were set.
		super.onPostExecute(jSonObject);
		if (getStatusCode() == Request.STATUS_SUCCESS) {
			listener.onSuccess();
		} else {
			listener.onFailed();
		}
	}
	
	public interface IOnResetPassRequestListener {
		public void onSuccess();
		public void onFailed();
	}
	
}
