/*
 * Keeps app-wide license and device-identity state in static fields. loadLicense decodes the state
 * string from SettingsPrefs.getNoAdsState into flags, an expiry and a signed licenseType, which
 * scaleForLicense, isPremium and getSampleLimit read. loadDeviceIds picks a persistent hex device
 * hash from stored prefs, the platform ANDROID_ID or a random value, and saves it. runStartupTasks
 * then reads the loaded deviceId and license flags to start registration, update or license-check
 * tasks on background threads, so both loaders must run before it.
 */
package us.evveno.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DeviceLicense {

    private static String deviceId;
    private static String deviceHash;
    private static String appKey;

    /**
     * Holds AppEnvironment.licenseCode while a license is in force and its negation otherwise.
     */
    private static int licenseType;

    @SuppressLint("TrulyRandom")
    private static final SecureRandom random = new SecureRandom();

    /**
     * These flags are set by loadLicense; until it runs, all are false and expiry is null.
     */
    private static boolean licensed = false;
    private static Date expiry = null;
    private static boolean perpetual = false;
    private static boolean premium = false;
    private static boolean suspended = false;
    private static boolean trial = false;

    /**
     * Doubles num when licenseType matches licenseCode and triples it otherwise, so 10 gives 20 or
     * 30.
     */
    public static int scaleForLicense(int num) {
        return licenseType == AppEnvironment.licenseCode ? 2 * num : 3 * num;
    }

    /**
     * %tF gives year-month-day separated by dashes, which is the layout parseDate reads back.
     */
    public static String formatDate(Calendar date) {
        return String.format("%tF", date);
    }

    /**
     * Expects the year at characters 0–3, the month at 5–6 and the day at 8–9, skipping the
     * separators; shorter or non-numeric input throws. Calendar months start at 0, hence month -
     * 1.
     */
    public static GregorianCalendar parseDate(String date) {
        int year = Integer.parseInt(date.substring(0, 4));
        int month = Integer.parseInt(date.substring(5, 7));
        int day = Integer.parseInt(date.substring(8, 10));
        return new GregorianCalendar(year, month - 1, day);
    }

    /**
     * Mutates and returns the same calendar. Milliseconds are left alone, so a calendar from
     * parseDate ends at 23:59:59.000.
     */
    public static GregorianCalendar setEndOfDay(GregorianCalendar c) {
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c;
    }

    /**
     * The third character of the stored string selects the state. The 't' and 'w' forms also carry
     * a date from index 6, which parseDate reads.
     */
    public static void loadLicense(SharedPreferences prefs) {
        String noAds = SettingsPrefs.getNoAdsState(prefs);
        if (noAds == null) {
            // A missing value is saved as "visible". Its third character is 's', which falls to
            // the default branch and gives an unlicensed state.
            noAds = "visible";
            SettingsPrefs.saveNoAdsState(prefs, "visible");
        }

        // premium is cleared first and set again only by the 'e' case or by an active license at
        // the end, so even the '0' case, which keeps the other fields, recomputes it.
        premium = false;

        switch (noAds.charAt(2)) {
        case '0':
            // The previous license state is kept
            break;

        case 'e':
            licensed = false;
            expiry = null;
            perpetual = true;
            premium = true;
            suspended = false;
            trial = true;
            licenseType = -AppEnvironment.licenseCode;
            break;

        case 't':
        case 'w':
            GregorianCalendar date = parseDate(noAds.substring(6));
            setEndOfDay(date);
            licensed = true;
            expiry = date.getTime();
            perpetual = false;
            suspended = (noAds.charAt(2) == 'w');
            trial = false;

            // A past expiry leaves licensed true, but licenseType goes negative and
            // isLicenseActive returns false.
            if (expiry.getTime() > System.currentTimeMillis()) {
                licenseType = AppEnvironment.licenseCode;
            } else {
                licenseType = -AppEnvironment.licenseCode;
            }
            break;

        case 'f':
            licensed = true;
            expiry = null;
            perpetual = true;
            suspended = false;
            trial = false;
            licenseType = AppEnvironment.licenseCode;
            break;

        default:
            licensed = false;
            expiry = null;
            perpetual = false;
            suspended = false;
            trial = false;
            licenseType = -AppEnvironment.licenseCode;
            break;
        }

        if (isLicenseActive()) {
            premium = true;
        }
    }

    /**
     * Synchronized on the class, as are saveDeviceId and resetDeviceIds, so the id pair is always
     * updated under one lock.
     */
    public static synchronized void loadDeviceIds(SharedPreferences prefs, Context context) {
        deviceId = prefs.getString("deviceId", null);
        // A stored text "null" is treated as having no id.
        if ("null".equals(deviceId)) {
            deviceId = null;
        }

        deviceHash = prefs.getString("deviceHash", null);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A missing or malformed stored hash is replaced by ANDROID_ID when that is valid,
        // otherwise by random hex, and saved. A valid stored hash that differs from a valid
        // ANDROID_ID is also replaced. Either change clears deviceId, so runStartupTasks treats
        // the device as unregistered.
        if (!isValidDeviceId(deviceHash)) {
            if (isValidDeviceId(androidId)) {
                deviceHash = androidId;
                deviceId = null;
            } else {
                do {
                    // Long.toHexString drops leading zeros and never yields a minus sign, so a
                    // small value gives fewer than 10 digits and is drawn again.
                    deviceHash = Long.toHexString(random.nextLong());
                } while (!isValidDeviceId(deviceHash));
            }

            SettingsPrefs.saveDeviceIds(prefs, deviceId, deviceHash);
        } else if (isValidDeviceId(androidId) && !deviceHash.equals(androidId)) {
            deviceHash = androidId;
            deviceId = null;
            SettingsPrefs.saveDeviceIds(prefs, deviceId, deviceHash);
        }

        appKey = Services.analyticsService.getShareText(context);
    }

    public static void saveDeviceId(SharedPreferences prefs, String deviceId) {
        synchronized (DeviceLicense.class) {
            DeviceLicense.deviceId = deviceId;
            SettingsPrefs.saveDeviceIds(prefs, deviceId, deviceHash);
        }
    }

    public static boolean isLicenseValid() {
        return licensed && (perpetual || (expiry.getTime() > System.currentTimeMillis()));
    }

    /**
     * Clears both stored ids and reloads, which picks ANDROID_ID or a new random hash and leaves
     * deviceId null.
     */
    public static void resetDeviceIds(SharedPreferences prefs, Context context) {
        synchronized (DeviceLicense.class) {
            SettingsPrefs.saveDeviceIds(prefs, null, null);
            loadDeviceIds(prefs, context);
        }
    }

    public static boolean isLicenseActive() {
        return licensed && (perpetual || (expiry.getTime() > System.currentTimeMillis()));
    }

    /**
     * Accepts 10 to 16 characters that parse as hexadecimal and do not start with '-'. For
     * example, 16 hex digits pass, while 9 digits or any 'g' fail.
     */
    protected static boolean isValidDeviceId(String deviceHash) {
        if (deviceHash == null || deviceHash.length() < 10 || deviceHash.length() > 16 || deviceHash.charAt(0) == '-') {
            return false;
        }
        try {
            new BigInteger(deviceHash, 16);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void runStartupTasks(SharedPreferences prefs, Context context) {
        Runnable task = null;
        int lastVersion = prefs.getInt("version", 0);

        // With no device id, a stored version of 0 (none saved) starts registration and any other
        // version starts an update. With an id, an update runs only after the version code
        // changes.
        if (deviceId == null || "null".equals(deviceId)) {
            if (lastVersion == 0) {
                task = new us.evveno.android.task.DeviceRegisterTask(context, null);
            } else {
                task = new us.evveno.android.task.DeviceUpdateTask(context, null);
            }
        } else if (lastVersion != AppEnvironment.versionCode) {
            task = new us.evveno.android.task.DeviceUpdateTask(context, null);
        }

        if (task != null) {
            new Thread(task).start();
        }

        // While the license is inactive or suspended, a license check runs unless the stored
        // next-check date is still ahead. parseDate gives midnight at the start of that date, so
        // the check runs from that day onward.
        if (!isLicenseActive() || isSuspended()) {
            String nextExpiry = prefs.getString("rwex", null);
            boolean outdated = nextExpiry == null || parseDate(nextExpiry).getTimeInMillis() <= System.currentTimeMillis();
            if (outdated) {
                task = new us.evveno.android.task.LicenseCheckTask(context, null);
                new Thread(task).start();
            }
        }
    }

    public static boolean isPremium() {
        return premium;
    }

    public static boolean isPerpetual() {
        return perpetual;
    }

    public static boolean hasExtraFeature() {
        return AppEnvironment.extraFeature;
    }

    public static boolean hasProFeature() {
        return AppEnvironment.proFeature;
    }

    public static boolean hasOfflineFeature() {
        return AppEnvironment.offlineFeature;
    }

    public static String todayDate() {
        return formatDate(new GregorianCalendar());
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceHash() {
        return deviceHash;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * Gives 100 for an inactive license or a restricted build, otherwise 500.
     */
    public static int getSampleLimit() {
        return ((!DeviceLicense.isLicenseActive() || AppEnvironment.restrictedBuild) ? 100 : 500);
    }

    public static boolean isSuspended() {
        return DeviceLicense.suspended;
    }

    public static boolean isTrial() {
        return DeviceLicense.trial;
    }
}
