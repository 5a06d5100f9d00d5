/*
 * Sends app analytics to Firebase. The constructor tags the user with the build variant and turns
 * collection on only when the app's signing key matches a known one. Attaching to an activity logs
 * a screen event, and trackEvent logs the action as the event name with the category and label in
 * its bundle.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

public class FirebaseAnalyticsTracker extends ActivityHooks {

    private final FirebaseAnalytics analytics;

    public FirebaseAnalyticsTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setUserProperty("app_variant", AppEnvironment.variant);
        try {
            boolean okey = KeyUtil.matchesKnownKey(KeyUtil.getSignatureHashes(
                    context, context.getPackageName()));
            // If the key check throws, collection is never set here and keeps whatever setting it
            // already had.
            analytics.setAnalyticsCollectionEnabled(okey);
        } catch (Exception e) {
            // could not detect if the key is ok
        }
    }

    @Override
    public String getShareText(Context context) {
        String instanceId = null;
        try {
            // Returns null when the instance id cannot be fetched, and the error is only logged.
            instanceId = FirebaseInstanceId.getInstance().getId();
        } catch (Exception e) {
            Logger2.error("", e.getMessage(), e);
        }
        return instanceId;
    }

    @Override
    public void onAttach(Activity activity) {
        setScreen(activity.getClass().getSimpleName());
    }

    @Override
    public void trackEvent(Context context, String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", label);
        bundle.putString("item_category", category);
        analytics.logEvent(action, bundle);
    }

    @Override
    public void setScreen(String activityName) {
        String name = activityName.toLowerCase(Locale.US);
        // Strips a trailing "activity" (8 characters) and appends "_view", so "GraphActivity"
        // becomes "graph_view" while "Settings" becomes "settings_view".
        if (name.endsWith("activity")) name = name.substring(0, name.length() - 8);
        name += "_view";

        Bundle bundle = new Bundle();
        bundle.putString("content_type", "activity");
        analytics.logEvent(name, bundle);
    }

    @Override
    public void onDetach(Activity activity) {
    }
}
