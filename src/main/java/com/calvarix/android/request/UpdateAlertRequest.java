/*
 * Runs the inherited request and reports its outcome to the handler given at construction. A
 * status code of 0 sends an empty message with what SUCCESS (1), and any other code sends FAILED
 * (2).
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAlertRequest extends Request {

  public static final int FAILED = 2;
  public static final int SUCCESS = 1;

  private Handler mHandler;

  public UpdateAlertRequest(Context context, Handler handler) {
    super(context);
    mHandler = handler;
  }

  @Override
  public JSONObject doInBackground(UrlBuilder... params) {
    JSONObject resultObj = super.doInBackground(params);
    int statusCode = getStatusCode();
    try {
      // Logs the status code and the response, indented four spaces per level.
      Log.d("CalvaRix", String.format("%d\n%s", statusCode, resultObj.toString(4)));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (statusCode == 0)
      mHandler.sendEmptyMessage(SUCCESS);
    else
      mHandler.sendEmptyMessage(FAILED);
    return resultObj;

  }
}
