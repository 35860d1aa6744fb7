package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.ImageManager;
import com.derektrauger.library.imaging.InitDiskCacheTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
	private ImageManager imageManager;
	private boolean imageManagerInitializated = false;
	private boolean shouldLoadData = false;
	private boolean isOutside;
	private ISaveMapDialogListener mSaveMapListener;
	private boolean isInfoLoadedDialog;
	private boolean isSearchDialog;
	private boolean isSaveMapDialog;
	private String mActionbarText;
	public MapSettingsControl mSettings;
	public static boolean sSettingsChanged;
	public float searchLat, searchLong;
	private Spot lastSelectedSpot;
	private GoogleMap mMap;
	private String mSaveMapText;
	private AlertDialog mSearchDialog;
	private EditText mSearchView;
	private RelativeLayout mSaveMapLayout;
	private EditText mSaveMapViewTxt;
	private AlertDialog mSaveMapDialog;
	private BroadcastReceiver updateAvailableFeaturesListener =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					checkFeatures();
				}
			};

	private void showSearchDialog() {
		if (mActionbarText != null) {
			mSearchView.setText(mActionbarText);
			// Puts the cursor after the prefilled text.
			mSearchView.setSelection(mSearchView.length());
		} else {
			mSearchView.setText("");
		}
		// Built once and reused. On later calls only the view is reattached.
		if (mSearchDialog == null) {
			AlertDialog.Builder searchDialogBuilder = new AlertDialog.Builder(getActivity());
			searchDialogBuilder.setView(mSearchView);
			searchDialogBuilder.setTitle(R.string.Search)
					.setCancelable(false)
					.setNeutralButton(R.string.Search, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							performSearch();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.my_location, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onLocationClicked();
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isSearchDialog = false;
						}
					});

			mSearchDialog = searchDialogBuilder.create();
			mSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
				}
			});
			mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
		} else {
			mSearchDialog.setView(mSearchView);
		}
		mSearchDialog.show();
		isSearchDialog = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			case 10:
				// Acts only while the search dialog is still flagged open. If no location is
				// available, the flag stays set, so the dialog is reopened on restore.
				if (isSearchDialog) {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Location location = LocationRequest.getProvidersLocation(getActivity());
						if (location != null) {
							// Writes the fix as "lat,lon" into the search box, so performSearch
							// handles it like typed text.
							mSearchView.setText(String.format("%f,%f", location.getLatitude(), location.getLongitude()));
							performSearch();
							isSearchDialog = false;
						}
					}
				}
				break;
		}
	}

	public void onLocationClicked() {
		// Request code 10 must match the case in onRequestPermissionsResult, which fills and runs
		// the search once the result arrives. The analytics call below runs right away and logs
		// the current searchLat and searchLong rounded to three places, e.g. 37.77493 becomes
		// "37.775".
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
		if (isAdded() && getActivity() != null && getContext() != null) {
			AnalyticsHelper.getInstance().logSearchEvent(String.format("%.3f,%.3f", (double) searchLat, (double) searchLong), "Search_Dialog", getContext());
		}
	}

	public void showSaveMapDialog(boolean isOutside) {
		// Stored in a field because the button listeners are bound once. A reused dialog must see
		// this call's value. When it is true, the activity must implement ISaveMapDialogListener,
		// or mSaveMapListener is null.
		this.isOutside = isOutside;
		if (mSaveMapText != null) {
			mSaveMapViewTxt.setText(mSaveMapText);
		} else {
			mSaveMapViewTxt.setText("");
			int activeProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
			// The default name comes from a per-profile counter, e.g. profile 7 reads
			// "map_count7", and a count of 3 gives "Map 3".
			int mapCount = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("map_count" + activeProfileId, 0);
			mSaveMapViewTxt.setText(getString(R.string.Map) + " " + mapCount);
		}
		mSaveMapViewTxt.setSelection(mSaveMapViewTxt.length());
		String nbText = isOutside ? getString(R.string.discard)
				: getString(R.string.cancel);
		if (mSaveMapDialog == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setView(mSaveMapLayout);
			alertDialogBuilder.setTitle(R.string.map_name)
					.setCancelable(false)
					.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (Util.isNetworkConnected(getActivity())) {
								if (mMap != null && mSettings != null) {
									saveMap(mSaveMapViewTxt.getText().toString());
								}
							} else {
								Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
							}
							sSettingsChanged = false;
							// The dialog is reused, so read the current call's flag from the field
							if (UniversalMapFragment.this.isOutside) {
								mSaveMapListener.onChoiceMade();
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton(nbText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							sSettingsChanged = false;
							if (UniversalMapFragment.this.isOutside) {
								mSaveMapListener.onChoiceMade();
							}
							dialog.dismiss();
						}
					});
			mSaveMapDialog = alertDialogBuilder.create();
			mSaveMapDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSaveMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
			mSaveMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
		} else {
			mSaveMapDialog.setView(mSaveMapLayout);
			// The builder's negative label applies only when the dialog is first created, so a
			// reused dialog needs its button text set here to switch between discard and cancel.
			mSaveMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(nbText);
		}
		mSaveMapDialog.show();
		isSaveMapDialog = true;
	}

	/**
	 * Reopens whichever dialogs were flagged as showing, using the saved isOutside for the save
	 * dialog.
	 */
	private void showDialogs() {
		if (isInfoLoadedDialog) {
			showInfoLoadedDialog();
		}
		if (isSearchDialog) {
			showSearchDialog();
		}
		if (isSaveMapDialog) {
			showSaveMapDialog(isOutside);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ISaveMapDialogListener) {
			mSaveMapListener = (ISaveMapDialogListener) activity;
		}
		// Re-runs checkFeatures after each login broadcast.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateAvailableFeaturesListener,
				new IntentFilter("WF_LOGIN_SUCCESS"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears the image cache when the app's version code is newer than the stored one
		new InitDiskCacheTask(getActivity()) {
			@Override
			protected void onPostExecute(DiskLruImageCache cache) {
				if (getActivity() != null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// If the version lookup fails, both values stay at 1, so the cache is never
					// cleared on failure.
					int cacheVersion = 1;
					int storedVersion = preferences.getInt("storedVersion", 1);
					try {
						PackageInfo pInfo;
						pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
						cacheVersion = pInfo.versionCode;
					} catch (Exception e1) {
					}
					// For example, a stored 1 and a versionCode of 5 clear the cache and store 5,
					// so it is cleared only once per upgrade.
					if (storedVersion < cacheVersion) {
						cache.clearCache();
						PreferenceManager.getDefaultSharedPreferences(getActivity())
								.edit()
								.putInt("storedVersion", cacheVersion)
								.commit();
					}
				}
			}
		}
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{getActivity()});
		// Runs alongside the version check. A search requested before the cache was ready is run
		// here, once the image manager exists.
		new InitDiskCacheTask(getActivity()) {
			@Override
			protected void onPostExecute(DiskLruImageCache cache) {
				imageManager = new ImageManager(cache, getActivity());
				imageManagerInitializated = true;
				if (shouldLoadData) {
					Log.d("REFRESHSEARCH ", "1487");
					refreshLastSearch();
				}
			}
		}
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{getActivity()});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the selected spot is read back here. The other saved keys are not used in this
		// method.
		if (savedInstanceState != null) {
			lastSelectedSpot = (Spot) savedInstanceState.getParcelable("selectedSpot");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("isInfoLoadedDialog", isInfoLoadedDialog);
		savedInstanceState.putBoolean("isSearchDialog", isSearchDialog);
		savedInstanceState.putBoolean("isSaveMapDialog", isSaveMapDialog);
		savedInstanceState.putBoolean("isOutside", isOutside);
		// Typed text is saved only while its dialog is open.
		if (isSearchDialog && mSearchView != null) {
			savedInstanceState.putString("mActionbarText", mSearchView.getText().toString());
		}
		savedInstanceState.putSerializable("mSettings", mSettings);
		if (isSaveMapDialog && mSaveMapViewTxt != null) {
			savedInstanceState.putString("mSaveMapViewTxt", mSaveMapViewTxt.getText().toString());
		}
		savedInstanceState.putParcelable("selectedSpot", lastSelectedSpot);
		super.onSaveInstanceState(savedInstanceState);
	}
}
