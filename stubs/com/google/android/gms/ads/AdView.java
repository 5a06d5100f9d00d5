package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK's banner view (an ad service, which can't be had): on
 * loadAd it lays out a plain banner of its ad size, a solid block with the word "Ad", and tells
 * its listener the ad loaded; without a network connection it tells the listener the load failed
 * (ERROR_CODE_NETWORK_ERROR) and shows nothing. Nothing is fetched or counted.
 */
public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No mediation: the banner is the ad service's own. */
    public String getMediationAdapterClassName() {
        return null;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (destroyed) {
                    return;
                }
                NetworkInfo network = ((ConnectivityManager) getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                removeAllViews();
                if (network == null || !network.isConnected()) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                    }
                    return;
                }
                TextView banner = new TextView(getContext());
                banner.setText("Ad");
                banner.setGravity(Gravity.CENTER);
                banner.setTextColor(Color.BLACK);
                banner.setBackgroundColor(0xFFFFD54F);
                addView(banner, new LayoutParams(adSize.isFullWidth() ? ViewGroup.LayoutParams.MATCH_PARENT
                        : adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()),
                        Gravity.CENTER_HORIZONTAL));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
