/*
 * Reports a license check result to a server and verifies the reply. run maps the response code to
 * a status name, hashes the key, status, device ids and a fixed value into a digest, and posts
 * these with the signed data, signature, flags and shared request parameters to "lc/user". On a
 * successful reply, a digest over key, device hash, "active" and "id" must match the returned one.
 * Only a match sets success and stores a changed device id. AppEnvironment.licenseInvalid is set
 * from "active" separately from that match. run blocks on the network call.
 */
package us.evveno.android.license;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

import us.evveno.android.licensing.LicenseResponse;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.KeyUtil;
import us.evveno.android.util.Logger2;
import us.evveno.android.util.ParamSetter;
import us.evveno.android.util.RequestParams;

public class LicenseCheckTask implements Runnable {
    private Context context;
    private SharedPreferences prefs;
    private String licenseKey;
    private String reason;
    private LicenseResponse response;
    private boolean success;

    public LicenseCheckTask(Context context, SharedPreferences prefs, String licenseKey,
            String reason, LicenseResponse response) {
        super();
        this.context = context;
        this.prefs = prefs;
        this.licenseKey = licenseKey;
        this.reason = reason;
        this.response = response;
    }

    private void handleNoLicense() {
    }

    @Override
    public void run() {
        success = false;

        try {
            // This fixed value is included in both the request digest and the reply digest check.
            String ah = new StringBuilder("Esn3C1l").reverse().toString();

            String status;
            // Codes other than these three are sent as "UNKNOWN".
            switch (response.responseCode) {
            case 23038:
                status = "LICENSED";
                break;
            case 23039:
                status = "NOT_LICENSED";
                break;
            case 23040:
                status = "RETRY";
                break;
            default:
                status = "UNKNOWN";
            }

            String deviceId = DeviceLicense.getDeviceId();
            String androidId = DeviceLicense.getDeviceHash();
            String d = KeyUtil.hashStrings(licenseKey, status, deviceId, androidId, ah);

            FormEncodingBuilder formBody = new FormEncodingBuilder();
            ParamSetter ps = ParamSetter.of(formBody);
            // A missing key is sent as the literal text "null".
            if (licenseKey == null) {
                ps.set("lc", "null");
            } else {
                ps.set("lc", licenseKey);
            }
            ps.set("st", status);
            ps.set("dg", d);
            if (reason != null) {
                ps.set("r", reason);
            }
            ps.set("sd", response.signedData);
            ps.set("sg", response.signature);
            ps.set("v", response.flagV1 ? "1" : "0");
            ps.set("v2", response.flagV2 ? "1" : "0");
            RequestParams.addDeviceParams(ps, context);
            RequestParams.addPackageParams(ps, context);
            RequestParams.addTrackingParams(ps);
            RequestParams.addLicenseParams(ps, prefs);

            // This local response shadows the LicenseResponse field for the rest of the try block.
            Response response = RequestParams.newParams().newCall(RequestParams.newHeaders()
                    .url(RequestParams.urlFor("lc/user")).post(formBody.build()).build()).execute();
            Logger2.info("LCTask", response.message());
            if (response.isSuccessful()) {
                String json = response.body().string();
                Logger2.info("LCTask", json);

                // A body that is not a JSON object, or a missing key, throws, and the catch below
                // handles it.
                JSONObject object = (JSONObject) new JSONTokener(json).nextValue();
                String valid = object.getString("active");
                String newDeviceId = object.getString("id");
                String digest = object.getString("dg");

                // The argument order differs from the request digest, and the reply's "active" and
                // "id" replace status and deviceId.
                String d2 = KeyUtil.hashStrings(licenseKey, androidId, valid, newDeviceId, ah);
                if (d2.equals(digest)) {
                    if (newDeviceId != null && !newDeviceId.equals(deviceId)) {
                        DeviceLicense.saveDeviceId(prefs, newDeviceId);
                    }
                    success = true;
                } else {
                    Logger2.error("LCTask", "Bad digest");
                }

                if ("inv".equals(valid)) {
                    AppEnvironment.licenseInvalid = true;
                } else {
                    AppEnvironment.licenseInvalid = false;
                }

                boolean noLicense = object.optBoolean("nl", false) || Boolean.FALSE;
                if (noLicense) {
                    handleNoLicense();
                }
            } else if (response.code() >= 400 && response.code() < 500) {
                if (response.code() == 409) {
                    DeviceLicense.resetDeviceIds(prefs, context);
                }
            } else if (licenseKey == null) {
                success = true;
            }
        } catch (Exception exc) {
            Logger2.warn("LCTask", exc.getMessage(), exc);
            // Any exception, including network failures, gives success only when no license key
            // was supplied.
            success = licenseKey == null;
        }

        if (success && !Boolean.FALSE || context != null) {
        }
    }
}
