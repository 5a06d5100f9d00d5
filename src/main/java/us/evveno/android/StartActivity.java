package us.evveno.android;

import android.app.Activity;
import android.os.Bundle;

import us.evveno.android.util.SettingsPrefs;

/**
 * The launcher activity, which the string start_activity names, and the one a shared link
 * (http://app.example/link/calc, graph or table) opens: it starts the screen that the link names,
 * or else the one last used (BaseActivity.startLastActivity), and finishes.
 */
public class StartActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.startLastActivity(SettingsPrefs.getPrefs(this), this, getIntent().getData());
        finish();
    }
}
