/*
 * Lets the user edit a MapSettingsControl handed in by the caller, then returns it as the activity
 * result. startForResult puts the settings into the intent, and onCreate reads them back. onCreate
 * shows or hides rows by map mode and fills the toggles and labels from the settings. It then
 * wires row clicks to flip toggles or open single-choice dialogs, and every toggle and dialog
 * writes straight into the shared mSettings. saveChanges, reached by the left button or back,
 * returns the edited object. Some choices are also written to default SharedPreferences. The
 * open-dialog flags are saved across recreation so the same dialogs can be reopened.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.request.RequestManager;

/**
 * Deprecation warnings are suppressed for the whole class; the
 * android.preference.PreferenceManager calls used throughout are deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class MapSettingsActivity extends CalvaRixActivity {
  
  /**
   * Extra key used both for the settings coming in from startForResult and for the edited settings
   * going back in the result.
   */
  public static final String SETTINGS_CLASS = "settings_class";
  /**
   * Result flag set by saveChanges to tell the caller to apply the returned settings.
   */
  public static final String APPLY_CHANGES = "apply_changes";
  /**
   * Result flag set only by the report-settings button; that result carries no settings and no
   * APPLY_CHANGES.
   */
  public static final String ONSITE_REPORT = "onsite_report";
  
  private RelativeLayout mWeatherStationLayout, mNowcastSpotsLayout, mOnsiteReportsLayout;
  private RelativeLayout mRadarLayout, mSstLayout, mLegendLayout;
  private RelativeLayout mDurationLayout, mParameterLayout, mOverlayOpacityLayout, mMapTypeLayout;
  private RelativeLayout mNauticalChartsLayout, mForecastModelLayout;
  private ToggleButton mWeatherStationToggle, mNowcastSpotsToggle, mOnsiteReportsToggle;
  private ToggleButton mRadarToggle, mSstToggle, mNauticalChartsToggle, mLegendTogle;
  private TextView mMapTxt, mDurationTxt, mParameterTxt, mForecastTxt;
  private SeekBar mOverlayOpacitySeek;
  /**
   * Edited in place by every listener and dialog, and returned whole by saveChanges; the caller
   * sees no change until that result arrives.
   */
  private MapSettingsControl mSettings;
  /**
   * Inflated once and reused as the content of the map-type dialog each time it opens.
   */
  private View mMapView;
  /**
   * Indexed directly by the stored duration and parameter values, so those values must fall within
   * the array bounds or onCreate throws.
   */
  private CharSequence[] mDurationArray, mParametersArray;
  private AlertDialog mMapDialog, mDurationDialog;
  private AlertDialog mParameterDialog, mMembershipDialog, mModelDialog;
  /**
   * Collects the result extras that are put into the returned Intent just before finish().
   */
  private Bundle mBundle;
  /**
   * Each flag is true while its dialog is showing; onSaveInstanceState stores them so onCreate can
   * reopen the same dialog after recreation.
   */
  private boolean isMapDialog = false;
  private boolean isDurationDialog = false;
  private boolean isParameterDialog = false;
  private boolean isModelDialog = false;
  
  /**
   * The settings travel as a serializable extra under SETTINGS_CLASS; the caller gets the edited
   * copy back in onActivityResult under the given request code.
   */
  public static void startForResult(Activity activity, MapSettingsControl settings, int request) {
    Intent intent = new Intent(activity, MapSettingsActivity.class);
    intent.putExtra(SETTINGS_CLASS, settings);
    activity.startActivityForResult(intent, request);
  }
  
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_settings);    
    setTitle(R.string.customize);
    mLogo.setVisibility(View.GONE);
    mMapView = getLayoutInflater().inflate(R.layout.map_select_dialog, null);
    // Index order is 0 = 72 hours, 1 = 48 hours, 2 = 24 hours; getDuration and the
    // onsite_reports_duration preference hold this index, so a duration of 2 shows the 24-hour
    // label.
    mDurationArray = new CharSequence[]{getString(R.string.last_72_hours), getString(R.string.last_48_hours), 
                                        getString(R.string.last_24_hours)};
    mParametersArray = getResources().getStringArray(R.array.forecast_map_parameters);
    
    // The left title button saves and closes, the same path as the back key.
    mBtnLeft.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        saveChanges();
      }
    });
    
    mWeatherStationLayout = (RelativeLayout) findViewById(R.id.weather_station_layout);
    mNowcastSpotsLayout = (RelativeLayout) findViewById(R.id.nowcast_spots_layout);
    mOnsiteReportsLayout = (RelativeLayout) findViewById(R.id.onsite_reports_layout);
    mDurationLayout = (RelativeLayout) findViewById(R.id.duration_layout);
    mRadarLayout = (RelativeLayout) findViewById(R.id.radar_layout);
    mSstLayout = (RelativeLayout) findViewById(R.id.sst_layout);
    mParameterLayout = (RelativeLayout) findViewById(R.id.parameter_layout);
    mOverlayOpacityLayout = (RelativeLayout) findViewById(R.id.overlay_opacity_layout);
    mMapTypeLayout = (RelativeLayout) findViewById(R.id.map_type_layout);
    mNauticalChartsLayout = (RelativeLayout) findViewById(R.id.nautical_charts_layout);
    mForecastModelLayout = (RelativeLayout) findViewById(R.id.forecast_model_layout);
    mLegendLayout = (RelativeLayout) findViewById(R.id.legend_layout);
    
    mWeatherStationToggle = (ToggleButton) findViewById(R.id.weather_station_toggle);
    mNowcastSpotsToggle = (ToggleButton) findViewById(R.id.nowcast_spots_toggle);
    mOnsiteReportsToggle = (ToggleButton) findViewById(R.id.onsite_reports_toggle);
    mRadarToggle = (ToggleButton) findViewById(R.id.radar_toggle);
    mSstToggle = (ToggleButton) findViewById(R.id.sst_toggle);
    mNauticalChartsToggle = (ToggleButton) findViewById(R.id.nautical_charts_toggle);
    mLegendTogle = (ToggleButton) findViewById(R.id.legend_toggle);
    
    mMapTxt = (TextView) findViewById(R.id.map_txt);
    mDurationTxt = (TextView) findViewById(R.id.duration_txt);
    mForecastTxt = (TextView) findViewById(R.id.forecast_model_txt);
    mParameterTxt = (TextView) findViewById(R.id.parameter_txt);
    mOverlayOpacitySeek = (SeekBar) findViewById(R.id.overlay_opacity_seek);
    
    mBundle = new Bundle();
    
    // The settings are read from the extra written by startForResult, before any widget is filled
    // from them.
    if (getIntent() != null)
      mSettings = (MapSettingsControl) getIntent().getSerializableExtra(SETTINGS_CLASS);
    
    // modes 2, 8 and 9 are forecast map modes
    if (mSettings.getMode() == 2 || 
        mSettings.getMode() == 8 || 
        mSettings.getMode() == 9) {
      // The forecast check comes first, so in a forecast mode the duration row stays hidden even
      // when onsite reports are on; parameter and opacity rows keep their layout visibility here.
      setForecastVisibility();    
    } else if (mSettings.isOnsiteReports()) {
      // The non-forecast case hides the parameter, opacity and duration rows; duration is shown
      // again only when onsite reports are enabled.
      setNotForecastVisibility();
      
      mDurationLayout.setVisibility(View.VISIBLE);
    } else {
      setNotForecastVisibility();
    }
    
    // These setChecked calls run before any toggle listener is attached below, so loading the
    // initial state does not write back into mSettings or preferences, and does not trigger the
    // sign-in check.
    mWeatherStationToggle.setChecked(mSettings.isWeatherStation());
    mNowcastSpotsToggle.setChecked(mSettings.isNowcastSpots());
    mOnsiteReportsToggle.setChecked(mSettings.isOnsiteReports());
    mRadarToggle.setChecked(mSettings.isRadar());
    mSstToggle.setChecked(mSettings.isSst());
    mNauticalChartsToggle.setChecked(mSettings.isNautical());
    mLegendTogle.setChecked(mSettings.isLegend());
    
    // Capitalises only the first letter, for example "satellite" becomes "Satellite"; an empty map
    // type would make substring throw.
    mMapTxt.setText(mSettings.getMapType().substring(0, 1).toUpperCase() + mSettings.getMapType().substring(1));
    mDurationTxt.setText(mDurationArray[mSettings.getDuration()]);
    // getForecastIds and getForecastModel are read as parallel lists: the label is the model name
    // at the index of the last forecast id, or the first name if that id is absent. Any exception,
    // such as an empty model list, is caught so the screen still opens.
    try {
      if (mSettings.getLastForecastId() != null && mSettings.getForecastIds().contains(mSettings.getLastForecastId())) {
          int idIndex = mSettings.getForecastIds().indexOf(mSettings.getLastForecastId());
          mForecastTxt.setText((CharSequence) mSettings.getForecastModel().get(idIndex));
        } else {
          mForecastTxt.setText((CharSequence) mSettings.getForecastModel().get(0));
        }
    } catch (Exception e) { e.printStackTrace(); }
    // The seek bar shows transparency rather than opacity: an opacity of 70 gives progress 30, and
    // the listener below reverses it as 100 - 30 = 70.
    mOverlayOpacitySeek.setProgress(100 - mSettings.getOpacity());
    mParameterTxt.setText(mParametersArray[mSettings.getParameter()]);
        
    // Clicking the row only flips the toggle, which fires the toggle's own listener further down,
    // so the row and the button share one update path.
    mWeatherStationLayout.setOnClickListener(new View.OnClickListener() {      
      @Override public void onClick(View v) {
        mWeatherStationToggle.setChecked(!mWeatherStationToggle.isChecked());
      }
    });
    
    mNowcastSpotsLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mNowcastSpotsToggle.setChecked(!mNowcastSpotsToggle.isChecked());
      }
    });
    
    mOnsiteReportsLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mOnsiteReportsToggle.setChecked(!mOnsiteReportsToggle.isChecked());
      }
    });
    
    // The duration row opens a choice dialog instead of flipping a toggle.
    mDurationLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        selectOnsiteReportsDuration();
      }
    });

    mRadarLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mRadarToggle.setChecked(!mRadarToggle.isChecked());
      }
    });
    
    // The SST row is hidden here, after the mode-based visibility, so it stays hidden in every
    // mode.
    mSstLayout.setVisibility(View.GONE);
    mLegendLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mLegendTogle.setChecked(!mLegendTogle.isChecked());
      }
    });
    
    mParameterLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        selectParameter();
      }
    });
    
    mForecastModelLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        selectForecastModel();
      }
    });
    
    // Opacity is written only when the user lifts the finger, not on each change while dragging.
    mOverlayOpacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        mSettings.setOpacity(100-seekBar.getProgress());
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) { }
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
    });
    
    mMapTypeLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mapTypeDialog();
      }
    });
    
    mNauticalChartsLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mNauticalChartsToggle.setChecked(!mNauticalChartsToggle.isChecked());
      }
    });
    
    mWeatherStationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {      
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        mSettings.setWeatherStation(checked);
      }
    });
    
    mNowcastSpotsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {      
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        mSettings.setNowcastSpots(checked);
      }
    });
    
    mOnsiteReportsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {      
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        mSettings.setOnsiteReports(checked);
      }
    });
    
    mRadarToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        mSettings.setRadar(mRadarToggle.isChecked());
      }
    });
    
    // SST needs a signed-in user. Otherwise the setting is forced off, and the toggle is reset
    // with its listener detached so setChecked(false) does not re-enter this handler and open a
    // second membership dialog.
    mSstToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (checkUserForOverlay())
          mSettings.setSst(isChecked);
        else {
          mSettings.setSst(false);
          buttonView.setOnCheckedChangeListener(null);
          mSstToggle.setChecked(false);
          buttonView.setOnCheckedChangeListener(this);
        }
      }
    });
    
    // Same sign-in rule as SST, but a permitted change is also kept in the map_overlay preference
    // as "nautical" or "none".
    mNauticalChartsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (checkUserForOverlay()) {
          mSettings.setNautical(isChecked);
          if (isChecked) {
            PreferenceManager.getDefaultSharedPreferences(MapSettingsActivity.this).edit().putString("map_overlay", "nautical").commit();
          } else {
            PreferenceManager.getDefaultSharedPreferences(MapSettingsActivity.this).edit().putString("map_overlay", "none").commit();
          }
        } else {
          mSettings.setNautical(false);
          buttonView.setOnCheckedChangeListener(null);
          mNauticalChartsToggle.setChecked(false);
          buttonView.setOnCheckedChangeListener(this);
        }
      }
    });
    
    mLegendTogle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mSettings.setLegend(mLegendTogle.isChecked());
        // The legend choice is also kept in the show_top_legend preference, not only in the
        // returned settings.
        PreferenceManager.getDefaultSharedPreferences(MapSettingsActivity.this).edit().putBoolean("show_top_legend", isChecked).commit();
      }
    });
    
    ((ImageButton) findViewById(R.id.btnReportSettings)).setOnClickListener(new View.OnClickListener() {
      // Returns only the ONSITE_REPORT flag. saveChanges finishes the activity, so mBundle cannot
      // already hold APPLY_CHANGES or the settings here.
      @Override public void onClick(View v) {
        mBundle.putBoolean(ONSITE_REPORT, true);
        Intent data = new Intent();
        data.putExtras(mBundle);
        setResult(Activity.RESULT_OK, data);
        finish();
      }
    });
    
    // A recreated activity has null dialog fields, so each select method builds a fresh dialog and
    // sets its flag to true again.
    if (savedInstanceState != null) {
      isMapDialog = savedInstanceState.getBoolean("isMapDialog", false);
      if (isMapDialog)
        mapTypeDialog();
      
      isDurationDialog = savedInstanceState.getBoolean("isDurationDialog", false);
      if (isDurationDialog)
        selectOnsiteReportsDuration();
      
      isModelDialog = savedInstanceState.getBoolean("isModelDialog", false);
      if (isModelDialog)
        selectForecastModel();
      
      isParameterDialog = savedInstanceState.getBoolean("isParameterDialog", false);
      if (isParameterDialog)
        selectParameter();
    }
    
   
  }
  
  /**
   * Forecast modes hide the station, spot, report, SST and duration rows and show the radar row.
   */
  private void setForecastVisibility() {
    mWeatherStationLayout.setVisibility(View.GONE);
    mNowcastSpotsLayout.setVisibility(View.GONE);
    mOnsiteReportsLayout.setVisibility(View.GONE);
    mRadarLayout.setVisibility(View.VISIBLE);
    mSstLayout.setVisibility(View.GONE);
    mDurationLayout.setVisibility(View.GONE);
  }
  
  /**
   * Non-forecast modes hide the rows that apply only to forecast maps; onCreate may show the
   * duration row again afterwards.
   */
  private void setNotForecastVisibility() {
    mParameterLayout.setVisibility(View.GONE);
    mOverlayOpacityLayout.setVisibility(View.GONE);
    mDurationLayout.setVisibility(View.GONE);
  }
  
  /**
   * Returns false at once while the membership dialog is still showing, so the calling toggle
   * handler reverts the switch immediately rather than waiting for the user's answer.
   */
  private boolean checkUserForOverlay() {
    boolean isSignedIn = RequestManager.getInstance(this).isSignedIn();
    if (!isSignedIn) { //show sign in dialog
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setTitle(R.string.MembershipRequired);
      alertDialog.setMessage(R.string.NeedToBeSignedInAlerts)
        .setCancelable(false)
        .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // clear the map setting
            PreferenceManager.getDefaultSharedPreferences(MapSettingsActivity.this).edit().putString("map_overlay", "none").commit();
            // Flags the settings so the caller can open its settings screen for sign-in.
            // saveChanges then returns the settings with APPLY_CHANGES and finishes.
            mSettings.setLoadSettingsFragment(true);
            saveChanges();
          }
        })
        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            PreferenceManager.getDefaultSharedPreferences(MapSettingsActivity.this).edit().putString("map_overlay", "none").commit();
          }
        });
      mMembershipDialog = alertDialog.create();
      mMembershipDialog.show();
      return false;
    }
    return true;
  }
  
  /**
   * The dialog is built once and its listeners clear isMapDialog; later calls only set the same
   * inflated view again. The list adapter is rebuilt on every call.
   */
  private void mapTypeDialog() {
    if (mMapDialog == null) {
      AlertDialog.Builder viewDialogBuilder = new AlertDialog.Builder(this);
      viewDialogBuilder.setView(mMapView);
      viewDialogBuilder.setCancelable(true);
      mMapDialog = viewDialogBuilder.create();
      
      mMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
        public void onDismiss(DialogInterface dialog) {
          isMapDialog = false;
        }
      });
      
      mMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          isMapDialog = false;
        }
      });
    } else {
      mMapDialog.setView(mMapView);
    }
    mMapDialog.show();
    // The flag is set after show(), so the dismiss and cancel listeners can clear it when the
    // dialog closes.
    isMapDialog = true;
    
    ListView itemsView = (ListView) mMapView.findViewById(R.id.listItems);
    // The callback takes the new map type from the map_type preference, not from the clicked item;
    // "map_type" and "satellite" are handed to the adapter for that preference.
    SettingsAdapter adapter = new SettingsAdapter(this, "map_type", "satellite", new SettingsAdapter.IOnSettingClickedListener() {
      @Override public void onSettingClicked() {
        mMapDialog.dismiss();
        // update the control settings with the new selected map type
        mSettings.setMapType(PreferenceManager.getDefaultSharedPreferences(MapSettingsActivity.this).getString("map_type", null));
        mMapTxt.setText(mSettings.getMapType().substring(0, 1).toUpperCase() + mSettings.getMapType().substring(1));
      }
    });
    // With automatic notification off, the three adds cause one refresh at notifyDataSetChanged
    // instead of one per add.
    adapter.setNotifyOnChange(false);
    adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_type_map), getString(R.string.settings_map_type_map)));
    adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_type_satellite), getString(R.string.settings_map_type_satellite)));
    adapter.add(new SettingsAdapter.SettingItem(getString(R.string.settings_map_type_terrain), getString(R.string.settings_map_type_terrain)));
    adapter.notifyDataSetChanged();
    itemsView.setAdapter(adapter);
  }
  
  /**
   * Sends back the whole edited settings object under SETTINGS_CLASS, with APPLY_CHANGES true, as
   * RESULT_OK.
   */
  private void saveChanges() {
    mBundle.putBoolean(APPLY_CHANGES, true);
    mBundle.putSerializable(SETTINGS_CLASS, mSettings);
    Intent data = new Intent();
    data.putExtras(mBundle);
    setResult(Activity.RESULT_OK, data);
    finish();
  }
  
  /**
   * The initially checked item comes from the onsite_reports_duration preference, not from
   * mSettings. It is used only when the dialog is first built; later openings reuse that dialog.
   */
  private void selectOnsiteReportsDuration() {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int selected = prefs.getInt("onsite_reports_duration", 0);
    if (mDurationDialog == null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setSingleChoiceItems(mDurationArray, selected, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // One choice updates three places: the preference, mSettings and the row label. For
          // example, choosing index 1 stores 1 and shows the 48-hour text.
          prefs.edit().putInt("onsite_reports_duration", which).commit();
          mSettings.setDuration(which);
          mDurationTxt.setText(mDurationArray[which]);
          dialog.dismiss();
        }
      });
      dialog.setCancelable(true);
      mDurationDialog = dialog.create();
      
      mDurationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
        public void onDismiss(DialogInterface dialog) {
          isDurationDialog = false;
        }
      });
      
      mDurationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          isDurationDialog = false;
        }
      });
    }
    mDurationDialog.show(); 
    isDurationDialog = true;
  }
  
  /**
   * The model names are copied into an array each call. The array and the selected index reach the
   * dialog only when it is first built; later calls show the cached dialog.
   */
  private void selectForecastModel() {
    final CharSequence[] array = new CharSequence[mSettings.getForecastModel().size()];
    int selected = 0;
    if (mSettings.getLastForecastId() != null && mSettings.getForecastIds().contains(mSettings.getLastForecastId()))
      selected = mSettings.getForecastIds().indexOf(mSettings.getLastForecastId());
    mSettings.getForecastModel().toArray(array);
    if (mModelDialog == null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setSingleChoiceItems(array, selected, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The same index picks from the parallel lists: choosing item 1 stores
          // getForecastIds().get(1) as the last forecast id and shows array[1] as the label.
          mSettings.setLastForecastId((String) mSettings.getForecastIds().get(which));

          mForecastTxt.setText(array[which]);
          dialog.dismiss();
        }
      });
      dialog.setCancelable(true);
      mModelDialog = dialog.create();
      
      mModelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
        public void onDismiss(DialogInterface dialog) {
          isModelDialog = false;
        }
      });
      
      mModelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          isModelDialog = false;
        }
      });
    }
    mModelDialog.show();
    isModelDialog = true;
  }
  
  /**
   * Works like the duration dialog, with the forecast_map_parameter preference supplying the first
   * checked item and receiving each choice.
   */
  private void selectParameter() {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    int selected = prefs.getInt("forecast_map_parameter", 0);
    if (mParameterDialog == null) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setSingleChoiceItems(mParametersArray, selected, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          prefs.edit().putInt("forecast_map_parameter", which).commit();
          mSettings.setParameter(which);
          mParameterTxt.setText(mParametersArray[which]);
          dialog.dismiss();
        }
      });
      dialog.setCancelable(true);
      mParameterDialog = dialog.create();
      
      mParameterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { 
        public void onDismiss(DialogInterface dialog) {
          isParameterDialog = false;
        }
      });
      
      mParameterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          isParameterDialog = false;
        }
      });
    }
    mParameterDialog.show();
    isParameterDialog = true;
  }
  
  /**
   * Back saves instead of cancelling, so leaving by the back key always returns RESULT_OK with
   * APPLY_CHANGES.
   */
  @Override public void onBackPressed() {
    saveChanges();
  }
  
  @Override int getAppStateKey() {
    return 0;
  }
  
  /**
   * Stores which dialogs are open so onCreate can reopen them after recreation.
   */
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean("isMapDialog", isMapDialog);
    savedInstanceState.putBoolean("isDurationDialog", isDurationDialog);
    savedInstanceState.putBoolean("isParameterDialog", isParameterDialog);
    savedInstanceState.putBoolean("isModelDialog", isModelDialog);
  }
  
  /**
   * Dismissing the dialogs here closes their windows along with the activity. Their dismiss
   * listeners clear the flags, but onSaveInstanceState has already stored them, so the saved
   * values are unaffected.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mMapDialog != null)
      mMapDialog.dismiss();
    if (mDurationDialog != null)
      mDurationDialog.dismiss();
    if (mModelDialog != null)
      mModelDialog.dismiss();
    if (mParameterDialog != null)
      mParameterDialog.dismiss();
    if (mMembershipDialog != null)
      mMembershipDialog.dismiss();
  }

}// close class
