/*
 * Runs the base request and handles status 0 and STATUS_TRIAL_UNAVAILABLE (27) the same way: it
 * reads the user and token from the reply, stores the user through RequestManager and the token in
 * the private "wfPrefs" preferences, and sets SUCCESS. Other statuses set FAILED and put the
 * server's status message in obj. The single Message is sent from the background thread after its
 * fields are filled in.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvarix.android.data.User;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFreeRequest extends Request {

	public static final int SUCCESS = 0;
	public static final int FAILED = 1;
	
	private Handler mHandler;
	
	public SignUpFreeRequest(Context context, Handler handler) {
		super(context);
		mHandler = handler;
	}

	@Override
	public JSONObject doInBackground(UrlBuilder ... args) {
		JSONObject jSonObject = super.doInBackground(args);
		Message message = new Message();
		message.setTarget(mHandler);

		// A trial that is unavailable still counts as a signed-up user, so status 27 goes through
		// the same save path as success.
		switch (this.getStatusCode()) {
		case Request.STATUS_TRIAL_UNAVAILABLE:
			saveUser(jSonObject, message);
			break;
		case Request.STATUS_SUCCESS:
			saveUser(jSonObject, message);
			break;
		default:
			message.what = FAILED;
			message.obj = getStatusMessage();
		}
		
		message.sendToTarget();

		return jSonObject;
	}

	/**
	 * Sets message.what itself. Any missing required field throws a JSONException, which leaves
	 * the user partly built and unsaved and sends FAILED with no obj.
	 */
	private void saveUser(JSONObject jSonObject, Message message) {
		try {
			JSONObject jSonResult;
			jSonResult = jSonObject.getJSONObject("wf_user");
			User user = new User();
			user.setUsername(jSonResult.getString("wf_username"));			
			user.setAccessLevel(jSonResult.getInt("access_level"));
			user.setEmail(jSonResult.getString("email"));
			user.setMemberLevelName(jSonResult.getString("member_level_name"));
			// A missing member_level is stored as the string "-1".
			user.setMemberLevel(String.valueOf(jSonResult.optInt("member_level", -1)));
			// The token is read from the top level of the reply, not from the "wf_user" object.
			user.setToken(jSonObject.getString("wf_token"));
			// A missing active_profile_id becomes 0, the optInt default.
			user.setActiveProfileId(jSonResult.optInt("active_profile_id"));
			RequestManager.getInstance(context).saveUser(user);			
			this.context.getSharedPreferences("wfPrefs", Context.MODE_PRIVATE)
				.edit()
				.putString("token", user.getToken())
				.commit();
			message.what = SUCCESS;
		} catch (JSONException e) {
			e.printStackTrace();
			message.what = FAILED;
		}
	}
	
}
