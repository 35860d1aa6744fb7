// Stands in for Google Mobile Ads initialization.InitializationStatus (play-services-ads-api is not served).
// Plain stand-in: the status handed to OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
