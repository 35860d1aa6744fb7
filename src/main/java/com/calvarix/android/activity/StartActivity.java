/*
 * Hosts the app's main screen: a sliding left menu plus one content fragment in R.id.root, chosen
 * from the menu row saved under currentSelectedMenuItem. onCreate first starts background work. It
 * stores remote config versions and tooltip ids in shared preferences and starts a task that
 * stores member-level feature lists. It then sets up the custom action bar and sliding menu and,
 * once Google Play Services is available, loads the first fragment. Every navigation goes through
 * addOrReplaceFragment, which commits the transaction and then calls checkIfSettingFragment to
 * match the action bar button, menu touch modes and highlighted menu row to the shown fragment.
 * The flags isLoadedFromFavorite and isLoadedAfterFavorite are shared by these paths and survive
 * recreation through the saved instance state.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.braravio.library.WFHelper;
import com.braravio.library.request.RequestManager;
import com.calvarix.android.InAppReviewHelper;
import com.calvarix.android.InitialSetupDialog;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.CalvaRixWidgetProvider;
import com.calvarix.android.activity.BaseFragmentActivity.ActionBarHolder;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.alerts.TopLevelAlertsConfigurationFragment;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.WfApiConfig;
import com.calvarix.android.data.preferences.PrimaryActivityFixer;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.AlertsMenuFragment;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.DailyBriefingsListViewFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.LiveWindFragment;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.ProForecastFragment;
import com.calvarix.android.fragment.SettingFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.fragment.StormSelectorFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WebViewFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ILeftMenuCallListener;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.networking.WfConfigApiService;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.UrlBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StartActivity extends SlidingFragmentActivity implements IFragmentLoader, IStartActivityListener, ISaveMapDialogListener, ILeftMenuCallListener, IAuthentificationListener {


    /**
     * Request code for the Play Services error dialog; onActivityResult matches it to load the
     * first fragment on RESULT_OK or finish on RESULT_CANCELED.
     */
    public static final int UPDATE_SERVICES_REQUEST = 100;
    /**
     * Static, so it lives for the whole process: the setup dialog activity is started at most once
     * per process even if the first-run block in onCreate runs again.
     */
    private static boolean initialDialogIsShown = false;
    /**
     * Preference key whose string value "true" marks a cold start; onCreate reads it, and
     * loadFragment then opens the wind list instead of the saved row on SDK levels below 30.
     */
    public static final String IS_COLD_START = "is_cold_start";


    /**
     * Background request that reads the features array from the member products response and fills
     * the activity's four feature lists, persisting them through saveFeatureAvailability. Its
     * results go only to shared preferences and the activity fields: it returns null and
     * onPostExecute is empty, so no UI reacts when it finishes.
     */
    private class FeatureAvailabilityTask extends Request {

        public FeatureAvailabilityTask(Context context) {
            super(context);
        }

        @Override
        protected JSONObject doInBackground(UrlBuilder... builders) {
            try {
                // The superclass call produces the JSON response; if it is null or has no features
                // array, the exception lands in the outer catch and nothing is saved.
                JSONObject response = super.doInBackground(builders);
                JSONArray data = response.getJSONArray("features");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject feature = data.getJSONObject(i);
                    // Each feature is copied into a Features object. A missing feature_id, title,
                    // description or member_levels throws JSONException, which ends the whole loop
                    // in the outer catch, while lists saved in earlier passes stay in preferences.
                    Features object = new Features();
                    object.setId(feature.getString("feature_id"));
                    object.setName(feature.getString("title"));
                    object.setDescription(feature.getString("description"));
                    object.setMemberLevels(feature.getJSONArray("member_levels").toString());

                    StartActivity.this.featuresArrayList.add(object);

                    // Each member level is added as a string to one list chosen by feature_id: "6"
                    // goes to chartsArrayList, "16" to adsArrayList, "18" to sstArrayList, and any
                    // other id adds nothing. For example member_levels [1,3] on feature "16"
                    // appends "1" and "3" to adsArrayList.
                    try {
                        for (int j = 0; j < feature.getJSONArray("member_levels").length(); j++) {
                            if (feature.getString("feature_id").equalsIgnoreCase("6")) {
                                StartActivity.this.chartsArrayList.add(String.valueOf(feature.getJSONArray("member_levels").getInt(j)));
                            } else if (feature.getString("feature_id").equalsIgnoreCase("16")) {
                                StartActivity.this.adsArrayList.add(String.valueOf(feature.getJSONArray("member_levels").getInt(j)));
                            } else if (feature.getString("feature_id").equalsIgnoreCase("18")) {
                                StartActivity.this.sstArrayList.add(String.valueOf(feature.getJSONArray("member_levels").getInt(j)));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Save to SharedPreferences
                    StartActivity.this.saveFeatureAvailability(StartActivity.this.convertArrayToString(StartActivity.this.sstArrayList),
                            StartActivity.this.convertArrayToString(StartActivity.this.adsArrayList),
                            StartActivity.this.convertArrayToString(StartActivity.this.chartsArrayList),
                            StartActivity.this.convertObjectArrayToString(StartActivity.this.featuresArrayList));

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns null in every path, so results are only observable through shared
            // preferences.
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

        }
    }

    /**
     * Intent extra naming the fragment onNewIntent should show; the recognised values are
     * "UniversalMapFragment", "FavoriteListFragment" and "SettingsFragment".
     */
    public static final String CHANGE_FRAGMENT = "change_fragment_key";
    /**
     * Boolean preference set to true when the initial setup dialog is launched on a first run.
     */
    public static final String HAS_STARTED_BEFORE = "first_start_preference";
    /**
     * Receives token check results from RequestManager.checkToken. It logs msg.what with its
     * error-code text and msg.obj cast to String. Any exception thrown while logging, such as obj
     * not being a String, is caught and printed.
     */
    private static Handler genericHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                Log.d("Request Status:", msg.what + ": " + WFHelper.getInstance().getErrorCodeMessage(msg.what));
                Log.d("CalvaRix", (String) msg.obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Sliding menu provided by SlidingFragmentActivity; its side and touch modes are reset on each
     * navigation by checkIfSettingFragment.
     */
    private SlidingMenu menu;
    private InputMethodManager inputMethodManager;
    private ImageButton mBtnMenu;
    private ActionBarHolder actionBarHolder;
    /**
     * Fragment in R.id.sliding_root that draws the menu rows; setSelectedRow highlights the row
     * matching the shown content.
     */
    private SlidingMenuFragment menuFragment;
    /**
     * Search field in the custom action bar; the menu button clears its focus and hides the
     * keyboard for it.
     */
    private EditText actionbarEditText;
    /**
     * True while the current content was opened from the favourites list; it keeps menu row 0
     * highlighted whatever the fragment type.
     */
    private boolean isLoadedFromFavorite;
    /**
     * Stays true after a favourite navigation until the next non-favourite navigation, which
     * clears it and makes the map reload its settings.
     */
    private boolean isLoadedAfterFavorite;
    /**
     * Copied from the IS_COLD_START preference in onCreate and cleared after the first fragment
     * load.
     */
    private boolean isColdStart;
    /**
     * Consent state from the User Messaging Platform, fetched only when Play Services is
     * available.
     */
    private ConsentInformation consentInformation;

    /**
     * Shows a toast for "lostConnection" broadcasts. It is registered in onResume and unregistered
     * in onPause, so messages arrive only while the screen is in front.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "Unable to connect, please check your connection...", Toast.LENGTH_LONG).show();
        }

    };
    /**
     * Member levels collected by FeatureAvailabilityTask for feature ids "18", "16" and "6"
     * respectively, followed by all parsed features; they are written from the task's worker
     * thread.
     */
    private ArrayList<String> sstArrayList;
    private ArrayList<String> chartsArrayList;
    private ArrayList<String> adsArrayList;
    private ArrayList<Features> featuresArrayList;


    /**
     * Order matters here. setCustomView must precede initActionBar, which reads its children. Both
     * content views must be set before views and the sliding menu are looked up. The menu fragment
     * and action bar holder must exist before any fragment load calls checkIfSettingFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this will check if the token is valid and then if not request a new one.
        RequestManager.getInstance().checkToken(this, WFConfig.apiKey, genericHandler);

        // On a first run the key is still absent, so the "Fish" default applies here; the
        // first-run block further down then writes the kite value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());

        // default is Fish - this preference is not user visible and should always
        // return kite, fish, or gunter
        String defaultPrimaryActivity = "Fish";

        String primaryActivity = prefs.getString("primary_activity", defaultPrimaryActivity);

        // View model passed to AlertsManagerKt.getLocationAndSendHello near the end of onCreate.
        AlertsViewModel alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(AlertsViewModel.class);


        // For any primary activity other than kite, a saved menu row 1 (the web page in
        // loadFragment) is moved to row 2, the map; all other rows are left alone.
        if (!primaryActivity.equalsIgnoreCase("kite")) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (defaultSharedPreferences.getInt("currentSelectedMenuItem", 2) == 1) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putInt("currentSelectedMenuItem", 2).apply();
            }
        }

        // Only the exact string "true" counts as a cold start; a missing key reads as an empty
        // string and gives false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(IS_COLD_START, "").equals("true")) {
            isColdStart = true;
        } else {
            isColdStart = false;
        }

        // The stored registration key, or an empty string when none was saved, is logged and
        // passed to registerDevice on each start.
        String regKey = getSharedPreferences("c2dmPref",
                Context.MODE_PRIVATE).getString("registrationKey", "");
        Log.d("c2dm-start", regKey);

        // Trying to register user here

        com.calvarix.android.request.RequestManager.getInstance(this).registerDevice(getSharedPreferences("c2dmPref",
                Context.MODE_PRIVATE).getString("registrationKey", ""));

        // Replaces the default action bar content with R.layout.action_bar, which holds the app's
        // own buttons, title and search field.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar);
        // The custom view's parent Toolbar gets zero insets and padding so the custom layout spans
        // the full bar width.
        Toolbar toolbarParent = (Toolbar) getSupportActionBar().getCustomView().getParent();

        toolbarParent.setContentInsetsAbsolute(0, 0);
        toolbarParent.getContentInsetEnd();
        toolbarParent.setPadding(0, 0, 0, 0);

        getSupportActionBar().show();
        // initActionBar reads the custom view set above, so it must come after setCustomView.
        initActionBar();

        setContentView(R.layout.sliding_menu_activity);

        //Request config file from web service
        Retrofit retrofitConfig = new Retrofit.Builder()
                .baseUrl(getString(R.string.config_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The config request is asynchronous; its callback writes preferences later, and nothing
        // else in onCreate waits for it.
        WfConfigApiService wfConfigService = retrofitConfig.create(WfConfigApiService.class);

        Call<WfApiConfig> call = wfConfigService.getConfig();

        call.enqueue(new Callback<WfApiConfig>() {
            @Override
            public void onResponse(Call<WfApiConfig> call, Response<WfApiConfig> response) {
                // A response without a parsed body, for example from a non-success HTTP status,
                // gives null and takes the fallback branch.
                WfApiConfig wfApiConfig = response.body();

                // Each config entry is a map whose "version" value is stored under its own
                // preference key. When the body is null, only the complete report and live wind
                // ids are set to "fallback"; the storm ids and tooltips keep their stored values.
                if (wfApiConfig != null) {
                    Log.d("CONFIG ", ": " + (String) wfApiConfig.getStormCenterCB().get("version"));
                    Log.d("CONFIG ", ": " + (String) wfApiConfig.getStormTrackCB().get("version"));

                    //If call is successful, get data from config object and save in shared preferences

                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_cb_id", (String) wfApiConfig.getCompleteReportCB().get("version")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("live_wind_cb_id", (String) wfApiConfig.getLiveWindCB().get("version")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_center_cb_id", (String) wfApiConfig.getStormCenterCB().get("version")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_track_cb_id", (String) wfApiConfig.getStormTrackCB().get("version")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_center_cb_id_dev", (String) wfApiConfig.getStormCenterCBDev().get("version")).apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("storm_track_cb_id_dev", (String) wfApiConfig.getStormTrackCBDev().get("version")).apply();

                    // Tooltip ids from the config are merged into a JSON map of id strings to flag
                    // strings, stored under complete_report_tooltips.
                    ArrayList<Integer> instructionsIds = wfApiConfig.getUserTips();
                    //Save active tool tips in sharedpref along with whether its showed or not
                    //Create a key value for every instruction
                    HashMap<String, String> updatedTooltipsStringMap = new HashMap<>();

                    // When a stored map exists, ids already in it keep their stored value and only
                    // new ids are added as "true"; ids missing from the new config stay in the
                    // map. For example stored {"3":"false"} with tips [3, 5] becomes
                    // {"3":"false","5":"true"}.
                    if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("complete_report_tooltips", "").equals("")) {
                        //   Shared pref for tooltips already exists
                        String storedTooltipsString = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("complete_report_tooltips", "");
                        Type type = new TypeToken<HashMap<String, String>>() {
                        }.getType();
                        HashMap<String, String> storedTooltipsStringMap = new Gson().fromJson(storedTooltipsString, type);
                        updatedTooltipsStringMap = storedTooltipsStringMap;

                        for (int i = 0; i < instructionsIds.size(); i++) {
                            Integer userTip = instructionsIds.get(i);
                            if (!updatedTooltipsStringMap.keySet().contains(userTip.toString())) {
                                updatedTooltipsStringMap.put(userTip.toString(), "true");
                            }
                        }
                    } else {
                        //Shared pref for tooltips does not yet exist
                        for (int i = 0; i < instructionsIds.size(); i++) {
                            Integer userTip = instructionsIds.get(i);
                            updatedTooltipsStringMap.put(userTip.toString(), "true");
                        }
                    }

                    //save string hashmap as string in shared prefs again
                    String tooltipsJSONString = new Gson().toJson(updatedTooltipsStringMap);

                    // The merged map replaces the previous JSON string.
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_tooltips", tooltipsJSONString).apply();

                } else {
                    //If something goes wrong getting the file, use the fallback file.
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("complete_report_cb_id", "fallback").apply();
                    PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("live_wind_cb_id", "fallback").apply();
                }
            }

            @Override
            public void onFailure(Call<WfApiConfig> call, Throwable t) {
                // A network failure only logs; all previously stored config values stay in use.
                Log.d("StartActivity", "Failed to get config file: " + t.getMessage());
            }
        });


        // The task fills these lists on its own thread, so they exist before it starts.
        sstArrayList = new ArrayList<>();
        chartsArrayList = new ArrayList<>();
        adsArrayList = new ArrayList<>();
        featuresArrayList = new ArrayList<>();

        UrlBuilder urlBuilder = new UrlBuilder(this, "/wxengine/rest/member/getProducts");
        FeatureAvailabilityTask getFeaturesTask = new StartActivity.FeatureAvailabilityTask(this);

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the serial executor.
        getFeaturesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlBuilder);


        // Alert to alert user when internet connection is required
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.NoInternet)
                .setMessage(R.string.InternetConnectionNeeded)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        StartActivity.this.finish();
                    }
                });

        SharedPreferences prefsPA = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // A missing primary activity marks a first run. Kite is written with commit, a synchronous
        // write, so a recreated activity sees it, and the setup dialog activity is launched once
        // per process. On later runs PrimaryActivityFixer repairs stored values whenever it
        // reports that a fix is needed.
        if (prefsPA.getString("primary_activity", null) == null) {
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
                    edit().putString("primary_activity", getString(R.string.settings_activity_kite)).commit();
            if (!initialDialogIsShown) {
                initialDialogIsShown = true;

                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
                preferences.putBoolean(HAS_STARTED_BEFORE, true);
                preferences.commit();
                Intent intent = new Intent(this, InitialSetupDialog.class);
                startActivity(intent);
            }
        } else {
            PrimaryActivityFixer fixer = new PrimaryActivityFixer(this);
            if (fixer.isPaFixNeeded()) {
                fixer.fixPas();
            }
        }

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The review countdown is seeded with 12 only when the key is absent (read as -1); an
        // existing count, including 0, is left as it is.
        int usageCount = defaults.getInt("usage_count_until_review", -1);
        if (usageCount == -1) {
            int progressRequired = 12;
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
                    edit().putInt("usage_count_until_review", progressRequired).commit();
        }

        // Layout that hosts the sliding menu fragment in R.id.sliding_root.
        setBehindContentView(R.layout.sliding_menu_frame);

        ActionBar actionBar = getSupportActionBar();


        View editTextView = actionBar.getCustomView();


        actionbarEditText = (EditText) editTextView.findViewById(R.id.menuEditText);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mBtnMenu = (ImageButton) this.findViewById(R.id.btnMenu);
        menu = getSlidingMenu();

        // Initial menu setup: a left menu that cannot be swiped open from the content, with
        // touches behind limited to a 100 pixel margin. checkIfSettingFragment later overrides
        // these touch modes for each shown fragment.
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setTouchmodeMarginThreshold(100);
        menu.setShadowWidth(10);

        DisplayMetrics metrics = CalvaRixApplication.getInstance().getResources().getDisplayMetrics();

        // The behind offset is the width of content left visible while the menu is open. In
        // landscape it is five eighths of the screen, e.g. 1920 px gives (1920 >> 3) * 5 = 1200.
        // In portrait it is one eighth, e.g. 1080 px gives 135.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            menu.setBehindOffset(((metrics.widthPixels >> 3) * 5));
        } else {
            menu.setBehindOffset((int) (metrics.widthPixels * .125));
        }

        menu.setFadeDegree(.35f);

        // After recreation the fragment manager already holds the menu fragment, so it is reused
        // instead of a second one being added.
        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.sliding_root);
        if (menuFragment == null) {
            this.menuFragment = new SlidingMenuFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.add(R.id.sliding_root, this.menuFragment);
            fragmentTransaction.commit();
        } else {
            this.menuFragment = (SlidingMenuFragment) menuFragment;
        }


        // Without usable Play Services the error dialog is shown and no content fragment is
        // loaded. The outcome comes back through onActivityResult with UPDATE_SERVICES_REQUEST,
        // and cancelling the dialog finishes the activity.
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (isAvailable != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(isAvailable, this, UPDATE_SERVICES_REQUEST);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishUpdateServices();
                }
            });
            dialog.show();
        } else {
            // With Play Services available: consent information is fetched, the first content
            // fragment is loaded, the Mobile Ads SDK is initialised with an empty completion
            // listener, and the review prompt is checked.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
            // Set ConsentInformation.
            consentInformation = UserMessagingPlatform.getConsentInformation(this);

            loadFragment();

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            checkForReview();
        }
        // Opening the menu also hides the keyboard; the hide is posted so it runs after the
        // current click has been handled.
        mBtnMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.showMenu();
                actionbarEditText.post(new Runnable() {

                    @Override
                    public void run() {
                        inputMethodManager.hideSoftInputFromWindow(actionbarEditText.getWindowToken(), 0);
                        actionbarEditText.clearFocus();
                    }
                });
            }
        });
        // Restores the favourite flags saved in onSaveInstanceState; on a fresh start both stay
        // false.
        if (savedInstanceState != null) {
            isLoadedFromFavorite = savedInstanceState.getBoolean("isLoadedFromFavorite");
            isLoadedAfterFavorite = savedInstanceState.getBoolean("isLoadedAfterFavorite");
        }

        // After a back-stack change, the fragment now in R.id.root drives the action bar and
        // highlighted menu row, just as on forward navigation.
        this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                checkIfSettingFragment(StartActivity.this.getSupportFragmentManager().findFragmentById(R.id.root));
            }
        });

        AlertsManagerKt.getLocationAndSendHello(this, alertsViewModel);

        // Lenient parsing lets the Callback<String> below accept a response body that is not
        // strict JSON.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.AdjustIDUrl))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        WfConfigApiService callAdjust = retrofit.create(WfConfigApiService.class);

        // The Adjust device id and token are posted only for a user whose non-trial member level
        // exists and is not "Guest", with both the id and the token present. The response and any
        // failure are ignored.
        if (WFHelper.getInstance().getUser(this) != null && WFHelper.getInstance().getUser(this).getNonTrialMemberLevelName() != null) {

            String memberLevel = WFHelper.getInstance().getUser(this).getNonTrialMemberLevelName();
            if (Adjust.getAdid() != null && WFHelper.getInstance().getToken(this) != null && memberLevel != null && !memberLevel.equals("Guest")) {
                callAdjust.postInstallID(Adjust.getAdid(), WFHelper.getInstance().getToken(this)).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        //Do nothing
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        //Do nothing
                    }
                });
            }
        }

    }

    /**
     * The missing-key default 14 equals the wind list search row, so with no saved row, or row 14
     * saved, no review check happens; it is also skipped while the activity is finishing.
     */
    void checkForReview() {
        boolean shouldCheckForReview = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 14) != 14;
        if (shouldCheckForReview && !isFinishing()) {
            InAppReviewHelper.getInstance().checkForReview(this);
        }
    }

    /**
     * The receiver registered here is unregistered in onPause, which keeps registrations balanced
     * across every resume and pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("lostConnection");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);

        }
        // Re-syncs the action bar and menu with the current content, and resumes it if it
        // implements IResumable.
        checkIfSettingFragment(getSupportFragmentManager().findFragmentById(R.id.root));
        if (getIntent() != null) {
            // The goToWindListSearch extra is cleared after use so a later resume with the same
            // intent does not push the search screen again.
            if (getIntent().getBooleanExtra("goToWindListSearch", false)) {
                replaceFragment(new WindListSearchFragment());
                getIntent().putExtra("goToWindListSearch", false);
            }
        }
        CalvaRixWidgetProvider.isReminderServiceAlarmSet(this);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    /**
     * Forwards the save map request only when the map is the current content; otherwise it is
     * ignored.
     */
    @Override
    public void onShowDialog() {
        if (getSupportFragmentManager().findFragmentById(R.id.root) instanceof UniversalMapFragment) {
            ((UniversalMapFragment) getSupportFragmentManager().findFragmentById(R.id.root)).showSaveMapDialog(true);
        }

    }

    @Override
    public void onChoiceMade() {
        this.menuFragment.getAdapter().doClick(null, true);
    }

    @Override
    public void onUpdateTop() {
        this.menuFragment.updateTop();
    }

    /**
     * Lets callers switch the menu side; the next checkIfSettingFragment call may set it back to
     * LEFT.
     */
    @Override
    public void onSetMode(int mode) {
        menu.setMode(mode);
    }

    /**
     * The authentication and preference callbacks below are accepted without any effect on this
     * screen.
     */
    @Override
    public void loginSuccess() {
    }

    @Override
    public void logoutSuccess() {
    }

    @Override
    public void loginFailed() {
    }

    @Override
    public void loadPreferencesData() {
    }

    /**
     * Stores the four serialized lists in one editor and commits synchronously; it is called from
     * the task's worker thread, so the blocking write stays off the main thread.
     */
    private void saveFeatureAvailability(String sstList, String adsList, String chartsList, String featuresList) {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferences.putString("sstArrayList", sstList);
        preferences.putString("adsArrayList", adsList);
        preferences.putString("chartsArrayList", chartsList);
        preferences.putString("featuresArrayList", featuresList);
        preferences.commit();
    }

    /**
     * Joins with commas, e.g. ["1","3"] gives "1,3"; null or empty gives an empty string.
     */
    private String convertArrayToString(ArrayList<String> array) {

        if (array == null || array.isEmpty()) return "";
        else return TextUtils.join(",", array);
    }

    /**
     * Serializes the Features list as a JSON array with Gson; null or empty gives an empty string
     * rather than "[]".
     */
    private String convertObjectArrayToString(ArrayList<Features> featuresList) {

        if (featuresList == null || featuresList.isEmpty()) return "";

        Gson gson = new Gson();
        String featuresJson = gson.toJson(featuresList);
        return featuresJson;
    }

    /**
     * Shows a first content fragment only when R.id.root is empty, so a recreated activity keeps
     * the fragment the fragment manager restored. The saved menu row picks the fragment and, for
     * map rows, the map mode; the checkIfSettingFragment call made during navigation maps that
     * mode back to a row.
     */
    private void loadFragment() {

        com.calvarix.android.request.RequestManager.getInstance(this).checkToken(this);

        if (getSupportFragmentManager().findFragmentById(R.id.root) == null) {
            // Default row 14 opens the wind list search when no row has been saved.
            int currentSelectedMenuItem = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 14);
            Log.d("last mode selected", "" + currentSelectedMenuItem);
            int selectedMode = 0;

            // on cold start open wind list instead of map if sdk < 30
            if (isColdStart && android.os.Build.VERSION.SDK_INT < 30) {
                // This override applies to this load only; the saved row preference is not
                // changed.
                currentSelectedMenuItem = 13;
            }

            // menu row -> UniversalMapFragment mode
            switch (currentSelectedMenuItem) {
                // Rows 4 to 9 each map to a map mode. Row 5 gives mode 2, which
                // checkIfSettingFragment maps back to row 5. Rows 2 and 15 and all others fall to
                // mode 0, and mode 0 maps back to row 2.
                case 6:
                    selectedMode = 1;
                    break;
                case 5:
                    selectedMode = 2;
                    break;
                case 4:
                    selectedMode = 4;
                    break;
                case 7:
                    selectedMode = 5;
                    break;
                case 8:
                    selectedMode = 6;
                    break;
                case 9:
                    selectedMode = 7;
                    break;
                default:
                    selectedMode = 0;
                    break;
            }
            // Rows without a case, such as 18, 19 or anything above 20, load nothing; isColdStart
            // is still cleared and reportFullyDrawn still runs.
            switch (currentSelectedMenuItem) {
                case 0:
                    addOrReplaceFragment(new FavoriteListFragment(), false, true);
                    break;
                case 1:
                    // Row 1 uses replaceFragment, so unlike the other rows its page goes onto the
                    // back stack.
                    WebViewFragment instance = WebViewFragment.instance("https://wx.windsite.example/en-us/mc-comm-links/index-v-1.aspx", 1);

                    replaceFragment(instance);
                    break;
                case 2:
                    addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);
                    break;
                case 3:
                    addOrReplaceFragment(new DailyBriefingsListViewFragment(), false, true);
                    break;
                case 4:
                    addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);
                    break;
                case 5:
                    addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);
                    break;
                case 6:
                    addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);

                    break;
                case 7:
                    addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);
                    break;
                case 8:
                    addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);
                    break;
                case 9:
                    // Rows 9 and 11 need a signed-in user. Otherwise a dialog offers to open
                    // settings, and no content fragment is loaded unless that button is pressed.
                    if (!com.calvarix.android.request.RequestManager.getInstance(this).isSignedIn()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(StartActivity.this);
                        alertDialog.setTitle(R.string.MembershipRequired);
                        alertDialog.setMessage(R.string.NeedToBeSignedInAlerts);
                        alertDialog.setPositiveButton(R.string.SigninLearnmore, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                addOrReplaceFragment(new SettingsFragment(), false, true);
                            }
                        });
                        alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();

                    } else {
                        addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);
                    }
                    break;
                case 10:
                    addOrReplaceFragment(new TopLevelAlertsConfigurationFragment(), false, true);
                    break;
                case 11:
                    if (!com.calvarix.android.request.RequestManager.getInstance(this).isSignedIn()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(StartActivity.this);
                        alertDialog.setTitle(R.string.MembershipRequired);
                        alertDialog.setMessage(R.string.NeedToBeSignedInAlerts);
                        alertDialog.setPositiveButton(R.string.SigninLearnmore, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                addOrReplaceFragment(new SettingsFragment(), false, true);
                            }
                        });
                        alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();

                    } else {
                        addOrReplaceFragment(new ActiveAlertsFragment(), false, true);
                    }
                    break;
                case 12:
                    addOrReplaceFragment(new SettingsFragment(), false, true);
                    break;
                case 13:
                    // The wind list starts from the saved wind_list_mode: 1 uses the stored search
                    // term, and 2 uses the stored last latitude and longitude (0.0 when absent).
                    // Any other value, including the default 0, uses the device location.
                    int mode = PreferenceManager.getDefaultSharedPreferences(this).getInt("wind_list_mode", 0);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                    WindListFragment wlf = mode == 1 ? WindListFragment.newSearchTermInstance(sharedPreferences.getString("searchTerm", "")) : mode == 2 ? WindListFragment.newUseLatLonInstance(sharedPreferences.getFloat("last_lat", 0.0f), sharedPreferences.getFloat("last_lon", 0.0f)) : WindListFragment.newUseLocationInstance();

                    addOrReplaceFragment(wlf, false, true);
                    break;
                case 14:
                    addOrReplaceFragment(new WindListSearchFragment(), false, true);
                    break;
                case 15:
                    addOrReplaceFragment(UniversalMapFragment.instance(selectedMode), false, true);
                    break;
                case 16:
                    // Row 16 passes map mode 13 directly instead of selectedMode, which is 0 for
                    // this row.
                    addOrReplaceFragment(UniversalMapFragment.instance(13), false, true);
                    break;
                case 17:
                    // Same mode choice as row 13, built as a NearByFragment.
                    int nearByMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("wind_list_mode", 0);

                    SharedPreferences nearBySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

                    NearByFragment nearByFragment = nearByMode == 1 ? NearByFragment.newSearchTermInstance(nearBySharedPreferences.getString("searchTerm", "")) : nearByMode == 2 ? NearByFragment.newUseLatLonInstance(nearBySharedPreferences.getFloat("last_lat", 0.0f), nearBySharedPreferences.getFloat("last_lon", 0.0f)) : NearByFragment.newUseLocationInstance();

                    addOrReplaceFragment(nearByFragment, false, true);
                    break;
                case 20:
                    addOrReplaceFragment(new StormSelectorFragment(), false, true);
                    break;

            }
            // Clearing the flag stops a later loadFragment, such as the one after a Play Services
            // update, from forcing the wind list again; reportFullyDrawn marks the first content
            // as ready.
            isColdStart = false;
            reportFullyDrawn();
        }
    }

    /**
     * Caches the views of the custom action bar in one ActionBarHolder so this activity can show
     * or hide them; the search bar, filler and header icon start hidden.
     */
    private void initActionBar() {
        actionBarHolder = new ActionBarHolder();
        actionBarHolder.actionBarView = getSupportActionBar().getCustomView();
        actionBarHolder.btnMenu = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnMenu);
        actionBarHolder.searchBar = (EditText) actionBarHolder.actionBarView.findViewById(R.id.menuEditText);
        actionBarHolder.title = (TextView) actionBarHolder.actionBarView.findViewById(R.id.title);
        actionBarHolder.progressBar = (ProgressBar) actionBarHolder.actionBarView.findViewById(R.id.progressBar);
        actionBarHolder.refresh = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnRefres);
        actionBarHolder.quickAction = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnQuickAction);
        actionBarHolder.btnRightText = (TextView) actionBarHolder.actionBarView.findViewById(R.id.btnRightText);
        actionBarHolder.btnLeftText = (TextView) actionBarHolder.actionBarView.findViewById(R.id.btnLeftText);
        actionBarHolder.headerLogo = (AppCompatImageView) actionBarHolder.actionBarView.findViewById(R.id.ic_header_logo);
        actionBarHolder.headerIcon = (CardView) actionBarHolder.actionBarView.findViewById(R.id.icon_card_view);

        actionBarHolder.fillerView = (View) actionBarHolder.actionBarView.findViewById(R.id.filler);
        actionBarHolder.btnSearch = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnSearch);
        actionBarHolder.btnLocation = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnLocation);
        actionBarHolder.btnStar = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnStar);
        actionBarHolder.btnReport = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnReport);
        actionBarHolder.btnSettings = (ImageButton) actionBarHolder.actionBarView.findViewById(R.id.btnSettings);

        actionBarHolder.searchBar.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);
    }

    /**
     * The four navigation entry points differ only in the flags they pass. addFragment adds on top
     * with a back-stack entry, replaceFragment replaces with one, and replaceFragmentNoBackstack
     * replaces without one. replaceFavouriteFragment replaces with an entry and marks favourite
     * navigation; the other three clear isLoadedFromFavorite.
     */
    @Override
    public void addFragment(final Fragment f) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(f, true, true);
    }

    @Override
    public void replaceFragment(Fragment f) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(f, true, false);
    }

    @Override
    public void replaceFragmentNoBackstack(Fragment f) {
        isLoadedFromFavorite = false;
        addOrReplaceFragment(f, false, false);
    }

    @Override
    public void replaceFavouriteFragment(Fragment f) {
        // Setting both flags keeps row 0 highlighted now and makes the next ordinary navigation
        // trigger a map settings reload.
        isLoadedFromFavorite = true;
        isLoadedAfterFavorite = true;
        addOrReplaceFragment(f, true, false);
    }

    /**
     * Shared by every navigation path. It closes the menu, decides whether the map must reload its
     * settings and skips redundant transactions. It then commits and syncs the screen chrome
     * through checkIfSettingFragment.
     */
    private void addOrReplaceFragment(Fragment f, boolean addTostack, boolean addFrag) {
        // toggle would open a closed menu, so it is only called while the menu is showing.
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
        boolean isMapShowing = fragment instanceof UniversalMapFragment;
        // Entering the map from any other screen sets the map's static reload flag.
        if (!isMapShowing && f instanceof UniversalMapFragment) {
            UniversalMapFragment.sLoadNewSettings = true;
        }

        // The first navigation after a favourite one, whose caller has already cleared
        // isLoadedFromFavorite, also forces a reload and then clears the after-favourite flag, so
        // this happens once. For example favourite then addFragment: the flags go true/true, then
        // false/true on entry here, then false/false.
        if (!isLoadedFromFavorite && isLoadedAfterFavorite) {
            isLoadedAfterFavorite = false;
            UniversalMapFragment.sLoadNewSettings = true;
        }

        // Map to map keeps the fragment already shown and gives it the current static mode. The
        // new instance is never committed, so no transaction or back-stack entry is made.
        if (isMapShowing && f instanceof UniversalMapFragment) {

            UniversalMapFragment oldFragment = ((UniversalMapFragment) fragment);
            UniversalMapFragment newFragment = (UniversalMapFragment) f;
            oldFragment.setMode(UniversalMapFragment.getMode());

            checkIfSettingFragment(f);
            return;
        } else {
            if (fragment != null) {
                // A second instance of the fragment class already shown is dropped;
                // WebViewFragment is the only class committed again.
                if (fragment.getClass() == f.getClass() && f.getClass() != WebViewFragment.class) {
                    return;
                }
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // addFrag adds on top of the current fragment, while replace removes it first; a
        // back-stack entry is named after f.toString().
        if (addFrag) {
            transaction.add(R.id.root, f);
        } else {
            transaction.replace(R.id.root, f);
        }

        if (addTostack) {
            transaction.addToBackStack(f.toString());
        }
        transaction.commit();
        checkIfSettingFragment(f);
    }

    /**
     * Applies the chrome for each fragment. SettingFragment gets the left arrow text button
     * instead of the menu button, and IResumable fragments are resumed. Menu touch modes are set
     * and the matching menu row is highlighted. A null fragment, such as an empty root after a
     * pop, changes nothing.
     */
    private void checkIfSettingFragment(Fragment frag) {
        if (frag == null) {
            return;
        }
        int selectedRow = -1;
        if (frag instanceof SettingFragment) {
            actionBarHolder.btnMenu.setVisibility(View.GONE);
            actionBarHolder.btnLeftText.setVisibility(View.VISIBLE);
            actionBarHolder.btnLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nav_arrow_left, 0, 0, 0);
        } else {
            actionBarHolder.btnMenu.setVisibility(View.VISIBLE);
            actionBarHolder.btnMenu.setImageDrawable(getResources().getDrawable(R.drawable.btn_menu_pressable));
            actionBarHolder.btnLeftText.setVisibility(View.GONE);

        }

        if (frag instanceof IResumable) {
            ((IResumable) frag).resume();
        }

        // Map and live wind screens block swiping the menu open from the content, SettingFragment
        // allows it from the edge margin, and every other screen allows it anywhere.
        if (frag instanceof UniversalMapFragment) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else if (frag instanceof SettingFragment) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else if (frag instanceof LiveWindFragment) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
        menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Favourite navigation wins over the fragment's own row, so content opened from favourites
        // keeps row 0 selected.
        if (isLoadedFromFavorite) {
            menuFragment.setSelectedRow(0);

        } else if (frag instanceof UniversalMapFragment) {
            UniversalMapFragment fragment = ((UniversalMapFragment) frag);
            int mode = UniversalMapFragment.getMode();
            // map mode -> menu row
            if (mode == 3) {
                menu.setMode(SlidingMenu.LEFT);
            } else if (mode == 0) {
                menu.setMode(SlidingMenu.LEFT);
                selectedRow = 2;
            } else if (mode == 1) {
                menu.setMode(SlidingMenu.LEFT);
                selectedRow = 6;
            } else if (mode == 4) {
                menu.setMode(SlidingMenu.LEFT);
                selectedRow = 4;
            } else if (mode == 2) {
                menu.setMode(SlidingMenu.LEFT);
                selectedRow = 5;
            } else if (mode == 5) {
                menu.setMode(SlidingMenu.LEFT);
                selectedRow = 7;
            } else if (mode == 6) {
                menu.setMode(SlidingMenu.LEFT);
                selectedRow = 8;
            } else if (mode == 7) {
                menu.setMode(SlidingMenu.LEFT);
                selectedRow = 9;
            }
        } else if (frag instanceof FavoriteListFragment) {

            menu.setMode(SlidingMenu.LEFT);
            selectedRow = 0;
        } else if (frag instanceof WebViewFragment) {
            // Web pages have no fixed row, so the last saved row, default 2, is highlighted.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            selectedRow = sp.getInt("currentSelectedMenuItem", 2);

            menu.setMode(SlidingMenu.LEFT);

        } else if (frag instanceof DailyBriefingsListViewFragment) {

            menu.setMode(SlidingMenu.LEFT);
            selectedRow = 3;
        } else if (frag instanceof AlertsMenuFragment) {

            menu.setMode(SlidingMenu.LEFT);
            selectedRow = 10;
        } else if (frag instanceof TopLevelAlertsConfigurationFragment) {

            menu.setMode(SlidingMenu.LEFT);
            selectedRow = 10;
        } else if (frag instanceof AllAlertsFragment) {

            menu.setMode(SlidingMenu.LEFT);
            selectedRow = 11;
        } else if (frag instanceof SettingsFragment) {

            menu.setMode(SlidingMenu.LEFT);
            selectedRow = 12;
        } else if (frag instanceof WindListFragment) {
            // These four screens set a row but leave the menu side as it was.
            selectedRow = 13;
        } else if (frag instanceof NearByFragment) {
            selectedRow = 17;
        } else if (frag instanceof LiveWindFragment) {
            selectedRow = 16;
        } else if (frag instanceof WindListSearchFragment) {
            selectedRow = 14;
        } else if (frag instanceof ProForecastFragment) {
            // ProForecastFragment shares row 3 with the daily briefings list.
            selectedRow = 3;
        }
        if (selectedRow != -1) {
            menuFragment.setSelectedRow(selectedRow);

        }
    }


    /**
     * Saves the favourite flags that onCreate reads back. When finishing, fragments in R.id.map
     * and R.id.MultiFlipperMap are removed first; map_visible stores true when R.id.root is GONE.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isLoadedFromFavorite", isLoadedFromFavorite);
        savedInstanceState.putBoolean("isLoadedAfterFavorite", isLoadedAfterFavorite);
        if (this.isFinishing()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            fragment = getSupportFragmentManager().findFragmentById(R.id.MultiFlipperMap);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        boolean isVisible = findViewById(R.id.root).getVisibility() == View.GONE;
        savedInstanceState.putBoolean("map_visible", isVisible);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        // A back press first closes an open menu; only with the menu closed does it pop the back
        // stack or finish.
        if (menu.isMenuShowing()) {
            menu.toggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached for the Play Services request. Success loads the first fragment that onCreate
        // skipped, and cancelling finishes the activity with a toast.
        if (requestCode == UPDATE_SERVICES_REQUEST) {
            if (resultCode == RESULT_OK) {
                loadFragment();
            } else if (resultCode == RESULT_CANCELED) {
                finishUpdateServices();
            }
        }

        // Every result, including the Play Services one, is also passed to the current content
        // fragment; the superclass handles it only when the root is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared by the error dialog's cancel listener and a cancelled update result.
     */
    private void finishUpdateServices() {
        Toast.makeText(this, "You should install or update Google Play Services to use this app.", Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Exposes the holder built by initActionBar; after setActionBarHolder, checkIfSettingFragment
     * works on the replacement.
     */
    public ActionBarHolder getActionBarHolder() {
        return actionBarHolder;
    }

    public void setActionBarHolder(ActionBarHolder actionBarHolder) {
        this.actionBarHolder = actionBarHolder;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes onResume read this intent's extras, such as goToWindListSearch, instead
        // of those of the launch intent.
        setIntent(intent);
        String targetFragment = intent.getStringExtra(CHANGE_FRAGMENT);
        // Intents without CHANGE_FRAGMENT, or with an unrecognised value, leave the content
        // unchanged.
        if (TextUtils.isEmpty(targetFragment)) {
            return;
        }
        if (TextUtils.equals(targetFragment, "UniversalMapFragment")) {
            // Each target first commits its menu row (2, 0 or 12), so a later loadFragment
            // restores the same screen.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putInt("currentSelectedMenuItem", 2).commit();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
            if (fragment instanceof UniversalMapFragment) {
                UniversalMapFragment frag = (UniversalMapFragment) fragment;
                // An existing map first tries a nearby search from the intent. When that returns
                // false, it stops scroll updates and centring and repeats the last search instead.
                if (!frag.searchNearby(intent)) {
                    frag.setShouldUpdateOnScroll(false);
                    frag.setShouldCenter(false);
                    frag.refreshLastSearch();
                }

            } else {
                // A new map in mode 0 is prepared the same way before being pushed, but
                // refreshLastSearch is not called for it.
                UniversalMapFragment frag = UniversalMapFragment.instance(0);
                if (!frag.searchNearby(intent)) {
                    frag.setShouldUpdateOnScroll(false);
                    frag.setShouldCenter(false);
                }
                replaceFragment(frag);

            }
        } else if (TextUtils.equals(targetFragment, "FavoriteListFragment")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putInt("currentSelectedMenuItem", 0).commit();
            replaceFragment(new FavoriteListFragment());
        } else if (TextUtils.equals(targetFragment, "SettingsFragment")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.edit().putInt("currentSelectedMenuItem", 12).commit();
            replaceFragment(new SettingsFragment());
        }
    }

    @Override
    public void hideMenu() {
        // Closes the menu only when it is open, because toggle would otherwise open it.
        if (menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Search and Enter key releases go to the current content when it implements ISearchable
        // and are consumed; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.root);
            if (frag instanceof ISearchable) {
                ISearchable f = (ISearchable) frag;
                f.onSearchRequested();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Starts this activity with CHANGE_FRAGMENT set to settings and FLAG_ACTIVITY_CLEAR_TOP, which
     * clears activities above an existing instance; onNewIntent picks the settings screen when the
     * intent reaches that instance.
     */
    public static void openSettings(Context context) {
        Intent start = new Intent(context, StartActivity.class);
        start.putExtra(StartActivity.CHANGE_FRAGMENT, "SettingsFragment");
        start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(start);
    }

    public SlidingMenu getMenu() {
        return menu;
    }


}
