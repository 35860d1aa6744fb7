/*
 * Lets the user create, edit, enable, disable or delete a wind alert for one spot. onCreate reads
 * the alert's current settings from the launching Intent's extras into fields, falls back to
 * defaults where an extra is zero, wires each settings row to a dialog or sub-activity, and fills
 * the summary texts. Each edit changes a field, writes the new value back into the same Intent's
 * extras, and refreshes its text, which sets itemChanged when the shown text differs. Saving
 * builds an Alert from the fields, first fetches the alert device through AlertDevicesRequest, and
 * only in that request's handler adds or updates the alert, then finishes.
 */
package com.calvarix.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.calvarix.android.AlertTimeRangeDialog;
import com.calvarix.android.AlertWindSpeedDialog;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All save paths build the Alert from the fields below, not from the Intent extras, which are only
 * written back to keep them in step with the fields.
 */
public class AlertSetupActivity extends CalvaRixActivity {
  /**
   * Speed limits are in lastUnit; 9999 is the sentinel for no upper limit, shown as Any and never
   * converted in onStart.
   */
  private int minimumWind = 10;
  private int maximumWind = 9999;
  /**
   * 1 selects the average wind and 2 the gust, as getWindTriggerText shows.
   */
  private int windTrigger = 1;
  /**
   * Minutes between notifications; once the user picks from the frequency dialog it is one of the
   * values in frequencies.
   */
  private int frequency = 60;
  private int fromHour = 6;
  private int toHour = 18;
  private int fromMinute = 0;
  private int toMinute = 0;
  /**
   * Index-aligned with the six labels in showFrequencyDialog, so a tapped row index maps straight
   * to minutes, e.g. row 3 gives 360.
   */
  private int[] frequencies = { 30, 60, 120, 360, 720, 1440 };

  /**
   * Kept in UI order with index 0 as Sunday, like weekDays; the backend numbers days from Monday
   * as 0, so every conversion maps index 0 to 6 and index i to i-1.
   */
  private boolean[] selectedDays = { true, true, true, true, true, true, true };

  /**
   * One flag per point of the 16-point compass, in the order of windDirections starting at N; the
   * index itself is the value stored in the alert's directions.
   */
  private boolean[] selectedDirections = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

  /**
   * Request codes passed to startActivityForResult and matched again in onActivityResult.
   */
  static final int WIND_SPEED_REQUEST = 1;
  static final int TIME_RANGE_REQUEST = 2;

  /**
   * itemChanged is set by the update*Text methods when a shown value changes and decides whether
   * back prompts; itemNew starts true and onCreate clears it whenever extras are present.
   */
  private boolean itemChanged = false;
  private boolean itemNew = true;

  /**
   * Values as read from the extras after onCreate's zero-means-default substitution; they seed the
   * editable fields above.
   */
  private int passedMinThreshold = 10;
  private int passedMaxThreshold = 9999;
  private int passedTrigger = 1;
  private int passedFrequency = 60;
  private int passedBeginHour = 6;
  private int passedBeginMin = 0;
  private int passedEndHour = 18;
  private int passedEndMin = 0;
  private String passedName = "";

  private ArrayList<Integer> passedDirections;
  private ArrayList<Integer> passedDays;
  private int passedSpotId;

  /**
   * Zero means no alert exists yet: it selects add over update, hides the enabled and delete rows
   * and picks the add menu.
   */
  private int passedAlertId = 0;
  /**
   * The spot the alert belongs to; its name titles the progress dialogs, so save and delete reload
   * it by id when it is still null.
   */
  private Spot mSpot;

  public static int alertDeviceId;

  /**
   * Rebuilt from the fields on every save, then completed with the device id by one of the two
   * handlers below.
   */
  private Alert alert;
  private LinearLayout alertSectionEnabled;
  private LinearLayout alertSectionDelete;

