/*
 * Shows the full report for one spot by placing a CompleteReportFragment in a holder view. The
 * spot comes from the intent, from notification coordinates, or from a lookup by id whose result
 * may arrive later through onSpotSetRequestListener. Two tab rows drive the fragment: tabsFixed
 * holds a single report tab, while tabs is rebuilt by setTabLayout beside a matching options list
 * whose strings go to refreshTab. A chain of two Handlers and a listener loads alert data and then
 * opens alert setup. isResumed, set in onResume and cleared in onPause, gates the last steps of
 * that chain and the favourite icon update.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.alerts.AlertConfigurationActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.CompleteReportFragment;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.List;

/** Activity that displays the complete report and all fragments under it. */
public class SpotDetailActivity extends CalvaRixActivity {

  public static final int PAGE_REPORT = 0;
  public static final int PAGE_GRAPH = 1;
  public static final String SPOT_KEY = "key_spot";
  public static final String LAT_KEY = "spot_detail_lat_key";
  public static final String LON_KEY = "spot_detail_lon_key";
  public static final String SPOT_NAME_KEY = "key_spot_name";
  /* spot <spot> */
  public static final String KEY_SPOT_BUNDLE = "key_spot_bundle";
  /* id <int> */
  public static final String KEY_SPOT_BUNDLE_ID = "key_spot_bundle_id";
  /* page <int> */
  public static final String KEY_PAGE = "KEY_PAGE";
  /**
   * Set by alertDevicesRefreshed from the AlertDevice in its message, then compared with each
   * alert's device id in allAlertsRefreshed; it stays 0 until that handler has run.
   */
  public int alertDeviceId = 0;
  /**
   * Parallel to tabs: entry i is the option string passed to refreshTab when tab i is selected, so
   * setTabLayout must add tabs and options in step. Example: with only hasTides true the tabs are
   * graph, forecast, tides and station info, and options is "", "forecast-table", "tides",
   * "station-info".
   */
  public ArrayList<String> options = new ArrayList<>();
  public Boolean fromForecastMap = false;
  /**
   * Kept so setTabLayout can remove the previous listener before adding a new one; without that,
   * each rebuild would stack another listener and one tap would call refreshTab several times.
   */
  private TabLayout.OnTabSelectedListener tabSelectedListener;
  public TabLayout tabs;
  public TabLayout tabsFixed;
  private TypefacedTextView emptyView;
  private ImageView favourite;
  /**
   * True while selectNewTab changes the selection from code, so the tab listeners skip refreshTab
   * for that change; each listener sets it back to false afterwards.
   */
  private Boolean isScrolling = false;
  private ImageView alert;
  private ImageView refresh;
  private boolean isResumed;
  /**
   * Shown at the end of onCreate and left visible until hideSpinner is called.
   */
  ProgressBar layout;
  /**
   * Null until the spot is known; while null the empty view is shown and the favourite button is
   * hidden.
   */
  private Spot mSpot = null;
  /**
   * Spot id used for the lookup in onCreate and as the "_id" extra when no existing alert matches
   * this spot.
   */
  private int mSpotsId;
  /**
   * Empty means no advisory; when non-empty, every fragment factory call uses the overload that
   * also takes this id.
   */
  private String advisoryId = "";
  /**
   * Receives the result of getSpotById when onCreate could not get the spot at once. Only the
   * first spot of the list is used, and an empty list or a failed load closes the activity.
   */
  SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener =
      new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
          if (!spots.isEmpty()) {
            mSpot = spots.get(0);
            hideProgressDialog();
            // Posts the view changes and fragment transaction to the UI thread, where both must
            // run, whatever thread delivers this callback.
            SpotDetailActivity.this.runOnUiThread(
                    new Runnable() {
                      @Override
                      public void run() {
                        // Spots whose type is 101 or -1 get a fragment built from latitude and
                        // longitude; every other spot gets one built from its spot id, as in
                        // onCreate.
                        Fragment fragment;
                        if (mSpot == null) {
                          emptyView.setVisibility(View.VISIBLE);
                          favourite.setVisibility(View.GONE);
                          mTitle.setText(R.string.options);
                        } else if (mSpot.getType() == 101 || mSpot.getType()  == -1) {
                          if (!advisoryId.isEmpty()) {
                            fragment =
                                    CompleteReportFragment.newInstance(
                                            mSpot.getLatitude(), mSpot.getLongitude(), advisoryId);
                          }else {
                            fragment =
                                    CompleteReportFragment.newInstance(
                                            mSpot.getLatitude(), mSpot.getLongitude());
                          }
                          getSupportFragmentManager()
                                  .beginTransaction()
                                  .replace(R.id.completeReportFragmentHolder, fragment, null)
                                  .commit();
                        } else {
                          if (!advisoryId.isEmpty()) {
                            fragment = CompleteReportFragment.newInstance(mSpot.getSpotId(), advisoryId);
                          }else {
                            fragment = CompleteReportFragment.newInstance(mSpot.getSpotId());
                          }
                          getSupportFragmentManager()
                                  .beginTransaction()
                                  .replace(R.id.completeReportFragmentHolder, fragment, null)
                                  .commit();
                        }
                        // Updates the title and favourite icon now that mSpot is set.
                        obtainSpotData();
                      }
                    });
          } else {
            finish();
          }
        }

        @Override
        public void onInfoLoaded(double[] data) {}

        @Override
        public void onSpotMarkerLoaded(Spot spot) {}

        @Override
        public void onSpotLoadFailed() {
          finish();
        }
      };
  /**
   * Last step of the alert chain. It ignores the spots argument and searches the static
   * AllAlertsFragment.alertsList for an alert on this spot; if one exists, AlertSetupActivity
   * opens prefilled with its settings, otherwise it opens with only the spot id and name.
   */
  private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed =
      new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
          // Returns when paused, so no screen is started while the activity is in the background.
          if (!isResumed) {
            return;
          }
          if (!RequestManager.getInstance(CalvaRixApplication.getInstance()).isSignedIn()) {
            return;
          }
          boolean foundAlreadySet = false;
          // The first alert whose spot id matches wins; the break stops later alerts for the same
          // spot from starting a second screen.
          for (Alert alert : AllAlertsFragment.alertsList) {
            if (mSpot != null && alert.getSpotId() == mSpot.getSpotId()) {
              foundAlreadySet = true;
              hideProgressDialog();
              Intent i = new Intent(SpotDetailActivity.this, AlertSetupActivity.class);
              i.putExtra("_id", alert.getSpotId());
              i.putIntegerArrayListExtra("alertDirections", alert.getDirections());
              i.putExtra("alertMinThreshold", alert.getWindMin());
              i.putExtra("alertMaxThreshold", alert.getWindMax());
              i.putExtra("alertTrigger", alert.getTrigger());
              i.putExtra("alertFrequency", alert.getFrequency());
              i.putExtra("fromHour", alert.getFromHour());
              i.putExtra("fromMinute", alert.getFromMinute());
              i.putExtra("toHour", alert.getToHour());
              i.putExtra("toMinute", alert.getToMinute());
              i.putExtra("alertStationName", String.valueOf(alert.getAlertName()));
              i.putExtra("alertId", alert.getAlertId());
              i.putIntegerArrayListExtra("alertDays", alert.getDays());
              i.putExtra("alertEnabled", alert.isEnabled());
              startActivity(i);
              break;
            }
          }
          // Hides the dialog on the path where no alert matched; on a match it was already hidden
          // inside the loop.
          hideProgressDialog();
          if (!foundAlreadySet) {
            Intent i = new Intent(SpotDetailActivity.this, AlertSetupActivity.class);
            i.putExtra("_id", mSpotsId);
            if (mSpot != null) {
              i.putExtra("alertStationName", mSpot.getName());
            }
            startActivity(i);
          }
        }

        @Override
        public void onInfoLoaded(double[] data) {
          hideProgressDialog();
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
          hideProgressDialog();
        }

        @Override
        public void onSpotLoadFailed() {
          hideProgressDialog();
        }
      };
  /**
   * Bound to the main looper, so its work runs on the UI thread. what == 1 marks a successful
   * alert load; it then collects the distinct spot ids of active alerts on this device and
   * requests those spots, with alertsRefreshed as the listener.
   */
  private Handler allAlertsRefreshed =
      new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          Log.d("SpotDetailActivity", "allAlertsRefreshed");
          if (msg.what == 1) {
            Log.d("SpotDetailActivity", "getAlertsSuccess");
            String spotIdList = "";
            for (Alert alert : AllAlertsFragment.alertsList) {
              Log.d("SpotDetailActivity", "getAlertsSuccess-1");
              if (alert.isActive()) {
                Log.d("SpotDetailActivity", "isActive");
                Log.d("SpotDetailActivity", String.valueOf(alertDeviceId));
                Log.d("SpotDetailActivity", String.valueOf(alert.getAlertDeviceId()));
                if (alert.getAlertDeviceId() == alertDeviceId) {
                  // Putting a comma in front of the list makes every entry bounded by commas, so
                  // only whole ids match. Example: with spotIdList "13," and spot id 3, the check
                  // is ",13,".contains(",3,"), which is false, whereas "13,".contains("3,") would
                  // wrongly report a duplicate.
                  if (!("," + spotIdList).contains("," + alert.getSpotId() + ",")) {
                    Log.d("SpotDetailActivity", String.valueOf(alert.getSpotId()));
                    spotIdList += String.valueOf(alert.getSpotId());
                    spotIdList += ",";
                  }
                }
              }
            }
            // The id list is built even when paused, but the request is sent only while resumed.
            if (!isResumed) {
              return;
            }
            UrlBuilder spotSetUrlBuilder =
                new UrlBuilder(
                    CalvaRixApplication.getInstance(), "/wxengine/rest/spot/getSpotSetByList");
            // The list keeps its trailing comma, e.g. "12,34," for two alert spots, and is empty
            // when no active alert matches this device.
            spotSetUrlBuilder.addParameter("spot_list", spotIdList);
            spotSetUrlBuilder.addParameter("alertRequest", "true");
            new SpotSetRequest(
                    CalvaRixApplication.getInstance(),
                    2,
                    alertsRefreshed)
                .executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder[] {spotSetUrlBuilder});
          } else {
            Log.d("SpotDetailActivity", "getAlertsFailed");
          }
        }
      };
  /**
   * First step of the alert chain: it expects msg.obj to be an AlertDevice, stores its id, and
   * requests all alerts with allAlertsRefreshed as the handler for the result.
   */
  private Handler alertDevicesRefreshed =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          AlertDevice alertDevice = (AlertDevice) msg.obj;
          alertDeviceId = alertDevice.getId();
          UrlBuilder allAlertsUrlBuilder =
              new UrlBuilder(
                  CalvaRixApplication.getInstance(), "/wxengine/rest/alert/getAlerts");
          allAlertsUrlBuilder.addParameter("device_type_ids", 5);
          new AlertRequest(CalvaRixApplication.getInstance(), allAlertsRefreshed)
              .executeOnExecutor(
                  AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder[] {allAlertsUrlBuilder});
        }
      };

  @Override
  int getAppStateKey() {
    return 0;
  }

  /**
   * Wires up the views and resolves the spot in this order: a Spot parcel in the intent, then
   * notification coordinates together with an advisory id, then a lookup by id. Whichever source
   * gives a spot decides how the report fragment is built.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_spot_detail);
    // Fullscreen applies only in landscape.
    if (!Util.isPortrait(this)) {
      getWindow()
          .setFlags(
              WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    setMarginToTitle();
    emptyView = (TypefacedTextView) findViewById(R.id.emptyView);
    favourite = (ImageView) findViewById(R.id.favourite);
    alert = (ImageView) findViewById(R.id.alert);
    refresh = (ImageView) findViewById(R.id.refresh);
    tabs = (TabLayout) findViewById(R.id.tabs);
    tabsFixed = (TabLayout) findViewById(R.id.tabs_fixed);
    // Read before any fragment is chosen, because every later branch picks its factory overload by
    // whether this is empty.
    if (getIntent().hasExtra("NOTIFICATION_ADVISORY_ID")) {
      advisoryId = getIntent().getStringExtra("NOTIFICATION_ADVISORY_ID");
    }
    // Refresh acts only once the fragment reports its web view as loaded. It clears the section
    // tabs and sends the local broadcast "SPOT_DETAIL_REFRESH_PAGE" to receivers in this app.
    refresh.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Fragment fragment =
                SpotDetailActivity.this
                    .getSupportFragmentManager()
                    .findFragmentById(R.id.completeReportFragmentHolder);
            if (fragment instanceof CompleteReportFragment
                && ((CompleteReportFragment) fragment).webviewIsLoaded) {
              isScrolling = false;
              tabs.removeAllTabs();
              Intent intent = new Intent("SPOT_DETAIL_REFRESH_PAGE");
              LocalBroadcastManager.getInstance(SpotDetailActivity.this).sendBroadcast(intent);
            }
          }
        });
    mSpot = getIntent().getParcelableExtra(KEY_SPOT_BUNDLE);
    mSpotsId = getIntent().getIntExtra(KEY_SPOT_BUNDLE_ID, 0);
    if (mSpot != null) {
      mSpotsId = mSpot.getSpotId();
      // Spots with id 0 are not written to preferences; other ids are stored as a string under
      // "search_parameter_spotid".
      if (mSpot.getSpotId() != 0) {
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString("search_parameter_spotid", String.valueOf(mSpotsId));
        prefsEditor.commit();
      }
      obtainSpotData();
    } else {
      Bundle extras = getIntent().getExtras();
      // Notification coordinates are used only when an advisory id is also present; a missing
      // coordinate would read as 0.
      if (extras != null && extras.containsKey("NOTIFICATION_LAT") && extras.containsKey("NOTIFICATION_LON")
              && !advisoryId.isEmpty()) {
        Fragment fragment =
                CompleteReportFragment.newInstance(
                        extras.getDouble("NOTIFICATION_LAT", 0),
                        extras.getDouble("NOTIFICATION_LON", 0),
                        advisoryId);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.completeReportFragmentHolder, fragment, null)
                .commit();
      }
      else {
        // A NOTIFICATION_SPOT_ID extra overrides the id from KEY_SPOT_BUNDLE_ID, and it reads as
        // -1 if present but not an int.
        if (getIntent().getExtras().containsKey("NOTIFICATION_SPOT_ID")) {
          mSpotsId = getIntent().getIntExtra("NOTIFICATION_SPOT_ID", -1);
        }
        // When this returns null, the spot is expected later through onSpotSetRequestListener, so
        // a progress dialog covers the wait and the empty view is shown below.
        mSpot =
                RequestManager.getInstance(SpotDetailActivity.this)
                        .getSpotById(mSpotsId, onSpotSetRequestListener);
        if (mSpot != null) {
          obtainSpotData();
        } else {
          showProgressDialog("Loading spot info...");
        }
      }
    }
    tabsFixed.setSelectedTabIndicatorColor(
        getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
    tabsFixed.setBackgroundColor(getResources().getColor(R.color.MenuBackgroundColor));
    tabsFixed.setSelectedTabIndicator(R.drawable.station_report_tab_selector);
    // The fixed row has just one tab, so selecting it always asks the fragment for the empty
    // option.
    tabsFixed.addTab(tabsFixed.newTab().setText(R.string.report));
    tabsFixed.addOnTabSelectedListener(
        new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            tabsFixed.setSelectedTabIndicatorColor(
                getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
            // Skips refreshTab when selectNewTab selected this tab in response to scrolling, so
            // the fragment is not sent back to the place it already shows.
            if (!isScrolling) {
              Fragment fragment =
                  getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
              if(fragment instanceof CompleteReportFragment){
                ((CompleteReportFragment) fragment).refreshTab("");
              }
            }
            isScrolling = false;
            tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
            // Moves the scrollable row back to its start, while the transparent indicator makes it
            // look unselected.
            tabs.scrollTo(0, tabs.getScrollY());
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {}

          // Reselecting refreshes even when isScrolling is set, so tapping the report tab again
          // always returns to the report.
          @Override
          public void onTabReselected(TabLayout.Tab tab) {
            tabsFixed.setSelectedTabIndicatorColor(
                    getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
              Fragment fragment =
                      getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
              if(fragment instanceof CompleteReportFragment){
                  ((CompleteReportFragment) fragment).refreshTab("");
              }
            tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
            tabs.scrollTo(0, tabs.getScrollY());
          }
        });
    tabs.setSelectedTabIndicatorColor(
        getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
    tabs.setBackgroundColor(getResources().getColor(R.color.MenuBackgroundColor));
    tabs.setSelectedTabIndicator(R.drawable.station_report_tab_selector);
    // Builds the fragment here only when the spot is already known; when the lookup is still
    // pending, onSpotSetRequestListener builds it later with the same rules.
    if (mSpot == null) {
      emptyView.setVisibility(View.VISIBLE);
      favourite.setVisibility(View.GONE);
      mTitle.setText(R.string.options);
    } else {
      Fragment fragment;
      if (mSpot.getType() == 101 || mSpot.getType() == -1) {
        if (!advisoryId.isEmpty()) {
          fragment =
                  CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude(), advisoryId);
        }else {
          fragment =
                  CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude());
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.completeReportFragmentHolder, fragment, null)
                .commit();
      } else {
        if (!advisoryId.isEmpty()) {
          fragment = CompleteReportFragment.newInstance(mSpot.getSpotId(), advisoryId);
        }else {
          fragment = CompleteReportFragment.newInstance(mSpot.getSpotId());
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.completeReportFragmentHolder, fragment, null)
                .commit();
      }
    }

    // Also set in obtainSpotData; here it covers the case where the spot is still loading.
    favourite.setVisibility(mSpot != null ? View.VISIBLE : View.GONE);
    favourite.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            switchFavoriteStatus();
          }
        });
    alert.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // A signed-in user with a known spot goes to alert setup, and a signed-out user gets a
            // sign-in dialog. A signed-in user with no spot yet gets no response.
            if (mSpot != null
                && RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
              addNewAlert();
            } else if (!RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
              AlertDialog.Builder builder = new AlertDialog.Builder(SpotDetailActivity.this);
              builder.setTitle(R.string.MembershipRequired);
              builder.setMessage(R.string.NeedToBeSignedIn);
              builder.setPositiveButton(
                  R.string.SignIn,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                      StartActivity.openSettings(SpotDetailActivity.this);
                    }
                  });
              builder.setNegativeButton(
                  R.string.Cancel,
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                    }
                  });
              builder.create().show();
            }
          }
        });
    layout = findViewById(R.id.CompleteReportSpinningWheel);
    layout.setVisibility(ProgressBar.VISIBLE);
  }

  public void showSpinner() {
    layout.setVisibility(ProgressBar.VISIBLE);
  }

  /**
   * Hides the loading spinner shown at the end of onCreate.
   */
  public void hideSpinner() {
    layout.setVisibility(ProgressBar.GONE);
  }

  /**
   * Rebuilds the scrollable row as graph and forecast, then any of pro forecast, NWS, tides,
   * archives and stats in that fixed order, then station info, filling options with the same
   * indices. Tabs are added unselected so no listener runs while building. The fragment is then
   * asked for its section positions, and the indicators are set so the fixed report tab looks
   * selected.
   */
  public void setTabLayout(
          Boolean hasTides,
          Boolean hasProForecast,
          Boolean hasMarineForecast,
          Boolean hasArchives,
          Boolean hasStatistics) {
    options.clear();
    tabs.removeAllTabs();
    tabs.removeOnTabSelectedListener(tabSelectedListener);
    tabs.addTab(tabs.newTab().setText(R.string.graph), false);
    options.add("");
    tabs.addTab(tabs.newTab().setText(R.string.forecast), false);
    options.add("forecast-table");
    if (hasProForecast) {
      tabs.addTab(tabs.newTab().setText(R.string.pro_forecast), false);
      options.add("pro-forecast");
    }
    if (hasMarineForecast) {
      tabs.addTab(tabs.newTab().setText(R.string.NWS), false);
      options.add("marine-forecast");
    }
    if (hasTides) {
      tabs.addTab(tabs.newTab().setText(R.string.tides), false);
      options.add("tides");
    }
    if (hasArchives) {
      tabs.addTab(tabs.newTab().setText(R.string.archives), false);
      options.add("wind-archives");
    }
    if (hasStatistics) {
      tabs.addTab(tabs.newTab().setText(R.string.stats), false);
      options.add("wind-stats");
    }
    tabs.addTab(tabs.newTab().setText(R.string.station_info), false);
    options.add("station-info");
    Fragment fragment =
            getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
    // Called after both rows are rebuilt, so the fragment gets section positions that match the
    // new tab list.
    if(fragment instanceof CompleteReportFragment){
      ((CompleteReportFragment) fragment).getTabYPositions();
    }

    tabSelectedListener =
            new TabLayout.OnTabSelectedListener() {
              @Override
              public void onTabSelected(TabLayout.Tab tab) {
                tabs.setSelectedTabIndicatorColor(
                        getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
                tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
                if (!isScrolling) {
                  Fragment fragment =
                          getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
                  if(fragment instanceof CompleteReportFragment){
                    // Guards against a tab index with no matching option string.
                    if(tab.getPosition() < options.size()) {
                      String option = options.get(tab.getPosition());
                      ((CompleteReportFragment) fragment).refreshTab(option);
                    }
                  }
                }
                isScrolling = false;
              }

              @Override
              public void onTabUnselected(TabLayout.Tab tab) {}

              @Override
              public void onTabReselected(TabLayout.Tab tab) {
                tabs.setSelectedTabIndicatorColor(
                        getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
                tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
                Fragment fragment =
                        getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
                if(fragment instanceof CompleteReportFragment){
                  String option = options.get(tab.getPosition());
                  ((CompleteReportFragment) fragment).refreshTab(option);
                }
              }
            };

    tabs.addOnTabSelectedListener(tabSelectedListener);
    // Transparent on the section row and coloured on the fixed row, so the report tab looks
    // selected until a section tab is chosen.
    tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
    tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
  }

  /**
   * Moves the selection from code without making the fragment reload. A negative position selects
   * the fixed report tab; position 0 while already selected only recolours the indicators, because
   * select() would count as a reselect. Example: position 2 while 0 is selected sets isScrolling,
   * selects tab 2, and its listener skips refreshTab and clears the flag. The same nonzero
   * position twice does nothing. A negative position does nothing when no section tab is selected,
   * because getSelectedTabPosition is then -1.
   */
  public void selectNewTab(int position) {
    if (position != tabs.getSelectedTabPosition() || position == 0) {
      if (position > -1) {
        TabLayout.Tab tab = tabs.getTabAt(position);
        if (tab != null) {
          if (tab.isSelected() && position == 0) {
            tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewSubHeaderBackgroundColor));
            tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
          } else {
            isScrolling = true;
            tab.select();
          }
        }
      } else {
        TabLayout.Tab tab2 = tabsFixed.getTabAt(0);
        if (tab2 != null) {
          isScrolling = false;
          tab2.select();
        }
      }
    }
  }

  /**
   * Runs obtainSpotData after setting isResumed because that method only applies the favourite
   * icon while resumed. The analytics label is name-id, which becomes "-null" when no spot is
   * loaded.
   */
  @Override
  protected void onResume() {
    super.onResume();
    isResumed = true;
    obtainSpotData();
    String spotName = "";
    Integer spotId = null;
    if (mSpot != null) {
      spotName = mSpot.getName();
      spotId = mSpot.getSpotId();
    }
    AnalyticsHelper.getInstance()
            .logSpotEvent(
                    "Complete_Report",
                    String.format("%s-%s", spotName, spotId),
                    this);
    AnalyticsHelper.getInstance().logScreenView("Complete_Report", this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    isResumed = false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Syncs the title, empty view and favourite button with mSpot. The icon reflects isFavorite; any
   * exception while choosing it falls back to the add icon.
   */
  private void obtainSpotData() {
    if (mSpot != null) {
      int id;
      emptyView.setVisibility(View.GONE);
      favourite.setVisibility(View.VISIBLE);
      if (mSpot.getName() != null) {
        mTitle.setText(mSpot.getName());
      }
      try {
        if (RequestManager.getInstance(this).isSignedIn()) {
          id =
              mSpot.isFavorite()
                  ? R.drawable.remove_favorite
                  : R.drawable.add_favorite;
        } else {
          id =
              mSpot.isFavorite()
                  ? R.drawable.remove_favorite
                  : R.drawable.add_favorite;
        }
      } catch (Exception npe) {
        id = R.drawable.add_favorite;
      }
      // The drawable is applied only while resumed; onResume calls this method again, so the icon
      // catches up then.
      if (isResumed) {
        favourite.setImageDrawable(getResources().getDrawable(id));
      }
    } else {
      emptyView.setVisibility(View.VISIBLE);
      favourite.setVisibility(View.GONE);
    }
  }

  /**
   * Only adds the spot to the profile, and only when it is not already a favourite. The request
   * has no listener, so the local flag and icon change at once, whatever the server replies.
   * Offline, it shows a toast and changes nothing.
   */
  private void switchFavoriteStatus() {
    if (Util.isNetworkConnected(this)) {
      if (mSpot != null && !mSpot.isFavorite()) {
        // Spots without an id are added by their coordinates
        if (mSpot.getSpotId() != 0) {
          RequestManager.getInstance(this).addSpotToProfile(mSpot, null);
        } else {
          RequestManager.getInstance(this)
              .addSpotToProfileByLatLon(mSpot.getLatitude(), mSpot.getLongitude(), null);
        }
        mSpot.setFavorite(true);
      }
      // Shows the remove icon after every online tap, including when the spot was already a
      // favourite.
      favourite.setImageDrawable(getResources().getDrawable(R.drawable.remove_favorite));
    } else {
      Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Opens AlertConfigurationActivity with the spot's id and name; it does nothing while the spot
   * is still unknown.
   */
  private void addNewAlert() {
    if (mSpot != null) {
      AlertConfigurationActivity.start(this, mSpot.getSpotId(), mSpot.getName());
    }
  }
}
