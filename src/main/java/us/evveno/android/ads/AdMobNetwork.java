package us.evveno.android.ads;

import android.view.View;
import android.view.ViewGroup;

import us.evveno.android.common.ads.R;

/**
 * Finds the views of an ad area: the AdMob view (id adView) and the fallback banner (id adBanner)
 * that a layout may hold. There is no fallback banner besides the layout's.
 */
public class AdMobNetwork {

    public View findAdView(ViewGroup container) {
        return container.findViewById(R.id.adView);
    }

    public View findAdBanner(ViewGroup container) {
        return container.findViewById(R.id.adBanner);
    }

    public View createAdBanner(ViewGroup container) {
        return null;
    }
}
