package us.evveno.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import java.util.Locale;

import us.evveno.android.layout.OperatorDictionary;
import us.evveno.android.license.LicenseCheckActivity;
import us.evveno.android.lib.LibraryCache;
import us.evveno.android.common.R;
import us.evveno.context.ChildExecutorContext;
import us.evveno.context.ExecutorContext;
import us.evveno.expr.CalcContext;

/**
 * Process-wide state written by initialize and the license checks. Every field is static with no
 * synchronization, so readers see whatever was last written.
 */
public class AppEnvironment {
    public static boolean licenseOk;
    public static boolean licenseFailed;
    public static boolean premiumChecked;
    public static boolean trialFlag;
    public static boolean adsEnabled;
    public static boolean drawerClosed;

    public static int versionCode;
    public static String baseUrl;
    public static String productName;
    public static String variant;
    public static String channel;
    public static String store;
    public static String language;
    public static boolean tabletMode;
    public static int[] layoutFlags;
    public static int sessionId;

    public static boolean verbose;
    public static String preferencesName;
    public static LibraryCache libraryCache;
    public static OperatorDictionary dictionary;
    public static int retryCount;
    public static boolean debuggerConnected;
    public static boolean genericBuild;
    public static boolean sdkBuild;

    /** Set once initialize has run in this process; activities restart the app while it is unset. */
    public static boolean initialized;
    /** The keyboard layouts the math keyboards cycle through, shared by every activity. */
    public static int[] keyboardLayouts;
    /** Set when a flag asks the app to close; every activity finishes on resume. */
    public static boolean finishRequested;
    /** The licensed extras (workspaces, history size) stay off. */
    public static boolean restrictedMode;
    /** A build limited to the free sample size whatever the license. */
    public static boolean restrictedBuild;
    /** The state of the ad banner: 0 none yet, 1 started, then the AdMobContainer steps. */
    public static int adState;
    public static boolean adFallbackEnabled;
    public static boolean adFallbackForced;
    public static boolean adFallbackShown;
    /** The license type of an active license; an inactive one has its negative. */
    public static int licenseCode = 1;
    /** The license server marked the license invalid. */
    public static boolean licenseInvalid;
    public static boolean extraFeature;
    public static boolean proFeature;
    public static boolean offlineFeature;
    /** The user left the setup wizard before its end. */
    public static boolean setupCancelled;

    public abstract static class VersionFlag {
        boolean ok;
        String version;

        public void check(Context context) {

        }

        /**
         * A numeric version makes the flag ok only while this build's versionCode is at most that
         * number. For example, versionCode 120 is ok against "150" but not against "100". A
         * non-numeric value sets ok. A null or empty value is stored but leaves ok unchanged.
         * versionCode is read at call time, so the result depends on initialize having run.
         */
        public void setVersion(String version) {
            this.version = version;
            if (!TextUtils.isEmpty(version)) {
                try {
                    int optionalVersionCode = Integer.parseInt(version);
                    this.ok = versionCode <= optionalVersionCode;
                } catch (NumberFormatException e) {
                    this.ok = true;
                }
            }
        }

        public abstract boolean isOn();

        /**
         * The flag applies to this process.
         */
        public boolean isSet() {
            return isOn();
        }

        /**
         * The flag applies and no version excuses this build, so its screen is still to be shown.
         */
        public boolean isPending() {
            return isOn() && !isOk();
        }

        /**
         * Shows the license status screen, which opens on its failed step.
         */
        public void show(Activity activity) {
            activity.startActivity(new Intent(activity, LicenseCheckActivity.class));
        }

        public boolean isOk() {
            return ok;
        }

        @Override
        public String toString() {
            // Returns null when no version was set; string concatenation then yields "null".
            return version;
        }
    }

    public static final VersionFlag startupFlag = new VersionFlag() {
        /**
         * Marks the license as failed when the signing key is not a known one.
         */
        @Override
        public void check(Context context) {
            // Only ever sets the failed state; a matching key leaves both fields as they were.
            if (!KeyUtil.matchesKnownKey(KeyUtil.getSignatureHashes(context, context.getPackageName()))
                    || Boolean.FALSE) {
                licenseFailed = true;
                licenseOk = false;
            }
        }

        @Override
        public boolean isOn() {
            return licenseFailed & !licenseOk;
        }
    };

    public static final VersionFlag premiumFlag = new VersionFlag() {
        @Override
        public boolean isOn() {
            return premiumChecked & !licenseOk;
        }
    };

    public static final VersionFlag nookFlag = new VersionFlag() {
        @Override
        public boolean isOn() {
            return ok != isOk();
        }
    };

    /**
     * Uses the cached library as the parent context when one is loaded. Without a cache or a
     * library, falls back to a plain ExecutorContext.
     */
    public static CalcContext createCalculatorBackend() {
        CalcContext library;
        if (libraryCache != null) {
            library = libraryCache.getLibrary();
            if (library != null)
                return new ChildExecutorContext(library);
        }
        return new ExecutorContext();
    }

    public static void initialize(Context context) {
        Resources res = context.getResources();
        productName = res.getString(R.string.product);
        // The resource value is a fallback. The package manager's versionCode replaces it when the
        // lookup succeeds, and any failure only logs and keeps the resource value.
        versionCode = res.getInteger(R.integer.version_code);
        variant = res.getString(R.string.variant);
        language = res.getString(R.string.language);
        preferencesName = res.getString(R.string.preferences);
        baseUrl = res.getString(R.string.base_url);

        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("Environment", "Package not found. could not get version code.");
        } catch (Exception e) {
            Logger2.error("Environment", "Unknown error. could not get version code.", e);
        }

        debuggerConnected = Debug.isDebuggerConnected();
        genericBuild = Build.FINGERPRINT.contains("generic");
        sdkBuild = Build.PRODUCT.contains("sdk");

        // Picked once per process as a value in 1..999. Zero marks it unset, so repeated
        // initialize calls keep the first value.
        if (sessionId == 0) {
            sessionId = 1 + (int) (Math.random() * 999);
        }
        initialized = true;
    }

    public static void initDictionary(Resources resources) {
        // Built lazily once; later calls keep the first dictionary even when given other
        // resources.
        if (dictionary == null)
            dictionary = new OperatorDictionary(resources, resources.getXml(R.xml.mdictionary));
    }

    public static void initLicense(Context context) {
        // The cache is created once but reloaded on every call.
        if (libraryCache == null)
            libraryCache = new LibraryCache(context);
        libraryCache.reload(context);
    }

    public static boolean isNookDevice() {
        // Upper-casing with Locale.US keeps the match independent of the device locale.
        return Build.PRODUCT.toUpperCase(Locale.US).contains("NOOK")
                || Build.BRAND.toUpperCase(Locale.US).contains("NOOK")
                || Build.MODEL.startsWith("BNTV")
                || Build.MODEL.equals("SM-T230NU")
                || Build.MODEL.equals("SM-T530NU")
                || Build.MODEL.startsWith("SM-T710")
                || Build.MODEL.startsWith("SM-T560");
    }

    public static void launchStartActivity(Context context) {
        String activityName = context.getResources().getString(R.string.start_activity);
        try {
            // The class name comes from a string resource and is loaded by name. An unknown name
            // surfaces as ActivityNotFoundException.
            Class cls = context.getClassLoader().loadClass(activityName);

            Intent intent = new Intent(context, cls);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            throw new android.content.ActivityNotFoundException(activityName);
        }
    }
}
