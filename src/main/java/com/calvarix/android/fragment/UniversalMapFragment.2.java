package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.IAllSpotsListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that loads spots and onsite reports through two listeners. Spots become markers, and
 * onsite reports go into a cluster manager.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback{
    
    /**
     * The mode is static, so it is shared by every instance of this fragment.
     */
    private static int mode;

    private ImageManager imageManager;
    private View markerView;
    private AlertDialog mInfoLoadedDialog;
    private View emptyFavoritesView;
    private ClusterManager<OnsiteReportGet> clusterManager;
    private LinearLayout layout;
    /**
     * The same list is handed to each UpdateMarkersTask, so it holds the markers currently on the
     * map.
     */
    private final List<Marker> markerList = new ArrayList<>();
    private UpdateMarkersTask updateMarkersTask;
    private UpdateOnsiteTask updateOnsiteTask;
    private GetForecastMapTask getFMTask;

    private boolean imageManagerInitializated = false;
    private boolean shouldLoadData = false;
    private boolean shouldCenter;

    private boolean mTileOvelayLoaded = true;

    private boolean isCleared;
    
    private ProgressBar infoProgress;
    private Spot lastSelectedSpot;
    private List<Spot> spotList = new ArrayList<>();
    private GoogleMap mMap;
    public com.google.android.gms.maps.model.Marker lastSelectedMarker;
    private boolean updateOnScroll = true;

    /**
     * Listener for spot-set requests. Its info callback can trigger a follow-up request by
     * location.
     */
    private SpotSetRequest.IOnSpotSetRequestListener spotLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            // This returns before getActivity() is used, because the fragment may have been
            // detached while the request ran.
            if (!UniversalMapFragment.this.isAdded() || UniversalMapFragment.this.getActivity() == null) {
                return;
            }
            // The progress indicators are hidden only once the tile overlay has loaded. The
            // animation flag below is set in every case.
            if (mTileOvelayLoaded) {
                hideProgressBar();
                // This is posted to the main looper so the view change runs on the UI thread
                // whichever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);

                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getFMTask != null && getFMTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        getFMTask.cancel(true);
                    }
                    // The previous marker update is cancelled before a new one starts on the same
                    // markerList.
                    if (updateMarkersTask != null) {
                        updateMarkersTask.cancel(true);
                    }
                    // The map is cleared only on the first delivery after isCleared was reset.
                    // Later results replace markers through UpdateMarkersTask instead of wiping
                    // the map.
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    shouldLoadData = true;
                    // In mode 3, a null or empty result shows the empty-favorites view. Every
                    // other result hides it if it is visible.
                    if (mode == 3 && (spots == null || spots.isEmpty())) {
                        emptyFavoritesView.setVisibility(View.VISIBLE);
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }
                    // Outside forecast mode, markers are built only once the image manager is
                    // ready. Otherwise spotList and shouldCenter stay unchanged for a later
                    // delivery.
                    if (!isForecastMode() && imageManagerInitializated) {
                        // When this pass centers the map, updateOnScroll is turned off. It is not
                        // turned back on here.
                        if (shouldCenter)
                            updateOnScroll = false;
                        if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null) {
                            boolean isLastSpotInList = false;
                            // This loop checks the previous spotList, not the incoming one. If the
                            // last selected spot was already there, markerView is refilled for it.
                            // Otherwise it is appended to spots so its marker is kept, which means
                            // spots must be a modifiable list.
                            for (Spot spot : spotList) {
                                if (getActivity() != null && spot.getSpotId() == lastSelectedSpot.getSpotId()) {
                                    new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot)
                                            .fillView(markerView);
                                    isLastSpotInList = true;
                                    break;
                                }
                            }
                            if (!isLastSpotInList)
                                spots.add(lastSelectedSpot);
                        }

                        // The task receives shouldCenter before it is reset below. Swapping that
                        // order would stop the first load from centering.
                        updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);

                        updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);



                        // A null result keeps the previous spotList, which the next delivery uses
                        // to find the last selected spot.
                        if (spots != null) {
                            spotList = spots;
                        }

                        if (shouldCenter) shouldCenter = false;
                    }
                }
            });
        }

        @Override
        public void onSpotLoadFailed() {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }

        @Override
        public void onInfoLoaded(double[] zoomInfo) {
            if (!UniversalMapFragment.this.isAdded()) {
                return;
            }

            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }

            mSpotOnsiteAnimationLoaded = true;
            // A status of 0 means there is no usable position. The info dialog is shown, reusing
            // the existing one unless it is already showing, and the camera is left where it is.
            if (((int) zoomInfo[3]) == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });
                return;
            }
            // zoomInfo: latitude, longitude, scale index, status
            int zoomLvl = 12;
            // The scale index picks the camera zoom: 0 gives 2, 1 gives 7, 2 gives 10 and 3 gives
            // 14. Any other index falls back to 12, so an index of 2 zooms the camera to level 10
            // on the given point.
            switch ((int) zoomInfo[2]) {
                case 0:
                    zoomLvl = 2;
                    break;
                case 1:
                    zoomLvl = 7;
                    break;
                case 2:
                    zoomLvl = 10;
                    break;
                case 3:
                    zoomLvl = 14;
                    break;
                default:
                    zoomLvl = 12;
            }

            final double latitude = zoomInfo[0];
            final double longtitude = zoomInfo[1];

            final int zoomTo = zoomLvl;
            // Only a status of 1 also asks for the spots around this point. Mode 4 passes 1 and
            // every other mode passes 0. The answer comes back into this same listener, so its
            // onSpotsLoaded runs again.
            if (((int) zoomInfo[3]) == 1) {
                Location userLocation = new Location("gps");
                userLocation.setLatitude(latitude);
                userLocation.setLongitude(longtitude);

                RequestManager.getInstance(UniversalMapFragment.this.getActivity()).getSpotSetByLocation(userLocation, (mode != 4) ? 0 : 1, spotLoadingListener);
            }
            Log.d("CalvaRix", String.valueOf(latitude) + " | " + String.valueOf(longtitude) + " | " + String.valueOf((int) zoomInfo[2]) + " | " + String.valueOf(zoomTo));

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The map may not be ready yet, and in that case the camera move is skipped.
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longtitude), zoomTo));

                }
            });

        }

    };
    private boolean mSpotOnsiteAnimationLoaded = true;
    /**
     * Listener that also receives onsite reports. Its info callback only moves the camera and
     * never requests spots.
     */
    private IAllSpotsListener allSpotsListener = new IAllSpotsListener() {
        @Override
        public void onGetOnsiteReports(List<OnsiteReportGet> onsiteReports) {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }

            mSpotOnsiteAnimationLoaded = true;
            if (!UniversalMapFragment.this.isAdded() || UniversalMapFragment.this.getActivity() == null) {
                return;
            }
            // The map is cleared once, the same way as for spots, before the reports are added to
            // clusterManager by UpdateOnsiteTask.
            if (!isCleared) {
                clearMap(false);
                isCleared = true;
            }


            updateOnsiteTask = new UpdateOnsiteTask(getActivity(), imageManager, onsiteReports, clusterManager, onsiteReportsListener);
            updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }

        @Override
        public void onOnsiteReportLoaded(OnsiteReportGet onsiteReport) {
            insteadOfZoom();
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            if (!UniversalMapFragment.this.isAdded() || UniversalMapFragment.this.getActivity() == null) {
                return;
            }

            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);

                    }
                });
            }

            mSpotOnsiteAnimationLoaded = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In mode 13 a running forecast task is kept alive here. spotLoadingListener
                    // cancels it in every mode.
                    if (getFMTask != null && getFMTask.getStatus().equals(AsyncTask.Status.RUNNING)
                            && mode != 13) {
                        getFMTask.cancel(true);
                    }
                    if (updateMarkersTask != null) {
                        updateMarkersTask.cancel(true);
                    }
                    if (!isCleared) {
                        clearMap(false);
                        isCleared = true;
                    }

                    shouldLoadData = true;
                    if (mode == 3 && (spots == null || spots.isEmpty())) {
                        emptyFavoritesView.setVisibility(View.VISIBLE);
                    } else if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
                        emptyFavoritesView.setVisibility(View.GONE);
                    }
                    if (!isForecastMode() && imageManagerInitializated) {
                        if (shouldCenter)
                            updateOnScroll = false;
                        // Unlike spotLoadingListener, this checks membership with Spot.equals
                        // rather than by spot id, and it does not refill markerView.
                        if (lastSelectedMarker != null && lastSelectedSpot != null && spots != null && !spotList.contains(lastSelectedSpot)) {
                            spots.add(lastSelectedSpot);
                        }

                        updateMarkersTask = new UpdateMarkersTask(getActivity(), mMap, spots, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
                        Log.d("START UPDATE ", "MARKERS");
                        updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);



                        if (spots != null) {
                            spotList = spots;
                        }

                        if (shouldCenter) shouldCenter = false;
                    }
                }
            });
        }

        @Override
        public void onSpotLoadFailed() {
            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }
            mSpotOnsiteAnimationLoaded = true;
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {
        }

        @Override
        public void onInfoLoaded(double[] zoomInfo) {
            if (!UniversalMapFragment.this.isAdded()) {
                return;
            }

            if (mTileOvelayLoaded) {
                hideProgressBar();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        infoProgress.setVisibility(View.GONE);
                    }
                });
            }


            mSpotOnsiteAnimationLoaded = true;
            if (((int) zoomInfo[3]) == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInfoLoadedDialog == null) {
                            showInfoLoadedDialog();
                        } else if (!mInfoLoadedDialog.isShowing()) {
                            showInfoLoadedDialog();
                        }
                    }
                });
                return;
            }
            int zoomLvl = 12;
            // Same scale-index mapping as in spotLoadingListener. Index 3 gives zoom 14, and
            // unknown indices give 12.
            switch ((int) zoomInfo[2]) {
                case 0:
                    zoomLvl = 2;
                    break;
                case 1:
                    zoomLvl = 7;
                    break;
                case 2:
                    zoomLvl = 10;
                    break;
                case 3:
                    zoomLvl = 14;
                    break;
                default:
                    zoomLvl = 12;
            }

            final double latitude = zoomInfo[0];
            final double longtitude = zoomInfo[1];

            final int zoomTo = zoomLvl;

            Log.d("CalvaRix", String.valueOf(latitude) + " | " + String.valueOf(longtitude) + " | " + String.valueOf((int) zoomInfo[2]) + " | " + String.valueOf(zoomTo));

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMap != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longtitude), zoomTo));

                }
            });

        }

    };
}
