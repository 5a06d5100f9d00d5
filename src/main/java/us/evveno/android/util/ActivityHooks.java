/*
 * Analytics and lifecycle hooks that do nothing: getShareText always returns null, and every other
 * method returns without any effect.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.content.Context;

public class ActivityHooks {

    public String getShareText(Context context) {
        return null;
    }

    public void onAttach(Activity activity) {
    }

    public void trackEvent(Context context, String category, String event, String label) {
    }

    public void setScreen(String screenName) {
    }

    public void onDetach(Activity activity) {
    }
}
