/*
 * runTask shows a toast with the message and duration stored at construction, using the activity
 * passed to the RunOnUiThread base.
 */
package us.evveno.android.util;

import android.app.Activity;
import android.widget.Toast;

public class ToastNotifier extends RunOnUiThread {

    private CharSequence message;
    private int duration;

    public ToastNotifier(Activity activity, CharSequence message, int duration) {
        super(activity);
        this.message = message;
        this.duration = duration;
    }

    @Override
    public void runTask() {
        Toast.makeText(activity, message, duration).show();
    }
}
