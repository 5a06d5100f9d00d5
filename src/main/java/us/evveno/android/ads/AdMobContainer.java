/*
 * Places an AdMob AdView and a fallback banner view inside a given ViewGroup and drives them
 * through lifecycle calls. onCreate sizes both views and adds them, reusing any the network finds
 * in the container. onStart then either hides both views or loads an ad and turns on autoLoad.
 * onLayoutChange rebuilds the AdView when it no longer fits and reloads it while autoLoad is on.
 * The inner BannerAdListener switches which of the banner, ad view and container is visible, using
 * the shared failed and hasAd flags. onCreate must run before onStart, because onStart only loads
 * when adView was created.
 */
package us.evveno.android.ads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import us.evveno.android.common.ads.R;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.BuildFlags;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.Logger2;

public class AdMobContainer implements View.OnLayoutChangeListener, AdContainer {

    private static final String TAG = "AdMobContainerAds";

    private AdMobNetwork network;
    private AdUtils.AdUnit adUnit;
    private boolean autoLoad;
    private int width;
    private int height;
    /**
     * Set by the listener on a failure and cleared on a successful load; while it is true, further
     * failures change nothing.
     */
    private boolean failed = false;
    /**
     * Set on the first successful load and never cleared, so a later failure does not bring the
     * fallback banner back.
     */
    private boolean hasAd = false;

    private AdView adView;
    private View adBanner;
    private ViewGroup container;
    private BannerAdListener adListener;

    public AdMobContainer(AdMobNetwork network,
            ViewGroup container, AdUtils.AdUnit adUnit) {
        this.network = network;
        this.container = container;
        this.adUnit = adUnit;
        this.adListener = new BannerAdListener();
    }

