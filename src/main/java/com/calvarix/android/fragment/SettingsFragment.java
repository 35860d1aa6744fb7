/*
 * Runs the settings screen: it inflates the layout, connects every row to one shared click
 * listener, and fills each row's label from the default shared preferences. A background task
 * reads the stored values, turns them into display labels through the paired resource arrays, and
 * then fills the views and the signed-in or signed-out account block. While the fragment is
 * started, a preference change listener updates single labels as other screens write new values.
 * Clicks open a sub-fragment for a setting, a web page or a system screen, or start the sign-in
 * and sign-out flows of the parent login fragment. The login, logout and resume callbacks run the
 * background load again, so the screen follows the account state.
 */
package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LegacyBridgeUtils;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.alerts.AlertsManagerKt;
import com.calvarix.android.alerts.AlertsViewModel;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SettingsFragment extends LoginFragment implements IResumable {

    /**
     * Row containers rather than buttons. Clicking one opens the sub-fragment that edits that
     * setting. Each row has a matching value label further down that shows the current choice.
     */
    private View btnMapType;
    private View btnMapOverlay;
    private View btnShowLocation;
    private View btnDistance;
    private View btnSpeed;
    private View btnTemperature;
    private View btnProfile;
    private View btnSearchOptions;
    private View btnAutoRefresh;
    private View btnWidgetUpdateInterva;
    private View btnAlertSound;
    private View btnAlertSoundOnOff;
    private View btnShowAds;
    private View btnNearcastToggle;
    private View btnPrimaryActivity;


    /**
     * Account and help buttons. The background load shows or hides the sign-in, learn-more and
     * delete-account buttons depending on whether a username is stored.
     */
    private TypefacedButton btnSignIn;
    private TypefacedButton btnSignInLearnMore;
    private TypefacedButton btnEnterPromoCode;
    private TypefacedButton btnDeleteAccount;
    private TypefacedButton btnFeedback;
    private TypefacedButton btnFeedback2;
    private TypefacedButton btnHelpFaq;
    private TypefacedButton btnTerms;
    private TypefacedButton btnDisclaimer;
    private TypefacedButton btnPrivacyPolicy;
    private TypefacedButton btnUpgradeMembership;
    private TypefacedButton btnSignOut;
    /**
     * Shown only when the background load finds a non-empty username, which is the signed-in
     * layout.
     */
    private View logoutBlock;
    /**
     * Visible in the signed-out layout and hidden in the signed-in one, the opposite of
     * logoutBlock.
     */
    private View divider1;
    /**
     * Looked up only to be hidden along with the primary activity row in onCreateView.
     */
    private View divider2;

    @SuppressWarnings("deprecation")
    private ListPreference mSearchRadiusPref;
    @SuppressWarnings("deprecation")
    private RingtonePreference mRingtonePreference;
    /**
     * Static lists that loadFeatureAvailability rebuilds on every background load from
     * comma-separated preference strings. Because they are public and static, every instance of
     * this fragment shares them and other classes can read them.
     */
    public static ArrayList<String> sstArrayList;
    public static ArrayList<String> adsArrayList;
    public static ArrayList<String> chartsArrayList;

    /**
     * Hidden while a load runs, with detailSpinningWheel shown in its place. The load reverses
     * both when it finishes.
     */
    private View container;
    private ProgressBar detailSpinningWheel;
    private TypefacedTextView valueMapType;
    private TypefacedTextView valueMapOverlay;
    private TypefacedTextView valueShowLocation;
    private TypefacedTextView valueDistance;
    private TypefacedTextView valueSpeed;
    private TypefacedTextView valueTemperature;
    private TypefacedTextView valueProfile;
    private TypefacedTextView valueSearchOptions;
    private TypefacedTextView valueAutoRefresh;
    private TypefacedTextView valueWidgetUpdateInterval;
    private TypefacedTextView valueAlertSound;
    private TypefacedTextView valueAlertSounfOnOff;
    private TypefacedTextView valueUserInfo;
    private TypefacedTextView valueShowAds;
    private TypefacedTextView valueToggleNearcast;
    private TypefacedTextView valuePrimaryActivity;
    /**
     * Filled by the background load. On a failed lookup version becomes "Not Found" and
     * versionCode keeps whatever it held before.
     */
    private String version;
    private int versionCode;
    private TypefacedTextView accountInfo;
    private LinearLayout btnRate;
    private TypefacedTextView txtLikeUs;
    private TypefacedButton btnRateText;
    /**
     * Holds the most recently started load. Each call to loadPreferencesData replaces the
     * reference with a new task.
     */
    private AsyncLoadSettings asyncTask;
    /**
     * Created in onCreateView and used by loginSuccess to start the alerts sign-in. It stays null
     * until the view has been created once.
     */
    private AlertsViewModel alertsViewModel = null;
    /**
     * Starts as "-1" and is overwritten only when a background load finds a signed-in user. A
     * sign-out reload leaves the last value in place.
     */
    private String memberLevel = "-1";

    /**
     * Views for the system notification settings row and the dividers around the alert sound rows.
     * On Android 8 and later onCreateView swaps the sound rows for this row.
     */
    private View notificationSettingsDivider;
    private View notificationSoundOnDivider;
    private View notificationSoundDivider;
    private View btnNotificationSettings;

    /**
     * Distinct codes tell the results apart in onActivityResult. RINGTONE_REQUEST_CODE is used
     * when the ringtone picker is launched, and the other three are used for permission requests.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 1003;
    private static final int READ_MEDIA_REQUEST_CODE = 1002;
    private static final int RINGTONE_REQUEST_CODE = 1000;
    private static final int NOTIFICATIONS_REQUEST_CODE = 1001;

    /**
     * Keeps one label in step with a single preference write. Each handled key picks a label view,
     * a default value and a display/value array pair, and getReadableValue then converts the
     * stored value into the label. Keys are matched ignoring case. A key that no branch handles
     * leaves tv null, so nothing changes. The listener is held in a field because
     * SharedPreferences keeps only weak references to its listeners.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A write can arrive after the fragment is detached, when its labels are no longer
            // shown.
            if (!isAdded()) return;
            // Stays null for keys this listener does not handle, and the final block uses that to
            // skip the update.
            TextView tv = null;
            String def = null;
            int displayList = -1;
            int valueList = -1;

            if ("map_type".equalsIgnoreCase(key)) {
                tv = valueMapType;
                def = "satellite";
                displayList = R.array.PrefMapType;
                valueList = R.array.PrefMapTypeValues;
            } else if ("map_overlay".equalsIgnoreCase(key)) {
                tv = valueMapOverlay;
                def = "none";
                displayList = R.array.PrefMapOverlay;
                valueList = R.array.PrefMapOverlayValues;
            } else if ("map_location".equalsIgnoreCase(key)) {
                tv = valueShowLocation;
                def = "1";
                displayList = R.array.PrefYesNo;
                valueList = R.array.PrefShowAdsValues;
            } else if ("distance_unit".equalsIgnoreCase(key)) {
                tv = valueDistance;
                def = "km";
                displayList = R.array.PrefDistanceUnits;
                valueList = R.array.PrefDistanceUnitsValues;
            } else if ("wind_speed_unit".equalsIgnoreCase(key)) {
                tv = valueSpeed;
                def = "kph";
                displayList = R.array.PrefWindSpeedUnits;
                valueList = R.array.PrefWindSpeedUnitsValues;
            } else if ("temperature_unit".equalsIgnoreCase(key)) {
                tv = valueTemperature;
                // getValue lowercases the default "C" to "c". If the value array stores "C", the
                // lower-case lookup in getReadableValue misses and its upper-case retry finds the
                // entry.
                def = "C";
                displayList = R.array.PrefTemperatureUnits;
                valueList = R.array.PrefTemperatureUnitsValues;
            } else if ("profile_view_state".equalsIgnoreCase(key)) {
                tv = valueProfile;
                def = "5";
                displayList = R.array.PrefFavoritesOrder;
                valueList = R.array.PrefFavoritesOrderValues;
            } else if ("search_options".equalsIgnoreCase(key)) {
                tv = valueSearchOptions;
                def = "wind_list";
                displayList = R.array.PrefSearchOptions;
                valueList = R.array.PrefSearchOptionsValues;
            } else if ("auto_refresh".equalsIgnoreCase(key)) {
                tv = valueAutoRefresh;
                def = "15";
                displayList = R.array.PrefAutoRefresh;
                valueList = R.array.PrefAutoRefreshValues;
            } else if ("widget_update_interval".equalsIgnoreCase(key)) {
                tv = valueWidgetUpdateInterval;
                def = "60";
                displayList = R.array.PrefWidgetInterval;
                valueList = R.array.PrefWidgetIntervalValues;
            } else if ("push_sound_on".equalsIgnoreCase(key)) {
                tv = valueAlertSounfOnOff;
                def = "1";
                displayList = R.array.PrefYesNo;
                valueList = R.array.PrefShowAdsValues;
            } else if ("show_ads".equalsIgnoreCase(key)) {
                tv = valueShowAds;
                def = "1";
                displayList = R.array.PrefAds;
                valueList = R.array.PrefShowAdsValues;
            } else if ("show_nearcast_toggle".equalsIgnoreCase(key)) {
                tv = valueToggleNearcast;
                def = "1";
                displayList = R.array.PrefNearcast;
                valueList = R.array.PrefToggleNearcastValues;
            } else if ("primary_activity".equalsIgnoreCase(key)) {
                // Shown without conversion through the arrays, but getValue still lowercases it,
                // so the default "Fish" appears as "fish". The background load shows the same
                // setting unchanged, so the two paths can display different letter cases.
                setText(valuePrimaryActivity, getValue(sharedPreferences, key, "Fish"));
            }

            // Reached only when a branch set tv. The preference is read three times here: twice
            // for the debug logs and once for the label itself.
            if (tv != null) {
                Log.d("set text", getValue(sharedPreferences, key, def));
                Log.d("set text", getReadableValue(getValue(sharedPreferences, key, def), displayList, valueList));
                setText(tv, getReadableValue(getValue(sharedPreferences, key, def), displayList, valueList));
            }
        }

        // Returns the stored string, or def when the key is absent, in lower case. If reading or
        // lowercasing throws, the string is read again and returned exactly as stored, without
        // lowercasing.
        private String getValue(SharedPreferences sharedPreferences, String key, String def) {
            String value = "";
            try {
                value = sharedPreferences.getString(key, def).toLowerCase();
            } catch (Exception ex) {
                value = sharedPreferences.getString(key, def);
            }
            return value;
        }

        // Skips the update when the label view was never found in the layout.
        private void setText(TextView tv, String value) {
            if (tv != null) {
                tv.setText(value);
            }
        }
    };

    /**
     * Maps a stored value to its label by position: entry i of the value array pairs with entry i
     * of the display array. The value is looked up in lower case, then in upper case. With values
     * {"a","B"} and labels {"A","B"}, a stored "b" is found at index 1 and shows "B". An unknown "x" gets
     * -1 from indexOf and falls back to index 0, so it shows "A". The display array must be at
     * least as long as the value array, or a late match goes out of bounds. This reads the
     * application's resources, so it also works from the background load after the fragment
     * is detached.
     */
    private String getReadableValue(String value, int displayList, int valueList) {
        String res = value.toLowerCase();
        // Both arrays are read on every call. This method runs once for each setting on every load
        // and on every handled preference change.
        List<String> values = Arrays.asList(CalvaRixApplication.getInstance().getResources().getStringArray(valueList));
        List<String> displays = Arrays.asList(CalvaRixApplication.getInstance().getResources().getStringArray(displayList));

        int index = values.indexOf(res);
        if (index == -1) index = values.indexOf(value.toUpperCase());
        // An unknown or empty value falls back to the first label rather than failing, so every
        // setting always shows some label.
        if (index == -1) index = 0;
        res = displays.get(index);
        return res;
    }

    /**
     * Builds the settings view. It looks up all rows and labels, attaches the shared click
     * listener, adjusts the action bar, and starts the first background load. The later steps need
     * every field to be set first, because the load's pre- and post-execute steps write to these
     * views.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent's onCreateView still runs for its side effects, but the view it returns is
        // replaced by the settings layout on the next line.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // The factory's create builds a new view model on each call, so this instance is not the
        // one kept in the activity's view model store.
        alertsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()).create(AlertsViewModel.class);

        leftMenuCallListener.onSetMode(0);

        detailSpinningWheel = rootView.findViewById(R.id.DetailSpinningWheel);
        this.container = rootView.findViewById(R.id.container);

        btnRate = rootView.findViewById(R.id.btn_rate);
        txtLikeUs = rootView.findViewById(R.id.txt_like_us);
        btnSignIn = rootView.findViewById(R.id.btnSignIn);
        btnSignInLearnMore = rootView.findViewById(R.id.btnSignInLearnMore);
        btnEnterPromoCode = rootView.findViewById(R.id.btnEnterPromoCode);
        btnDeleteAccount = rootView.findViewById(R.id.btnDeleteAccount);
        btnFeedback = rootView.findViewById(R.id.btnFeedbackAndQuestions);
        btnFeedback2 = rootView.findViewById(R.id.btnFeedbackAndQuestions2);
        btnHelpFaq = rootView.findViewById(R.id.btnHelpFaq);
        btnTerms = rootView.findViewById(R.id.btnTermsAndConditions);
        btnDisclaimer = rootView.findViewById(R.id.btnDisclaimer);
        btnPrivacyPolicy = rootView.findViewById(R.id.btnPrivacyPolicy);

        btnMapType = rootView.findViewById(R.id.btnMapType);
        btnMapOverlay = rootView.findViewById(R.id.btnMapOverlay);
        btnShowLocation = rootView.findViewById(R.id.btnShowLocationOnMap);
        btnDistance = rootView.findViewById(R.id.btnDistance);
        btnSpeed = rootView.findViewById(R.id.btnSpeed);
        btnTemperature = rootView.findViewById(R.id.btnTemperature);
        btnProfile = rootView.findViewById(R.id.btnProfile);
        btnSearchOptions = rootView.findViewById(R.id.btnSearchOptions);
        btnAutoRefresh = rootView.findViewById(R.id.btnAutoRefresh);
        btnWidgetUpdateInterva = rootView.findViewById(R.id.btnWidgetUpdateInterval);
        btnAlertSoundOnOff = rootView.findViewById(R.id.btnAlertSoundOnOff);
        btnAlertSound = rootView.findViewById(R.id.btnAlertSound);
        btnShowAds = rootView.findViewById(R.id.btnShowAds);
        btnNearcastToggle = rootView.findViewById(R.id.btnToggleNearcast);
        // Sets the Nearcast row's visibility once, from the sign-in state at view creation. Later
        // login or logout reloads do not change it.
        if(!RequestManager.getInstance(this.requireContext()).isSignedIn())
            btnNearcastToggle.setVisibility(View.GONE);
        else
            btnNearcastToggle.setVisibility(View.VISIBLE);
        btnPrimaryActivity = rootView.findViewById(R.id.btnPrimaryActivity);
        btnNotificationSettings = rootView.findViewById(R.id.btnNotificationSettings);

        valueMapType = rootView.findViewById(R.id.valueMapType);
        valueMapOverlay = rootView.findViewById(R.id.valueMapOverlay);
        valueShowLocation = rootView.findViewById(R.id.valueShowLocationOnMap);
        valueDistance = rootView.findViewById(R.id.valueDistance);
        valueSpeed = rootView.findViewById(R.id.valueSpeed);
        valueTemperature = rootView.findViewById(R.id.valueTemperature);
        valueProfile = rootView.findViewById(R.id.valueProfile);
        valueSearchOptions = rootView.findViewById(R.id.valueSearchOptionSettings);
        valueAutoRefresh = rootView.findViewById(R.id.valueAutoRefresh);
        valueWidgetUpdateInterval = rootView.findViewById(R.id.valueWidgetUpdateInterval);
        valueAlertSounfOnOff = rootView.findViewById(R.id.valueAlertSoundOnOff);
        valueAlertSound = rootView.findViewById(R.id.valueAlertSound);
        valueShowAds = rootView.findViewById(R.id.valueShowAds);
        valueToggleNearcast = rootView.findViewById(R.id.valueToggleNearcast);
        valuePrimaryActivity = rootView.findViewById(R.id.valuePrimaryActivity);

        btnUpgradeMembership = rootView.findViewById(R.id.btnUpgradeMembership);
        btnSignOut = rootView.findViewById(R.id.btnSignOut);

        accountInfo = rootView.findViewById(R.id.accountInfo);
        valueUserInfo = rootView.findViewById(R.id.valueUserInfo);
        logoutBlock = rootView.findViewById(R.id.logoutBlock);
        divider1 = rootView.findViewById(R.id.divider1);

        notificationSettingsDivider = rootView.findViewById(R.id.v_notification_settings_divider);
        notificationSoundOnDivider = rootView.findViewById(R.id.v_notification_sound_on_divider);
        notificationSoundDivider = rootView.findViewById(R.id.v_notification_sound_divider);

        // Every clickable row shares clickListener, which dispatches on the view id. A new row
        // needs both a listener line here and a case in that switch.
        btnRate.setOnClickListener(clickListener);
        txtLikeUs.setOnClickListener(clickListener);
        // The like-us text is a format string filled with the flavor string resource.
        txtLikeUs.setText(getString(R.string.like_us,getString(R.string.flavor)));
        btnHelpFaq.setOnClickListener(clickListener);
        btnSignIn.setOnClickListener(clickListener);
        btnSignInLearnMore.setOnClickListener(clickListener);
        btnEnterPromoCode.setOnClickListener(clickListener);
        btnDeleteAccount.setOnClickListener(clickListener);

        btnMapType.setOnClickListener(clickListener);
        btnMapOverlay.setOnClickListener(clickListener);
        btnShowLocation.setOnClickListener(clickListener);
        btnFeedback.setOnClickListener(clickListener);
        btnFeedback2.setOnClickListener(clickListener);
        btnDistance.setOnClickListener(clickListener);
        btnSpeed.setOnClickListener(clickListener);
        btnTemperature.setOnClickListener(clickListener);
        btnProfile.setOnClickListener(clickListener);
        btnSearchOptions.setOnClickListener(clickListener);
        btnAutoRefresh.setOnClickListener(clickListener);
        btnWidgetUpdateInterva.setOnClickListener(clickListener);
        btnAlertSoundOnOff.setOnClickListener(clickListener);
        btnAlertSound.setOnClickListener(clickListener);
        btnShowAds.setOnClickListener(clickListener);
        btnNearcastToggle.setOnClickListener(clickListener);
        btnPrimaryActivity.setOnClickListener(clickListener);

        btnTerms.setOnClickListener(clickListener);
        btnDisclaimer.setOnClickListener(clickListener);
        btnPrivacyPolicy.setOnClickListener(clickListener);
        btnSignOut.setOnClickListener(clickListener);
        btnUpgradeMembership.setOnClickListener(clickListener);

        btnNotificationSettings.setOnClickListener(clickListener);

        // Reuses the shared action bar from the parent. It hides search, refresh and location and
        // shows the settings title.
        actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
        actionBarHolder.refresh.setVisibility(View.INVISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
        actionBarHolder.title.setVisibility(View.VISIBLE);
        actionBarHolder.title.setText(getString(R.string.setup_and_help));

        fixBackgroundRepeat(rootView);
        // Starts the asynchronous load of labels. It has to come after the findViewById calls
        // above, because onPreExecute uses detailSpinningWheel and container at once.
        loadPreferencesData();

        // The primary activity setting is hidden
        btnPrimaryActivity.setVisibility(View.GONE);
        // Hidden together with the primary activity row, so no stray divider remains where the row
        // was.
        divider2 = rootView.findViewById(R.id.vPrimaryActivityDivider);
        divider2.setVisibility(View.GONE);

        // From Android 8, notification sound is set per channel in the system settings. The in-app
        // sound rows are therefore hidden and the system settings row is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationSoundDivider.setVisibility(View.GONE);
            notificationSoundOnDivider.setVisibility(View.GONE);
            btnAlertSound.setVisibility(View.GONE);
            btnAlertSoundOnOff.setVisibility(View.GONE);
            btnNotificationSettings.setVisibility(View.VISIBLE);
            notificationSettingsDivider.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Registers the preference listener for the started period, so writes made by the setting
     * sub-fragments update labels here. onStop removes it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * Unregisters before calling super, which pairs with the registration in onStart.
     */
    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        super.onStop();
    }

    /**
     * Entry point from IResumable. It restores the title and, if the refresh_settings flag is set,
     * schedules a token check and a reload. It returns early while the action bar or its title is
     * not available yet.
     */
    @Override
    public void resume() {
        if (actionBarHolder == null) return;
        if (actionBarHolder.title == null) return;

        actionBarHolder.title.setText(getString(R.string.setup_and_help));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        boolean refresh_settings = prefs.getBoolean("refresh_settings", false);
        // The token check is posted after 1 second and the reload after 2 seconds, so the reload
        // runs after the check has started. new Handler() binds to the looper of the calling
        // thread.
        if (refresh_settings) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);
                }
            }, 1000);
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPreferencesData();
                }
            }, 2000);
            // Clears the flag straight away, before the delayed tasks run, so the scheduled
            // refresh happens once for each time the flag is set.
            PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putBoolean("refresh_settings", false).apply();
        }

        // Analytics are logged only while the fragment is attached and has a context.
        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Settings", requireContext());
            AnalyticsHelper.getInstance().logScreenEvent("Settings", "Settings", null, null, getContext());
        }
    }

    /**
     * Checks the permission the ringtone path needs on the current platform: READ_MEDIA_AUDIO from
     * Android 13 and READ_EXTERNAL_STORAGE before that.
     */
    private boolean checkRingtonePermissions() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ActivityCompat.checkSelfPermission(requireActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, and the caller checks the
     * SDK version before using this.
     */
    private boolean checkNotificationPermissions() {
        return ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One listener for every row and button, dispatching on the view id. Setting rows push a
     * sub-fragment through addFragment, link rows open a URL string resource in a viewer, and
     * account rows open dialogs or the sign-up activity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // The store page opens only if some installed activity can resolve the intent, so
                // a device without a store app simply does nothing.
                case R.id.btn_rate:                Uri uri = Uri.parse("market://details?id=com.calvarix.android.ikitesurf");
                                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                                        if (goToMarket.resolveActivity(getActivity().getPackageManager()) != null) {
                                                            getActivity().startActivity(goToMarket);
                                                        }
                                                        break;
                case R.id.btnSignIn:                          showSignInDialog();
                                                        break;
                // Sign-up needs a network connection. Offline, a short toast is shown instead.
                case R.id.btnSignInLearnMore:                 if(Util.isNetworkConnected(getActivity())){
                                                            Intent signUpIntent = new Intent(getActivity(), SignUpActivity.class);
                                                            startActivity(signUpIntent);
                                                        }else {
                                                            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                                                        }
                                                        break;
                // The promo dialog is built once, on first use, and reused afterwards. mShowDialog
                // records 3 in the state shared with the parent login fragment.
                case R.id.btnEnterPromoCode:                  if(Util.isNetworkConnected(getActivity())){
                                                            if(mDialogPromo == null) setupPromoCodeDialog();
                                                            mDialogPromo.show();
                                                            mShowDialog = 3;
                                                        }else{
                                                            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                                                        }
                                                        break;
                case R.id.btnDeleteAccount:                   addFragment(new ManageAccountFragment());
                                                        break;
                case R.id.btnMapType:                         addFragment(new MapTypeFragment());
                                                        break;
                case R.id.btnMapOverlay:                      addFragment(new MapOverlayFragment());
                                                        break;
                case R.id.btnShowLocationOnMap:               addFragment(new MapLocationFragment());
                                                        break;
                // Both feedback buttons open the same feedback_url resource in whatever app
                // handles ACTION_VIEW.
                case R.id.btnFeedbackAndQuestions:            String urlTo = getString(R.string.feedback_url);
                                                        Intent intentTo = new Intent(Intent.ACTION_VIEW);
                                                        intentTo.setData(Uri.parse(urlTo));
                                                        startActivity(intentTo);
                                                        break;
                case R.id.btnFeedbackAndQuestions2:            String urlTo2 = getString(R.string.feedback_url);
                                                        Intent intentTo2 = new Intent(Intent.ACTION_VIEW);
                                                        intentTo2.setData(Uri.parse(urlTo2));
                                                        startActivity(intentTo2);
                                                        break;
                case R.id.btnDistance:                        addFragment(new DistanceFragment());
                                                        break;
                case R.id.btnSpeed:                           addFragment(new SpeedFragment());
                                                        break;
                case R.id.btnTemperature:                     addFragment(new TemperatureFragment());
                                                        break;
                case R.id.btnProfile:                         addFragment(new ProfileFragment());
                                                        break;
                case R.id.btnSearchOptions:                   addFragment(new SearchOptionsUpdateFragment());
                                                        break;
                case R.id.btnAutoRefresh:                     addFragment(new AutoRefreshFragment());
                                                        break;
                case R.id.btnWidgetUpdateInterval:            addFragment(new WidgetUpdateFragment());
                                                        break;
                case R.id.btnAlertSoundOnOff:                 addFragment(new AlertSoundFragment());
                                                        break;
                // The alert sound row checks READ_EXTERNAL_STORAGE on every version and requests
                // it under READ_EXTERNAL_STORAGE_REQUEST_CODE when it is missing. Only when the
                // permission is granted does it open the system picker for notification sounds.
                case R.id.btnAlertSound:                      if (ActivityCompat.checkSelfPermission(requireActivity(),android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                                                        } else {
                                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                            String strUri = prefs.getString("push_sound_name", null);
                                                            // With no saved sound the existing URI is null, so
                                                            // the picker opens with nothing preselected.
                                                            Uri existingUri = strUri != null ? Uri.parse(strUri) : null;
                                                            Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                                                            // The silent entry is hidden, so the picker cannot
                                                            // return a silent choice. The default entry stays
                                                            // available.
                                                            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                                                            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                                                            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                                                            ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
                                                            // The picker is started through the activity, so its
                                                            // result reaches the activity first under
                                                            // RINGTONE_REQUEST_CODE.
                                                            getActivity().startActivityForResult(ringtoneIntent, RINGTONE_REQUEST_CODE);
                                                        }
                                                        break;
                case R.id.btnShowAds:                         addFragment(new AdsFragment());
                                                        break;
                case R.id.btnToggleNearcast:                  addFragment(new NearcastToggleFragment());
                                                        break;
                // Opens the sign-out dialog from the parent and records 2 in mShowDialog.
                case R.id.btnSignOut:                         createSignOutdialog();
                                                        mShowDialog = 2;
                                                        break;
                case R.id.btnTermsAndConditions:              String urlTerms = getString(R.string.TermsURL);
                                                        Intent intentTerms = new Intent(Intent.ACTION_VIEW);
                                                        intentTerms.setData(Uri.parse(urlTerms));
                                                        startActivity(intentTerms);
                                                        break;
                case R.id.btnDisclaimer:                      String urlDisclaimer = getString(R.string.DisclaimerURL);
                                                        Intent intentDisclaimer = new Intent(Intent.ACTION_VIEW);
                                                        intentDisclaimer.setData(Uri.parse(urlDisclaimer));
                                                        startActivity(intentDisclaimer);
                                                        break;
                case R.id.btnPrivacyPolicy:                   String urlPrivacy = getString(R.string.PrivacyURL);
                                                        Intent intentPrivacy = new Intent(Intent.ACTION_VIEW);
                                                        intentPrivacy.setData(Uri.parse(urlPrivacy));
                                                        startActivity(intentPrivacy);
                                                        break;
                // Upgrade opens the sign-up activity without the network check the learn-more
                // button uses.
                case R.id.btnUpgradeMembership:               Intent upgradeIntent = new Intent(getActivity(), SignUpActivity.class);
                                                        getActivity().startActivity(upgradeIntent);
                                                        break;
                case R.id.btnPrimaryActivity:                 addFragment(new PrimaryActivityFragment());
                                                        break;
                case R.id.btnHelpFaq:
                                                        String urlTo4 = getString(R.string.faq_url);
                                                        Intent intentTo4 = new Intent(Intent.ACTION_VIEW);
                                                        intentTo4.setData(Uri.parse(urlTo4));
                                                        startActivity(intentTo4);
                                                        break;
                // On Android 13 and later, opening the settings page first needs the
                // POST_NOTIFICATIONS permission. When it is missing, only the request is made, and
                // the page opens on a later tap.
                case R.id.btnNotificationSettings:            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                            if (!checkNotificationPermissions()) {
                                                                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST_CODE);
                                                            } else {
                                                                Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                                                notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, (SettingsFragment.this.getActivity()).getPackageName());
                                                                // EXTRA_CHANNEL_ID selects which channel's page
                                                                // opens, so this string has to equal the id the
                                                                // notification channel was created with.
                                                                notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                                                                startActivity(notificationSettingsIntent);
                                                            }
                                                        } else {
                                                            Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                                            notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, (SettingsFragment.this.getActivity()).getPackageName());
                                                            notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                                                            startActivity(notificationSettingsIntent);
                                                        }
                                                        break;
            }
        }
    };

    // Each request code after RINGTONE_REQUEST_CODE falls through into the checks of the following ones
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the ringtone picker result and the later steps of the permission flows: saving a
        // picked sound, reopening the picker, or opening the notification settings.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // A cancelled picker does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // The picked sound is stored only if the read permission for the current
                    // platform is granted. Otherwise that permission is requested, and this pick
                    // is not saved.
                    if (checkRingtonePermissions()) {
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (uri != null) {
                            // commit writes at once and synchronously. The change listener does
                            // not handle push_sound_name, so the label is set directly on the next
                            // lines.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", uri.toString()).commit();
                            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                            valueAlertSound.setText(ringtone.getTitle(getActivity()));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, READ_MEDIA_REQUEST_CODE);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                        }
                    }
                }
                break;
            // With a successful result and READ_EXTERNAL_STORAGE granted, this reopens the picker
            // with the same extras as the click path.
            case READ_EXTERNAL_STORAGE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String strUri = prefs.getString("push_sound_name", null);
                    Uri existingUri = strUri != null ? Uri.parse(strUri) : null;
                    Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
                    getActivity().startActivityForResult(ringtoneIntent, RINGTONE_REQUEST_CODE);
                }
            // With a successful result and READ_MEDIA_AUDIO granted, this reads a picked URI from
            // data and stores it in the same way as the ringtone case.
            case READ_MEDIA_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("push_sound_name", uri.toString()).commit();
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                        valueAlertSound.setText(ringtone.getTitle(getActivity()));
                    }
                }
            // With a successful result and POST_NOTIFICATIONS granted, this opens the channel
            // settings page for the package.
            case NOTIFICATIONS_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    Intent notificationSettingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, (SettingsFragment.this.getActivity()).getPackageName());
                    notificationSettingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.android.calvarix.Notification");
                    startActivity(notificationSettingsIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parent callback after a successful sign-in. It refreshes the bridge token, then updates the
     * top of the menu when that finishes. It also hides the progress bar and reloads the labels,
     * which switches the account block to the signed-in layout.
     */
    @Override
    public void loginSuccess() {
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                leftMenuCallListener.onUpdateTop();
            }
        });

        hideProgressBar();
        loadPreferencesData();

        // We are signed in now.
        if (alertsViewModel != null && getActivity() != null) {
            AlertsManagerKt.getLocationAndSignIn(getActivity(), alertsViewModel);
        }
    }

    /**
     * A failed login still reloads, so the labels and account block show the state that did not
     * change.
     */
    @Override
    public void loginFailed() {
        hideProgressBar();
        loadPreferencesData();
    }

    /**
     * After sign-out it refreshes the token and the menu top in the same way as loginSuccess. The
     * reload finds no username and shows the sign-in buttons again.
     */
    @Override
    public void logoutSuccess() {
        LegacyBridgeUtils.updateToken(getContext(), new LegacyBridgeUtils.RequestListener() {
            @Override
            public void onComplete() {
                leftMenuCallListener.onUpdateTop();
            }
        });

        hideProgressBar();
        loadPreferencesData();
    }

    /**
     * Each call starts a new load. THREAD_POOL_EXECUTOR lets several loads run at the same time,
     * where the default executor would run them one after another.
     */
    @Override
    public void loadPreferencesData() {
        asyncTask = new AsyncLoadSettings();
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * Loads the settings in three steps. onPreExecute runs on the main thread and shows the
     * spinner. doInBackground reads the preferences and the user and converts values into labels.
     * onPostExecute, back on the main thread, fills the views and shows the content again.
     */
    private class AsyncLoadSettings extends AsyncTask<Void, Void, HashMap<String, String>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            detailSpinningWheel.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        }

        /**
         * Builds a map keyed mostly by preference key, plus username, memberlevel and userinfo.
         * All values are display strings, ready for onPostExecute.
         */
        @Override
        protected HashMap<String, String> doInBackground(Void... params) {
            // Returns null at once when the fragment is no longer attached, skipping all the
            // reads.
            if (!isAdded()) return null;
            String mapType, mapOverlay, mapLocation, mapVs, distanceUnit,
                    windSpeedUnit, temperatureUnit, profileViewState, sortOrderSearch,
                    searchOptions, autoRefresh, widgetUpdateInterval, pushSoundOn, showNearcast,
                    pushSoundName, showAds, primaryActivity;

            // Rebuilds the static feature lists first, on this background thread.
            loadFeatureAvailability();

            mapType = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_type", "satellite")
            );
            mapOverlay = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_overlay", "none")
            );
            mapLocation = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_location", "1")
            );
            mapVs = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("map_vs", "1")
            );
            distanceUnit = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("distance_unit", "km")
            );
            windSpeedUnit = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "kph")
            );
            temperatureUnit = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("temperature_unit", "C")
            );
            profileViewState = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("profile_view_state", "5")
            );
            sortOrderSearch = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("sort_order_search", "5")
            );
            searchOptions = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("search_options", "wind_list")
            );
            autoRefresh = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("auto_refresh", "15")
            );
            widgetUpdateInterval = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("widget_update_interval", "60")
            );
            pushSoundOn = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("push_sound_on", "1")
            );
            showAds = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_ads", "1")
            );
            showNearcast = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("show_nearcast_toggle", "1")
            );

            // The stored sound URI is parsed and given to RingtoneManager. If it returns no
            // ringtone, the label becomes "Unknown".
            Uri soundUri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("push_sound_name", ""));
            Ringtone ringtone = RingtoneManager.getRingtone(CalvaRixApplication.getInstance(), soundUri);

            if (ringtone != null) {
                pushSoundName = ringtone.getTitle(CalvaRixApplication.getInstance());
            } else {
                pushSoundName = "Unknown";
            }

            // The primary activity is passed through unconverted, so it shows in the letter case
            // it was stored in.
            primaryActivity = (
                    PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", "Fish")
            );

            // A detached fragment makes getActivity() return null. The resulting exception is
            // caught by the second clause, which also sets "Not Found".
            try {
                version = getActivity().getPackageManager().getPackageInfo(CalvaRixApplication.getInstance().getPackageName(), 0).versionName;
                versionCode = getActivity().getPackageManager().getPackageInfo(CalvaRixApplication.getInstance().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                version = "Not Found";
            } catch (Exception e) {
                version = "Not Found";
            }
            // The local memberLevel shadows the field, so the field is written explicitly through
            // SettingsFragment.this, and from this background thread.
            String nickName = "";
            String memberLevel = "";
            String userInfo = "";
            // When signed out, all three strings stay empty. onPostExecute reads the empty
            // username as the signed-out state.
            if (CalvaRixApplication.getInstance() != null && RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn()) {
                User user = RequestManager.getInstance(CalvaRixApplication.getInstance()).getUser();
                nickName = user.getUsername();
                memberLevel = user.getMemberLevelName();
                SettingsFragment.this.memberLevel = user.getMemberLevel();
                userInfo = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("trial_msg", "");
            }

            // Label conversion happens here, off the main thread, using the application's
            // resources.
            mapType = getReadableValue(mapType, R.array.PrefMapType, R.array.PrefMapTypeValues);
            // Each stored value is replaced by its label through the same array pairs the change
            // listener uses, so both paths show the same text for a setting.
            mapOverlay = getReadableValue(mapOverlay, R.array.PrefMapOverlay, R.array.PrefMapOverlayValues);
            mapLocation = getReadableValue(mapLocation, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            mapVs = getReadableValue(mapVs, R.array.PrefYesNo, R.array.PrefShowAdsValues);
            distanceUnit = getReadableValue(distanceUnit, R.array.PrefDistanceUnits, R.array.PrefDistanceUnitsValues);
            windSpeedUnit = getReadableValue(windSpeedUnit, R.array.PrefWindSpeedUnits, R.array.PrefWindSpeedUnitsValues);
            temperatureUnit = getReadableValue(temperatureUnit, R.array.PrefTemperatureUnits, R.array.PrefTemperatureUnitsValues);
            profileViewState = getReadableValue(profileViewState, R.array.PrefFavoritesOrder, R.array.PrefFavoritesOrderValues);
            sortOrderSearch = getReadableValue(sortOrderSearch, R.array.PrefSearchOrder, R.array.PrefSearchOrderValues);
            searchOptions = getReadableValue(searchOptions, R.array.PrefSearchOptions, R.array.PrefSearchOptionsValues);
            autoRefresh = getReadableValue(autoRefresh, R.array.PrefAutoRefresh, R.array.PrefAutoRefreshValues);
            widgetUpdateInterval = getReadableValue(widgetUpdateInterval, R.array.PrefWidgetInterval, R.array.PrefWidgetIntervalValues);
            showAds = getReadableValue(showAds, R.array.PrefAds, R.array.PrefShowAdsValues);
            showNearcast = getReadableValue(showNearcast, R.array.PrefNearcast, R.array.PrefToggleNearcastValues);
            pushSoundOn = getReadableValue(pushSoundOn, R.array.PrefYesNo, R.array.PrefShowAdsValues);

            // The keys match the preference keys, so onPostExecute reads each label under the name
            // the setting is stored with.
            HashMap<String, String> settings = new HashMap<>();
            settings.put("map_type", mapType);
            settings.put("map_overlay", mapOverlay);
            settings.put("map_location", mapLocation);
            settings.put("map_vs", mapVs);
            settings.put("distance_unit", distanceUnit);
            settings.put("wind_speed_unit", windSpeedUnit);
            settings.put("temperature_unit", temperatureUnit);
            settings.put("profile_view_state", profileViewState);
            settings.put("sort_order_search", sortOrderSearch);
            settings.put("search_options", searchOptions);
            settings.put("auto_refresh", autoRefresh);
            settings.put("widget_update_interval", widgetUpdateInterval);
            settings.put("push_sound_on", pushSoundOn);
            settings.put("push_sound_name", pushSoundName);
            settings.put("primary_activity", primaryActivity);
            settings.put("show_ads", showAds);
            settings.put("show_nearcast_toggle", showNearcast);
            settings.put("username", nickName);
            settings.put("memberlevel", memberLevel);
            settings.put("userinfo", userInfo);
            return settings;
        }

        /**
         * Runs on the main thread. It writes every label, picks the account layout, starts a token
         * check, and hides the spinner. The isAdded guard stops it from touching the views of a
         * detached fragment.
         */
        @Override
        protected void onPostExecute(HashMap<String, String> stringStringHashMap) {
            super.onPostExecute(stringStringHashMap);
            if (!isAdded()) return;
            valueMapType.setText(stringStringHashMap.get("map_type"));
            valueMapOverlay.setText(stringStringHashMap.get("map_overlay"));
            valueShowLocation.setText(stringStringHashMap.get("map_location"));
            valueDistance.setText(stringStringHashMap.get("distance_unit"));
            valueSpeed.setText(stringStringHashMap.get("wind_speed_unit"));
            valueTemperature.setText(stringStringHashMap.get("temperature_unit"));
            valueProfile.setText(stringStringHashMap.get("profile_view_state"));
            valueSearchOptions.setText(stringStringHashMap.get("search_options"));
            valueAutoRefresh.setText(stringStringHashMap.get("auto_refresh"));
            valueWidgetUpdateInterval.setText(stringStringHashMap.get("widget_update_interval"));

            valueAlertSounfOnOff.setText(stringStringHashMap.get("push_sound_on"));
            valueAlertSound.setText(stringStringHashMap.get("push_sound_name"));
            valuePrimaryActivity.setText(stringStringHashMap.get("primary_activity"));
            valueToggleNearcast.setText(stringStringHashMap.get("show_nearcast_toggle"));
            valueShowAds.setText(stringStringHashMap.get("show_ads"));

            // An empty or missing username selects the signed-out layout. Any non-empty name shows
            // the logout block and the delete-account button.
            if (TextUtils.isEmpty(stringStringHashMap.get("username"))) {
                logoutBlock.setVisibility(View.GONE);
                btnSignIn.setVisibility(View.VISIBLE);
                btnSignInLearnMore.setVisibility(View.VISIBLE);
                btnDeleteAccount.setVisibility(View.GONE);
                divider1.setVisibility(View.VISIBLE);
            } else {
                logoutBlock.setVisibility(View.VISIBLE);
                btnDeleteAccount.setVisibility(View.VISIBLE);
                btnSignIn.setVisibility(View.GONE);
                btnSignInLearnMore.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
            }

            // Username and member level go on two lines. When signed out, both are empty and only
            // the line break remains.
            valueUserInfo.setText(stringStringHashMap.get("username") + "\n" + stringStringHashMap.get("memberlevel"));

            accountInfo.setText(stringStringHashMap.get("userinfo"));

            // The token is checked after every completed load, including the loads started by the
            // login and logout callbacks.
            RequestManager.getInstance(getActivity()).checkToken(SettingsFragment.this);

            hideProgressBar();
            detailSpinningWheel.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            // The spinner and content are swapped back only after all labels are set, so partly
            // filled rows are never shown.
            leftMenuCallListener.onUpdateTop();
        }
    }

    /**
     * Fills the three static feature lists from comma-separated preference strings, and holds the
     * class lock while doing it. The lock stops overlapping loads on the thread pool from writing
     * the shared lists at the same moment. For example, "a, b" gives the entries "a" and " b",
     * because entries are not trimmed.
     */
    private void loadFeatureAvailability() {
        synchronized (SettingsFragment.class) {
        // New list objects replace the old references before they are filled, so code holding an
        // earlier list keeps its old contents.
        sstArrayList = new ArrayList<String>();
        adsArrayList = new ArrayList<String>();
        chartsArrayList = new ArrayList<String>();

        String strSST = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("sstArrayList", "");
        String strAds = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("adsArrayList", "");
        String strCharts = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("chartsArrayList", "");

        Log.d("sst_arraylist", strSST);
        //parse this string and get the value and set the fields
        String[] arraySST = strSST.split(",");
        sstArrayList.clear();

        // A blank string is skipped entirely, which leaves the list empty rather than holding one
        // empty entry from split.
        if (strSST.trim().length() > 0) {
            for (int i = 0; i < arraySST.length; i++) {
                String featureName = arraySST[i];
                Log.d("CalvaRix", featureName);
                sstArrayList.add(featureName);
            }
        }
        Log.d("ads_arraylist", strAds);
        //parse this string and get the value and set the fields
        String[] arrayAds = strAds.split(",");
        adsArrayList.clear();

        if (strAds.trim().length() > 0) {
            for (int i = 0; i < arrayAds.length; i++) {
                String featureName = arrayAds[i];
                Log.d("CalvaRix", featureName);
                adsArrayList.add(featureName);
            }
        }

        Log.d("charts_arraylist", strCharts);
        //parse this string and get the value and set the fields
        String[] arrayCharts = strCharts.split(",");
        chartsArrayList.clear();

        if (strCharts.trim().length() > 0) {
            for (int i = 0; i < arrayCharts.length; i++) {
                String featureName = arrayCharts[i];
                Log.d("CalvaRix", featureName);
                chartsArrayList.add(featureName);
            }
        }
        }
    }

    /**
     * Has an empty body, and none of the code in this file calls it.
     */
    private void deleteAccount() {

    }


}
