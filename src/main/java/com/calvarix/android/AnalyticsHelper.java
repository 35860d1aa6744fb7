/*
 * Sends Firebase Analytics events through one shared instance that is created when the class
 * loads. logScreenView sends the standard screen-view event. The other three methods send an event
 * named by the caller, and each adds one optional field of its own. Their bundles also carry the
 * signed-in user's member level (an empty string when there is no user or level), the device maker
 * and model, the SDK level, a timestamp in whole seconds and a fixed platform label. Every method
 * needs a Context to reach both FirebaseAnalytics and RequestManager.
 */
package com.calvarix.android;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvarix.android.request.RequestManager;

public class AnalyticsHelper {

    /**
     * Built when the class loads, so getInstance never returns null and needs no locking.
     */
    private static AnalyticsHelper instance = new AnalyticsHelper();

    public static AnalyticsHelper getInstance() {
        return instance;
    }

    private AnalyticsHelper() {
    }

    /**
     * Uses the same value as both the screen name and the screen class.
     */
    public void logScreenView(String view, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, view);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, view);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void logSearchEvent(String term, String eventName, Context context) {
        Bundle params = new Bundle();  //Member_Level, Search_Term, Timestamp, Device, OS, Platform
        // The user is looked up again on each call, so signing in or out between events changes
        // the level sent with later ones.
        if (RequestManager.getInstance(context).getUser() != null && RequestManager.getInstance(context).getUser().getMemberLevelName() != null) {
            params.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        } else {
            params.putString("Member_Level", "");
        }
        // A null term leaves Search_Term out of the bundle instead of sending an empty value.
        if (term != null) {
            params.putString("Search_Term", term);
        }
        params.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        params.putInt("OS", Build.VERSION.SDK_INT);
        // Integer division turns milliseconds into whole seconds, so 12345 ms becomes 12.
        params.putLong("Timestamp", System.currentTimeMillis() / 1000);
        params.putString("Platform", "Android");
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }

    public void logScreenEvent(String eventView, String eventName, String spotName, Integer spotId, Context context) {
        Bundle bundle = new Bundle();
        if (RequestManager.getInstance(context).getUser() != null && RequestManager.getInstance(context).getUser().getMemberLevelName() != null) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        } else {
            bundle.putString("Member_Level", "");
        }
        if (spotName != null) {
            // Joins the name and ID with a space, so "Bay" and 12 give "Bay 12", and a null spotId
            // prints as "Bay null". When spotName is null nothing is added, whatever spotId is.
            bundle.putString("Spot_Name", String.format("%s %s", spotName, spotId));
        }
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, eventView);
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    public void logSpotEvent(String eventName, String spotName, Context context) {
        Bundle bundle = new Bundle();
        if (RequestManager.getInstance(context).getUser() != null && RequestManager.getInstance(context).getUser().getMemberLevelName() != null) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        } else {
            bundle.putString("Member_Level", "");
        }
        if (spotName != null) {
            bundle.putString("Spot_Name", spotName);
        }
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    public void logMapEvent(String eventName, String stationName, Context context) {
        Bundle bundle = new Bundle();
        if (RequestManager.getInstance(context).getUser() != null && RequestManager.getInstance(context).getUser().getMemberLevelName() != null) {
            bundle.putString("Member_Level", RequestManager.getInstance(context).getUser().getMemberLevelName());
        } else {
            bundle.putString("Member_Level", "");
        }
        if (stationName != null) {
            // The station name goes under the Regional_Product key, and a null name leaves that
            // key out.
            bundle.putString("Regional_Product", stationName);
        }
        bundle.putString("Device", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putInt("OS", Build.VERSION.SDK_INT);
        bundle.putLong("Timestamp", System.currentTimeMillis() / 1000);
        bundle.putString("Platform", "Android");
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }
}
