package us.evveno.android.task;

import android.content.Context;
import android.content.SharedPreferences;

import us.evveno.android.common.R;
import us.evveno.android.util.LicenseInitializer;

/**
 * Runs the licence check at start, off the main thread: DeviceLicense starts it while the licence
 * is inactive or suspended.
 */
public class LicenseCheckTask implements Runnable {
    private final Context context;

    /**
     * @param prefs unused: the check keeps its results in the app's preferences
     */
    public LicenseCheckTask(Context context, SharedPreferences prefs) {
        this.context = context;
    }

    @Override
    public void run() {
        LicenseInitializer.initLicensing(context, R.string.base_url);
    }
}
