package com.calvarix.android.fragment;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.calvarix.android.R;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.DownloadLegend;

/**
 * Map screen that switches between station, onsite, profile, radar, satellite, SST and forecast
 * layers and shows a banner ad.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

	public static boolean refreshAds = true;
	public boolean fromSearch = false;
	public String searchText = "";
	public float searchLat, searchLong;
	private CustomAnimationView customAnimationView;
	private ProgressBar infoProgress;
	private UpdateMarkersTask updateMarkersTask;
	private UpdateOnsiteTask updateOnsiteTask;
	private GetForecastMapTask getFMTask;
	private Spot lastSelectedSpot;
	private boolean shouldCenter;
	private DownloadLegend downloadLegend;
	private ConstraintLayout sliderWrapperLayout;
	private long refreshAdTimeStamp;
	private ImageButton playPauseButton;
	private LinearLayout mapModelTextLayout;
	private TextView mapModelText;
	private EditText mSearchView;
	public Marker lastSelectedMarker;
	public static String activeProfileName;
	private GoogleMap mMap;
	private View settingsBottomMargin, zoomBottomMargin;
	private LinearLayout zoomButtonsWrapper;
	private LinearLayout mapButtonsWrapper;
	private LinearLayout layout;
	private WebView mAdsView;
	private RelativeLayout rlLegend;
	private boolean isCleared;
	private boolean isAutorefreshing;
	private Request lastRequest;
	private static int mode;
	private ImageManager imageManager;
	private boolean imageManagerInitializated = false;
	private boolean shouldLoadData = false;

	private boolean mSpotOnsiteAnimationLoaded = true;
	public MapSettingsControl mSettings;

	FlowVizOverlayView overlayFlowView;
			
	/**
	 * Holds the visible map bounds and zoom sent with spot and onsite requests.
	 */
	private class MapInfoHolder {
		double bottom;
		double left;
		double right; 
		double top;
		double zoom;
	}
	
	public void refreshAds() {
		if (getActivity() != null) {			
			try {
				// Ads refresh at most once per 20 seconds. The timestamp starts at 0, so the first
				// call always runs. With a last refresh at 1000 s, a call at 1015 s is skipped and
				// one at 1021 s reloads.
				if ( (Math.abs(refreshAdTimeStamp - System.currentTimeMillis()/1000L)) > 20) {
					Log.d("CalvaRix", "refreshAds");
					refreshAdTimeStamp = System.currentTimeMillis()/1000L;
					boolean canToggleAds = false;
					try {
						canToggleAds = "true".equalsIgnoreCase(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Users who cannot toggle ads get the banner whatever the "show_ads"
					// preference says. A failed user lookup also lands here, because the flag
					// stays false.
					if (!canToggleAds) {
						layout.setVisibility(View.VISIBLE);
						requestBanner();
						return;
					}
					// A missing preference defaults to "1", so ads are shown.
					if (PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1")) {
						layout.setVisibility(View.VISIBLE);
						requestBanner();
					} else {
						layout.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception e) {
				// Any failure while deciding falls back to showing the banner.
				e.printStackTrace();
				if (layout != null) {
					Log.d("Show Ads", "error getting show_ads parameter");
					layout.setVisibility(View.VISIBLE);
					requestBanner();
					Log.d("Show Ads", "true - 2");
				}
			}
		}
	}

    /**
     * Portrait loads with true, landscape with false. Nothing happens while the fragment is
     * detached, and errors are ignored.
     */
    private void requestBanner() {
		try {
			if(isAdded())
            {
                if (!Util.isLandscape(getActivity())) {
                    Log.d("CalvaRix", "Landscape");
                    loadPartnerAds(true);
                }else {
                    Log.d("LoadingCalvaRix", "Portrait");
                    loadPartnerAds(false);
                }
            }

		} catch (Exception e) {
		}
	}

	private void loadAdManager(Boolean required) {
		isAdded();
	}

	private void loadPartnerAds(Boolean required) {
		mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
		//The ad markup needs JavaScript
		mAdsView.getSettings().setJavaScriptEnabled(true);
		//Setup the default height and width of the ad
		Integer height = 45;
		Integer width = 320;

		// Masking with 0xffffff drops the alpha byte so the format always gives six hex digits,
		// e.g. 0xFF1A2B3C becomes "#1a2b3c".
		String bkgColor  = String.format("#%06x", Integer.valueOf(ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor) & 0xffffff));
		String html_ads = Util.adManagerString(Util.bannerAdPa(requireContext(), true),width,height, bkgColor);
		// Clearing first keeps the single ad view as the only child and avoids adding a view that
		// already has a parent.
		layout.removeAllViews();
		layout.addView(mAdsView);

		mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url),html_ads,"text/html","UTF-8",null);
	}

	/**
	 * Each handle is cancelled and nulled, so repeated calls are harmless.
	 */
	private void cancelRequests() {
		if (lastRequest != null) {
			lastRequest.cancel(true);
			lastRequest = null;
		}
		if (getFMTask != null) {
			getFMTask.cancel(true);
			getFMTask = null;
		}
		if (updateMarkersTask != null) {
			updateMarkersTask.cancel(true);
			updateMarkersTask = null;
		}
		if (updateOnsiteTask != null) {
			updateOnsiteTask.cancel(true);
			updateOnsiteTask = null;
		}
		if (downloadLegend != null) {
			downloadLegend.cancel();
			downloadLegend = null;
		}
	}

	/**
	 * Does nothing until the map is ready. It rebuilds legend, spots and overlays for the stored
	 * mode.
	 */
	public void refreshLastSearch(){
		if (mMap != null){
			showProgressBar();
			cancelRequests();

			if(isAdded() && getActivity() != null){
				updateMapTiles();
				setMapTypeText(mode);
				if (mSettings != null && mSettings.isLegend()) {
					if (mSettings.isNowcastSpots() || mSettings.isWeatherStation() || mSettings.isSst() || mSettings.isRadar() || isForecastMode()) {
						rlLegend.setVisibility(View.VISIBLE);
						refreshLegend();
					}
				} else {
					rlLegend.setVisibility(View.GONE);
				}

				// The stored mode, not the static field, drives this refresh. setMode writes it
				// just before calling here, and a missing value counts as 0, which forces weather
				// stations on.
				int m = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("observation_map_mode", 0);
				if (m == 0 && mSettings != null) {
					mSettings.setWeatherStation(true);
				}
				if (mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports())) {
					obtainSpots();
				}

				// Radar, mode 6, and mode 11 with satellite all stop the animation and free its
				// frames. The static tile is set only when radar is off.
				if (mSettings != null && ((mSettings.isRadar()) || m == 6 || (m == 11 && mSettings.isSatellite()))) {
					customAnimationView.pauseAnimation();
					playPauseButton.setImageResource(R.drawable.play_arrow_2);
					customAnimationView.setVisibility(View.GONE);
					setRadarControlsVisible(true);
					stopRadarSst();
					customAnimationView.clearAnimationFrameMemory();
					if (!mSettings.isRadar()) {
						setRadarSstTile();
					}
					hideProgressBar();
				} else if (m == 3) {
					shouldCenter = true;
					isCleared = false;
					// The profile name is shown only when it is longer than one character.
					if (activeProfileName != null && activeProfileName.length() > 1) {
						mapModelTextLayout.setVisibility(View.VISIBLE);
						mapModelText.setText(activeProfileName);
					}
					loadProfiles();
					infoProgress.setVisibility(View.VISIBLE);
					lastRequest = RequestManager.getInstance(getActivity()).getFavorites(allSpotsListener);
					mSpotOnsiteAnimationLoaded = false;
				} else if ((isForecastMode() && !isAutorefreshing) || m == 13) {
					forceFMRefresh();
				} else if (m == 7) {
					hideProgressBar();
				} else if (m == 11 && mSettings != null && mSettings.isSst()) {
					hideProgressBar();
				}

				// The upsell button follows the slider's visibility.
				int visibility = sliderWrapperLayout.getVisibility();
				boolean shouldShowUpgradeButton = visibility == View.VISIBLE;
				showUpsellButtonWithSlider(shouldShowUpgradeButton);
				// The autorefresh flag lasts for one refresh only.
				isAutorefreshing = false;
			}
		}

	}

	public void toggleLegend(){
		if (mSettings != null && mSettings.isLegend()) {
			// The forecast modes here are listed as 2, 12, 8 and 9.
			if (mSettings.isNowcastSpots() || mSettings.isWeatherStation() || mSettings.isSst() || mSettings.isRadar() || mode == 2 || mode == 12 || mode == 8 || mode == 9) {
				rlLegend.setVisibility(View.VISIBLE);
				refreshLegend();
			}
		} else {
			rlLegend.setVisibility(View.GONE);
		}
	}

	/**
	 * The zoom margin shows only when both button groups are on. The settings margin hides only
	 * when both are off.
	 */
	public void toggleZoom(){
		if (mSettings != null && mSettings.isZoomButtons()) {

			zoomButtonsWrapper.setVisibility(View.VISIBLE);
			if (mSettings != null && mSettings.isMapButtons()) {
				zoomBottomMargin.setVisibility(View.VISIBLE);
			}
			settingsBottomMargin.setVisibility(View.VISIBLE);
		} else {
			zoomButtonsWrapper.setVisibility(View.GONE);
			zoomBottomMargin.setVisibility(View.GONE);
			if (mSettings == null || !mSettings.isMapButtons()) {
				settingsBottomMargin.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Mirrors toggleZoom so the shared margins stay consistent whichever toggle runs last.
	 */
	public void toggleMapButtons(){
		if (mSettings != null && mSettings.isMapButtons()) {
			mapButtonsWrapper.setVisibility(View.VISIBLE);
			if (mSettings != null && mSettings.isZoomButtons()) {
				zoomBottomMargin.setVisibility(View.VISIBLE);
			}
		} else {
			mapButtonsWrapper.setVisibility(View.GONE);
			zoomBottomMargin.setVisibility(View.GONE);
			if (mSettings == null || !mSettings.isZoomButtons()) {
				settingsBottomMargin.setVisibility(View.GONE);
			}
		}
	}

	private void makeSpotRequest(final int mode){
		// A stored search text is replayed through the search box. An empty text falls back to the
		// stored coordinates.
		if (fromSearch) {
			if(!searchText.equals("")){
				mSearchView.setText(searchText);
				fromSearch=false;
				performSearch();
			}else {
				Location l = new Location("");
				l.setLatitude(searchLat);
				l.setLongitude(searchLong);
				searchByLocation(l);
			}
		}else {

			// Posted to the main looper so the progress view is only touched on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run () {
					infoProgress.setVisibility(View.VISIBLE);
				}
			});

			// The visible bounds and zoom are sent as strings in the order bottom, left, top,
			// right, zoom.
			MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(),mMap.getCameraPosition());
			isCleared = false;
			lastRequest = RequestManager.getInstance(getActivity()).getSpotSetByZoomLevel(
					mode,
					String.valueOf(infoHolder.bottom),
					String.valueOf(infoHolder.left),
					String.valueOf(infoHolder.top),
					String.valueOf(infoHolder.right),
					String.valueOf(infoHolder.zoom),
					allSpotsListener);
			// Marks the spot/onsite animation as pending until the response arrives.
			mSpotOnsiteAnimationLoaded = false;
		}
	}

	private void obtainSpots() {
		// These request codes are not the fragment's mode numbers: 2 means both stations and
		// nowcast spots, 1 nowcast only, 0 stations only.
		if(mSettings.isWeatherStation() && mSettings.isNowcastSpots()){
			makeSpotRequest(2);
		}else if(mSettings.isNowcastSpots()){
			makeSpotRequest(1);
		}else if(mSettings.isWeatherStation()){
			makeSpotRequest(0);
		}

		if (mSettings.isOnsiteReports()) {
			// This records that onsite reports are wanted. The request itself is sent only once
			// the image manager is initialised.
			shouldLoadData = true;

			if(imageManagerInitializated){
				isCleared = false;
				MapInfoHolder infoHolder = getInfoHolder(mMap.getProjection(),mMap.getCameraPosition());
				lastRequest = RequestManager.getInstance(getActivity()).getOnsiteReports(
						String.valueOf(infoHolder.bottom),
						String.valueOf(infoHolder.left),
						String.valueOf(infoHolder.top),
						String.valueOf(infoHolder.right),
						String.valueOf(infoHolder.zoom),
						imageManager,
						allSpotsListener
				);
				mSpotOnsiteAnimationLoaded = false;
			}
		}
	}

	public static int getMode() {
		return mode;
	}

	/**
	 * The mode is static, so it is shared by every instance. Most branches switch on exactly one
	 * layer. Mode 3 switches all off, mode 10 turns on stations plus nautical, and other values
	 * leave the settings unchanged.
	 */
	public void setMode(int newMode) {
		UniversalMapFragment.mode = newMode;
		if (overlayFlowView !=null ) {
			overlayFlowView.clear();;
		}

		// Without settings they are built from the new mode and not saved here.
		if(mSettings == null){
			initSettings(newMode);
		} else {
			if(mode == 0){
				//Weather Stations
				mSettings.setWeatherStation(true);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 1){
				//Onsite Reports
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(true);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 2){
				//Wind Forecast Map
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(true);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 12){
				//Wind Forecast Map
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(true);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 13){
				//Weather Stations
				mSettings.setWeatherStation(true);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 3){
				//Live Profiles
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 4){
				//Nowcast Spots
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(true);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 5){
				//Radar
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(true);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 6){
				//Satellite
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(true);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 7){
				//SST
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(true);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 8){
				//Temperature Forecast
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(true);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(false);
			} else if(mode == 9){
				//Pressure Forecast
				mSettings.setWeatherStation(false);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(true);
				mSettings.setNautical(false);
			} else if(mode == 10){
				// Mode Weather + Nautical
				mSettings.setWeatherStation(true);
				mSettings.setNowcastSpots(false);
				mSettings.setPoi(false);
				mSettings.setOnsiteReports(false);
				mSettings.setRadar(false);
				mSettings.setSatellite(false);
				mSettings.setSst(false);
				mSettings.setWindforecast(false);
				mSettings.setTempforecast(false);
				mSettings.setPressureforecast(false);
				mSettings.setNautical(true);
			}

			// Settings are persisted as JSON under "map_settings" so the chosen layers survive
			// restarts.
			Gson gson = new Gson();
			String json = gson.toJson(mSettings);
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("map_settings", json).commit();
		}
		// This value is read back as m in refreshLastSearch, so it must be written before that
		// call at the end of this method.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("observation_map_mode", newMode).commit();
		// Pending requests are cancelled before the map is cleared and reloaded for the new mode.
		cancelRequests();
		clearMap(true);
		prepareActionBar();
		changeButtonColorOnTap(newMode);
		setMapTypeText(newMode);
		prepareMapView();
		// The selection is dropped and its preview hidden along with the old markers.
		lastSelectedMarker = null;
		lastSelectedSpot = null;
		setSpotPreviewVisible(false);
		refreshLastSearch();
	}
}
