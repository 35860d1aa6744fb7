package com.calvarix.android.fragment;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.CustomClusterItem;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

	private Spot forecastSpot;
	private ProgressBar infoProgress;

	private EditText mSearchView;

	private ConstraintLayout sliderWrapperLayout;

	public boolean fromSearch = false;

	public boolean locationPermissionChecked = false;
	private MapWrapperLayout mapWrapperLayout;
	private AsyncTask modelDataByLatLonReuest;
	private ConstraintLayout upgradeLayout;
	private Boolean upsellButtonShouldBeVisible;

	private String activeModelTimeStep;
	private ClusterManager<OnsiteReportGet> clusterManager;
	private GroundOverlay groundOverlay;
	private GoogleMap mMap;
	private View markerView;
	private String selectedModelId;
	private boolean updateForecastInfo;
	private List<Spot> spotList = new ArrayList<Spot>();
	private Handler handler = new Handler();

	private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
		@Override
		public void onCameraMoveStarted(int reason) {
			// The flow overlay is cleared as soon as the camera starts moving.
			overlayFlowView.clear();
		}
	};

	private final List<Marker> markerList = new ArrayList<Marker>();

	private static int mode;

	public static boolean refreshAds = true;

	private void setupMap() {
		// The map is set up only while the fragment is attached and the map fragment exists.
		if (!isAdded()) {
			return;
		}
		Log.d("",
				"SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);");
		SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);
		if (mapFragment == null) {
			return;
		}
		// A search skips registering the map-ready callback.
		if (!fromSearch) {
			mapFragment.getMapAsync(this);
		}

		setMapLocation();

		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setZoomGesturesEnabled(true);

		mMap.setOnCameraIdleListener(this.cameraChangeListener);
		mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);

		clusterManager = new ClusterManager<OnsiteReportGet>(getActivity(), mMap);

		OnsiteReportsRenderer onsiteReportsRenderer = new OnsiteReportsRenderer(getActivity(),
				mMap, clusterManager);

		clusterManager.setRenderer(onsiteReportsRenderer);

		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(final LatLng latLng) {
				if (isForecastMode()) {
					// If selectedModelId is missing or not numeric, the request is still sent with
					// -1.
					int idData = -1;
					try {
						idData = Integer.parseInt(selectedModelId);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// fetch the model values for the tapped point and show them as a spot preview
					modelDataByLatLonReuest = com.braravio.library.request
							.RequestManager.getInstance().getModelDataByLatLon(getActivity(), WFConfig.apiKey,
							latLng.latitude, latLng.longitude, idData, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									final List<ModelData> modelDataList = (List<ModelData>) msg.obj;
									ModelData windModelData = modelDataList.get(1);
									if (windModelData != null && windModelData.getModelData() != null && !windModelData.getModelData().isEmpty()) {
										ArrayList<ModelDataObject> modelDataObjectArrayList = windModelData.getModelData();

										// The time step is parsed with its own offset and
										// re-formatted in UTC so it can match the model's UTC
										// strings; for example, 14:00+0200 becomes 12:00+0000.
										SimpleDateFormat srcDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
										SimpleDateFormat srcDate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
										srcDate2.setTimeZone(TimeZone.getTimeZone("UTC"));

										try {
											String matchString = srcDate2.format(srcDate.parse(activeModelTimeStep));
											// i counts the entries before the first matching run
											// time; if none match, i ends equal to the list size
											// and the first entry is used instead.
											int i = 0;
											for (ModelDataObject mDO : modelDataObjectArrayList) {
												if (!mDO.getModel_run_time_utc().equals(matchString))
													i++;
												else
													break;
											}

											ModelDataObject modelDataObject = i < modelDataObjectArrayList.size() ?
													modelDataObjectArrayList.get(i) :
													modelDataObjectArrayList.get(0);

											double speed = modelDataObject.getWind_speed();
											String dir = modelDataObject.getWind_dir_text();

											SimpleDateFormat sdf = new SimpleDateFormat("E dd MMM yyyy");
											String runTime = sdf.format(srcDate2.parse(modelDataObject.getModel_run_time_utc()));

											String desc = String.format("%s %s %s", windModelData.getModelName(), modelDataObject.getModel_run_name(), runTime);

											sdf = new SimpleDateFormat("E dd MMM h a");
											sdf.format(srcDate2.parse(modelDataObject.getModel_time_utc()));

											SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
											String speedUnit = mPrefs.getString("wind_speed_unit", "mph");

											lastSelectedSpot = new Spot();

											// Locale.US keeps '.' as the decimal mark, so a tap
											// gives a name like (12.345,-67.891) whatever the
											// device language is.
											lastSelectedSpot.setName(String.format(Locale.US, "(%.3f,%.3f)", latLng.latitude, latLng.longitude));
											lastSelectedSpot.setType(-1);
											lastSelectedSpot.setLatitude(latLng.latitude);
											lastSelectedSpot.setLongitude(latLng.longitude);
											lastSelectedSpot.setTimestampByString(modelDataObject.getModel_time_utc());
											lastSelectedSpot.setWindSpeedAvg(modelDataObject.getWind_speed());
											lastSelectedSpot.setWindDirectionDeg(modelDataObject.getWind_dir());
											lastSelectedSpot.setWindDirectionTxt(modelDataObject.getWind_dir_text());
											lastSelectedSpot.setAirTemp(modelDataObject.getTemperature());
											lastSelectedSpot.setWindDesc("");

											// The response can arrive after the fragment is
											// detached, so the view and activity are touched only
											// while it is added.
											if (isAdded()) {
												SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
												spotAdapter.fillView(markerView);

												setSpotPreviewVisible(true);
											}
											if (isAdded() && getActivity() != null && getContext() != null) {
												SharedPreferences prefs = PreferenceManager
														.getDefaultSharedPreferences(getActivity());
												String mapType = prefs.getString("map_type", "satellite");

												AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(),
														getContext());
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								}
							});
				}
				// This runs as soon as the request is sent and on every tap outside forecast mode;
				// the handler shows the preview again only after a usable response arrives.
				setSpotPreviewVisible(false);
			}
		});
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Markers with a snippet belong to the cluster manager, so its info window adapter
				// is installed before the click is handed to it.
				if (mMap != null && clusterManager != null
						&& marker.getSnippet() != null) {
					setCustomInfoWindowAdapter(true);
				}
				if (marker.getSnippet() != null) {
					return clusterManager.onMarkerClick(marker);
				}

				if (isForecastMode()) {
					marker.showInfoWindow();
					return true;
				} else {
					if (lastSelectedMarker != null) {
						lastSelectedMarker.hideInfoWindow();
					}

					Spot spot;

					try{
						// Station markers carry the spot id in their title; returning false lets
						// the map apply its default click handling.
						spot = getSpotFromListById(Integer.parseInt(marker.getTitle()));
					} catch (NumberFormatException nfe){
						return false;
					}

					if (spot == null) {
						return false;
					}

					lastSelectedSpot = spot;
					// Both are set before the icon update below, so at that point
					// lastSelectedMarker is already the tapped marker.
					lastSelectedMarker = marker;


					// An empty direction text, or the literal text "null", means the spot has no
					// current reading, so it is fetched by id and the result goes to
					// nowcastLoadingListener.
					if (TextUtils.isEmpty(spot.getWindDirectionTxt()) || spot.getWindDirectionTxt().equalsIgnoreCase("null")) {
						RequestManager.getInstance(getActivity()).getSpotById(lastSelectedSpot.getSpotId(), nowcastLoadingListener);
					} else {
						SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, spot);
						spotAdapter.fillView(markerView);

						if (lastSelectedSpot != null && (lastSelectedMarker != null && lastSelectedMarker.isVisible())) {
							try {
								lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
							} catch (IllegalArgumentException iae) {
								iae.printStackTrace();
							}
						}

						MarkerDrawable dr = new MarkerDrawable();
						Drawable drawable = dr.getDrawable(getActivity(), spot, true);
						// The cast requires getDrawable to return a BitmapDrawable, or a
						// ClassCastException is thrown.
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) drawable).getBitmap()));
					}

					if (lastSelectedSpot.isUpgradeAvailable()) {
						AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", "Upgrade Cell", getContext());
					} else {
						AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(), getContext());
					}
					setSpotPreviewVisible(true);
					// The snippet is always null here, because markers with a snippet already
					// returned above, so this returns true and consumes the tap, stopping the
					// map's default info window and camera move.
					return marker.getSnippet() == null || clusterManager.onMarkerClick(marker);
				}
			}
		});

		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Only a title that parses as a number can open details, and only markers with a
				// snippet start the activity.
				int spotId;
				try {
					spotId = Integer.parseInt(marker.getTitle());
				} catch (NumberFormatException nfe){
					return;
				}

				if (marker.getSnippet() != null) {
					Intent intent;

					intent = new Intent(getActivity(), StationDetailActivity.class);
					intent.putExtra("_id", spotId);
					intent.putExtra("station_mode", mode);
					intent.setFlags(0x00020000);
					getActivity().startActivity(intent);
				}
			}
		});

		mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				// This listener runs once: it removes itself on the first fix, and the camera
				// moves only if no search_type_state was ever stored.
				mMap.setOnCameraIdleListener(cameraChangeListener);

				mMap.setOnMyLocationChangeListener(null);
				if (!isAdded())
					return;
				if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getString("search_type_state", null))) {
					// commit() writes synchronously, so a second fix cannot also see an empty
					// state.
					PreferenceManager.getDefaultSharedPreferences(getActivity())
							.edit().putString("search_type_state", "ZOOM").commit();

					moveToMyLocation(location);
				}
			}
		});

		// Forecast mode passes a 30dp value to the wrapper; station mode passes 0.
		if(isForecastMode()) {
			mapWrapperLayout.init(mMap, Util.convertDpToPixel(30, getActivity()));
		} else {
			mapWrapperLayout.init(mMap, Util.convertDpToPixel(0, getActivity()));
		}

		showDialogs();
		updateMapType();
		refreshLastSearch();
	}

	private void setMapLocation() {
		// When a rationale is due, the method returns without requesting, and
		// locationPermissionChecked stays false.
		if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}

		requestPermission(new PermissionResultListener() {
			@Override
			public void onPermissionAllowed() {
				// The my-location layer is enabled only when map_location is "1", which is also
				// the default.
				mMap.setMyLocationEnabled("1".equalsIgnoreCase(PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getString("map_location", "1")));
			}

			@Override
			public void onPermissionDenied() {
				Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
			}
		}, Manifest.permission.ACCESS_FINE_LOCATION);


		locationPermissionChecked = true;
	}

	/**
	 * In forecast mode the info window shows forecastSpot; otherwise it shows the last tapped
	 * station.
	 */
	private Spot currentSpotForInfoWindow() {
		if (isForecastMode()) {
			return forecastSpot;
		}

		return lastSelectedSpot;
	}

	public Marker lastSelectedMarker;
	private boolean isSearchDialog;
	private boolean mSpotOnsiteAnimationLoaded = true;

	private Spot lastSelectedSpot;

	private LinearLayout layout;
	/**
	 * true routes info windows through the cluster manager's marker manager, which uses
	 * CustomClusterItem views; false uses the forecast adapter.
	 */
	private void setCustomInfoWindowAdapter(boolean type) {
		if (type) {
			clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					// Returning null here with getInfoContents also returning null makes the map
					// draw its default window.
					if (getActivity() != null)
						return new CustomClusterItem(getActivity(), marker);
					else
						return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}

			});
			mMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
		} else {
			mMap.setInfoWindowAdapter(forecastInfoWindowAdapter);
		}
	}

	private void setSpotPreviewVisible(boolean show) {
		Animation a = null;
		if (!show) {
			// If the preview is already hidden, only the upsell state is refreshed and no
			// slide-out is loaded.
			if (markerView.getVisibility() == View.GONE) {
				// upsellButtonShouldBeVisible must be set before a preview is hidden, because a
				// null Boolean throws when unboxed.
				if (upsellButtonShouldBeVisible) {
					showUpsellButtonWithSlider(sliderWrapperLayout.getVisibility() == View.VISIBLE);
				}
				return;
			}

			a = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_out);
			markerView.setVisibility(View.GONE);

			if (upsellButtonShouldBeVisible) {
				showUpsellButtonWithSlider(sliderWrapperLayout.getVisibility() == View.VISIBLE);
			}

			// Hiding the preview gives the selected marker back its normal icon.
			if (lastSelectedSpot != null && (lastSelectedMarker != null && lastSelectedMarker.isVisible())) {
				try {
					lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}
			}
		} else {
			// Showing the preview again while it is visible does nothing.
			if (markerView.getVisibility() == View.VISIBLE) {
				return;
			}

			a = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_in);
			markerView.setVisibility(View.VISIBLE);
			// the upsell is hidden while the preview is shown
			upgradeLayout.setVisibility(View.GONE);


		}
		a.setDuration(400);
	}

	private void addForecastMarker(LatLng target) {
		// false keeps the ground overlay and other overlays under the new marker.
		clearMap(false);
		// add a marker at the passed location
		Marker marker = mMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_pdd_late))
				.position(target).title("ddd"));
		// The new marker is last in markerList, which is why it is read back from the end below.
		markerList.add(marker);
		updateForecastInfo = true;
		markerList.get(markerList.size() - 1).showInfoWindow();
	}

	@Override
	public void onStop() {
		Log.d("UniversalMapFragment", "onStop mode = " + mode);
		Log.d("CalvaRix", "Search activity is stopped");

		getActivity().stopService(autoRefreshIntent);
		// Pending posts are dropped so none of them runs after the fragment stops.
		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	private Intent autoRefreshIntent;

	/**
	 * Cluster, item and locally kept markers are removed from the map before the cluster items are
	 * dropped; overlays go only when clearOverlays is true.
	 */
	private synchronized void clearMap(boolean clearOverlays) {
		if (clusterManager != null) {
			for (Marker m : clusterManager.getClusterMarkerCollection().getMarkers())
				m.remove();

			for (Marker m : clusterManager.getMarkerCollection().getMarkers())
				m.remove();

			for (Marker m : markerList)
				m.remove();

			clusterManager.clearItems();
		}

		spotList.clear();
		markerList.clear();
		// The marker is removed from the map, but the reference is kept.
		if(lastSelectedMarker != null){
			lastSelectedMarker.remove();
		}
		if(clearOverlays) {
			clearOverlays();
			if (groundOverlay != null) {
				groundOverlay.remove();
				groundOverlay = null;
			}
		}
	}

	@Override
	public void showProgressBar() {
		if (!isAdded()){
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	@Override
	public void hideProgressBar() {
		if (!isAdded()){
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onSearchRequested() {
		performSearch();
	}

	private void performSearch() {
		// Empty search text does nothing and keeps the keyboard open.
		if (mSearchView.getText().length() > 0) {
			showProgressBar();
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					infoProgress.setVisibility(View.VISIBLE);
				}
			});
			String searchTerm = mSearchView.getText().toString();
			RequestManager.getInstance(getActivity()).getSpotSetBySearch(searchTerm, 1, 1, 0, spotLoadingListener);

			isSearchDialog = false;
			mSpotOnsiteAnimationLoaded = false;
			// The keyboard is hidden once the request is sent.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		}
	}

	public void refreshAll() {
		refreshAds();
		refreshLastSearch();
	}


}
