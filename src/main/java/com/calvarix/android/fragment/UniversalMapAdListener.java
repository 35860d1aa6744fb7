/*
 * Ad event listener tied to a UniversalMapFragment; it keeps the fragment, but every callback is
 * empty, so load, failure, click, open, close and impression events cause no action.
 */
package com.calvarix.android.fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class UniversalMapAdListener extends AdListener {

    final UniversalMapFragment fragment;

    UniversalMapAdListener(UniversalMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    @Override
    public void onAdImpression() {
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdOpened() {
    }
}
