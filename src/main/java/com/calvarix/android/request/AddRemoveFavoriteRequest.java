/*
 * Adds or removes a favorite and reports SUCCESS (1) or FAILED (2) to the handler. When
 * RequestManager reports no signed-in user, no request is sent, the handler gets SUCCESS and null
 * is returned.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

public class AddRemoveFavoriteRequest extends Request {

    public final static int SUCCESS = 1;
    public final static int FAILED = 2;

    private Handler mHandler;

    public AddRemoveFavoriteRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        Log.d("AddRemove", params[0].getURI().getPath());
        if(!RequestManager.getInstance(context).isSignedIn())
        {
            //Just send success
            mHandler.sendEmptyMessage(SUCCESS);
            return null;
        }
        JSONObject response = super.doInBackground(params);
        // A status code of 0 counts as success; any other code is reported as FAILED.
        if (getStatusCode() == 0) {
            mHandler.sendEmptyMessage(SUCCESS);
        } else {
            mHandler.sendEmptyMessage(FAILED);
        }

        return response;
    }
}
