package us.evveno.stub;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the app store (not to be had here): it takes the product page that
 * market.MarketHelper opens (market://details?id=...) and answers that the product is not bought.
 * Only a test's own call may set paid.
 */
public class StoreActivity extends Activity {
    public static boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView page = new TextView(this);
        page.setText(getIntent().getData().getQueryParameter("id") + (paid ? ": bought" : ": not bought"));
        setContentView(page);
        setResult(paid ? RESULT_OK : RESULT_CANCELED);
    }
}
