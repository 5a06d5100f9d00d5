/*
 * Builds the parts of HTTP requests to the app's server with OkHttp: a client, a Request.Builder
 * preset with a User-Agent, URLs under AppEnvironment.baseUrl, and groups of fields written
 * through a ParamSetter. Each add method writes one group (device ids, stored license values,
 * signing-key hashes, license and flag state, hardware info), so a caller can combine any of them
 * in one form or multipart body. isNetworkAvailable lets callers tell a connectivity failure from
 * other errors.
 */
package us.evveno.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import us.evveno.android.ads.AdUtils;

public class RequestParams {

    public static com.squareup.okhttp.OkHttpClient newParams() {
        return new com.squareup.okhttp.OkHttpClient();
    }

    /**
     * Prepends the configured base URL to the given path.
     *
     * @param path path relative to the base URL
     * @return full URL
     */
    public static String urlFor(String path) {
        // No separator is inserted, so either path starts with "/" or baseUrl ends with one; a
        // null baseUrl gives "null" followed by the path.
        return AppEnvironment.baseUrl + path;
    }

    public static void addTrackingParams(ParamSetter params) {
        // Field "t" is "true" or "false", depending on whether the joined key parts pass
        // verifyPayload.
        params.set("t", Boolean.toString(KeyUtil.verifyPayload(KeyUtil.joinKeyParts())));
    }

    public static void addDeviceParams(ParamSetter params, Context context) {
        String deviceId = DeviceLicense.getDeviceId();
        // Each id is sent only when present, and the package name is sent only together with the
        // app key.
        if (deviceId != null) {
            params.set("id", deviceId);
        }

        String appKey = DeviceLicense.getAppKey();
        if (appKey != null) {
            params.set("iid", appKey);
            params.set("pn", context.getPackageName());
        }

        String deviceHash = DeviceLicense.getDeviceHash();
        if (deviceHash != null) {
            params.set("hash", deviceHash);
        }
    }

    public static void addLicenseParams(ParamSetter params, SharedPreferences prefs) {
        // Each stored license value is sent under the same name it has in the preferences, and
        // values that are not stored are skipped.
        String lcKey = prefs.getString("lcKey", null);
        if (lcKey != null) {
            params.set("lcKey", lcKey);
        }

        String lcCode = prefs.getString("lcCode", null);
        if (lcCode != null) {
            params.set("lcCode", lcCode);
        }

        String lcReason = prefs.getString("lcReason", null);
        if (lcReason != null) {
            params.set("lcReason", lcReason);
        }

        String lcTime = prefs.getString("lcTime", null);
        if (lcTime != null) {
            params.set("lcTime", lcTime);
        }

        String lcCheck = prefs.getString("lcCheck", null);
        if (lcCheck != null) {
            params.set("lcCheck", lcCheck);
        }
    }

    // false for network errors and missing connectivity, true otherwise
    public static boolean isNetworkAvailable(Context context, Exception exception) {
        try {
            // Unknown-host and socket errors count as no network, without asking the connectivity
            // service.
            if (exception instanceof UnknownHostException || exception instanceof SocketException)
                return false;
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean connected = activeNetwork != null && activeNetwork.isConnected();
                // With a context, the result is whether an active network is connected; without a
                // context, or if the lookup throws, the method falls back to true.
                if (connected)
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static com.squareup.okhttp.Request.Builder newHeaders() {
        com.squareup.okhttp.Request.Builder headers = new com.squareup.okhttp.Request.Builder();
        headers.header("User-Agent", userAgent());
        return headers;
    }

    public static void addPackageParams(ParamSetter params, Context context) {
        if (context != null) {
            try {
                String[] versions = KeyUtil.getSignatureHashes(context, context.getPackageName());
                // The "ps" field is "null" when no hashes could be read, "[]" for an empty array,
                // and otherwise the array text followed by "+" or "-" for whether a hash matches a
                // known key, such as "[h1, h2]+". It holds the exception text on failure, or "NC"
                // when there is no context.
                if (versions == null) {
                    params.set("ps", "null");
                } else if (versions.length == 0) {
                    params.set("ps", "[]");
                } else {
                    boolean allowed = KeyUtil.matchesKnownKey(versions);
                    params.set("ps", Arrays.toString(versions) + (allowed ? "+" : "-"));
                }
            } catch (Exception e) {
                params.set("ps", e.toString());
            }
        } else {
            params.set("ps", "NC");
        }
    }

    public static void addStateParams(ParamSetter params, SharedPreferences prefs) {
        String signAD = SettingsPrefs.getNoAdsState(prefs);
        // The state starts as the no-ads state, then "/", then one bit each for license active and
        // license valid, so an active but invalid license gives "<no-ads>/10".
        String appendix = DeviceLicense.isLicenseActive() ? "1" : "0";
        appendix += DeviceLicense.isLicenseValid() ? "1" : "0";
        signAD += "/" + appendix;
        final boolean extraFeature = DeviceLicense.hasExtraFeature();
        // Without the extra feature, the state also gets the four flag bits, scaleForLicense(1)
        // and retryCount with no separators, then "/" before each flag's version string ("null"
        // when unset) and before the two ok bits.
        if (!extraFeature) {
            // check flags: <failed><ok><premium><trial>
            signAD += AppEnvironment.licenseFailed ? "1" : "0";
            signAD += AppEnvironment.licenseOk ? "1" : "0";
            signAD += AppEnvironment.premiumChecked ? "1" : "0";
            signAD += AppEnvironment.trialFlag ? "1" : "0";
            signAD += DeviceLicense.scaleForLicense(1);
            signAD += AppEnvironment.retryCount;
            signAD += "/" + AppEnvironment.startupFlag;
            signAD += "/" + AppEnvironment.premiumFlag;
            signAD += "/" + (AppEnvironment.startupFlag.isOk() ? "1" : "0")
                    + (AppEnvironment.premiumFlag.isOk() ? "1" : "0");
        }
        params.set("state", signAD);
    }

    public static String userAgent() {
        StringBuilder userAgent = new StringBuilder();

        // expected: <product>/<version> (Android <android-version>; [<variant>; ]gzip; <model>)
        userAgent.append(AppEnvironment.productName)
                .append("/")
                .append(AppEnvironment.versionCode);
        userAgent.append(" (Android ").append(Build.VERSION.RELEASE).append("; ");

        // A null or empty variant drops both its segment and its "; " separator.
        if (AppEnvironment.variant != null && AppEnvironment.variant.length() > 0) {
            userAgent.append(AppEnvironment.variant).append("; ");
        }

        userAgent.append("gzip");
        userAgent.append("; ").append(Build.MODEL);
        userAgent.append(")");
        return userAgent.toString();
    }

    public static void addInfoParams(ParamSetter params, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The display metrics add their toString text, and the ad adapters add their own
        // description.
        params.set("info", Build.MANUFACTURER + "; " +
                Build.BRAND + "; " + Build.PRODUCT + "; " + Build.MODEL + "; " + metrics + "; " + AdUtils.adapters.describe()
        );
    }
}
