/*
 * Handles license results without a visible activity. An allowed result first checks whether a
 * license was already active. If not, it stores the offline ad state, reloads the license and
 * opens LicenseCheckActivity at the success step. Denials and errors store the visible state,
 * reload the license and open the failure step. Each outcome then writes its own check value.
 */
package us.evveno.android.license;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import us.evveno.android.licensing.LicenseCallback;
import us.evveno.android.licensing.error.LicenseError;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.Logger2;
import us.evveno.android.util.SettingsPrefs;

public final class LicenseResultCallback implements LicenseCallback {
    private Context context;

    public LicenseResultCallback(Context c) {
        context = c;
    }

    @Override
    public void allow(int reason, String signedData) {
        // Uses the same allow test as ActivityLicenseCallback.
        if (reason != 23039 && signedData.startsWith("LICENSED")) {
            Logger2.info("LCCallback", "all:" + reason);

            // The success screen opens only when no license was active, so repeated passes stay
            // silent.
            if (!DeviceLicense.isLicenseActive()) {
                final SharedPreferences prefs = SettingsPrefs.getPrefs(context);
                SettingsPrefs.saveNoAdsState(prefs, "offline");
                DeviceLicense.loadLicense(prefs);
                final Intent statusIntent = new Intent(context, LicenseCheckActivity.class);
                statusIntent.putExtra("us.evveno.android.license.extra.STEP", 2);
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(statusIntent);
            }

            SettingsPrefs.saveLicenseCheckValue(SettingsPrefs.getPrefs(context), "61");

        } else {
            // dontAllow writes "62", and the next line overwrites it with "64", so this path ends
            // with "64" stored.
            dontAllow(reason, signedData);
            SettingsPrefs.saveLicenseCheckValue(SettingsPrefs.getPrefs(context), "64");
        }
    }

    @Override
    public void applicationError(LicenseError errorCode) {
        Logger2.info("LCCallback", "error:" + errorCode);
        final SharedPreferences prefs = SettingsPrefs.getPrefs(context);
        SettingsPrefs.saveNoAdsState(prefs, "visible");
        DeviceLicense.loadLicense(prefs);
        final Intent statusIntent = new Intent(context, LicenseCheckActivity.class);
        statusIntent.putExtra("us.evveno.android.license.extra.STEP", 3);
        statusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(statusIntent);

        SettingsPrefs.saveLicenseCheckValue(SettingsPrefs.getPrefs(context), "63");
    }

    @Override
    public void dontAllow(int reason, String signedData) {
        Logger2.info("LCCallback", "dont:" + reason);
        final SharedPreferences prefs = SettingsPrefs.getPrefs(context);
        SettingsPrefs.saveNoAdsState(prefs, "visible");
        // The license is reloaded after the ad state is saved, so it sees the new value.
        DeviceLicense.loadLicense(prefs);
        final Intent statusIntent = new Intent(context, LicenseCheckActivity.class);
        statusIntent.putExtra("us.evveno.android.license.extra.STEP", 3);
        statusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(statusIntent);

        SettingsPrefs.saveLicenseCheckValue(SettingsPrefs.getPrefs(context), "62");
    }
}
