// Stands in for Google Mobile Ads admanager.AdManagerAdView (play-services-ads-api is not served).
// Plain stand-in: an empty view that stores its unit id and sizes and loads no ad.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class AdManagerAdView extends View {

    private String adUnitId;
    private AdSize[] adSizes;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdManagerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    /** No ads service is rebuilt, so nothing is loaded and the view stays empty. */
    public void loadAd(AdRequest request) {
    }

    /** Nothing was loaded, so there is nothing to release. */
    public void destroy() {
    }
}
