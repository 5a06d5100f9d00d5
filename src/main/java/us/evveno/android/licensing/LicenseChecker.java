package us.evveno.android.licensing;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import us.evveno.android.licensing.error.LicenseError;
import us.evveno.android.util.KeyUtil;
import us.evveno.android.util.ParamSetter;
import us.evveno.android.util.RequestParams;

/**
 * Asks the store's licensing service (base_url + "lc/check") whether the user holds a licence for
 * this app, on the calling thread. The service answers {"sd": signed data, "sg": signature}, the
 * signed data being "STATUS|nonce|package|device id". The answer counts as LICENSED only when its
 * signature verifies with the app's public key and it names this check's nonce, this package and
 * this device; a refusal, an unsigned or malformed answer is NOT_LICENSED, no answer is RETRY.
 */
public class LicenseChecker {
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger checks = new AtomicInteger();

    private final Policy policy;
    private final String encodedPublicKey;

    /**
     * What an answer must name to count for this app: its package and the device.
     */
    public static final class Policy {
        final String packageName;
        final String deviceId;

        Policy(String packageName, String deviceId) {
            this.packageName = packageName;
            this.deviceId = deviceId;
        }
    }

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    public static Policy createPolicy(String deviceId, Context context) {
        return new Policy(context.getPackageName(), deviceId);
    }

    /**
     * Tells the listener, then the callback, what the service answered.
     */
    public void checkAccess(LicenseCallback callback, LicenseListener listener) {
        LicenseResponse response = new LicenseResponse();
        response.sequence = checks.incrementAndGet();
        String nonce = Long.toHexString(random.nextLong());
        String status = "NOT_LICENSED";
        try {
            FormEncodingBuilder form = new FormEncodingBuilder();
            ParamSetter ps = ParamSetter.of(form);
            ps.set("n", nonce);
            ps.set("pn", policy.packageName);
            ps.set("hash", policy.deviceId);
            Response reply = RequestParams.newParams().newCall(RequestParams.newHeaders()
                    .url(RequestParams.urlFor("lc/check")).post(form.build()).build()).execute();
            if (reply.isSuccessful()) {
                JSONObject answer = new JSONObject(reply.body().string());
                response.signedData = answer.getString("sd");
                response.signature = answer.getString("sg");
                PublicKey key;
                try {
                    key = KeyUtil.parsePublicKey(encodedPublicKey);
                } catch (IllegalArgumentException e) {
                    callback.applicationError(LicenseError.INVALID_PUBLIC_KEY);
                    return;
                }
                response.flagV1 = KeyUtil.verifySignature(key, response.signedData, response.signature);
                String[] fields = response.signedData.split("\\|");
                response.flagV2 = fields.length == 4 && nonce.equals(fields[1])
                        && policy.packageName.equals(fields[2]) && TextUtils.equals(policy.deviceId, fields[3]);
                if (response.flagV1 && response.flagV2 && "LICENSED".equals(fields[0])) {
                    status = "LICENSED";
                }
            }
        } catch (IOException e) {
            status = "RETRY";
        } catch (JSONException e) {
            // a malformed answer is no licence
        }

        if ("LICENSED".equals(status)) {
            callback.allow(listener.onLicensed(response.signedData, response), response.signedData);
        } else {
            response.responseCode = "RETRY".equals(status) ? 23040 : 23039;
            listener.onDenied(response.signedData, response, status);
            callback.dontAllow(response.responseCode, null);
        }
    }
}
