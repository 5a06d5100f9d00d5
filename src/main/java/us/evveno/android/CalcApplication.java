package us.evveno.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.FirebaseAnalyticsTracker;
import us.evveno.android.util.KeyUtil;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;

/**
 * Sets up the process: the environment read from the resources, the preferences, the locale the
 * user chose, analytics, the device ids and license, and the startup requests and license check.
 */
public class CalcApplication extends Application {
    /** The device's own locale, kept so that the settings can go back to it. */
    public static Locale systemLocale;
    public static String systemLocaleName;
    /** The locale chosen in the settings or the setup, "" for the device's own. */
    public static String userLocale = "";

    @Override
    public void onCreate() {
        super.onCreate();
        AppEnvironment.initialize(this);
        SettingsPrefs.setDefaultPrefsName();
        SharedPreferences prefs = SettingsPrefs.getPrefs(this);

        Resources res = getResources();
        systemLocale = res.getConfiguration().locale;
        systemLocaleName = systemLocale.toString();
        userLocale = SettingsPrefs.getLocale(prefs);
        if (!TextUtils.isEmpty(userLocale)) {
            setLocale(res, userLocale);
        }

        Services.analyticsService = new FirebaseAnalyticsTracker(this);

        // The app's public licence key is not in this tree, so no signed licence answer verifies.
        KeyUtil.setKeyParts(new String[0]);
        DeviceLicense.loadDeviceIds(prefs, this);
        DeviceLicense.loadLicense(prefs);
        // Starts the licence check (task.LicenseCheckTask) while the licence is inactive.
        DeviceLicense.runStartupTasks(prefs, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change brings back the device's locale, so the chosen one is set again.
        if (!TextUtils.isEmpty(userLocale)) {
            updateConfigurationLocale(getResources(), newConfig, toLocale(userLocale));
        }
    }

    /**
     * @param name a locale name such as "de" or "pt_BR"
     */
    public static void setLocale(Resources res, String name) {
        updateConfigurationLocale(res, res.getConfiguration(), toLocale(name));
    }

    public static void updateConfigurationLocale(Resources res, Configuration config, Locale locale) {
        Locale.setDefault(locale);
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static Locale toLocale(String name) {
        String[] parts = name.split("_", 2);
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
