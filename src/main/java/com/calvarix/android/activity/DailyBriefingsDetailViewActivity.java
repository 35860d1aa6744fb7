/*
 * Shows one forecast briefing. onCreate wires the action-bar buttons, shows the spinner, hides the
 * WebView and starts GetDailyBriefingTask. The task's background step writes the forecast ids, the
 * membership and season flags and the raw response into activity fields. Its UI-thread step reads
 * those fields and shows a blocking dialog, an error toast or an HTML page that embeds the raw
 * JSON for a script to render. Ads load from onResume and the refresh menu item through
 * refreshAds, which throttles, checks the user's ad setting and consent, then fills the shared ad
 * container.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.data.User;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import org.json.JSONObject;

public class DailyBriefingsDetailViewActivity extends CalvaRixActivity {

    private WebView mWebView;
    private RelativeLayout mProgress;
    private AlertDialog mMembershipDialog;
    private AlertDialog mOutOfSeasonDialog;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute; reset to false
     * at the start of each run.
     */
    boolean outOfSeason=false;
    boolean membershipRequired=false;
    private User user;
    private AdManagerAdView mBannerView;
    private WebView mAdsView;
    LinearLayout layout;
    /**
     * Holds the raw response text. Null after a run means the request or a parse step failed.
     */
    private String responseString = "";
    /**
     * Seconds since the epoch of the last ad refresh that passed the throttle. It starts at 0, so
     * the first refreshAds call always proceeds.
     */
    public long refreshAdTimeStamp;
    /**
     * Both ids stay 0 until a response with a "daily" or "extended" object has been parsed. The
     * favorite payload and the feedback screen read them.
     */
    private int mForecastId;
    private int mPublishedForecastId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.briefings_details);

        getSupportActionBar().show();
        mLargeLogo.setVisibility(View.VISIBLE);
        // Assumes the launching intent carries extras with a "forecastName" string. The title
        // stays hidden, but its text is reused as the favorite's name.
        mTitle.setText(getIntent().getExtras().getString("forecastName"));
        mTitle.setVisibility(View.INVISIBLE);

        mBtnRight1.setVisibility(View.VISIBLE);
        mBtnRight2.setVisibility(View.VISIBLE);
        mBtnRight1.setImageDrawable(getResources().getDrawable(R.drawable.add_favorite));
        mBtnRight1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the user is not signed in, the tap does nothing and shows no message.
                if(RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).isSignedIn()) {
                    int containerId = RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).getUser().getActiveProfileId();

                    // The favorite payload is a JSON string built by concatenation. If tapped
                    // before the response arrives, the forecast id in it is 0.
                    if(Util.isNetworkConnected(DailyBriefingsDetailViewActivity.this))
                        com.braravio.library.request.RequestManager.getInstance().addContainerToProfile(DailyBriefingsDetailViewActivity.this, WFConfig.apiKey, RequestManager.getInstance(DailyBriefingsDetailViewActivity.this).getUser().getToken(), new Handler() {
                            @Override
                            public void handleMessage(Message msg){
                                super.handleMessage(msg);
                                // Unboxing assumes the handler message always carries a Boolean; a
                                // null obj would throw here.
                                boolean success = (Boolean)msg.obj;
                                if(success) {
                                    Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.added_to_favorite, Toast.LENGTH_SHORT).show();
                                }  else {
                                    Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, containerId, "Operational Forecast",
                                "{\"forecastId\":\"" + mForecastId + "\"}",
                                mTitle.getText().toString());
                    else
                        Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mBtnRight2.setImageDrawable(getResources().getDrawable(R.drawable.email));
        mBtnRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DailyBriefingsDetailViewActivity.this, ForecastFeedbackActivity.class);
                // Passes the ids parsed from the response. ForecastFeedbackActivity reads them
                // back with getInt, which yields 0 when they are not yet known.
                intent.putExtra("mForecastId", mForecastId);
                intent.putExtra("mPublishedForecastId", mPublishedForecastId);
                startActivity(intent);
            }
        });

        mProgress = (RelativeLayout) findViewById(R.id.DailyBriefingsSpinningWheel);
        mProgress.setVisibility(View.VISIBLE);
        // Keeps the spinner drawn above the WebView while the briefing loads.
        mProgress.bringToFront();

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // The WebView stays hidden until onPostExecute has built and loaded the page.
        mWebView.setVisibility(View.GONE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Followed links load inside this WebView instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onLoadResource (WebView view, String url) {
                Log.d("CalvaRix", "forecast started loading");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("CalvaRix", "forecast finished loading");
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.d("CalvaRix", "forecast received error: " + description);
            }
        });

        UrlBuilder builder = new UrlBuilder(this, "/wxengine/rest/forecast/getOperationalForecast");
        // Uses the "forecastID" extra, defaulting to 0 when it is absent; the page script later
        // receives the same value.
        builder.addParameter("forecast_id", getIntent().getIntExtra("forecastID", 0));
        // A random value gives every request a distinct URL, so an HTTP cache cannot return an
        // earlier briefing.
        builder.addParameter("cache_buster", ""+Math.random() );
        GetDailyBriefingTask task = new GetDailyBriefingTask(this);
        // Runs on the shared thread pool rather than the default serial AsyncTask queue, so other
        // tasks cannot hold up the fetch.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,builder);

        mBannerView = (AdManagerAdView)findViewById(R.id.Advertisement);
        mAdsView = (WebView)findViewById(R.id.PartnerAds);
        layout = (LinearLayout) findViewById(R.id.linearLayout);

        try {
            String isFreeUser = RequestManager.getInstance(this).getUser().getCanToggleAds().equalsIgnoreCase("true") ? "False" : "True";

            if (!isFreeUser.equalsIgnoreCase("True")) {
                String shouldShowAds = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null");
                shouldShowAds.equalsIgnoreCase("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The background and UI steps talk only through activity fields, because doInBackground always
     * hands null to onPostExecute.
     */
    private class GetDailyBriefingTask extends Request {

        public GetDailyBriefingTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... builders) {
            // This stays null if the request or any parse step throws. onPostExecute then shows
            // an error instead of the page.
            responseString = null;
            try {
                Log.d("DailyBriefingsTask",builders[0].getURI().getPath());

                // The parent class performs the HTTP request. A null or malformed result throws,
                // which is caught below and leaves responseString null.
                JSONObject json = super.doInBackground(builders);
                
                int statusCode = json.getJSONObject("status").getInt("status_code");
                String statusMessage = json.getJSONObject("status").getString("status_message");

                // "daily" takes precedence over "extended". If neither key is present, the ids
                // keep whatever values they already had.
                if( json.has("daily") ){
                    mForecastId = (json.getJSONObject("daily").getInt("forecast_id"));
                    mPublishedForecastId = (json.getJSONObject("daily").getInt("published_forecast_id"));
                }else if( json.has("extended") ){
                    mForecastId = (json.getJSONObject("extended").getInt("forecast_id"));
                    mPublishedForecastId = (json.getJSONObject("extended").getInt("published_forecast_id"));
                }

                // The flags are cleared before each evaluation so a reused activity does not carry
                // over the previous result.
                membershipRequired = false;
                outOfSeason = false;
                // Status 33 always means membership is required. Status 34 means membership is
                // required only when its message contains the upgrade text; for example, 34 with
                // that text sets both flags, while 34 with any other message sets only
                // outOfSeason.
                if(statusCode == 33 || (statusCode == 34 && statusMessage.contains("Membership upgrade required"))){
                    membershipRequired = true;
                }
                
                if(statusCode == 34){
                    outOfSeason = true;
                }else if(json.has("daily")){
                	if(json.getJSONObject("daily").getString("season_status").equalsIgnoreCase("out of season")){
                		outOfSeason = true;
                	}
                }
                // Assigned last, so it is non-null only when every step above succeeded.
                responseString = super.getRawResponse();

            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The result is carried by the fields, not by the return value.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            try {
                // The spinner is hidden first so it disappears on every path, including when a
                // later step throws.
                if (mProgress != null)
                    mProgress.setVisibility(View.GONE);

                // Informational only: the branches below still run without a connection.
                if(!Util.isNetworkConnected(DailyBriefingsDetailViewActivity.this)){
                    Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
                }

                // Precedence is membership dialog, then out-of-season dialog, then the error
                // toast, then the page. Both dialogs close the activity when dismissed through a
                // button.
                if(membershipRequired){
                    AlertDialog.Builder builder = new AlertDialog.Builder(DailyBriefingsDetailViewActivity.this);
                    builder.setTitle(R.string.MembershipRequired);
                    if(!outOfSeason){
                	    builder.setMessage(R.string.BriefingMembershipRequiredMessage);
                    }else{
                    	// Exact, case-sensitive match on the name from the intent selects the
                    	// alternate out-of-season message.
                    	if(getIntent().getExtras().getString("forecastName").equals("Baja California")){
                    		builder.setMessage(R.string.BriefingMembershipRequiredOutOfSeasonMessageBaja);
                        }else{
                    		builder.setMessage(R.string.BriefingMembershipRequiredOutOfSeasonMessage);
                        }
                    }

                    builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DailyBriefingsDetailViewActivity.this.finish();
                        }
                    });

                    // Finishes this screen, then opens settings through StartActivity.
                    builder.setNegativeButton(R.string.SigninLearnmore, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DailyBriefingsDetailViewActivity.this.finish();
                            StartActivity.openSettings(DailyBriefingsDetailViewActivity.this);
                        }
                    });

                    mMembershipDialog = builder.create();
                    mMembershipDialog.show();

                } else if(outOfSeason){
                    AlertDialog.Builder builder = new AlertDialog.Builder(DailyBriefingsDetailViewActivity.this);
                    builder.setTitle(R.string.OutOfSeason);
                    builder.setMessage(R.string.OutOfSeasonMessageProMember);

                    builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DailyBriefingsDetailViewActivity.this.finish();
                        }
                    });

                    mOutOfSeasonDialog = builder.create();
                    mOutOfSeasonDialog.show();
                } else if(responseString == null){
                    Toast.makeText(DailyBriefingsDetailViewActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    // If no user is available, getToken below throws. The catch then swallows it
                    // and the screen stays blank, with the spinner already gone.
                    user = RequestManager.getInstance(context).getUser();

                    // The page loads jQuery Mobile and a briefing script. On pageinit it builds an
                    // options object from the API key, token and forecast id and sets its data to
                    // the raw response inserted as a JavaScript literal. It then renders into the
                    // div with id dailyBriefing.
                    String html = "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "<title>Pro Forecast</title>" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                        "<link rel=\"stylesheet\" href=\"https://code.jquery.com/mobile/1.1.0/jquery.mobile-1.1.0.min.css\" />" +
                        "<script type=\"text/javascript\" src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.7.2/jquery.min.js\"></script>" +
                        "<script src=\"https://code.jquery.com/mobile/1.1.0/jquery.mobile-1.1.0.min.js\"></script>" +
                        "<script type=\"text/javascript\" src=\"https://www.breezeapp.example/App_Common/JS/jweather/WFDailyBriefing.js\"></script>" +
                        "<style type=\"text/css\">" +
                        "h1 {font-size:24px;} " +
                        "h2 {font-size:18px;} " +
                        "#dailyBriefing { padding: 0 5px; } " +
                        ".fxTable { border-collapse: collapse; } " +
                        ".fxTable td.fxSpeed, .fxTable td.fxDir {border-left: 1px solid black; border-right: 1px solid black;} " +
                        ".fxTable tr.fxSpot td {border-bottom: 1px solid black;} " +
                        ".fxTable tr.fxSpot td {padding-top: 10px;}  " +
                        ".fxTable tr.fxSpot td.fxSpot{font-weight: bold} " +
                        ".fxTable td.fxDir, .fxTable td.fxSpeed {text-align: center;} " +
                        ".fxTable td.fxDir {border-bottom: 1px solid black;} " +
                        ".fxTable { width:100% }" +
                        "</style>" +
                        "<script type=\"text/javascript\">" +
                        "$(document).live('pageinit', function(){" +
                        "var options = { " +
                        "\"apiKey\": \"" + context.getString(R.string.ApiKey) + "\"," +
                        "\"token\": \"" + user.getToken() + "\"," +
                        "\"forecastId\": \""+ getIntent().getIntExtra("forecastID", 0) +"\"," +
                        "\"sampleForecastImgUrl\": \"https://i.breezeapp.example/forecastsample.jpg\"," +
                        "\"multipleDailyDisplay\": \"list\"};" +
                        "options[\"data\"] ="+responseString+";" +
                        "var db = new WFDailyBriefing(\"dailyBriefing\", options);" +
                        "});" +
                        "</script>" +
                        "</head>" +
                        "<body>" +
                        "<div id=\"dailyBriefing\"></div>" +
                        "</body>" +
                        "</html>";

                    // The base URL gives the generated page an https origin, so the scripts and
                    // any requests they make run against that site. The view is revealed only
                    // after loading starts.
                    mWebView.loadDataWithBaseURL("https://www.breezeapp.example", html, "text/html", "UTF-8", "");
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; refreshAds itself skips calls that come within 20 seconds of the
        // last one.
        refreshAds();

        AnalyticsHelper.getInstance().logScreenView("Pro_Forecasts", this);
        AnalyticsHelper.getInstance().logScreenEvent("Pro_Forecasts", "Pro_Forecasts", null, null, this);
    }

    public String getPageViewIdentifier(){
        return  "/calvarix/opforecast/detail";
    }

    /**
     * Ads are requested only when the consent status is OBTAINED or NOT_REQUIRED. In any other
     * state nothing is loaded, and any exception is dropped without logging.
     */
    private void requestBanner() {
        boolean canRequestAds = false;
        try {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                    || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                canRequestAds = true;
            }

            if (canRequestAds) {
                // Landscape gets a tall slot and portrait a short wide one. Both go through the
                // partner-ad WebView.
                if (!Util.isPortrait(this)) {
                    Log.d("CalvaRix", "Landscape");
                    loadPartnerAds(true);
                } else {
                    Log.d("LoadingCalvaRix", "Portrait");
                    loadPartnerAds(false);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Creates a new AdManagerAdView, replacing the reference taken from the layout in onCreate,
     * and makes it the container's only child.
     */
    private void loadAdManager(Boolean landscape) {
        mBannerView = new AdManagerAdView(this);
        mBannerView.setAdUnitId("/YOUR_NETWORK_CODE/ca-pub-YOUR_PUBLISHER_ID/" + Util.bannerAdPa(this, false));
        if (landscape) {
            // LayoutParams take pixels while AdSize takes dp, so the 85×320 dp slot is converted
            // with the screen density first.
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources().getDisplayMetrics());
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            mBannerView.setLayoutParams(new ViewGroup.LayoutParams(widthPx, heightPx));
            mBannerView.setAdSizes(new AdSize(85, 320));

        }
        else {
            mBannerView.setAdSizes(new AdSize(320, 45));
        }
        layout.removeAllViews();
        layout.addView(mBannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mBannerView.loadAd(adRequest);
    }

    private void loadPartnerAds(Boolean landscape) {
        mAdsView.setWebChromeClient(new CalvaRixChromeClient(this));
        mAdsView.getSettings().setJavaScriptEnabled(true);

        Integer width = 320;
        Integer height = 45;

        if (landscape) {
            width = 85;
            height = 320;
        }
        // Drops the alpha byte and formats the rest as six hex digits; for example, a color of
        // 0xFFEEEEEE becomes "#eeeeee".
        String bg = String.format("#%06x", ContextCompat.getColor(this, R.color.ListViewCellBackgroundColor) & 0x00FFFFFF);

        String adString = Util.adManagerString(Util.bannerAdPa(this, !landscape), width, height, bg);

        // The container holds one ad view at a time, so earlier children are removed before the
        // WebView is added.
        layout.removeAllViews();
        layout.addView(mAdsView);
        mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), adString, "text/html", "UTF-8", null);
    }

    public void refreshAds() {
        try {
            // Skip if ads were refreshed within the last 20 seconds
            if (Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000L)) <= 20) {
                return;
            }

            Log.d("CalvaRix", "refreshAds");

            // The timestamp is stored before the checks, so a refresh that later fails still
            // counts toward the 20 seconds.
            refreshAdTimeStamp = System.currentTimeMillis()/1000L;

            String showAds;

            try {
                // A user whose canToggleAds is "true" gets no forced ads, and the stored
                // preference decides instead. Any other value forces ads on.
                showAds = RequestManager.getInstance(this).getUser().getCanToggleAds().equalsIgnoreCase("true") ? "false" : "true";
                Log.d("Show Ads", showAds);
            } catch (Exception e) {
                e.printStackTrace();
                // If the user or the flag cannot be read, ads are shown.
                showAds = "true";
            }

            Log.d("Show Ads", showAds);

            if(showAds.equalsIgnoreCase("true"))
            {
                Log.d("Show Ads", "true - 1");
                layout.setVisibility(View.VISIBLE);

                requestBanner();
            } else {
                // Only the stored value "0" hides the container. A missing key yields the default
                // "null" string, so ads still show.
                String shouldShowAds = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null");

                if(shouldShowAds.equalsIgnoreCase("0")) {
                    Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null"));
                    Log.d("Show Ads", "Remove Ads!");
                    layout.setVisibility(View.GONE);
                }
                else {
                    Log.d("Show Ads", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null"));
                    Log.d("Show Ads", "Show Ads!");
                    layout.setVisibility(View.VISIBLE);
                    requestBanner();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();

            // On any other failure the container is shown and ads are requested, provided the
            // layout was found.
            if(layout != null) {
                Log.d("Show Ads", "error getting show_ads parameter");
                layout.setVisibility(View.VISIBLE);
                requestBanner();
                Log.d("Show Ads", "true - 2");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // A single id of 0 is passed to RequestManager.setLastSearchIDs before returning to the
        // favorites list.
        int[] exceptionIds = new int[]{0};
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Every navigation item clears the stored spot id and commits synchronously before the
        // screen finishes. Profiles, Home and Search also record which state was last active.
        switch (item.getItemId()) {
            case R.id.ProfilesMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "PROFILE");
                editor.commit();

                finish();
                RequestManager.getInstance(this).setLastSearchIDs(exceptionIds);
                Intent intent = new Intent(this, StartActivity.class);
                // CLEAR_TOP returns to an existing StartActivity and removes activities above it.
                // The extra tells it which fragment to show.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("change_fragment_key", "FavoriteListFragment");
                startActivity(intent);
                break;
            case R.id.HomeMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "HOME");
                editor.commit();

                finish();
                break;
            case R.id.SearchMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.putString("last_state", "SEARCH");
                editor.commit();

                finish();
                Intent searchIntent = new Intent(this, StartActivity.class);
                searchIntent.putExtra("change_fragment_key", "UniversalMapFragment");
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(searchIntent);
                break;
            case R.id.RefreshMenuItem:
                refreshAds();
                break;
            case R.id.SettingsMenuItem:
                editor.putString("search_parameter_spotid", "null");
                editor.commit();

                StartActivity.openSettings(this);
                break;

            case android.R.id.home:
                finish();
                break;

            case R.id.feedback:

                // Shows the feedback layout in a dialog. The OK button only logs.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.feedback_dialog, null);
                alert.setView(dialogView);
                alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        Log.d("feedback", "button clicked");
                    }
                })
                        .setNegativeButton(R.string.Cancel, null)
                        .setTitle(R.string.feedback).show();
                break;

            default:
                break;
        }

        // Returns true for every item, including unmatched ones, so the selection is always
        // consumed here.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing the dialogs keeps them from outliving the activity's window.
        if(mMembershipDialog != null){
            mMembershipDialog.dismiss();
        }

        if(mOutOfSeasonDialog != null){
            mOutOfSeasonDialog.dismiss();
        }
    }

    @Override
    int getAppStateKey() {
        return 0;
    }

}
