// Stands in for Google Mobile Ads initialization.OnInitializationCompleteListener (play-services-ads-api is not served).
// Plain stand-in.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
