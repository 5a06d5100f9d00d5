/*
 * Shows the bundled help page from app resources in a WebView, with an Up action that finishes the
 * activity. Every link tapped in the page is handed to an ACTION_VIEW intent for another app to
 * open, and analytics attach on start and detach on stop.
 */
package us.evveno.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import us.evveno.android.calc.base.R;
import us.evveno.android.util.Services;

public class HelpActivity extends AppCompatActivity {

	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.help_name);
        setContentView(R.layout.help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.helpView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true stops the WebView from loading the URL itself.
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(in);
                return true;
            }
        });
        webView.loadUrl("file:///android_res/raw/help.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Services.analyticsService.onAttach(this);
    }

    @Override
    protected void onStop() {
        Services.analyticsService.onDetach(this);
        super.onStop();
    }

}
