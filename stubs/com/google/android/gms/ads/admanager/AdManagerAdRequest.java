// Stands in for Google Mobile Ads admanager.AdManagerAdRequest (play-services-ads-api is not served).
// Plain stand-in: no ad is ever requested.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {

    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
