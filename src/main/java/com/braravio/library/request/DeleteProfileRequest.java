/*
 * Deletes one profile on a background thread and reports the server's status code and status
 * message to a Handler through a single Message sent from onPostExecute on the UI thread.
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

public class DeleteProfileRequest extends AsyncTask<String, Void, String> {
	
	private String token = "";
    private int statusCode = 0;
    private String statusMessage = "";
    private String apiKey = "";
	
	private static final String TAG_STATUS_CODE ="status_code";
	private static final String TAG_STATUS_MESSAGE ="status_message";
	
	protected Context context;
    private Handler handler;

    public DeleteProfileRequest(Context context, Handler h) {
        this.context = context;
        handler = h;
    }

    @Override
    protected void onPreExecute() {

    }

	@Override
	protected void onPostExecute(String result) {
		
		Message m = new Message();
        m.what = statusCode;
        m.obj = statusMessage;
        handler.sendMessage(m);
		
	}

	@Override
	protected String doInBackground(String... params) {
		// Positional parameters: API key, token, and the profile id taken from index 3, so at
		// least four values are needed.
		apiKey = params[0];
		token = params[1];
		
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("profile_id", params[3]);

        String url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/profile/deleteProfile", apiKey, token, args);
        // Logs the URL only up to its first '?', so the query string is not written out.
        Log.d("DeleteProfileRequest", url.split("\\?", 2)[0]);

        try {
            // get JSON Object
            JSONObject json = RequestUtilities.getJSONfromURL(url);
            
            // These keys sit at the top level of the reply; a parse failure leaves what=0 and
            // obj="" in the message.
            statusCode = json.getInt(TAG_STATUS_CODE);
            statusMessage = json.getString(TAG_STATUS_MESSAGE);
        }
        catch (JSONException e) {
            Log.e("DeleteProfileRequest", "Error parsing data " + e.toString());
        }

        return String.valueOf(statusCode);
	}
}
