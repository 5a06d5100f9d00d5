package us.evveno.android.market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a product's page in the app store.
 */
public class MarketHelper {

    /**
     * @param referrer the campaign parameters passed on to the store
     */
    public void openProductPage(Activity activity, String packageName, String referrer) {
        open(activity, packageName, referrer);
    }

    /**
     * Opens this app's own page, where the user rates it.
     */
    public void initialize(Context context) {
        open(context, context.getPackageName(), "utm_source=app&utm_medium=rate");
    }

    /**
     * Without a store app nothing opens.
     */
    private void open(Context context, String packageName, String referrer) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName + "&referrer=" + Uri.encode(referrer)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
