package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's banner listener (the ad service can't be had; see
 * AdView): told when the stand-in banner has loaded or failed.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
