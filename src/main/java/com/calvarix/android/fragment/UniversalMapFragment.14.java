package com.calvarix.android.fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Models;
import com.braravio.library.request.GetAvailableModelsRequest;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable,
		OnMapReadyCallback {

	private ImageManager imageManager;
	private Bitmap mGroundOverlayBitmap;

	private static int mode;

	private GoogleMap mMap;
	private CameraPosition oldPosition;
	private double oldPositionZoom;

	private Intent autoRefreshIntent;

	public ArrayList<Models> forecastModels;

	public MapSettingsControl mSettings;

	private List<String> validModelTimeStepLabels;
	private List<String> validModelMetaLabels;
	private List<String> validModelTimeSteps;
	private String activeModelTimeStep;

	private String selectedModelId;

	private List<String> modelIds;
	private List<String> modelNames;

	// Map textviews
	private LinearLayout mapModelTextLayout;
	private static TextView mDateTextView;
	private TextView mapModelText;
	private TextView forecastDateSublabel;
	private ProgressBar infoProgress;

	public static String sstDate = "";

	public interface OnTaskCompleted {
        void onTaskCompleted(String fileName);
    }

	/**
	 * Params are, in order: center lat, center lon, zoom, width, height, lower-left lat/lon,
	 * upper-right lat/lon. Returns the map URL or null; hideArrows sends wind_arrows=0.
	 */
	private class GetForecastMapTask extends AsyncTask<String, Void, String> {

        private final OnTaskCompleted listener;
		private boolean hideArrows;

        public GetForecastMapTask(boolean hideArrows, OnTaskCompleted listener){
            this.listener = listener;
			this.hideArrows = hideArrows;
        }

		@Override
		protected void onPreExecute() {
			showProgressBar();
		}

		@Override
		protected void onCancelled() {
			Log.d("ForecastMap","canceled");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					infoProgress.setVisibility(View.GONE);
				}
			});
		}

		@Override
		protected String doInBackground(String... urls) {
			if(!isAdded()){
				return null;
			}
			if (!isCancelled()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						infoProgress.setVisibility(View.VISIBLE);
					}
				});

				String centerLat = urls[0];
				String centerLon = urls[1];
				String zoom = urls[2];
				String width = urls[3];
				String height = urls[4];
				String lowerLeftLat = urls[5];
				String lowerLeftLon = urls[6];
				String upperRightLat = urls[7];
				String upperRightLon = urls[8];

				// selectedModelId must be non-null here or equalsIgnoreCase throws. "-1" means
				// "use the first returned model" (see the loop), but a stored last forecast id
				// from mSettings overrides both.
				if (selectedModelId.equalsIgnoreCase("")) {
					selectedModelId = "-1";
				}

				if (mSettings != null) {
					if (mSettings.getLastForecastId() != null) {
						selectedModelId = mSettings.getLastForecastId();
					}
				}

				List<Models> modelsList = new ArrayList<Models>();

				GetAvailableModelsRequest.getAvailableModelsSync(CalvaRixApplication.getInstance(),
						modelsList, new String[] { WFConfig.apiKey, WFHelper.getInstance().getToken(CalvaRixApplication.getInstance()),
						"6", lowerLeftLat, lowerLeftLon, upperRightLat, upperRightLon });

				if (!isCancelled()) {
					// An empty model list leaves the previous names, ids and models in place.
					if (!modelsList.isEmpty()) {
						modelNames.clear();
						modelIds.clear();
						forecastModels.clear();

						int i = 0;
						for (final Models m : modelsList) {
							if (!isCancelled()) {
								// Time steps are computed only for the matching model, or for the
								// first model when the id is "-1". Every model is still added to
								// the id, name and model lists.
								if(selectedModelId.equalsIgnoreCase(m.getModelID()) || (selectedModelId.equalsIgnoreCase("-1") && i == 0)){
									calcTimeStepsFromModelsRuns(m.getModelRuns(), m.getLocalTimeZone(), m.getModelID());
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											mapModelTextLayout.setVisibility(View.VISIBLE);
											mapModelText.setText(m.getModelShortName());
										}
									});
								}
								modelIds.add(m.getModelID());
								modelNames.add(m.getModelName());

								forecastModels.add(m);

								i++;
							} else {
								// On cancel mid-loop the lists stay cleared and partly refilled,
								// and mSettings is not updated.
								return null;
							}
						}

						mSettings.setForecastModel(modelNames);
						mSettings.setForecastIds(modelIds);
						mSettings.setForecastModelObjects(forecastModels);
					}

					// Keep the active time step if it is still valid, otherwise fall back to the first one
					if (validModelTimeSteps != null && !validModelTimeSteps.isEmpty()) {
						if (validModelTimeSteps.contains(activeModelTimeStep)) {
							mSettings.setActiveModelTimeStep(activeModelTimeStep);

						} else {
                            activeModelTimeStep = validModelTimeSteps.get(0);
                            mSettings.setActiveModelTimeStep(activeModelTimeStep);
						}
					}

					String modelId = selectedModelId;
					// When no valid time steps were computed, this is whatever step mSettings
					// already held.
					String timeStep = mSettings.getActiveModelTimeStep();

					SharedPreferences defaultPrefs = PreferenceManager
							.getDefaultSharedPreferences(CalvaRixApplication.getInstance());

					String wind_unit = defaultPrefs.getString("wind_speed_unit", "kph");
					String temp_unit = defaultPrefs.getString("temperature_unit", "C");
					int forMapParam = PreferenceManager
							.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getInt("forecast_map_parameter", 0);

					String type = "1";
					String ARROWS = "4";

					// Mode 2/12 or wind gives type 1, mode 8 or temperature gives 5, and mode 9 or
					// pressure gives 4. Any other mode keeps type 1.
					if (mode == 2 || mode == 12 || (mode == 11 && mSettings != null && mSettings.isWindforecast())){
						type = "1";
					}else if (mode == 8 || (mode == 11 && mSettings != null && mSettings.isTempforecast())){
						type = "5";
					}else if (mode == 9 || (mode == 11 && mSettings != null && mSettings.isPressureforecast())){
						type = "4";
					}

					// With no time step no URL is built, and the method falls through to return
					// null.
					if (timeStep != null) {

						String url = "https://api.braravio.com/wxengine/rest/map/getForecastMap"
								+ "?centerLat=" + centerLat
								+ "&centerLon=" + centerLon
								+ "&zoom=" + zoom
								+ "&width=" + width
								+ "&height=" + height
								+ "&model_id=" + modelId
								+ "&date=" + timeStep.replace(" ", "%20")
								+ "&image_format=png"
								+ "&wind_arrows="
								+ ((hideArrows) ? "0" : ARROWS)
								+ "&wind_arrow_radius=16"
								+ "&wf_token="
								+ WFHelper.getInstance().getToken(CalvaRixApplication.getInstance())
								+ "&display_legend=false"
								+ "&legend_border_color=000000"
								+ "&legend_round=16"
								+ "&legend_bg_color=ffffff"
								+ "&units_temp=" + temp_unit
								+ "&units_wind=" + wind_unit
								+ "&type=" + type;

						url += "&display_legend=false"
								+ "&legend_border_color=000000"
								+ "&legend_round=16"
								+ "&legend_bg_color=ffffff";

						// Landscape puts the legend on the left, 30 px shorter than the height,
						// e.g. 800x600 gives legend_length=570. Width and height must be integer
						// strings or Integer.valueOf throws.
						if (Integer.valueOf(width) > Integer.valueOf(height)) {
							url += "&legend_ref_pt=topleft"
									+ "&legend_x=10"
									+ "&legend_label_side=left"
									+ "&legend_y=10"
									+ "&legend_length="
									+ (Integer.valueOf(height) - 30);
						} else {
							url += "&legend_ref_pt=topleft"
									+ "&legend_y=10"
									+ "&legend_x="
									+ ((Integer.valueOf(width) - (Integer.valueOf(width) - 100)) / 2);
						}

						// The token is masked before logging.
						Log.d("forecastMapActivity", "" + url.replaceAll("wf_token=[^&]*", "wf_token=***"));

						return url;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			if(!isAdded()){
				return;
			}
			if (!isCancelled()) {
				if (validModelTimeSteps != null && !validModelTimeSteps.isEmpty() && activeModelTimeStep.length() > 0
						&& validModelTimeSteps.contains(activeModelTimeStep)
						&& validModelTimeStepLabels != null && !validModelTimeStepLabels.isEmpty()
						&& validModelMetaLabels != null && !validModelMetaLabels.isEmpty()) {

					int i = validModelTimeSteps.indexOf(activeModelTimeStep);

					if (i >= 0 && i < validModelTimeSteps.size()) {
						activeModelTimeStep = validModelTimeSteps.get(i);
					}

					if (i >= 0 && i < validModelTimeStepLabels.size()) {
						// Labels are expected as "A (B)": B without ")" becomes the sublabel and A
						// the main date text. A label with no "(" makes str[1] throw, and this is
						// outside the try.
						String[] str = validModelTimeStepLabels.get(i).split("\\(");
						forecastDateSublabel.setText(str[1].replace(")", ""));
					}

					if (i >= 0 && i < validModelMetaLabels.size()) {
						String[] str = validModelTimeStepLabels.get(i).split("\\(");
						mDateTextView.setText(str[0]);
					}

					checkTimeModeIndex(i);
				} else {
					// Fallback when the steps and labels don't line up: show the whole first label
					// and select step 0.
					if (!validModelTimeStepLabels.isEmpty()) {
						forecastDateSublabel.setText(validModelTimeStepLabels.get(0));

					}

					if (!validModelTimeSteps.isEmpty()) {
						activeModelTimeStep = validModelTimeSteps.get(0);
					}

					checkTimeModeIndex(0);
				}
				// A null result (detached, cancelled, no models or no time step) makes
				// result.replaceAll below throw; the catch then hides the progress indicators, so
				// a null result just ends the load.
				try {

					imageManager.setCallback(new ImageManager.ImageManagerCallback() {

						@Override
						public void onImageLoaded(ImageView image) {
							hideProgressBar();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									infoProgress.setVisibility(View.GONE);
								}
							});


						}

						@Override
						public void onImageDownloaded(String fileName) {
							if(!isAdded()){
								return;
							}
							Log.d("onImageDownloaded", fileName);
							// The previous overlay bitmap is recycled before the cancel check, so
							// a cancelled task still frees it. Both fields are touched under the
							// fragment lock.
							synchronized (UniversalMapFragment.this) {
								if (mGroundOverlayBitmap != null) {
									mGroundOverlayBitmap.recycle();
								}
							}

							if (GetForecastMapTask.this.isCancelled()) {
								return;
							}

							synchronized (UniversalMapFragment.this) {
								// The image manager's disk cache is keyed by the request URL, so
								// the URL string must match the one passed to loadImage.
								mGroundOverlayBitmap = imageManager.getBitmapFromDiskCache(result);
							}

							setForecastImage();
						}

						@Override
						public void onNullBitmap() {
							if(isAdded()){
							    if(GetForecastMapTask.this.isCancelled()){
							        return;
                                }

								hideProgressBar();
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										infoProgress.setVisibility(View.GONE);
									}
								});
								// Offline, a null bitmap just clears the progress indicators;
								// online, it forces a map refresh on the UI thread.
								if (RequestManager.getInstance(getActivity()).isOnline()) {

									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											forceFMRefresh();
										}
									});
								}
							}
						}
					});
					Log.d("onPostExecute", result.replaceAll("wf_token=[^&]*", "wf_token=***"));

					infoProgress.setVisibility(View.GONE);
					imageManager.loadImage(result);

                    if(this.listener != null) {
                        this.listener.onTaskCompleted(result);
                    }
				} catch (Exception e) {
					e.printStackTrace();
					hideProgressBar();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							infoProgress.setVisibility(View.GONE);
						}
					});
				}
			}
		}
	}


	/**
	 * Waits 750 ms after a camera move before acting, then only when position or zoom actually
	 * changed.
	 */
	private class MapScrolledTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onCancelled(Long result) {
		}

		@Override
		protected Long doInBackground(String... arg0) {

			try {
				Thread.sleep(750);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The task is cancelled, but the service stop below still runs.
				this.cancel(true);
			}

			// stop the auto-refresh service while the map moves, except in the forecast modes
			if (getActivity() != null) {
				// The auto-refresh service is left running in forecast modes 2, 12, 8 and 9.
				if (mode != 2 && mode != 12 && mode != 8 && mode != 9) {
					getActivity().stopService(autoRefreshIntent);

				}
			}
			return (long) 0;
		}

		protected void onPostExecute(final Long result) {
			if(!isAdded() || getActivity() == null){
				return;
			}

			if (!isCancelled()) {
				// oldPositionZoom stores this +1 value, so comparisons must use the same offset.
				double zoomLevel = mMap.getCameraPosition().zoom + 1.0;// +1 is so zoom level doesnt start at 0

				// only act when the camera position or zoom changed since last time
				if (oldPosition == null || !mMap.getCameraPosition().equals(oldPosition) || oldPositionZoom != zoomLevel) {
					oldPosition = mMap.getCameraPosition();
					oldPositionZoom = zoomLevel;
					Log.d("zoomLevel", String.valueOf(zoomLevel));

					if (mode == 6 || mSettings.isRadar()|| (mode == 11 && mSettings != null && mSettings.isSatellite())){
						hideProgressBar();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								infoProgress.setVisibility(View.GONE);
							}
						});
						if(!mSettings.isRadar()) {
							setRadarSstTile();
						}
					}

					if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()) {
						obtainSpots();
					}

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = sharedPreferences.edit();

					String searchType = sharedPreferences.getString("search_type_state", null);

					// Only an existing non-empty search type that isn't ZOOM is switched to ZOOM;
					// null or empty stays untouched.
					if(!TextUtils.equals(searchType, "ZOOM") && !TextUtils.isEmpty(searchType)) {
						editor.putString("search_type_state", "ZOOM");
					}
					editor.putInt("observation_map_mode", mode);
					editor.putFloat("last_lat", (float) oldPosition.target.latitude);
					editor.putFloat("last_lon", (float) oldPosition.target.longitude);
					editor.putFloat("last_bearing", (float) oldPosition.bearing);
					editor.putFloat("last_tilt", (float) oldPosition.tilt);
					editor.putFloat("last_zoom", (float) oldPosition.zoom);
					// commit writes synchronously, and the last camera is restored from these
					// keys.
					editor.commit();

				}

				// start the service/thread again if required
				if (mode != 2 && mode != 12 && mode != 8 && mode != 9 && mode != 5 && mode != 7 && !mSettings.isRadar()
						&& isAdded()) {
					try {
						getActivity().startService(autoRefreshIntent);
					}catch (SecurityException | IllegalStateException e){
						Log.d("WAService", "Service start not allowed right now");
						Log.w("WAService", e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Fetches the available SST dates and keeps the first, with spaces as %20. Any network or JSON
	 * failure, including an empty dates array, yields "" and sstDate becomes "".
	 */
	class GetSSTDate extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			Log.d("CalvaRixSST", "test");
			HttpClient httpclient = new DefaultHttpClient();
			String response = "https://radar1.braravio.com/wxengine/rest/sst/getDates";
			String date = "";

			HttpGet request = new HttpGet(response);
			HttpResponse httpResponse = null;
			try {
				httpResponse = httpclient.execute(request);
				response = inputStreamToString(httpResponse.getEntity().getContent()).toString();

				Log.d("CalvaRixSST", response);

				JSONObject data = new JSONObject(response);
				date = data.getJSONArray("dates").getString(0).replace(" ", "%20");
				Log.d("CalvaRixSST", sstDate);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return date;
		}

		protected void onPostExecute(String result) {

			sstDate = result;
			// The refresh runs only in forecast mode once the map exists.
			if (isForecastMode() && mMap != null) {
				refreshLastSearch();
			}
		}

		/**
		 * Lines are joined without separators, which leaves the JSON parse unaffected. A read
		 * error returns whatever was read so far.
		 */
		private StringBuilder inputStreamToString(InputStream is) {
			String rLine = "";
			StringBuilder answer = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			try {
				while ((rLine = rd.readLine()) != null) {
					answer.append(rLine);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return answer;
		}
	}
}
