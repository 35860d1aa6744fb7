/*
 * Fetches a banner ad description in the background, downloads its image into the app cache
 * directory and posts the local image path and link to the handler. The stored primary activity,
 * if any, is added as a query parameter before the base class performs the request. The banner
 * JSON object is returned to the caller. getKeywordByActivity maps an activity name, ignoring
 * case, to a fixed keyword string.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequest extends Request {
    private Handler mHandler;

    public AdRequest(Context context, Handler handler) {
        super(context);
        mHandler = handler;
    }

    @Override
    public JSONObject doInBackground(UrlBuilder... params) {
        // The "primary_activity" preference is read from the default shared preferences; when it
        // is absent, no activity parameter is added. Only params[0] receives the parameter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String activity = prefs.getString("primary_activity", null);
        if (activity != null) {
            params[0].addParameter("activity", activity);
        }
        JSONObject banner;
        try {
            // When the response has no "banner" object, null is returned and the handler gets no
            // message.
            banner = super.doInBackground(params).getJSONObject("banner");
        } catch (JSONException err) {
            err.printStackTrace();
            return null;
        }
        URL imageURL = null;
        String href = null;
        String bitmapPrefix = null;
        try {
            imageURL = new URL(banner.getString("image_url"));
            // The URL's hash code becomes the cached file's prefix, so the same image URL always
            // maps to the same prefix.
            bitmapPrefix = String.valueOf(imageURL.hashCode());
            href = banner.getString("href");
        } catch (JSONException err) {
            err.printStackTrace();
        } catch (MalformedURLException err) {
            err.printStackTrace();
        }
        // The download and the message go out even when the banner fields were incomplete
        String imagePath = GraphRequest.DownloadFromUrl(imageURL, context.getCacheDir(), bitmapPrefix);
        // The receiver gets a String[] with the local image path at index 0 and the link at index
        // 1.
        String[] bitmapInfo = new String[] {imagePath, href};
        Message message = new Message();
        message.obj = bitmapInfo;
        mHandler.sendMessage(message);
        return banner;
    }

    /**
     * Matching ignores case: "KITE" gives "ikitesurf android", and any unlisted name gives "none".
     * A null activity throws NullPointerException.
     */
    public static String getKeywordByActivity(String activity) {
        String keyword = "none";

        if (activity.equalsIgnoreCase("windsurf")) {
            keyword = "iwindsurf android";
        } else if (activity.equalsIgnoreCase("kite")) {
            keyword = "ikitesurf android";
        } else if (activity.equalsIgnoreCase("surf")) {
            keyword = "srf android";
        } else if (activity.equalsIgnoreCase("sail")) {
            keyword = "sailflow android";
        } else if (activity.equalsIgnoreCase("pilot")) {
            keyword = "pilot android";
        } else if (activity.equalsIgnoreCase("fish")) {
            keyword = "fish android";
        }
        return keyword;
    }
}
