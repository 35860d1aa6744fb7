/*
 * Builds map markers for a list of spots off the UI thread. Each spot's marker bitmap is looked up
 * in the image manager's disk cache under a name made from its wind data, provider and mode; a
 * missing bitmap is drawn and cached. The bitmap then goes to the UI thread, where a marker is
 * added to the map and to the caller's marker list. Every spot's position also feeds a bounds
 * builder, which onPostExecute uses to fit the camera to all spots when centering was requested.
 * Cancellation is checked in the loop and again before each marker is added.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvarix.android.data.Spot;

import java.util.Iterator;
import java.util.List;

/**
 * Each progress value is one spot whose marker image has been set; the result is the bounds of all
 * visited spots, or null.
 */
public class UpdateMarkersTask extends AsyncTask<Void, Spot, LatLngBounds.Builder> {
	private List<Spot> spots;
	private GoogleMap mMap;
	private int mode;
	private ImageManager imageManager;
	private Context context;
	private boolean centerMap;
	private List<Marker> markerList;
	float bearing = 0;
	/**
	 * Set only by the constructor that takes a clicked spot.
	 */
	private Spot lastOpenedSpot;
	
	public UpdateMarkersTask(Context context, GoogleMap map, List<Spot> spots, List<Marker> markerList, ImageManager imageManager, int mode, boolean centerMap) {
		this.mMap = map;
		this.spots = spots;
		this.imageManager = imageManager;
		this.context = context;
		this.centerMap = centerMap;
		this.markerList = markerList;
		this.mode = mode;
	}
	
	public UpdateMarkersTask(Context context, GoogleMap map, List<Spot> spots, List<Marker> markerList, ImageManager imageManager, int mode, boolean centerMap, Spot spotClicked) {
		this.mMap = map;
		this.spots = spots;
		this.imageManager = imageManager;
		this.context = context;
		this.centerMap = centerMap;
		this.markerList = markerList;
		this.mode = mode;
		this.lastOpenedSpot = spotClicked;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread, so the camera can be read here before the background work starts.
		if(mMap != null) {
			bearing = mMap.getCameraPosition().bearing;
		}
	}
	
	@Override
	protected LatLngBounds.Builder doInBackground(Void... arg0) {
        // A null list gives a null result, and onPostExecute then skips centering.
        if(spots == null) return null;
        
        String markerImageFilenameBase;
        String markerImageFilename;
        BitmapDrawable markerImageDrawable;
        Bitmap markerImageBitmap;
        
        Iterator<Spot> spotListIterator = spots.iterator();
        Spot spot;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        
        while(spotListIterator.hasNext()) {
            if(this.isCancelled()) return null;
        	spot = spotListIterator.next();
        	// A local copy, so remapping mode 13 below affects only this spot's pass and not the
        	// field.
        	int mode = this.mode;
            if(mode == 4) {
	        	markerImageFilenameBase = "spot_%ddeg_%dwind_%dtype_nc_%dmode.png";
	        	int modeTemp = mode;
	        	// Wind speed is truncated, not rounded: direction 270, speed 12.7 and provider 3
	        	// in mode 4 give spot_270deg_12wind_3type_nc_4mode.png.
	        	markerImageFilename = String.format(markerImageFilenameBase, spot.getWindDirectionDeg(), (int)spot.getWindSpeedAvg(), spot.getProvider(), modeTemp);
            } else {
            	if(mode == 13) {
            		// Mode 13 shares the mode 0 images: direction 90, speed 8.2 and provider 1
            		// give spot_90deg_8wind_1type_0mode.png. It also follows mode 0's drawable
            		// choice below.
            		mode = 0;
            	}
	        	markerImageFilenameBase = "spot_%ddeg_%dwind_%dtype_%dmode.png";
	        	markerImageFilename = String.format(markerImageFilenameBase, spot.getWindDirectionDeg(), (int)spot.getWindSpeedAvg(), spot.getProvider(), mode);
            }
	        if(imageManager != null) {
            	markerImageBitmap = imageManager.getBitmapFromDiskCache(markerImageFilename);
                if(markerImageBitmap == null) {
                    markerImageDrawable = null;
                	if(context != null) {
                		// Nowcast drawing is used in mode 4, and in mode 0 (including a remapped
                		// 13) for spot types 100 and 101.
                		if(mode == 4 || (mode == 0 && (spot.getType() == 100 || spot.getType() == 101))) {
                			markerImageDrawable = new MarkerDrawable().getDrawableNowcast(context, spot);
                		} else {
                			markerImageDrawable = new MarkerDrawable().getDrawable(context, spot);
                		}
        	        }
                	if (markerImageDrawable != null) {
                		markerImageBitmap = markerImageDrawable.getBitmap();
                    }
                    if(markerImageBitmap != null) {
                    	// Stored under the same filename, so later spots with the same wind,
                    	// provider and mode reuse it without drawing.
                    	imageManager.addBitmapToCache(markerImageFilename, markerImageBitmap);
                    }
                }
            } else {
            	markerImageBitmap = null;
            }
            // A spot without an image gets no marker but still counts towards the bounds below.
            if(markerImageBitmap != null) {
	            spot.setMarkerImage(markerImageBitmap);
	            publishProgress(spot);
	        }
            
            //add spot position to bounds builder
            boundsBuilder.include(new LatLng(spot.getLatitude(), spot.getLongitude()));
        }
        return boundsBuilder;
    }
	
	@Override
	protected void onPostExecute(LatLngBounds.Builder boundsBuilder) {
		if(centerMap && !this.isCancelled()) {
			if(spots != null && mMap != null) {
				// With several spots the camera fits their bounds; a null builder, from a null
				// list or a cancelled loop, skips this branch.
				if(spots.size() > 1 && boundsBuilder != null) {
					//compute new center/zoom
					LatLngBounds bounds = boundsBuilder.build();
					try {
						DisplayMetrics dm = CalvaRixApplication.getInstance().getResources().getDisplayMetrics();
						// Passes the full display size with 100 pixels of padding; an
						// IllegalStateException from the map is only logged.
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, 100));
					} catch(IllegalStateException e) {
						e.printStackTrace();
					}
				} else {
					if(spots.size() == 1) {
						// A single spot is panned to without changing the zoom level.
						mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng((spots.get(0).getLatitude()), spots.get(0).getLongitude())));
					}
				}
			}
		}
    }
	
	@Override
	protected void onProgressUpdate(Spot... spot) {
        Spot currentSpot = spot[0];
        // The horizontal anchor lies half the image height from the left edge, as a fraction of
        // the width: a 100 by 40 image gives 20/100 = 0.2, with the vertical anchor at the middle.
        float anchorOffset = ((float)currentSpot.getMarkerImage().getHeight() / 2) / (float)currentSpot.getMarkerImage().getWidth();
        if (mMap != null && !this.isCancelled()) {
        	Marker marker = mMap.addMarker(new MarkerOptions()
                    .anchor(anchorOffset, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(currentSpot.getMarkerImage()))
                    .infoWindowAnchor(anchorOffset, 0.5f)
                    .position(new LatLng((currentSpot.getLatitude()), currentSpot.getLongitude()))
                    .title(String.valueOf(currentSpot.getSpotId())));
        	if(markerList != null) {
        		// Each created marker is appended to the caller's list, which this task shares
        		// with its creator.
        		markerList.add(marker);
        	}
        }
    }

}
