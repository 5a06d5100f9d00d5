/*
 * Posts a form describing the device, the app's package, state taken from the preferences and
 * extra info to the server path getPath() gives, and on a successful reply stores the JSON "id" in
 * those preferences. DeviceUpdateTask overrides only getPath, so it sends the same request to
 * another endpoint.
 */
package us.evveno.android.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.Logger2;
import us.evveno.android.util.ParamSetter;
import us.evveno.android.util.RequestParams;
import us.evveno.android.util.SettingsPrefs;

/**
 * Registers the device with the app's server (base_url + "device/register"), which answers
 * {"id": the id it assigns}; the id is stored. Without an answer nothing changes.
 */
public class DeviceRegisterTask implements Runnable {
    protected final Context context;
    protected final SharedPreferences prefs;

    /**
     * @param prefs null for the app's preferences
     */
    public DeviceRegisterTask(Context context, SharedPreferences prefs) {
        this.context = context;
        // A null prefs falls back to SettingsPrefs, so run always has preferences to read state
        // from and to store the id in.
        this.prefs = prefs != null ? prefs : SettingsPrefs.getPrefs(context);
    }

    protected String getPath() {
        return "device/register";
    }

    @Override
    public void run() {
        try {
            FormEncodingBuilder form = new FormEncodingBuilder();
            ParamSetter ps = ParamSetter.of(form);
            RequestParams.addDeviceParams(ps, context);
            RequestParams.addPackageParams(ps, context);
            RequestParams.addStateParams(ps, prefs);
            RequestParams.addInfoParams(ps, context);
            Response response = RequestParams.newParams().newCall(RequestParams.newHeaders()
                    .url(RequestParams.urlFor(getPath())).post(form.build()).build()).execute();
            if (response.isSuccessful()) {
                // body().string() reads and closes the body; a reply without "id" throws
                // JSONException, caught below, so nothing is stored.
                DeviceLicense.saveDeviceId(prefs, new JSONObject(response.body().string()).getString("id"));
            } else {
                Logger2.info("DeviceTask", getPath() + ": " + response.code());
                // Closing the unread body releases the connection.
                response.body().close();
            }
        } catch (Exception e) {
            // Any failure, whether network or parsing, is only logged, and the stored id stays as
            // it was.
            Logger2.warn("DeviceTask", e.getMessage(), e);
        }
    }
}
