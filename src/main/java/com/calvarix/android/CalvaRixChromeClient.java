/*
 * Lets a web page in a WebView drive native screens through JavaScript alert() calls. onJsAlert
 * splits each alert message on commas, uses the first token as a command and the rest as
 * arguments, and runs the matching helper. For a handled command it cancels the alert so no dialog
 * appears; unknown commands fall back to the default alert handling. Spot lookups go out through
 * RequestManager and come back to the spotSetRequestListener field, which opens SpotDetailActivity
 * from the held activity. Login and membership dialogs lead into each other and into
 * SignUpActivity, and a successful login reloads the page.
 */
package com.calvarix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.preferences.GraphModelIdPreferences;
import com.calvarix.android.data.preferences.SpotForecastIdPreferences;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CalvaRixChromeClient extends WebChromeClient {
    /**
     * Used to start screens and to build the alerts view model. It may be null, and several paths
     * check for that before using it.
     */
    private final Activity activity;

    public CalvaRixChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Example: "modelchanged,123,45" gives ["modelchanged", "123", "45"].
        String[] strings = message.split(",");

        Log.d("CustomChromeClient", "Complete report message: " + message);

        Log.d("CustomChromeClient", "Message split " + strings);
        if(strings.length > 0){
            switch (strings[0]) {
                case "gotoapp":
                    openBrandPage(view.getContext(), strings);
                    // Cancelling the JsResult closes the alert on the page side without showing a
                    // dialog, and returning true tells the WebView the alert was handled.
                    result.cancel();
                    return true;
                case "membership":
                    // Exactly two tokens, e.g. "membership,123", open that spot; any other count
                    // shows the upgrade dialog.
                    if (strings.length == 2) {
                        openSpotDetailActivity(view.getContext(), strings);
                    } else {
                        showMembershipDialog(view);
                    }
                    result.cancel();
                    return true;
                case "membership-required":
                    showMembershipDialog(view);
                    result.cancel();
                    return true;
                case "login":
                    showLoginDialog(view);
                    result.cancel();
                    return true;
                case "userTipAction":
                    saveTooltipPreference(view.getContext(), strings);
                    result.cancel();
                    return true;
                case "detailclicked":
                    openSpotDetailActivity(view.getContext(), strings);
                    result.cancel();
                    return true;
                // With no break, this case falls through to "mapchanged", so the alert is still
                // cancelled and reported handled. A bare "storm-id" with no id only cancels the
                // alert.
                case "storm-id":
                    if (strings.length > 1) {
                        showStormTracker(view.getContext(), strings[1]);
                    }
                // Map changes need no native action, so the alert is just dismissed.
                case "mapchanged":
                    result.cancel();
                    return true;
                case "modelchanged":
                    saveModelId(view.getContext(), strings);
                    result.cancel();
                    return true;
                case "graphModelsChanged":
                    saveGraphModels(view.getContext(), strings);
                    result.cancel();
                    return true;
                case "learnmore":
                    view.getContext().startActivity(new Intent(view.getContext(), SignUpActivity.class));
                    result.cancel();
                    return true;
                // Unrecognised commands get the WebView's default alert behaviour.
                default:
                    return super.onJsAlert(view, url, message, result);
            }
        } else {
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Acts only on "userTipAction,dismiss,<key>"; other actions or token counts are ignored.
     * Dismissed tips are kept as a JSON map in the default preferences under
     * "complete_report_tooltips". Example: "userTipAction,dismiss,wind" turns a stored "" into
     * {"wind":"false"}.
     */
    private void saveTooltipPreference(Context context, String[] strings) {
        if(strings.length == 3){
            if(strings[1].equals("dismiss")){
                String tooltipPreferencesString = PreferenceManager.getDefaultSharedPreferences(context).getString("complete_report_tooltips", "");
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                // Gson returns null for an empty string, and the next check replaces that with an
                // empty map.
                HashMap<String, String> tooltips = new Gson().fromJson(tooltipPreferencesString, type);
                if (tooltips == null) {
                    tooltips = new HashMap<>();
                }
                tooltips.put(strings[2].toString(), "false");
                String updatedPrefsString = new Gson().toJson(tooltips);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("complete_report_tooltips", updatedPrefsString).apply();
            }
        }
    }

    /**
     * Needs exactly two tokens, e.g. "detailclicked,123"; an id that is not a number is logged and
     * ignored. The lookup is asynchronous, and the screen opens later from spotSetRequestListener.
     */
    private void openSpotDetailActivity(Context context, String[] strings) {
        if(strings.length == 2) {
            try {
                int spotId = Integer.parseInt(strings[1]);
                RequestManager.getInstance(context).getSpotByIdAsync(spotId, spotSetRequestListener);
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "openSpotDetailActivity", e);
            }
        }
    }

    private void saveLatLon(Context context, String[] strings) {
        if (strings.length == 4) {
            try {
                PreferenceUtils.saveLatLonPreference(context,
                        Double.parseDouble(strings[1]),
                        Double.parseDouble(strings[2]),
                        Integer.parseInt(strings[3]));
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "saveLatLon: ", e);
            }
        }
    }

    /**
     * Example: "graphModelsChanged,abc,1,2,3" saves ids "1,2,3" under "abc". With only two tokens
     * the copied range is empty and "" is saved; with one token nothing is saved.
     */
    private void saveGraphModels(Context context, String[] strings){
        GraphModelIdPreferences graphModelPreferences = new GraphModelIdPreferences(context);
        try{
            if(strings.length >= 2){
                String ids = String.join(",", Arrays.copyOfRange(strings, 2, strings.length));
                Log.d("CustomChromeClient", "Saving model ids: " + ids);
                graphModelPreferences.saveGraphModelIds(strings[1], ids);
            }
        } catch (NullPointerException | IllegalArgumentException | IndexOutOfBoundsException e){
            Log.e("CustomChromeClient", "saveGraphModelIds: ", e);
        }
    }

    /**
     * Needs exactly three tokens: "modelchanged,123,45" records model 45 for spot 123. Non-numeric
     * values are logged, and nothing is saved.
     */
    private void saveModelId(Context context, String[] strings) {
        SpotForecastIdPreferences modelIdPreferences = new SpotForecastIdPreferences(context);
        if (strings.length == 3) {
            try {
                int spotId = Integer.parseInt(strings[1]);
                int modelId = Integer.parseInt(strings[2]);
                modelIdPreferences.saveModelId(spotId, modelId);
            } catch (NumberFormatException | NullPointerException e) {
                Log.e("CustomChromeClient", "saveModelId: ", e);
            }
        }
    }

    /**
     * Expects "gotoapp,<package>". It tries the store app's market: link first and falls back to
     * the web store page if no app handles it. Anything else thrown, including a failure of the
     * web fallback, is logged.
     */
    private void openBrandPage(Context context, String[] strings) {
        if(strings.length == 2) {
            try {
                String brandPackage = strings[1];
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + brandPackage)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + brandPackage)));
                }

            } catch (Exception e) {
                Log.e("CustomChromeClient", "openBrandPage: ", e);
            }
        }
    }

    /**
     * On success the WebView reloads so the page shows the signed-in state. Then, when an activity
     * is held, a new AlertsViewModel is created from the application factory and passed to
     * getLocationAndSignIn. The other listener callbacks do nothing.
     */
    private void showLoginDialog(WebView view) {
        DialogUtils.showLoginDialog(view.getContext(), new IAuthentificationListener() {
            @Override
            public void loginSuccess() {
                view.reload();

                if(activity != null) {
                    // AndroidViewModelFactory.create builds a fresh instance each time instead of
                    // reusing one held in a ViewModelStore.
                    AlertsViewModel viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication()).create(AlertsViewModel.class);
                    AlertsManagerKt.getLocationAndSignIn(activity, viewModel);
                }
            }

            @Override
            public void loginFailed() {

            }

            @Override
            public void logoutSuccess() {

            }

            @Override
            public void loadPreferencesData(){

            }
        });
    }

    /**
     * Negative leads to login and neutral opens sign-up. Any other button only closes the dialog.
     */
    private void showMembershipDialog(WebView view) {
        // Sign-up is launched from the held activity, not from the view's context, so that path
        // needs a non-null activity.
        DialogUtils.showUpgradeRequiredDialog(view.getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_NEGATIVE) {
                    showLoginDialog(view);
                } else if(which == DialogInterface.BUTTON_NEUTRAL) {
                    Intent intent = new Intent(view.getContext(), SignUpActivity.class);
                    activity.startActivity(intent);
                }

            }
        });
    }

    /**
     * Receives the results of getSpotByIdAsync, and only onSpotsLoaded acts. It opens the first
     * returned spot and does nothing on an empty list, on a failure, or when no activity is held.
     */
    private SpotSetRequest.IOnSpotSetRequestListener spotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onInfoLoaded(double[] infoList) {

        }

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            if(spots.size() > 0 && activity != null) {
                Spot spot = spots.get(0);
                startSpotDetailActivity(activity, spot);
            }
        }

        @Override
        public void onSpotLoadFailed() {

        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }
    };

    /**
     * Request code 555 sends the result back to the held activity's onActivityResult, and page 0
     * is passed as KEY_PAGE. The context argument is only used to build the Intent.
     */
    private void startSpotDetailActivity(Context context, Spot spot) {
        Intent intent = new Intent(context, SpotDetailActivity.class);
        intent.putExtra("key_spot_bundle", spot);
        intent.putExtra("KEY_PAGE", 0);
        activity.startActivityForResult(intent, 555);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for
     * "CURRENT_STORM_ID" get the storm id.
     */
    private void showStormTracker(Context context, String stormId) {
        Intent intent = new Intent("CURRENT_STORM_ID");
        intent.putExtra("storm_id", stormId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
