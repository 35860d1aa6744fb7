/*
 * Loads a wind bubble image for each onsite report and hands the reports to a cluster manager and
 * a listener. The constructor picks a scale suffix from the screen density. The background loop
 * rounds each report's wind speed and direction and builds the bubble URL. It then either takes
 * the bitmap from the image manager's disk cache or starts a download whose callback publishes the
 * report later. On the UI thread, reports with a bitmap join the cluster manager, and every
 * published report is passed to the listener.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.derektrauger.library.imaging.ImageManager;
import com.google.maps.android.clustering.ClusterManager;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.request.GetOnsiteReportsRequest;

import java.util.List;

/**
 * The result is always null; reports reach the UI only through progress updates.
 */
public class UpdateOnsiteTask extends AsyncTask<Void, OnsiteReportGet, List<OnsiteReportGet>> {

    private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener;
    /**
     * True for the xhigh, xxhigh and xxxhigh densities; only the constructor sets it.
     */
    private boolean shouldScale = false;
    private ImageManager mImageManager;
    private List<OnsiteReportGet> mReportList;
    private ClusterManager mClusterManager;

    private static final String SCALE_X2 = "&sc=2";
    private static final String SCALE_X3 = "&sc=3";
    private static final String SCALE_X15 = "&sc=1.5";
    /**
     * Appended to the image URL: high density adds 1.5, xhigh adds 2 and xxhigh adds 3, while
     * medium, xxxhigh and any other density add nothing.
     */
    private String scaleFactor = "";


    public UpdateOnsiteTask(Context context, ImageManager imageManager, List<OnsiteReportGet> reportList, ClusterManager clusterManager, GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener) {
        mImageManager = imageManager;
        mReportList = reportList;
        mClusterManager = clusterManager;
        this.onsiteReportsListener = onsiteReportsListener;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
                || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH
                || metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
            shouldScale = true;
        }

        if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            scaleFactor = "";
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            scaleFactor = SCALE_X15;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            scaleFactor = SCALE_X2;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
            scaleFactor = SCALE_X3;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
            scaleFactor = "";
        }
    }

    @Override
    protected List<OnsiteReportGet> doInBackground(Void... voids) {
        // Without a list or an image manager, nothing is published.
        if (mReportList == null || mImageManager == null) {
            return null;
        }

        String imageURL;
        for (final OnsiteReportGet report : mReportList) {
            if (isCancelled()) return null;

            double windAvg = report.getAvg();
            // Rounds half up for non-negative speeds: 12.5 becomes 13 and 12.4 becomes 12.
            int bubbleWindAvg = (int) (windAvg + 0.5);
            // Rounds the direction to the nearest ten degrees: 344 gives 340, 347 gives 350 and
            // 356 gives 360.
            int windBearing = (report.getWindDir() + 5) / 10 * 10;
            imageURL = String.format("https://ww.calvarix.com/cgi-bin/bubble?s=%d&d=%d%s", bubbleWindAvg, windBearing, scaleFactor);
            Log.d("image_url", imageURL);

            Bitmap bubble = null;
            // The full URL, scale suffix included, is the cache key, so each density caches its
            // own images.
            if (mImageManager.getBitmapFromDiskCache(imageURL) != null) {
                bubble = mImageManager.getBitmapFromDiskCache(imageURL);

                report.setMarkerBitmap(bubble);

                publishProgress(report);

            } else {
                // The callback is set on the shared image manager just before loadImage, and its
                // handlers capture this report.
                mImageManager.setCallback(new ImageManager.ImageManagerCallback() {
                    @Override
                    public void onImageLoaded(ImageView view) {

                    }

                    @Override
                    public void onNullBitmap() {
                        if (isCancelled()) return;

                        //still report the item even though it has no bitmap
                        publishProgress(report);
                    }

                    @Override
                    public void onImageDownloaded(String url) {
                        if (isCancelled()) return;

                        // The downloaded image is read back from the disk cache using the URL the
                        // manager reports.
                        report.setMarkerBitmap(mImageManager.getBitmapFromDiskCache(url));
                        publishProgress(report);
                    }
                });

                // Returns to the loop at once; this report is published later, when the callback
                // fires.
                mImageManager.loadImage(imageURL);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(OnsiteReportGet... reports) {
        OnsiteReportGet markerData = reports[0];
        if (mClusterManager != null && !isCancelled()) {
            // A report without a bitmap is not clustered but still reaches the listener.
            if (markerData.getMarkerBitmap() != null) {
                mClusterManager.addItem(markerData);
            }
        }

        // Called for every published report, even when the cluster manager is null or the task is
        // cancelled, so the listener must not be null.
        onsiteReportsListener.onOnsiteReportLoaded(markerData);
    }
}
