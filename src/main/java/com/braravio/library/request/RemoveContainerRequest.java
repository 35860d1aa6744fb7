/*
 * Removes a container from a profile and tells a Handler whether it worked. doInBackground sends
 * args[2] as container_id, with the key and token from the first two arguments. It treats a
 * top-level status_code of 0 as success and posts that Boolean as the message object directly from
 * the background thread.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveContainerRequest extends
		AsyncTask<String, Void, JSONObject> {

	private Handler mHandler;
	private Context context;
	private String token = "";
	private String apiKey = "";

	public RemoveContainerRequest(Context applicationContext, Handler handler) {
		this.context = applicationContext;
		mHandler = handler;
	}

	@Override
	public JSONObject doInBackground(String... arg0) {
		apiKey = arg0[0];
		token = arg0[1];

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("container_id", arg0[2]);

		String url = UrlBuilderLib.getInstance().getUrl(context,
				"/wxengine/rest/profile/removeContainerFromProfile", apiKey, token,
				params);
		JSONObject ret = RequestUtilities.getJSONfromURL(url);
		boolean success = false;
		try {
			// A parse error leaves success false, so the handler sees a failure.
			success = (ret.getInt("status_code") == 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With a null handler the request still runs but nobody is told the result.
		if (mHandler != null) {
			Message msg = new Message();
			msg.obj = success;
			mHandler.sendMessage(msg);
		}

		return null;
	}

}
