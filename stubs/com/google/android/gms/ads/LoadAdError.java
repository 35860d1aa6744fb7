// Stands in for Google Mobile Ads LoadAdError (play-services-ads-api is not served).
// Plain stand-in: the type AdListener.onAdFailedToLoad receives.
package com.google.android.gms.ads;

public class LoadAdError {
}