  /**
   * Runs when AlertDevicesRequest delivers the device for a new alert: it stamps the device and
   * spot id onto alert and only then asks RequestManager to add it. It uses the no-argument
   * Handler constructor, so messages run on the looper of the thread that created the activity.
   */
  private Handler alertDevicesRefreshedAdd = new Handler() {
    public void handleMessage(Message msg) {
      Log.d("Alerts", "alertDevicesRefreshedAdd");
      AlertDevice alertDevice = (AlertDevice) msg.obj;

      // The device id has to be on the alert before sending, which is why the add cannot start
      // until the device request has answered.
      Integer deviceId = alertDevice.getId();
      Log.d("Alerts", "AlertDeviceID: " + deviceId);

      alert.setAlertDeviceId(deviceId);
      Log.d("Alerts", "SpotID: " + passedSpotId);
      alert.setSpotId(passedSpotId);
      // A reply of 1 means success and 2 failure; any other value shows no toast, but the progress
      // dialog is hidden and the screen finished in every case.
      RequestManager.getInstance(getBaseContext()).addAlert(alert, new Handler() {
        public void handleMessage(final Message msg) {
          switch (msg.what) {
          case 1:
            Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.SuccessfullyAddedAlert, Toast.LENGTH_LONG);
            toast.show();
            break;
          case 2:
            Toast toast2 = Toast.makeText(AlertSetupActivity.this, R.string.AlertCouldNotBeAdded, Toast.LENGTH_LONG);
            toast2.show();
            break;
          }
          hideProgressDialog();
          finish();
        }
      });
    }
  };

  /**
   * Same sequence as the add handler but for an existing alert: the alertId read in onCreate is
   * set so RequestManager updates rather than creates.
   */
  private Handler alertDevicesRefreshedUpdate = new Handler() {
    public void handleMessage(Message msg) {
      Log.d("Alerts", "alertDevicesRefreshedUpdate");
      AlertDevice alertDevice = (AlertDevice) msg.obj;

      Integer deviceId = alertDevice.getId();
      Log.d("Alerts", "AlertDeviceID: " + deviceId);

      alert.setAlertDeviceId(deviceId);
      Log.d("Alerts", "AlertID: " + passedSpotId);
      alert.setAlertId(passedAlertId);
      RequestManager.getInstance(getBaseContext()).updateAlert(alert, new Handler() {
        public void handleMessage(final Message msg) {
          switch (msg.what) {
          case 1:
            Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.SuccessfullyUpdatedAlert, Toast.LENGTH_LONG);
            toast.show();
            break;
          case 2:
            Toast toast2 = Toast.makeText(AlertSetupActivity.this, R.string.AlertCouldNotBeUpdated, Toast.LENGTH_LONG);
            toast2.show();
            break;
          }
          hideProgressDialog();
          finish();
        }
      });
    }
  };

  /**
   * Unit the limits are currently expressed in; onStart converts from it to the preferred unit and
   * then replaces it, so the next onStart starts from the unit the numbers are actually in.
   */
  private String lastUnit;

  /**
   * Display labels: weekDays in selectedDays order starting at Sunday, windDirections in
   * selectedDirections order.
   */
  private String[] weekDays;
  private String[] windDirections;

  /**
   * Scratch copy edited by the directions dialog; it is copied into selectedDirections only when
   * OK is pressed with at least one direction left.
   */
  private boolean[] tempSelectedDirections;

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {

      if (!itemNew && !itemChanged) {
        finish();
      } else {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Exit Without Saving?");
        dialog.setMessage("Are you sure you would like to exit without saving?");

        dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            try {

              // Same assembly as the other save paths: copy times, frequency, spot and trigger,
              // then add the index of every selected direction and the backend number of every
              // selected day.
              alert = new Alert();
              Log.d("Alerts", fromHour + "|" + fromMinute + "|" + toHour + "|" + toMinute);
              alert.setFromTime(fromHour, fromMinute);
              alert.setToTime(toHour, toMinute);
              alert.setFrequency(frequency);
              alert.setSpot(mSpot);

              alert.setTrigger(windTrigger);
              alert.setSpotId(passedSpotId);
              for (int i = 0; i < selectedDirections.length; i++) {
                if (selectedDirections[i]) {
                  alert.getDirections().add(i);
                }
              }
              for (int i = 0; i < selectedDays.length; i++) {
                if (selectedDays[i]) {
                  // Converts the UI day index to the backend one: index 0, Sunday, becomes 6, and
                  // index 2, Tuesday, becomes 1.
                  alert.getDays().add(i == 0 ? 6 : i - 1);
                }
              }
              // The speeds travel with lastUnit so Alert knows which unit the numbers are in.
              alert.setWindMax(maximumWind, lastUnit);
              alert.setWindMin(minimumWind, lastUnit);
              // The device list is fetched before every add or update, and the handler chosen here
              // decides whether the fetched device leads to addAlert or updateAlert; nothing after
              // this point waits for the result.
              if (passedAlertId == 0) {
                showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.CreatingAlert));
                // no devices grabbed yet...need to grab then form the handler add the alert

                UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
                new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedAdd).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri1);

              } else {
                showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.UpdatingAlert));
                // no devices grabbed yet...need to grab then form the handler update the alert

                UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
                new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri1);
              }
            } catch (Exception ex) {
              // Any failure while assembling or starting the request is only printed, and the
              // screen is not finished here.
              ex.printStackTrace();
            }
          }
        });
        dialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        dialog.show();
      }

      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alerts);

    // mTitle, from the base class, is the title view inside the action bar's custom view; it later
    // shows passedName.
    mTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title);

    // Nothing in this class sets another result, so the caller always sees RESULT_CANCELED.
    setResult(RESULT_CANCELED);
    itemNew = true;

    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // The listener's onSpotsLoaded replaces mSpot with the first loaded spot, and an empty list
      // keeps whatever getSpotById returned; the other callbacks do nothing.
      mSpot = RequestManager.getInstance(getBaseContext()).getSpotById(getIntent().getExtras().getInt("_id"), new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(List<Spot> spots) {
          if (spots.isEmpty()) {
            return;
          }
          mSpot = spots.get(0);
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
          // empty
        }

        @Override
        public void onInfoLoaded(double[] regionBounds) {
          // empty
        }

        @Override
        public void onSpotLoadFailed() {
          // empty
        }
      });
      // getBoolean yields false for a missing extra, so the enabled row then shows no.
      if (getIntent().getExtras().getBoolean("alertEnabled")) {
        ((TextView) findViewById(R.id.AlertEnabled)).setText(R.string.yes);
      } else {
        ((TextView) findViewById(R.id.AlertEnabled)).setText(R.string.no);
      }
      itemNew = false;
      // _id serves both as the spot to load and as the spot id sent with the alert.
      passedSpotId = getIntent().getExtras().getInt("_id");
      passedDirections = getIntent().getExtras().getIntegerArrayList("alertDirections");
      // getInt returns 0 for a missing extra, so 0 is treated as absent and replaced by the class
      // default: 10 for the minimum, 9999 for the maximum, trigger 1 and 60 minutes.
      passedMinThreshold = getIntent().getExtras().getInt("alertMinThreshold");
      if (passedMinThreshold == 0) {
        passedMinThreshold = 10;
      }
      passedMaxThreshold = getIntent().getExtras().getInt("alertMaxThreshold");
      if (passedMaxThreshold == 0) {
        passedMaxThreshold = 9999;
      }
      passedTrigger = getIntent().getExtras().getInt("alertTrigger");
      if (passedTrigger == 0) {
        passedTrigger = 1;
      }
      passedFrequency = getIntent().getExtras().getInt("alertFrequency");
      if (passedFrequency == 0) {
        passedFrequency = 60;
      }
      // Start hour and minute get no substitution because 0 is a real time, midnight; the end hour
      // does, so an end hour of 0 becomes 18.
      passedBeginHour = getIntent().getExtras().getInt("fromHour");
      passedBeginMin = getIntent().getExtras().getInt("fromMinute");
      passedEndHour = getIntent().getExtras().getInt("toHour");
      if (passedEndHour == 0) {
        passedEndHour = 18;
      }
      passedEndMin = getIntent().getExtras().getInt("toMinute");
      passedDays = getIntent().getExtras().getIntegerArrayList("alertDays");

      passedName = getIntent().getExtras().getString("alertStationName");

      // Both arrays restart all true so that a missing list below leaves everything selected.
      selectedDays = new boolean[] { true, true, true, true, true, true, true };
      selectedDirections = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };
      // Each UI index looks up its backend day: index 0 checks 6, Sunday, and index i checks i-1.
      // If alertDays is absent the first contains throws, the catch prints it, and all seven days
      // stay selected.
      try {
        selectedDays[0] = passedDays.contains(6);
        selectedDays[1] = passedDays.contains(0);
        selectedDays[2] = passedDays.contains(1);
        selectedDays[3] = passedDays.contains(2);
        selectedDays[4] = passedDays.contains(3);
        selectedDays[5] = passedDays.contains(4);
        selectedDays[6] = passedDays.contains(5);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      // Direction values are stored as-is, so flag i is simply whether the list contains i; as
      // with days, a missing list throws on the first contains and all 16 stay selected.
      try {
        if (passedDirections.contains(0)) {
          selectedDirections[0] = true;
        } else {
          selectedDirections[0] = false;

        }
        if (passedDirections.contains(1)) {
          selectedDirections[1] = true;
        } else {
          selectedDirections[1] = false;

        }
        if (passedDirections.contains(2)) {
          selectedDirections[2] = true;
        } else {
          selectedDirections[2] = false;

        }
        if (passedDirections.contains(3)) {
          selectedDirections[3] = true;
        } else {
          selectedDirections[3] = false;

        }
        if (passedDirections.contains(4)) {
          selectedDirections[4] = true;
        } else {
          selectedDirections[4] = false;

        }
        if (passedDirections.contains(5)) {
          selectedDirections[5] = true;
        } else {
          selectedDirections[5] = false;

        }
        if (passedDirections.contains(6)) {
          selectedDirections[6] = true;
        } else {
          selectedDirections[6] = false;

        }
        if (passedDirections.contains(7)) {
          selectedDirections[7] = true;
        } else {
          selectedDirections[7] = false;

        }
        if (passedDirections.contains(8)) {
          selectedDirections[8] = true;
        } else {
          selectedDirections[8] = false;

        }
        if (passedDirections.contains(9)) {
          selectedDirections[9] = true;
        } else {
          selectedDirections[9] = false;

        }
        if (passedDirections.contains(10)) {
          selectedDirections[10] = true;
        } else {
          selectedDirections[10] = false;

        }
        if (passedDirections.contains(11)) {
          selectedDirections[11] = true;
        } else {
          selectedDirections[11] = false;

        }
        if (passedDirections.contains(12)) {
          selectedDirections[12] = true;
        } else {
          selectedDirections[12] = false;

        }
        if (passedDirections.contains(13)) {
          selectedDirections[13] = true;
        } else {
          selectedDirections[13] = false;

        }
        if (passedDirections.contains(14)) {
          selectedDirections[14] = true;
        } else {
          selectedDirections[14] = false;

        }
        if (passedDirections.contains(15)) {
          selectedDirections[15] = true;
        } else {
          selectedDirections[15] = false;

        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      // A missing alertId reads as 0 and puts the screen in add mode.
      passedAlertId = getIntent().getExtras().getInt("alertId");

      // Copy the substituted values into the editable fields; from here on only the fields change.
      minimumWind = passedMinThreshold;
      maximumWind = passedMaxThreshold;
      frequency = passedFrequency;
      toHour = passedEndHour;
      toMinute = passedEndMin;
      fromHour = passedBeginHour;
      fromMinute = passedBeginMin;
      windTrigger = passedTrigger;

      Log.d("Alerts", fromHour + "|" + fromMinute + "|" + toHour + "|" + toMinute);
    } else {
      // something went wrong...end
      Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.SomethingWentWrong, Toast.LENGTH_LONG);
      toast.show();
      // finish does not end onCreate, so the setup below still runs with the defaults and
      // passedAlertId 0.
      finish();
    }

    if (passedAlertId == 0) {
      // alert is new...no need to show enabled and delete

      alertSectionEnabled = (LinearLayout) findViewById(R.id.AlertSectionEnabled);
      alertSectionEnabled.setVisibility(View.GONE);
      alertSectionDelete = (LinearLayout) findViewById(R.id.AlertSectionDelete);
      alertSectionDelete.setVisibility(View.GONE);

      ((TextView) findViewById(R.id.AddSaveAlert)).setText(R.string.AddAlert);
    } else {
      alertSectionEnabled = (LinearLayout) findViewById(R.id.AlertSectionEnabled);
      alertSectionEnabled.setVisibility(View.VISIBLE);
      alertSectionDelete = (LinearLayout) findViewById(R.id.AlertSectionDelete);
      alertSectionDelete.setVisibility(View.VISIBLE);

      ((TextView) findViewById(R.id.AddSaveAlert)).setText(R.string.SaveAlert);
    }

    // Save button: builds the Alert from the fields and starts the device fetch; the add or update
    // handler completes it and finishes the screen.
    findViewById(R.id.AddSaveAlert).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try {
          // Reloads the spot by the _id extra when the earlier lookup left mSpot null, since its
          // name is read for the progress dialog below.
          if (mSpot == null) {
            // spot is null...will this ever happen?
            mSpot = RequestManager.getInstance(getBaseContext()).getSpotById(getIntent().getExtras().getInt("_id"));
          }
          alert = new Alert();
          Log.d("Alerts", fromHour + "|" + fromMinute + "|" + toHour + "|" + toMinute);
          alert.setFromTime(fromHour, fromMinute);
          alert.setToTime(toHour, toMinute);
          alert.setFrequency(frequency);
          alert.setSpot(mSpot);
          alert.setTrigger(windTrigger);
          alert.setSpotId(passedSpotId);
          for (int i = 0; i < selectedDirections.length; i++) {
            if (selectedDirections[i]) {
              alert.getDirections().add(i);
            }
          }
          for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) {
              alert.getDays().add(i == 0 ? 6 : i - 1);
            }
          }

          alert.setWindMax(maximumWind, lastUnit);
          alert.setWindMin(minimumWind, lastUnit);
          if (passedAlertId == 0) {
            showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.CreatingAlert));
            // no devices grabbed yet...need to grab then form the handler add the alert

            UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
            new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedAdd).execute(uri1);

          } else {
            showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.UpdatingAlert));
            // no devices grabbed yet...need to grab then form the handler update the alert

            UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
            new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri1);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });

    // Delete button: with an existing alert it shows progress and asks RequestManager to remove
    // it; reply 1 toasts success, 2 toasts failure, and the handler then hides the progress and
    // finishes either way. Without an alert it just closes.
    findViewById(R.id.DeleteAlert).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (passedAlertId != 0) {
          // alert is already existing

          if (mSpot == null) {
            mSpot = RequestManager.getInstance(getBaseContext()).getSpotById(getIntent().getExtras().getInt("_id"));
          }
          showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.AlertRemovingAlert));

          RequestManager.getInstance(getBaseContext()).removeAlert(passedAlertId, new Handler() {
            public void handleMessage(final Message msg) {
              switch (msg.what) {
              case 1:
                Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.SuccessfullyDeletedAlert, Toast.LENGTH_LONG);
                toast.show();
                finish();
                break;
              case 2:
                Toast toast2 = Toast.makeText(AlertSetupActivity.this, R.string.AlertCouldNotBeDeleted, Toast.LENGTH_LONG);
                toast2.show();
                break;
              }

              hideProgressDialog();
              finish();
            }
          });
        } else {
          finish();
        }
      }
    });

    mTitle.setText(passedName);

    // getWeekdays is indexed by the Calendar day constants, with slot 0 unused and Sunday at 1, so
    // copying slots 1 to 7 gives Sunday-first names in the default locale.
    DateFormatSymbols s = new DateFormatSymbols(Locale.getDefault());
    String weekdays[] = s.getWeekdays();
    weekDays = new String[7];
    weekDays[0] = weekdays[1];
    weekDays[1] = weekdays[2];
    weekDays[2] = weekdays[3];
    weekDays[3] = weekdays[4];
    weekDays[4] = weekdays[5];
    weekDays[5] = weekdays[6];
    weekDays[6] = weekdays[7];

    // Labels for the 16 compass points clockwise from north; their indices are the direction
    // values stored in the alert.
    windDirections = new String[16];
    windDirections[0] = "N";
    windDirections[1] = "NNE";
    windDirections[2] = "NE";
    windDirections[3] = "ENE";
    windDirections[4] = "E";
    windDirections[5] = "ESE";
    windDirections[6] = "SE";
    windDirections[7] = "SSE";
    windDirections[8] = "S";
    windDirections[9] = "SSW";
    windDirections[10] = "SW";
    windDirections[11] = "WSW";
    windDirections[12] = "W";
    windDirections[13] = "WNW";
    windDirections[14] = "NW";
    windDirections[15] = "NNW";

    // The directions row opens the multi-choice dialog; its taps reach selectedDirections only
    // through OK.
    findViewById(R.id.AlertSectionDirection).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showDirectionsDialog();
      }
    });

    // Above 60 and below 1440 minutes the frequency is shown in whole hours, e.g. 360 gives Every
    // 6 hrs; 1440 or more shows the once-a-day text; anything else is shown in minutes, e.g. 30
    // gives Every 30 min. The division overwrites passedFrequency only, while frequency keeps the
    // minutes.
    if (passedFrequency > 60 && passedFrequency < 1440) {
      passedFrequency = passedFrequency / 60;
      ((TextView) findViewById(R.id.AlertFrequency)).setText(getString(R.string.Every) + " " + passedFrequency + " hrs");
    } else if (passedFrequency >= 1440) {
      ((TextView) findViewById(R.id.AlertFrequency)).setText(R.string.OnceADay);
    } else {
      ((TextView) findViewById(R.id.AlertFrequency)).setText(getString(R.string.Every) + " " + passedFrequency + " min");
    }

    // lastUnit is the unit the stored speeds are currently in: the callers pass Alert's mph, and
    // onStart converts them to the preferred unit.
    lastUnit = Util.MILES_PER_HOUR;
    // Opens the speed editor with the current limits in lastUnit; its result arrives in
    // onActivityResult under WIND_SPEED_REQUEST.
    findViewById(R.id.AlertSectionSpeed).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(AlertSetupActivity.this, AlertWindSpeedDialog.class);
        i.putExtra("alertMaxThreshold", maximumWind);
        i.putExtra("alertMinThreshold", minimumWind);
        startActivityForResult(i, WIND_SPEED_REQUEST);
      }
    });

    findViewById(R.id.AlertSectionFrequency).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showFrequencyDialog();
      }
    });

    // Opens the time editor with the current range; the result returns under TIME_RANGE_REQUEST.
    findViewById(R.id.AlertSectionTime).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(AlertSetupActivity.this, AlertTimeRangeDialog.class);
        i.putExtra("fromHour", fromHour);
        i.putExtra("toHour", toHour);
        i.putExtra("fromMinute", fromMinute);
        i.putExtra("toMinute", toMinute);
        startActivityForResult(i, TIME_RANGE_REQUEST);
      }
    });

    findViewById(R.id.AlertSectionDays).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showDaysDialog();
      }
    });

    // Must run after weekDays and windDirections are filled, since both methods index into them.
    updateDaysText();
    updateDirectionsText();

    // The enabled row applies its change at once through showEnabledDialog rather than waiting for
    // Save.
    findViewById(R.id.AlertSectionEnabledInner).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showEnabledDialog();
      }
    });

    // Discards the changes flagged by the initial text updates above, so opening the screen is not
    // an edit; updateTimeRangeText below runs after this reset, and onStart clears the flag once
    // more.
    itemChanged = false;

    boolean isAdFree = true;
    try {
      String canToggleAds = "False";
      if (RequestManager.getInstance(this).getUser().getCanToggleAds().equalsIgnoreCase("true")) {
        canToggleAds = "True";
      } else {
        canToggleAds = "False";
      }
      if (canToggleAds.equalsIgnoreCase("True")) {
        isAdFree = false;
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("show_ads", "null").equalsIgnoreCase("0")) {
          isAdFree = true;
        }

      }
    } catch (Exception ex) {

    }


    updateTimeRangeText();
  }

  @Override
  protected void onStart() {
    super.onStart();
    String unit = PreferenceManager.getDefaultSharedPreferences(this).getString("wind_speed_unit", "kph");
    minimumWind = Util.convertSpeed(lastUnit, unit, minimumWind);
    if (maximumWind != 9999) {
      maximumWind = Util.convertSpeed(lastUnit, unit, maximumWind);
    }
    lastUnit = unit;
    updateWindSpeedText();

    itemChanged = false;
    // From API 33 posting notifications needs a runtime permission; it is requested with code 1
    // whenever it is not yet granted.
    if (Build.VERSION.SDK_INT >= 33) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only RESULT_OK is handled; a cancelled editor leaves every field as it was.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
      case (WIND_SPEED_REQUEST): {
        minimumWind = intent.getExtras().getInt("alertMinThreshold");
        maximumWind = intent.getExtras().getInt("alertMaxThreshold");
        windTrigger = intent.getExtras().getInt("alertTrigger");

        // The maximum must be above the minimum: e.g. min 20 with max 15, or both 20, warns and
        // sets the maximum to 9999, shown as Any.
        if (maximumWind <= minimumWind) {
          Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.MinimumSmallerThanMaximum, Toast.LENGTH_LONG);
          toast.show();
          maximumWind = 9999;
        }

        // Mirrors the accepted values into the launching Intent so its extras match the fields.
        Intent theIntent = getIntent();
        theIntent.putExtra("alertMaxThreshold", maximumWind);
        theIntent.putExtra("alertMinThreshold", minimumWind);
        theIntent.putExtra("alertTrigger", windTrigger);
        updateWindSpeedText();
        break;
      }
      case (TIME_RANGE_REQUEST): {
        fromHour = intent.getExtras().getInt("fromHour");
        fromMinute = intent.getExtras().getInt("fromMinute");
        toHour = intent.getExtras().getInt("toHour");
        toMinute = intent.getExtras().getInt("toMinute");
        // The range must end later on the same day: 18:00 to 06:00, or 10:30 to 10:30, is rejected
        // and reset to the 06:00 to 18:00 default, so an overnight range cannot be set here.
        if (toHour < fromHour || (fromHour == toHour && toMinute <= fromMinute)) {
          Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.StartTimeMustBePriorEndTime, Toast.LENGTH_LONG);
          toast.show();
          fromMinute = 0;
          fromHour = 6;
          toMinute = 0;
          toHour = 18;
        }

        getIntent().putExtra("fromHour", fromHour);
        getIntent().putExtra("fromMinute", fromMinute);
        getIntent().putExtra("toHour", toHour);
        getIntent().putExtra("toMinute", toMinute);
        updateTimeRangeText();
        break;
      }
      }
    }
  }

  /**
   * Writes the limits with the unit label for lastUnit, shows the 9999 maximum as Any, and sets
   * itemChanged only when the minimum or maximum text differs from before; the trigger text is
   * refreshed but not compared.
   */
  private void updateWindSpeedText() {
    String oldAlertMinimum = ((TextView) findViewById(R.id.AlertMinimum)).getText().toString();
    String oldAlertMaximum = ((TextView) findViewById(R.id.AlertMaximum)).getText().toString();

    ((TextView) findViewById(R.id.AlertMinimum)).setText(String.format("%d %s", minimumWind, Util.prettySpeed(lastUnit)));
    ((TextView) findViewById(R.id.AlertMaximum)).setText(String.format("%d %s", maximumWind, Util.prettySpeed(lastUnit)));
    if (maximumWind == 9999) {
      ((TextView) findViewById(R.id.AlertMaximum)).setText(getString(R.string.Any));
    }
    ((TextView) findViewById(R.id.AlertTrigger)).setText(getWindTriggerText());

    String newAlertMinimum = ((TextView) findViewById(R.id.AlertMinimum)).getText().toString();
    String newAlertMaximum = ((TextView) findViewById(R.id.AlertMaximum)).getText().toString();
    if (!newAlertMinimum.equalsIgnoreCase(oldAlertMinimum) || !newAlertMaximum.equalsIgnoreCase(oldAlertMaximum)) {
      itemChanged = true;
    }

  }

  /**
   * Formats both ends as zero-padded HH:MM, e.g. hour 6 and minute 0 give 06:00, and flags a
   * change when either text differs from what was shown.
   */
  void updateTimeRangeText() {
    String oldAlertBegin = ((TextView) findViewById(R.id.AlertBegin)).getText().toString();
    String oldEndTime = ((TextView) findViewById(R.id.AlertEnd)).getText().toString();
    ((TextView) findViewById(R.id.AlertBegin)).setText(String.format("%02d:%02d", fromHour, fromMinute));
    ((TextView) findViewById(R.id.AlertEnd)).setText(String.format("%02d:%02d", toHour, toMinute));

    String newAlertBegin = ((TextView) findViewById(R.id.AlertBegin)).getText().toString();
    String newEndTime = ((TextView) findViewById(R.id.AlertEnd)).getText().toString();
    if (!newAlertBegin.equalsIgnoreCase(oldAlertBegin) || !newEndTime.equalsIgnoreCase(oldEndTime)) {
      itemChanged = true;
    }
  }

  /**
   * Builds the Sunday-first name list and the Monday-based backend list from selectedDays. With no
   * day selected it only toasts and leaves the text and the alertDays extra as they were;
   * otherwise it writes both and flags a change when the joined names differ.
   */
  void updateDaysText() {
    String oldDays = ((TextView) findViewById(R.id.AlertDays)).getText().toString();
    List<String> selected = new ArrayList<String>();
    ArrayList<Integer> backends = new ArrayList<Integer>();
    for (int i = 0; i < selectedDays.length; i++) {
      if (selectedDays[i]) {
        selected.add(weekDays[i]);
        backends.add(i == 0 ? 6 : i - 1);
      }
    }
    // put at least one day on
    if (selected.isEmpty()) {
      Toast.makeText(this, R.string.at_least_one, Toast.LENGTH_SHORT).show();
    } else {
      String selectedDaysString = TextUtils.join(", ", selected);
      if (!selectedDaysString.equalsIgnoreCase(oldDays)) {
        itemChanged = true;
      }
      getIntent().putExtra("alertDays", backends);
      ((TextView) findViewById(R.id.AlertDays)).setText(selectedDaysString);
    }
  }

  /**
   * Used at startup; unlike the dialog version it does no empty check and writes the text and the
   * alertDirections extra from selectedDirections as they are.
   */
  void updateDirectionsText() {
    List<String> selected = new ArrayList<String>();
    ArrayList<Integer> back = new ArrayList<Integer>();
    for (int i = 0; i < selectedDirections.length; i++) {
      if (selectedDirections[i]) {
        selected.add(windDirections[i]);
        back.add(i);
      }
    }
    String joinedStr = TextUtils.join(", ", selected);

    if (!joinedStr.equalsIgnoreCase(((TextView) findViewById(R.id.AlertDirections)).getText().toString())) {
      itemChanged = true;
    }

    getIntent().putExtra("alertDirections", back);
    ((TextView) findViewById(R.id.AlertDirections)).setText(joinedStr);
  }

  /**
   * Commits the directions dialog. An empty selection is refused: the extra is rewritten from the
   * unchanged selectedDirections and a warning is shown. Otherwise the scratch array becomes the
   * selection, and the text and extra follow it.
   */
  void updateDirectionsTextFromDialog() {
    List<String> selected = new ArrayList<String>();
    ArrayList<Integer> back = new ArrayList<Integer>();
    for (int i = 0; i < tempSelectedDirections.length; i++) {
      if (tempSelectedDirections[i]) {
        selected.add(windDirections[i]);
        back.add(i);
      }
    }
    // must have at least one direction on
    if (back.isEmpty()) {
      // back is already empty here; it is refilled from the last committed selection so the extra
      // still matches what is shown.
      back.clear();

      for (int i = 0; i < selectedDirections.length; i++) {
        if (selectedDirections[i]) {
          back.add(i);
        }
      }
      getIntent().putExtra("alertDirections", back);

      // The warning is a modal dialog, and the directions dialog has already been dismissed by its
      // OK button, so the user must reopen it to choose again.
      TextView msg = new TextView(this);
      msg.setText(R.string.at_least_one);
      msg.setPadding(10, 10, 10, 10);
      msg.setGravity(Gravity.CENTER);
      msg.setTextSize(18);

      AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.warning).setView(msg).setPositiveButton(R.string.Ok, null).create();
      dialog.show();

    } else {

      // Cloned so selectedDirections never shares an array with the scratch copy the dialog edits.
      selectedDirections = tempSelectedDirections.clone();
      String joinedStr = TextUtils.join(", ", selected);

      if (!joinedStr.equalsIgnoreCase(((TextView) findViewById(R.id.AlertDirections)).getText().toString())) {
        itemChanged = true;
      }

      getIntent().putExtra("alertDirections", back);
      ((TextView) findViewById(R.id.AlertDirections)).setText(joinedStr);
    }
  }

  /**
   * Maps windTrigger to its label: 1 average, 2 gust, anything else an empty string.
   */
  private String getWindTriggerText() {
    switch (windTrigger) {
    case 1:
      return getString(R.string.Average);
    case 2:
      return getString(R.string.Gust);
    }
    return "";
  }

  /**
   * Lists six choices in the order of frequencies; tapping one sets frequency, shows that row's
   * label, flags a change when the minutes differ, and writes the same minutes into the
   * alertFrequency extra. The OK button only closes the dialog.
   */
  private void showFrequencyDialog() {
    final CharSequence[] items = { getString(R.string.Every) + " 30 min", getString(R.string.Every) + " 60 min", getString(R.string.Every) + " 2 " + getString(R.string.Hrs), getString(R.string.Every) + " 6 " + getString(R.string.Hrs),
        getString(R.string.Every) + " 12 " + getString(R.string.Hrs), getString(R.string.OnceADay) };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.Frequency);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        if (frequency != frequencies[item]) {
          itemChanged = true;
        }
        frequency = frequencies[item];
        ((TextView) findViewById(R.id.AlertFrequency)).setText(items[item]);

        // These values repeat frequencies entry by entry, so both must be edited together.
        switch (item) {
        case 0:
          getIntent().putExtra("alertFrequency", 30);
          break;
        case 1:
          getIntent().putExtra("alertFrequency", 60);
          break;
        case 2:
          getIntent().putExtra("alertFrequency", 120);
          break;
        case 3:
          getIntent().putExtra("alertFrequency", 360);
          break;
        case 4:
          getIntent().putExtra("alertFrequency", 720);
          break;
        case 5:
          getIntent().putExtra("alertFrequency", 1440);
          break;
        }
      }
    });
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }
  
  /**
   * Last row picked in the enabled dialog, 0 for Yes and 1 for No.
   */
  private int enabled=0;
  /**
   * Sends the new state at once through RequestManager.changeAlertStatus for passedAlertId: Yes
   * enables and No disables the alert. Only a reply of 1 updates the yes/no text and the
   * alertEnabled extra; a reply of 2 just toasts the failure.
   */
  private void showEnabledDialog() {
    final CharSequence[] items = { "Yes", "No"};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.Enabled);
    builder.setItems(items, new DialogInterface.OnClickListener() {
        
        
        
      public void onClick(DialogInterface dialog, int item) {
          enabled=item;
          if(item==0){
              //Turn alert ON in db
              
              RequestManager.getInstance(getBaseContext()).changeAlertStatus(passedAlertId, true, new Handler() {
                  public void handleMessage(final Message msg) {
                    switch (msg.what) {
                    case 1:
                      Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.SuccessfullyEnabledAlert, Toast.LENGTH_LONG);
                      toast.show();
                      ((TextView) findViewById(R.id.AlertEnabled)).setText(R.string.yes);
                      AlertSetupActivity.this.getIntent().putExtra("alertEnabled", true);
                      break;
                    case 2:
                      Toast toast2 = Toast.makeText(AlertSetupActivity.this, R.string.AlertCouldNotBeEnabled, Toast.LENGTH_LONG);
                      toast2.show();
                      break;
                    }
                  }
                });
              
          }else{
              //Turn alert off
              RequestManager.getInstance(getBaseContext()).changeAlertStatus(passedAlertId, false, new Handler() {
                  public void handleMessage(final Message msg) {
                    switch (msg.what) {
                    case 1:
                      Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.SuccessfullyDisabledAlert, Toast.LENGTH_LONG);
                      toast.show();
                      ((TextView) findViewById(R.id.AlertEnabled)).setText(R.string.no);
                      AlertSetupActivity.this.getIntent().putExtra("alertEnabled", false);
                      break;
                    case 2:
                      Toast toast2 = Toast.makeText(AlertSetupActivity.this, R.string.AlertCouldNotBeDisabled, Toast.LENGTH_LONG);
                      toast2.show();
                      break;
                    }
                  }
                });
          }
          
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * The dialog edits selectedDays in place. If a tap cleared the last day, that day is checked
   * again in both the array and the list, so at least one day always stays selected.
   */
  private void showDaysDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.Days);
    builder.setMultiChoiceItems(weekDays, selectedDays, new DialogInterface.OnMultiChoiceClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selectedDays[which] = isChecked;
        // Runs before the empty check, so unchecking the last day shows the at-least-one toast and
        // keeps the previous text and extra.
        updateDaysText();
        boolean anyDay = false;
        for (boolean day : selectedDays) {
          anyDay |= day;
        }
        if (!anyDay) {
          selectedDays[which] = true;
          ((AlertDialog) dialog).getListView().setItemChecked(which, true);
        }
      }
    });
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Edits a clone so that leaving the dialog without OK discards the taps; OK hands the clone to
   * updateDirectionsTextFromDialog.
   */
  private void showDirectionsDialog() {
    tempSelectedDirections = selectedDirections.clone();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.Directions);
    builder.setMultiChoiceItems(windDirections, tempSelectedDirections, new DialogInterface.OnMultiChoiceClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        tempSelectedDirections[which] = isChecked;
      }
    });
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        updateDirectionsTextFromDialog();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    if (passedAlertId == 0) {
      inflater.inflate(R.menu.menu_updatealert1, menu);
    } else {
      inflater.inflate(R.menu.menu_updatealert, menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Home goes to onBackPressed; otherwise menu save and delete repeat the button paths. True is
    // returned for every item, handled or not.
    super.onOptionsItemSelected(item);

    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    if (passedAlertId == 0) {
      // no alert active yet

      if (item.getItemId() == R.id.AddMenuItem) {
        // Same Alert assembly and device fetch as the Save button, here always ending in the add
        // handler.
        try {
          if (mSpot == null) {
            // spot is null...will this ever happen?
            mSpot = RequestManager.getInstance(getBaseContext()).getSpotById(getIntent().getExtras().getInt("_id"));
          }
          alert = new Alert();
          Log.d("Alerts", fromHour + "|" + fromMinute + "|" + toHour + "|" + toMinute);
          alert.setFromTime(fromHour, fromMinute);
          alert.setToTime(toHour, toMinute);
          alert.setFrequency(frequency);
          alert.setSpot(mSpot);
          alert.setTrigger(windTrigger);
          alert.setSpotId(passedSpotId);
          for (int i = 0; i < selectedDirections.length; i++) {
            if (selectedDirections[i]) {
              alert.getDirections().add(i);
            }
          }
          for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) {
              alert.getDays().add(i == 0 ? 6 : i - 1);
            }
          }
          alert.setWindMax(maximumWind, lastUnit);
          alert.setWindMin(minimumWind, lastUnit);
          if (passedAlertId == 0) {
            showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.CreatingAlert));
            // no devices grabbed yet...need to grab then form the handler add the alert

            UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
            new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedAdd).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri1);

          } else {
            showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.UpdatingAlert));
            // no devices grabbed yet...need to grab then form the handler update the alert

            UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
            new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri1);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } else {
      // alert already set up

      int itemId = item.getItemId();
      // Save on an existing alert takes the update path through alertDevicesRefreshedUpdate.
      if (itemId == R.id.SaveMenuItem) {
        try {
          if (mSpot == null) {
            // spot is null...will this ever happen?
            mSpot = RequestManager.getInstance(getBaseContext()).getSpotById(getIntent().getExtras().getInt("_id"));
          }
          alert = new Alert();
          Log.d("Alerts", fromHour + "|" + fromMinute + "|" + toHour + "|" + toMinute);
          alert.setFromTime(fromHour, fromMinute);
          alert.setToTime(toHour, toMinute);
          alert.setFrequency(frequency);
          alert.setSpot(mSpot);
          alert.setTrigger(windTrigger);
          alert.setSpotId(passedSpotId);
          for (int i = 0; i < selectedDirections.length; i++) {
            if (selectedDirections[i]) {
              alert.getDirections().add(i);
            }
          }
          for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) {
              alert.getDays().add(i == 0 ? 6 : i - 1);
            }
          }
          alert.setWindMax(maximumWind, lastUnit);
          alert.setWindMin(minimumWind, lastUnit);
          if (passedAlertId == 0) {
            showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.CreatingAlert));
            // no devices grabbed yet...need to grab then form the handler add the alert

            UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
            new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedAdd).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri1);

          } else {
            showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.UpdatingAlert));
            // no devices grabbed yet...need to grab then form the handler update the alert

            UrlBuilder uri1 = new UrlBuilder(AlertSetupActivity.this, "/wxengine/rest/alert/getAlertDevices");
            new AlertDevicesRequest(AlertSetupActivity.this, alertDevicesRefreshedUpdate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri1);
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } else if (itemId == R.id.DeleteMenuItem) {
        // Same removal flow as the Delete button, with the same handling of replies 1 and 2.
        if (passedAlertId != 0) {
          // alert is already existing

          if (mSpot == null) {
            mSpot = RequestManager.getInstance(getBaseContext()).getSpotById(getIntent().getExtras().getInt("_id"));
          }
          showProgressDialog(getString(R.string.AlertFor) + " " + mSpot.getName(), getString(R.string.AlertRemovingAlert));

          RequestManager.getInstance(getBaseContext()).removeAlert(passedAlertId, new Handler() {
            public void handleMessage(final Message msg) {
              switch (msg.what) {
              case 1:
                Toast toast = Toast.makeText(AlertSetupActivity.this, R.string.SuccessfullyDeletedAlert, Toast.LENGTH_LONG);
                toast.show();
                finish();
                break;
              case 2:
                Toast toast2 = Toast.makeText(AlertSetupActivity.this, R.string.AlertCouldNotBeDeleted, Toast.LENGTH_LONG);
                toast2.show();
                break;
              }

              hideProgressDialog();
              finish();
            }
          });
        } else {
          finish();
        }
      }
    }

    return true;
  }

  @Override
  int getAppStateKey() {
    return 5;
  }
}
