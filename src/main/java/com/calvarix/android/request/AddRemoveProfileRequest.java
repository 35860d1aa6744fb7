/*
 * Sends a profile add or remove request through the base class. It then messages the handler with
 * SUCCESS (1) when the status code is 0 or FAILED (2) otherwise, and returns the response
 * unchanged.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public class AddRemoveProfileRequest extends Request {

    public final static int SUCCESS = 1;
    public final static int FAILED = 2;

    private Handler mHandler;

    public AddRemoveProfileRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        JSONObject response = super.doInBackground(params);
        if (getStatusCode() == 0) {
            mHandler.sendEmptyMessage(SUCCESS);
        } else {
            mHandler.sendEmptyMessage(FAILED);
        }

        return response;
    }
}
