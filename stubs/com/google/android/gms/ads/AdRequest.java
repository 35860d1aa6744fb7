// Stands in for Google Mobile Ads AdRequest (play-services-ads-api is not served).
// Plain stand-in: no ad is ever requested.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
