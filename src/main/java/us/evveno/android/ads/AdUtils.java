package us.evveno.android.ads;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Puts AdMob banners into the screens' ad areas (an AdContainerView in the layout) and keeps which
 * ad networks served them, for the device details sent to the server.
 */
public class AdUtils {

    /**
     * The app's ad units by placement. The publisher's own ids are not in this tree; the ad SDK's
     * stand-in (stubs/) takes these placeholder ids.
     */
    public enum AdUnit {
        main("ad-unit-main"),
        local("ad-unit-local");

        public final String id;

        AdUnit(String id) {
            this.id = id;
        }
    }

    /**
     * The time each ad network last served a banner, in the order they were first seen.
     */
    public static final class Adapters {
        private final Map<String, Long> lastLoaded = new LinkedHashMap<String, Long>();

        public synchronized void add(long time, String adapter) {
            lastLoaded.put(adapter, time);
        }

        public synchronized String describe() {
            return lastLoaded.toString();
        }
    }

    public static final Adapters adapters = new Adapters();

    public static AdContainer init(View adArea) {
        return init(adArea, AdUnit.main.name());
    }

    /**
     * @param adArea the screen's AdContainerView
     * @param placement an AdUnit name
     */
    public static AdContainer init(View adArea, String placement) {
        AdContainerView containerView = (AdContainerView) adArea;
        containerView.setAdContainer(new AdMobContainer(new AdMobNetwork(), containerView,
                AdUnit.valueOf(placement)));
        return containerView;
    }
}
