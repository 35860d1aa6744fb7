/*
 * Shows a horizontally scrolling forecast table for one spot, with an ad banner above it and a
 * menu for choosing the forecast model and how many parameters to show. onCreate works out the
 * spot and starts GetAvailableModelsTask. When that task finishes it starts GetModelDataTask,
 * which parses the forecast rows, builds a ForecastTableView, and shows or hides each axis label
 * according to the data present. While the user scrolls, onScrollChanged finds the column nearest
 * the scroll offset and shows its labels in the header and footer. The model and parameter choices
 * are stored in the default shared preferences, and each choice reloads the data through
 * GetModelDataTask. The has* flags and the header lists are shared between the tasks and the UI
 * thread, so each load builds fresh lists and swaps them in only at the end.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.calvarix.android.ForecastTableView;
import com.calvarix.android.ModelDataObject;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollingForecastTableViewActivity extends CalvaRixActivity implements ScrollViewListener {

    public static int screenDensity;
    /**
     * Time of the last ad refresh, in epoch seconds; refreshAds compares against it to limit
     * refreshes to one every 20 seconds.
     */
    public long refreshAdTimeStamp;
    public static final int REQUEST_CODE = 1337;
    public static final int SEARCH_NEAR_SPOT = 1;
    Button mBannerClose;
    LinearLayout layout;
    private LinearLayout mScrollingForecastTable;
    private ArrayList<ModelDataObject> mda;
    /**
     * Each entry is a two-element list: index 0 is the model id as text, index 1 is the model name
     * shown in the picker.
     */
    private ArrayList<ArrayList<String>> availableModels;
    /**
     * Parallel to forecastHeaders: the same index gives the header text (model name plus day) and
     * the footer text (day only) for a column.
     */
    private ArrayList<String> forecastHeaderLabels1, forecastHeaderLabels2;
    /**
     * Pixel x-offset of each forecast column, in ascending order as loaded; the scroll handlers
     * search it for the column nearest the current scroll position.
     */
    private ArrayList<Integer> forecastHeaders;
    private ImageView mWindDirectionImage;
    private TextView viewWindSpeed;
    /**
     * Shared formatters: sdfToDate parses the server's local run time, and sdfToString turns the
     * parsed time into a weekday, day and month label.
     */
    private static SimpleDateFormat sdfToString = new SimpleDateFormat("EEEE, d MMMM");
    private static SimpleDateFormat sdfToDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
    private ObservableScrollView mForecastTableScrollView;
    private GestureDetector gestures;
    private BitmapDrawable markerDrawable;
    private int mScreenOrientation;
    private int mSpotID;
    private int refreshAdTrigger = 0;
    private SharedPreferences mPreferences;
    private ProgressBar mProgress;
    private TextView mForecastTableAxisHeaderLabel1, mForecastTableAxisHour1Label,
            mForecastTableAxisHour2Label, mForecastTableAxisWindLabel,
            mForecastTableAxisWindGustLabel, mForecastTableAxisSkyLabel,
            mForecastTableAxisTempLabel, mForecastTableAxisWaveHeightLabel,
            mForecastTableAxisWavePeriodLabel, mForecastTableAxisRunLabel,
            mForecastTableAxisPrecLabel, mForecastTableAxisCloudLabel, mForecastTableAxisPresLabel;

    /**
     * Set while parsing model data when at least one row has a usable value of that kind;
     * onPostExecute uses them to decide which axis labels stay visible.
     */
    private boolean hasWind = false, hasGust = false, hasSky = false, hasTemp = false, hasWaves = false,
            hasPrec = false, hasCloud = false, hasPres = false;
    private Spot mSpot = null;
    private ForecastTableView ftd;
    /**
     * Static, so the field can hold a banner created by another instance of this activity;
     * onDestroy checks the banner's context before destroying it.
     */
    private static AdManagerAdView mBannerView;

    private TextView textViewHeader;
    private TextView textViewFooter;

    /**
     * Action ids handed to the QuickAction items and matched again in onActionItemClickListener.
     */
    private static final int MODEL_ID = 1;
    private static final int PARAMETERS_ID = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no connection only an empty layout is shown, so none of the table views or tasks
        // below are set up, and onDestroy skips their cleanup for the same reason.
        if (!Util.isNetworkConnected(this)) {
            setMarginToTitle();
            setContentView(R.layout.empty_layout);
            Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }
        else {
            setContentView(R.layout.scrolling_table);
            if (!Util.isPortrait(this)) {
                // Landscape runs full screen so more rows of the table fit on screen.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            mProgress = (ProgressBar) findViewById(R.id.graph_progressbar);
            mScreenOrientation = getScreenOrientation();
            mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            mSpotID = getIntent().getIntExtra("_id", 0);
            // A parcelled spot in the intent takes priority; if there is none, the spot is looked
            // up by the "_id" extra, which defaults to 0.
            mSpot = getIntent().getParcelableExtra("key_spot");
            if (mSpot == null)
                mSpot = RequestManager.getInstance(this).getSpotById(mSpotID);

            Log.d("mSpotID", "_id");
            mProgress.setVisibility(View.VISIBLE);
            mProgress.bringToFront();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            layout = (LinearLayout) findViewById(R.id.linearLayout);
            mBannerView = (AdManagerAdView) findViewById(R.id.Advertisement);
            // The first call here runs at once because refreshAdTimeStamp starts at 0; the
            // onResume call that follows straight after falls inside the 20-second window and is
            // skipped.
            refreshAds();

            // The spot id is published as a string while this screen lives; onDestroy overwrites
            // it with the text "null".
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("search_parameter_spotid", String.valueOf(mSpotID));
            editor.commit();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            mScrollingForecastTable = (LinearLayout) findViewById(R.id.ScrollingForecastTable);
            mForecastTableScrollView = (ObservableScrollView) findViewById(R.id.HorizontalScrollView02);
            mForecastTableScrollView.setScrollViewListener(this);
            mForecastTableScrollView.setHorizontalFadingEdgeEnabled(false);
            mForecastTableScrollView.setVerticalFadingEdgeEnabled(false);
            mForecastTableAxisHeaderLabel1 = (TextView) findViewById(R.id.HeaderLabel);
            mForecastTableAxisHour1Label = (TextView) findViewById(R.id.HourLabel1);
            mForecastTableAxisHour2Label = (TextView) findViewById(R.id.HourLabel2);
            mForecastTableAxisWindLabel = (TextView) findViewById(R.id.WindLabel);
            // Appends the preferred wind unit in parentheses to the layout's label text, giving
            // "(kph)" when no unit preference is set.
            mForecastTableAxisWindLabel.setText(mForecastTableAxisWindLabel.getText() + "(" + sharedPreferences.getString("wind_speed_unit", "kph") + ")");
            mForecastTableAxisWindGustLabel = (TextView) findViewById(R.id.WindGustLabel);
            mForecastTableAxisSkyLabel = (TextView) findViewById(R.id.SkyLabel);
            mForecastTableAxisTempLabel = (TextView) findViewById(R.id.TempLabel);
            mForecastTableAxisWaveHeightLabel = (TextView) findViewById(R.id.WaveHtLabel);
            mForecastTableAxisWavePeriodLabel = (TextView) findViewById(R.id.WavePeriod);
            mForecastTableAxisPrecLabel = (TextView) findViewById(R.id.PrecLabel);
            mForecastTableAxisCloudLabel = (TextView) findViewById(R.id.CloudLabel);
            mForecastTableAxisPresLabel = (TextView) findViewById(R.id.PressLabel);
            mForecastTableAxisRunLabel = (TextView) findViewById(R.id.RunLabel);
            textViewHeader = (TextView) findViewById(R.id.HeaderViewText);
            textViewFooter = (TextView) findViewById(R.id.FooterViewText);
            availableModels = new ArrayList<ArrayList<String>>();
            mda = new ArrayList<ModelDataObject>();

            // Type -1 is a searched location, 101 a favorite spot
            UrlBuilder url;
            // Only searched locations use the lat/lon endpoint. A null spot also reaches the
            // by-spot branch, but the guard below then sends no request at all.
            if (mSpot != null && mSpot.getType() == -1)
                url = new UrlBuilder(this, "/wxengine/rest/model/getAvailableModelsByLatLon");
            else
                url = new UrlBuilder(this, "/wxengine/rest/model/getAvailableModelsBySpot");

            // A request is only started when a spot was resolved, so every later task can rely on
            // mSpot being non-null.
            if (mSpot != null) {

                if (mSpot.getType() == 101)
                    url.addParameter("fav_spot_id", mSpotID);
                else if (mSpot.getType() == -1) {
                    url.addParameter("lat", mSpot.getLatitude());
                    url.addParameter("lon", mSpot.getLongitude());
                } else
                    url.addParameter("spot_id", mSpotID);
                // Runs on the thread pool so this request and the data request it chains to do not
                // queue behind other AsyncTasks.
                new GetAvailableModelsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }

            QuickAction quickAction = new QuickAction(this, 1);
            mBtnRight2.setImageDrawable(getResources().getDrawable(R.drawable.action_more));
            // mBtnRight2 comes from the parent class; tapping it opens the popup anchored to the
            // button.
            mBtnRight2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quickAction.show(v);
                }
            });
            mBtnRight2.setVisibility(View.VISIBLE);
            ActionItem modelItem = new ActionItem(MODEL_ID, getString(R.string.Model), null);
            ActionItem parametersItem = new ActionItem(PARAMETERS_ID, getString(R.string.Parameters), null);
            quickAction.addActionItem(modelItem);
            quickAction.addActionItem(parametersItem);
            // The listener field is assigned by its initializer before onCreate runs, so it is
            // already set when registered here.
            quickAction.setOnActionItemClickListener(onActionItemClickListener);
        }
        // Both branches reach this, so the launching intent must carry extras; the title is read
        // from the "key_spot_name" extra.
        setTitle(getIntent().getExtras().getString("key_spot_name"));
    }

    private void onModelClicked() {
        try {
            ArrayList<String> modelList = new ArrayList<String>();
            // Picker items are the model names at index 1, in the same order as availableModels,
            // so the clicked position maps straight back to its entry.
            for (ArrayList<String> m : availableModels)
                modelList.add(m.get(1));

            CharSequence[] cs = modelList.toArray(new CharSequence[modelList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Model");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Store Value
                    UrlBuilder url = null;
                    Log.d("CalvaRix", availableModels.get(which).get(0));
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ScrollingForecastTableViewActivity.this).edit();
                    // The chosen model's id (index 0) is committed before the request is built, so
                    // later reloads from the Parameters menu or from a fresh model list reuse it.
                    editor.putString("model_id_pref", availableModels.get(which).get(0));
                    editor.commit();
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ScrollingForecastTableViewActivity.this);
                    Log.d("CalvaRix", mPrefs.getString("model_id_pref", "-1"));

                    // The stored id is compared case-insensitively with each loaded model id; a
                    // stored id that no longer appears in the list falls back to "-1" below.
                    boolean foundMatch = false;
                    for (ArrayList<String> model : availableModels) {
                        Log.d("CalvaRix", model.get(0));
                        if (model.get(0).equalsIgnoreCase(mPrefs.getString("model_id_pref", "-1"))) {
                            foundMatch = true;
                            break;
                        }
                    }
                    // Like the one built after the model list loads, this request carries the
                    // user's units.
                    if (mSpot.getType() == -1)
                        url = new UrlBuilder(ScrollingForecastTableViewActivity.this, "/wxengine/rest/model/getModelDataByLatLon");
                    else
                        url = new UrlBuilder(ScrollingForecastTableViewActivity.this, "/wxengine/rest/model/getModelDataBySpot");

                    url.addParameter("units_wind", mPrefs.getString("wind_speed_unit", "kph"));
                    url.addParameter("units_temp", mPrefs.getString("temperature_unit", "C"));
                    url.addParameter("units_distance", mPrefs.getString("distance_unit", "km"));
                    // Spot identification follows the same rules as in onCreate: favorites send
                    // fav_spot_id, searched locations send lat and lon, and every other type sends
                    // spot_id.
                    if (mSpot.getType() == 101)
                        url.addParameter("fav_spot_id", mSpotID);
                    else if (mSpot.getType() == -1) {
                        url.addParameter("lat", mSpot.getLatitude());
                        url.addParameter("lon", mSpot.getLongitude());
                    } else
                        url.addParameter("spot_id", mSpotID);
                    if (foundMatch)
                        url.addParameter("model_id", mPrefs.getString("model_id_pref", "-1"));
                    else
                        url.addParameter("model_id", "-1");


                    // Reloads the table with the chosen model; GetModelDataTask replaces the lists
                    // and the table view when it finishes.
                    new GetModelDataTask(ScrollingForecastTableViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
        }
    }

    private void onParametersClicked() {
        // The position of each item is the stored value: 0 for Basic, 1 for Advanced, matching the
        // check for 1 in GetModelDataTask.onPostExecute.
        CharSequence[] cs = {"Basic", "Advanced"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Parameters");
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ScrollingForecastTableViewActivity.this).edit();
                // Only the format changes here; the model id already stored is reused for the
                // reload below.
                editor.putInt("model_format_pref", which);
                editor.commit();
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ScrollingForecastTableViewActivity.this);
                Log.d("CalvaRix", mPrefs.getString("model_id_pref", "-1"));

                // As in the model picker, an id that is no longer among the loaded models is
                // replaced by "-1".
                boolean foundMatch = false;
                for (ArrayList<String> model : availableModels) {
                    Log.d("CalvaRix", model.get(0));
                    if (model.get(0).equalsIgnoreCase(mPrefs.getString("model_id_pref", "-1"))) {
                        foundMatch = true;
                        break;
                    }
                }
                UrlBuilder url;
                if (mSpot.getType() == -1)
                    url = new UrlBuilder(ScrollingForecastTableViewActivity.this, "/wxengine/rest/model/getModelDataByLatLon");
                else
                    url = new UrlBuilder(ScrollingForecastTableViewActivity.this, "/wxengine/rest/model/getModelDataBySpot");

                url.addParameter("units_wind", mPrefs.getString("wind_speed_unit", "kph"));
                url.addParameter("units_temp", mPrefs.getString("temperature_unit", "C"));
                url.addParameter("units_distance", mPrefs.getString("distance_unit", "km"));
                if (mSpot.getType() == 101)
                    url.addParameter("fav_spot_id", mSpotID);
                else if (mSpot.getType() == -1) {
                    url.addParameter("lat", mSpot.getLatitude());
                    url.addParameter("lon", mSpot.getLongitude());
                } else
                    url.addParameter("spot_id", mSpotID);
                if (foundMatch)
                    url.addParameter("model_id", mPrefs.getString("model_id_pref", "-1"));
                else
                    url.addParameter("model_id", "-1");


                // Triggers a full reload so the extra rows appear or disappear according to the
                // new format.
                new GetModelDataTask(ScrollingForecastTableViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        });
        builder.create().show();
    }

    private void requestBanner() {
        // Landscape gets a tall, narrow slot and portrait a wide, short one; both branches replace
        // the contents of linearLayout with a newly created banner.
        if (!Util.isPortrait(this)) {
            Log.d("CalvaRix", "Landscape");
            // applyDimension converts dp to pixels: at density 2.0, 85 dp becomes 170 px and 320
            // dp becomes 640 px.
            int adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
            int adWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            Log.d("CalvaRix", "Ad Height: " + String.valueOf(adHeight));
            Log.d("CalvaRix", "Ad Width: " + String.valueOf(adWidth));
            mBannerView = new AdManagerAdView(this);
            // AdSize takes width then height in dp, so this asks for an ad 85 wide and 320 tall.
            mBannerView.setAdSizes(new AdSize(85, 320));
            mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(this, false));
            // LayoutParams takes width then height, so the pixel values follow the same 85-wide,
            // 320-tall shape as the ad size.
            mBannerView.setLayoutParams(new ViewGroup.LayoutParams(adHeight, adWidth));

            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
            // Clearing the container first means each refresh leaves exactly one banner in it, not
            // a stack of them.
            layout.removeAllViews();
            layout.addView(mBannerView);
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            mBannerView.loadAd(adRequest);
        } else {
            Log.d("CalvaRix", "Portrait");
            int adHeight = 45;
            int adWidth = 320;
            mBannerView = new AdManagerAdView(this);
            // Portrait uses a fixed 320 by 45 dp banner and keeps whatever layout params the
            // container gives it.
            mBannerView.setAdSizes(new AdSize(adWidth, adHeight));
            mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(this, true));

            LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
            layout.removeAllViews();
            layout.addView(mBannerView);
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            mBannerView.loadAd(adRequest);
        }
    }

    private void showUpgradeMembershipDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button opens SignUpActivity; the negative button only dismisses the dialog.
        builder.setMessage("Full access to this weather station requires a membership upgrade.\nWould you like to know more?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent intent = new Intent(ScrollingForecastTableViewActivity.this, SignUpActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void showLoginDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please sign-in to use this data.")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // The dialog is closed first, then the settings screen is opened from
                        // StartActivity.
                        StartActivity.openSettings(ScrollingForecastTableViewActivity.this);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            boolean isFreeMembership;
            String memberStatus = RequestManager.getInstance(this).getUser().getCanToggleAds();
            if (memberStatus.equalsIgnoreCase("true"))
                isFreeMembership = false;
            else
                isFreeMembership = true;

            if (isFreeMembership) {

            } else {
                String showAdsSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null");
                if (showAdsSettings.equalsIgnoreCase("0")) {

                } else {

                }

            }
        } catch (Exception e) {}
    }

    int getScreenOrientation() {
        // Returns the rotation of the default display; onCreate stores it in mScreenOrientation.
        return (((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getOrientation());
    }

    @Override
    protected void onDestroy() {
        Log.d("CalvaRix", "StationDetailActivity destroyed");

        if (Util.isNetworkConnected(this)) {
            // Detaching the listener stops scroll callbacks from reaching this activity while it
            // is being torn down.
            if (mForecastTableScrollView != null)
                mForecastTableScrollView.setScrollViewListener(null);
            try {
                mScrollingForecastTable.removeAllViews();
                mScrollingForecastTable = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            ftd = null;
            // The model list and the row data are emptied and released so the destroyed activity
            // keeps no references to them.
            if (availableModels != null) {
                for (ArrayList<String> m : availableModels) {
                    for (String a : m)
                        a = null;
                    m.clear();
                }
                availableModels.clear();
                availableModels = null;
            }

            if (mda != null) {
                for (ModelDataObject b : mda)
                    b = null;
                mda.clear();
                mda = null;
            }

            if (markerDrawable != null) {
                markerDrawable.getBitmap().recycle();
                markerDrawable = null;
            }
        }
        // Resets the spot id published in onCreate; this runs whether or not a network connection
        // was present.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("search_parameter_spotid", "null");

        editor.commit();
        try {
            if (mProgress != null)
                mProgress.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        mProgress = null;

        // Only the banner created in this activity's context is destroyed, because the static
        // field may hold a banner from another instance.
        if (mBannerView != null && mBannerView.getContext() == this) {
            mBannerView.destroy();
            mBannerView = null;
        }

        super.onDestroy();
    }

    private static int doubleToInt(double d) {
        return Math.round((float) d);
    }

    @Override
    protected void onResume() {
        Log.d("CalvaRix", "Detail activity is resumed");
        super.onResume();
        // refreshAds skips the work if ads were refreshed less than 20 seconds ago.
        if (Util.isNetworkConnected(this))
            refreshAds();
    }

    public void refreshAds() {
        try {
            // Both the stored stamp and now are in whole seconds, so the window is 20 seconds. For
            // example, a stamp of 1000 and a current time of 1015 give a difference of 15, so
            // nothing is done.
            long now = System.currentTimeMillis() / 1000;
            if (Math.abs(refreshAdTimeStamp - now) > 20) {
                Log.d("CalvaRix", "refreshAds");
                refreshAdTimeStamp = System.currentTimeMillis() / 1000;

                boolean isFreeMembership;
                String memberStatus = "";
                String showAdsSettings = "";

                try {
                    // A user whose getCanToggleAds value is "true" counts as a paid member who may
                    // turn ads off; any other value, including null, counts as free.
                    memberStatus = RequestManager.getInstance(this).getUser().getCanToggleAds();
                    if (memberStatus != null && memberStatus.equalsIgnoreCase("true"))
                        isFreeMembership = false;
                    else
                        isFreeMembership = true;
                    Log.d("Show Ads", String.valueOf(isFreeMembership));
                    if (isFreeMembership)
                        showAdsSettings = "true";
                    else
                        showAdsSettings = "false";
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the user or member status cannot be read, the user is treated as free and
                    // ads are shown.
                    showAdsSettings = "true";
                }
                Log.d("Show Ads", String.valueOf(showAdsSettings));
                if (showAdsSettings.equalsIgnoreCase("true")) {
                    Log.d("Show Ads", "true - 1");
                    layout.setVisibility(View.VISIBLE);
                    requestBanner();
                } else {
                    // A paid member sees ads unless the show_ads preference is exactly "0"; a
                    // missing preference reads as "null" and so still shows ads.
                    showAdsSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null");
                    if (showAdsSettings.equalsIgnoreCase("0")) {
                        Log.d("Show Ads", showAdsSettings);
                        Log.d("Show Ads", "Remove Ads!");
                        layout.setVisibility(View.GONE);
                    } else {
                        Log.d("Show Ads", showAdsSettings);
                        Log.d("Show Ads", "Show Ads!");
                        layout.setVisibility(View.VISIBLE);
                        requestBanner();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (layout != null) {
                Log.d("Show Ads", "error getting show_ads parameter");
                layout.setVisibility(View.VISIBLE);
                requestBanner();
                Log.d("Show Ads", "true - 2");
            }
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        // Both labels are recomputed on every scroll event from the column nearest the horizontal
        // offset x.
        textViewHeader.setText(topHeaderValue(x, forecastHeaders));
        textViewFooter.setText(bottomFooterValue(x, forecastHeaders));
    }

    public String topHeaderValue(int xValue, ArrayList<Integer> heights) {
        // getNearestNumber leaves heights ordered by distance from xValue. Sorting it again in
        // natural order restores the ascending load order, so indexOf gives the column index that
        // matches the label lists.
        int prevNumber = getNearestNumber(xValue, heights);
        Collections.sort(heights);
        int index = forecastHeaders.indexOf(prevNumber);
        // An offset not found (index -1, for example on an empty list) keeps whatever text the
        // header already shows.
        return index < 0 ? textViewHeader.getText().toString() : forecastHeaderLabels1.get(index);
    }

    public String bottomFooterValue(int xValue, ArrayList<Integer> heights) {
        int prevNumber = getNearestNumber(xValue, heights);
        Collections.sort(heights);
        int index = forecastHeaders.indexOf(prevNumber);
        // Same lookup as topHeaderValue, but it reads the footer labels and keeps the footer's
        // text when no column matches.
        return index < 0 ? textViewFooter.getText().toString() : forecastHeaderLabels2.get(index);
    }

    public int getNearestNumber(final int xValue, ArrayList<Integer> heights) {
        // Orders the list in place by squared distance from xValue. With xValue 100 and offsets 0,
        // 90, 180, the squared distances are 10000, 100 and 6400, so 90 moves to the front.
        Collections.sort(heights, new Comparator<Integer>() {
            @Override
            public int compare(Integer nOne, Integer nTwo) {
                int dist1 = (nOne - xValue) * (nOne - xValue);
                int dist2 = (nTwo - xValue) * (nTwo - xValue);
                return dist1 - dist2;
            }
        });
        // An empty list gives 0, which the callers then fail to find in the empty list, so both
        // labels keep their text.
        if (heights.isEmpty())
            return 0;
        else
            return heights.get(0);
    }

    @Override

    int getAppStateKey() {
        return 2;
    }

    private class GetAvailableModelsTask extends Request {

        public GetAvailableModelsTask(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            // The progress bar is shown again before each model-list request.
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... params) {
            JSONObject jObject;
            try {
                // The parent Request performs the request for the URL and returns the parsed JSON
                // object.
                jObject = super.doInBackground(params);
                // getJSONArray throws when "model_summary" is missing, so the previous list is
                // kept rather than cleared.
                JSONArray jArray = jObject.getJSONArray("model_summary");
                try {
                    availableModels.clear();
                } catch (Exception e) {

                }
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject mObj = jArray.getJSONObject(i);
                    ArrayList<String> mList = new ArrayList<String>();
                    Log.d("CalvaRix", String.valueOf(mObj.optInt("model_id", -1)));
                    // The id is stored as text; a missing model_id becomes "-1", the same value
                    // later sent to mean no specific model.
                    mList.add(String.valueOf(mObj.optInt("model_id", -1)));
                    mList.add(mObj.optString("model_name", ""));
                    availableModels.add(mList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result travels through availableModels rather than the return value, so
            // onPostExecute ignores its parameter.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jObject) {
            try {
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ScrollingForecastTableViewActivity.this);
                Log.d("CalvaRix", mPrefs.getString("model_id_pref", "-1"));

                boolean foundMatch = false;
                // The stored model preference is kept only if the freshly loaded list still
                // contains it; otherwise the data request sends model_id "-1".
                for (ArrayList<String> model : availableModels) {
                    Log.d("CalvaRix", model.get(0));
                    if (model.get(0).equalsIgnoreCase(mPrefs.getString("model_id_pref", "-1"))) {
                        foundMatch = true;
                        break;
                    }
                }

                UrlBuilder url;
                // mSpot is non-null here because onCreate only starts this task when a spot was
                // resolved.
                if (mSpot.getType() == -1)
                    url = new UrlBuilder(ScrollingForecastTableViewActivity.this, "/wxengine/rest/model/getModelDataByLatLon");
                else
                    url = new UrlBuilder(ScrollingForecastTableViewActivity.this, "/wxengine/rest/model/getModelDataBySpot");

                Log.d("CalvaRix", getSpeedUnit() + "-" + getTemperatureUnit() + "-" + getDistanceUnit());
                // Units come from the parent class's getters here, while the menu handlers read
                // the same preference keys directly.
                url.addParameter("units_wind", getSpeedUnit());
                url.addParameter("units_temp", getTemperatureUnit());
                url.addParameter("units_distance", getDistanceUnit());
                if (mSpot.getType() == 101)
                    url.addParameter("fav_spot_id", mSpotID);
                else if (mSpot.getType() == -1) {
                    url.addParameter("lat", mSpot.getLatitude());
                    url.addParameter("lon", mSpot.getLongitude());
                } else
                    url.addParameter("spot_id", mSpotID);
                if (foundMatch)
                    url.addParameter("model_id", mPrefs.getString("model_id_pref", "-1"));
                else
                    url.addParameter("model_id", "-1");

                // Chains the second request, so the table is only loaded after the model list is
                // available for the preference check.
                new GetModelDataTask(ScrollingForecastTableViewActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } catch (Exception e) {

            }
        }
    }

    private class GetModelDataTask extends Request {

        /**
         * Results of one load, built off the UI thread and copied to the activity's fields in
         * onPostExecute. loadedData stays null if parsing fails before the data array is reached.
         */
        private ArrayList<ModelDataObject> loadedData;
        private ArrayList<Integer> loadedHeaders = new ArrayList<Integer>();
        private ArrayList<String> loadedLabels1 = new ArrayList<String>();
        private ArrayList<String> loadedLabels2 = new ArrayList<String>();

        public GetModelDataTask(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... params) {
            JSONObject jObject;
            // Fresh lists are made for each load and handed to the fields in onPostExecute,
            // because onScrollChanged reads these fields on the UI thread. The flags below are
            // cleared so that a model without, for example, waves hides that row.
            loadedHeaders = new ArrayList<Integer>();
            loadedLabels1 = new ArrayList<String>();
            loadedLabels2 = new ArrayList<String>();

            hasWind = false;
            hasGust = false;
            hasSky = false;
            hasTemp = false;
            hasWaves = false;
            hasPrec = false;
            hasCloud = false;
            hasPres = false;
            // ftd is cleared here off the UI thread; onPostExecute assigns the new table view.
            ftd = null;
            try {
                jObject = super.doInBackground(params);
                String modelName = jObject.getString("model_name");
                JSONArray jArray = jObject.getJSONArray("model_data");
                loadedData = new ArrayList<ModelDataObject>();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject mObj = jArray.getJSONObject(i);
                    ModelDataObject mdo = new ModelDataObject();

                    // Missing numeric values default to -1, and temperature to -100, so the has*
                    // checks below can tell an absent value from a real one.
                    mdo.setCloud_cover(mObj.optDouble("cloud_cover", -1));
                    mdo.setLatitude(mObj.optDouble("lat", 0));
                    mdo.setLongitude(mObj.optDouble("lon", 0));
                    mdo.setMax_wind_speed(mObj.optDouble("max_wind_speed", -1));
                    mdo.setModel_id(mObj.optInt("model_id", -1));
                    mdo.setModel_name(modelName);
                    mdo.setModel_run_id(mObj.optInt("model_run_id", 0));
                    mdo.setModel_run_name(mObj.optString("model_run_name", ""));
                    mdo.setModel_run_time_local(mObj.optString("model_time_local", ""));
                    mdo.setModel_run_time_utc(mObj.optString("model_run_time_utc", ""));
                    mdo.setPrecip_type(mObj.optString("precip_type", ""));
                    mdo.setPressure(mObj.optDouble("pres", -1));
                    mdo.setRelative_humidity(mObj.optDouble("relative_humidity", -1));
                    mdo.setTemperature(mObj.optDouble("temp", -100));
                    mdo.setTotal_precip(mObj.optDouble("total_precip", -1));
                    mdo.setWave_dir(mObj.optInt("wave_direction", -1));
                    mdo.setWave_height(mObj.optDouble("wave_height", -1));
                    mdo.setWave_period(mObj.optDouble("wave_period", -1));
                    mdo.setWind_dir(mObj.optInt("wind_dir", 0));
                    mdo.setWind_dir_text(mObj.optString("wind_dir_txt", ""));
                    mdo.setWind_gust(mObj.optDouble("wind_gust", -1));
                    mdo.setWind_speed(mObj.optDouble("wind_speed", -1));
                    if (loadedData != null)
                        loadedData.add(mdo);
                    // Wind, gust, waves and sky need a value above 0, while precipitation, cloud
                    // and pressure also count a value of exactly 0. Temperature counts anything
                    // above the -100 default.
                    if (mdo.getWind_speed() > 0)
                        hasWind = true;
                    if (mdo.getWind_gust() > 0)
                        hasGust = true;
                    if (!mdo.getPrecip_type().equalsIgnoreCase("") || mdo.getCloud_cover() > 0)
                        hasSky = true;
                    if (mdo.getTemperature() > -100)
                        hasTemp = true;
                    if (mdo.getWave_dir() > 0 || mdo.getWave_height() > 0 || mdo.getWave_period() > 0)
                        hasWaves = true;
                    if (mdo.getTotal_precip() >= 0)
                        hasPrec = true;
                    if (mdo.getCloud_cover() >= 0)
                        hasCloud = true;
                    if (mdo.getPressure() >= 0)
                        hasPres = true;

                    // Column i starts 30 dp times i from the left, in pixels: at density 2.0 the
                    // offsets run 0, 60, 120, and so on.
                    float scale = getResources().getDisplayMetrics().density;
                    int dpAsPixels = (int) (30 * i * scale);
                    loadedHeaders.add(dpAsPixels);
                    try {
                        // The header label is the model name and the run day on two lines, each
                        // with a leading space.
                        loadedLabels1.add(" " + mdo.getModel_name() + "\n " + sdfToString.format(sdfToDate.parse(mdo.getModel_run_time_local())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparseable run time still adds an empty label, so both label lists
                        // stay the same length as loadedHeaders.
                        loadedLabels1.add("");
                    }
                    try {
                        loadedLabels2.add(" " + sdfToString.format(sdfToDate.parse(mdo.getModel_run_time_local())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        loadedLabels2.add("");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jObject) {
            // The new lists replace the fields here on the UI thread, so onScrollChanged never
            // reads a list that is still being filled.
            forecastHeaders = loadedHeaders;
            forecastHeaderLabels1 = loadedLabels1;
            forecastHeaderLabels2 = loadedLabels2;
            // If parsing failed before any rows were read, the previous rows are kept and the
            // table is rebuilt from them.
            if (loadedData != null) {
                try {
                    if (mda != null) {
                        for (ModelDataObject m : mda)
                            m = null;
                        mda.clear();
                        mda = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mda = loadedData;
            }
            try {
                float scale = getResources().getDisplayMetrics().density;
                ftd = null;
                // A new ForecastTableView is built from mda and replaces any earlier table in the
                // container.
                ftd = new ForecastTableView(ScrollingForecastTableViewActivity.this, mda);
                mForecastTableScrollView.setVisibility(View.VISIBLE);
                mScrollingForecastTable.setVisibility(View.VISIBLE);
                mScrollingForecastTable.removeAllViews();
                mScrollingForecastTable.addView(ftd);
                mForecastTableAxisHeaderLabel1.setVisibility(View.VISIBLE);
                // Label heights are set in dp scaled to pixels: 30 for most rows, 100 for wind and
                // wave height, 80 for precipitation and 60 for pressure. At density 1.5, 30 dp is
                // 45 px and 100 dp is 150 px.
                mForecastTableAxisHeaderLabel1.getLayoutParams().height = (int) (30 * scale);
                mForecastTableAxisHour1Label.setVisibility(View.VISIBLE);
                mForecastTableAxisHour1Label.getLayoutParams().height = (int) (30 * scale);
                mForecastTableAxisHour2Label.setVisibility(View.VISIBLE);
                mForecastTableAxisHour2Label.getLayoutParams().height = (int) (30 * scale);
                if (hasWind) {
                    mForecastTableAxisWindLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWindLabel.getLayoutParams().height = (int) (100 * scale);
                } else
                    mForecastTableAxisWindLabel.setVisibility(View.GONE);
                if (hasGust) {
                    mForecastTableAxisWindGustLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWindGustLabel.getLayoutParams().height = (int) (30 * scale);
                } else
                    mForecastTableAxisWindGustLabel.setVisibility(View.GONE);
                if (hasSky) {
                    mForecastTableAxisSkyLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisSkyLabel.getLayoutParams().height = (int) (30 * scale);
                } else
                    mForecastTableAxisSkyLabel.setVisibility(View.GONE);
                if (hasTemp) {
                    mForecastTableAxisTempLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisTempLabel.getLayoutParams().height = (int) (30 * scale);
                } else
                    mForecastTableAxisTempLabel.setVisibility(View.GONE);
                if (hasWaves) {
                    mForecastTableAxisWaveHeightLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWaveHeightLabel.getLayoutParams().height = (int) (100 * scale);
                    mForecastTableAxisWavePeriodLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisWavePeriodLabel.getLayoutParams().height = (int) (30 * scale);
                } else {
                    mForecastTableAxisWaveHeightLabel.setVisibility(View.GONE);
                    mForecastTableAxisWavePeriodLabel.setVisibility(View.GONE);
                }
                SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                Log.d("CalvaRix", String.valueOf(mPreferences.getInt("model_format_pref", 0)));
                // The run, precipitation, cloud and pressure rows appear only in Advanced format
                // (value 1); Basic, the default 0, hides all four.
                if (mPreferences.getInt("model_format_pref", 0) == 1) {
                    mForecastTableAxisRunLabel.setVisibility(View.VISIBLE);
                    mForecastTableAxisRunLabel.getLayoutParams().height = (int) (30 * scale);

                    if (hasPrec) {
                        mForecastTableAxisPrecLabel.setVisibility(View.VISIBLE);
                        mForecastTableAxisPrecLabel.getLayoutParams().height = (int) (80 * scale);
                    } else
                        mForecastTableAxisPrecLabel.setVisibility(View.GONE);

                    if (hasCloud) {
                        mForecastTableAxisCloudLabel.setVisibility(View.VISIBLE);
                        mForecastTableAxisCloudLabel.getLayoutParams().height = (int) (30 * scale);
                    } else
                        mForecastTableAxisCloudLabel.setVisibility(View.GONE);

                    if (hasPres) {
                        mForecastTableAxisPresLabel.setVisibility(View.VISIBLE);
                        mForecastTableAxisPresLabel.getLayoutParams().height = (int) (60 * scale);
                    } else
                        mForecastTableAxisPresLabel.setVisibility(View.GONE);

                } else {
                    mForecastTableAxisPrecLabel.setVisibility(View.GONE);
                    mForecastTableAxisCloudLabel.setVisibility(View.GONE);
                    mForecastTableAxisPresLabel.setVisibility(View.GONE);
                    mForecastTableAxisRunLabel.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Whatever happened above, the progress bar is hidden once the load has finished.
                if (mProgress != null)
                    mProgress.setVisibility(View.GONE);
            } catch (Exception e) {
            }

            float scale = getResources().getDisplayMetrics().density;
            int dpAsPixels = (int) (30 * scale);
            // Header and footer start on the first column's labels; if either list is empty they
            // keep their previous text and visibility.
            if (!(forecastHeaderLabels1.size() == 0 || forecastHeaderLabels2.size() == 0)) {
                String str1 = forecastHeaderLabels1.get(0);
                textViewHeader.setText(str1.toString());
                textViewHeader.getLayoutParams().height = dpAsPixels;
                String str2 = forecastHeaderLabels2.get(0);
                textViewFooter.setText(str2.toString());
                textViewHeader.setVisibility(View.VISIBLE);
                textViewFooter.setVisibility(View.VISIBLE);
            }
        }
    }
    QuickAction.OnActionItemClickListener onActionItemClickListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // Dispatches on the action id given to each ActionItem in onCreate; any other id is
            // ignored.
            switch (actionId) {

                case MODEL_ID:
                    onModelClicked();
                    break;
                case PARAMETERS_ID:
                    onParametersClicked();
                    break;
                default:
                    break;
            }
        }
    };
}