    /**
     * Converts the SMART_BANNER pixel size to dp and caps its height by width. For example, 360x90
     * dp matches the first branch and becomes 360x50, and 500x90 matches the second and becomes
     * 500x60. Returns a fixed-size AdSize, not the smart one.
     */
    public static AdSize getAdSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        AdSize adSize = AdSize.SMART_BANNER;
        // Pixels divided by density give dp; for example, 1080 px at density 3 is 360 dp.
        int adHeight = Math.round(adSize.getHeightInPixels(context) / metrics.density);
        int adWidth = Math.round(adSize.getWidthInPixels(context) / metrics.density);
        if (Boolean.TRUE) {
            Logger2.info(TAG, "Ad size:" + adSize + "{" + adWidth + "x" + adHeight
                    + ",ah=" + adSize.isAutoHeight()
                    + ",fw=" + adSize.isFullWidth() + "}");
        }
        if (adWidth < 468 && adHeight >= 60) {
            adHeight = 50;
        } else if (adWidth < 600 && adHeight >= 90) {
            adHeight = 60;
        }
        if (Boolean.TRUE) {
            Logger2.info(TAG, "Adjusted size:" + adSize + "{" + adWidth + "x" + adHeight
                    + ",ah=" + adSize.isAutoHeight()
                    + ",fw=" + adSize.isFullWidth() + "}");
        }
        return new AdSize(adWidth, adHeight);
    }

    protected AdView createAdView(Context context, AdSize adSize) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnit.id);
        adView.setId(R.id.adView);
        return adView;
    }

    /**
     * Calls the failure handler with code 3 before requesting. This sets failed and shows the
     * fallback banner if no ad has loaded yet; onAdLoaded later swaps the views. Once failed is
     * set, this early call does nothing until a load succeeds. adView must be non-null here.
     */
    protected void loadAd() {
        AppEnvironment.adState = 5;
        adListener.onAdFailedToLoad(3);
        adView.setAdListener(adListener);
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!BuildFlags.BUILD) {
            builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        }
        AdRequest request = builder.build();
        adView.loadAd(request);
        if (AppEnvironment.adFallbackEnabled || AppEnvironment.adFallbackForced) {
            AppEnvironment.adFallbackShown = true;
        }
    }

    /**
     * Turns the computed dp height into pixels; for example, 50 dp at density 2 is 100 px. If the
     * container's layout params ask for more, say 150 px, that height is used and the ad size
     * becomes 75 dp. MATCH_PARENT and WRAP_CONTENT are negative, so they never win.
     */
    @Override
    public void onCreate() {
        Context context = container.getContext();
        AdSize adSize = getAdSize(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightInPixels = Math.round(adSize.getHeight() * metrics.density);
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (lp != null && lp.height > heightInPixels) {
            heightInPixels = lp.height;
            adSize = new AdSize(adSize.getWidth(), (int) (heightInPixels / metrics.density));
        }
        Logger2.info(TAG, "heightInPixels=" + heightInPixels + " x" + metrics.density);
        // Reuses a banner the network already finds in the container; otherwise it creates one and
        // adds it at full width and the computed height.
        adBanner = network.findAdBanner(container);
        if (adBanner == null) {
            adBanner = network.createAdBanner(container);
            if (adBanner != null) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, heightInPixels);
                adBanner.setLayoutParams(layoutParams);
                container.addView(adBanner);
            }
        }
        // The cast needs findAdView to return an AdView or null. Only a newly created view gets
        // this object as its layout listener.
        adView = (AdView) network.findAdView(container);
        if (adView == null) {
            adView = createAdView(context, adSize);
            if (adView != null) {
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, heightInPixels);
                adView.setLayoutParams(layoutParams);
                adView.addOnLayoutChangeListener(this);
                container.addView(adView);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the AdView but leaves it in the container.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Acts only when the size differs from the last one handled; width and height start at 0. The
     * work is posted so it runs after the current layout pass. Because the stored size changes
     * only inside the Runnable, several quick changes can each post one.
     */
    @Override
    public void onLayoutChange(View v, final int left, final int top,
            final int right, final int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        final int newWidth = right - left;
        final int newHeight = bottom - top;
        if (width != newWidth || height != newHeight) {
            Logger2.info(TAG, "newWidth=" + newWidth + " newHeight=" + newHeight);
            adView.post(new Runnable() {
                public void run() {
                    AdSize currentSize = adView.getAdSize();
                    Context context = adView.getContext();
                    int widthInPixels = currentSize.getWidthInPixels(context);
                    int heightInPixels = currentSize.getHeightInPixels(adView.getContext());
                    // Rebuilds only when the current ad is larger than the new bounds. For
                    // example, 728x90 dp at density 2 is 1456x180 px; in a 1080x150 layout it
                    // becomes 540x75 dp. The old view is destroyed and removed, and its visibility
                    // is carried over to the new one.
                    if (widthInPixels > newWidth || heightInPixels > newHeight) {
                        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        int newAdWidth = (int) (newWidth / metrics.density);
                        int newAdHeight = (int) (newHeight / metrics.density);

                        AdSize adSize = new AdSize(newAdWidth, newAdHeight);

                        int visibility = adView.getVisibility();
                        adView.destroy();
                        container.removeView(adView);

                        adView = createAdView(context, adSize);
                        if (adView != null) {
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
                            adView.setLayoutParams(layoutParams);
                            adView.addOnLayoutChangeListener(AdMobContainer.this);
                            adView.setVisibility(visibility);
                            container.addView(adView);
                        }
                    }
                    // With autoLoad on, every handled size change reloads, even when the view was
                    // kept.
                    if (autoLoad) {
                        if (adView != null) {
                            loadAd();
                        } else {
                            adListener.onAdFailedToLoad(3);
                        }
                    }
                    width = newWidth;
                    height = newHeight;
                }
            });
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * With an active license and neither fallback flag set, it hides both views and detaches the
     * listener, so late callbacks cannot make them visible again. Otherwise it loads and turns on
     * autoLoad, so later layout changes reload.
     */
    @Override
    public void onStart() {
        AppEnvironment.adState = 2;
        if (adView != null) {
            AppEnvironment.adState = 3;
            if (DeviceLicense.isLicenseActive()
                    && !AppEnvironment.adFallbackEnabled
                    && !AppEnvironment.adFallbackForced) {
                AppEnvironment.adState = 4;
                if (adBanner != null) {
                    adBanner.setVisibility(View.GONE);
                }
                adView.setVisibility(View.GONE);
                adView.setAdListener(null);
            } else {
                loadAd();
                autoLoad = true;
            }
        } else {
            AppEnvironment.adState = (adView == null) ? 6 : 7;
            // With a fallback flag set, the failure handler runs, which shows the banner if one
            // exists or hides the container when both views are missing.
            if (AppEnvironment.adFallbackEnabled || AppEnvironment.adFallbackForced) {
                adListener.onAdFailedToLoad(3);
                if (adView != null) {
                    adView.setAdListener(adListener);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    AppEnvironment.adFallbackShown = true;
                }
            }
        }
    }

    /**
     * Inner class, so it reads and writes the outer container's views and flags directly.
     */
    private class BannerAdListener extends AdListener {

        /**
         * Only the first failure since the last success acts. It shows the banner if no ad has
         * ever loaded, or hides the container when neither view exists.
         */
        public void onAdFailedToLoad(int error) {
            Logger2.error(TAG, "Ad failed: " + error);
            if (!failed) {
                if (adBanner != null && !hasAd) {
                    adBanner.setVisibility(View.VISIBLE);
                } else if (adView == null && adBanner == null) {
                    container.setVisibility(View.GONE);
                }
                failed = true;
            }
        }

        public void onAdLoaded() {
            String adapterName;
            if (adView != null) {
                adapterName = adView.getMediationAdapterClassName();
                if (adapterName == null) {
                    adapterName = "AdMob";
                } else {
                    // Keeps the simple class name; for example, "a.b.FooAdapter" becomes
                    // "FooAdapter". A null name is logged as "AdMob".
                    int index = adapterName.lastIndexOf('.');
                    if (index != -1) {
                        adapterName = adapterName.substring(index + 1);
                    }
                }
                AdUtils.adapters.add(System.currentTimeMillis(), adapterName);
                Logger2.info(TAG, "Ad loaded: " + adView.getAdUnitId() + "/" + adapterName);
            }
            // Recovery after a failure: the banner is made INVISIBLE, so it still takes up layout
            // space, and the ad view and container are shown again.
            if (failed) {
                if (adBanner != null) {
                    adBanner.setVisibility(View.INVISIBLE);
                }
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
                container.setVisibility(View.VISIBLE);
                failed = false;
            }
            hasAd = true;
        }
    }
}
