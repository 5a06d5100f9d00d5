package us.evveno.android.task;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sends the device's details again after a new version or when it has no id yet (base_url +
 * "device/update"); an id in the answer is stored as on registering.
 */
public class DeviceUpdateTask extends DeviceRegisterTask {

    public DeviceUpdateTask(Context context, SharedPreferences prefs) {
        super(context, prefs);
    }

    @Override
    protected String getPath() {
        return "device/update";
    }
}
