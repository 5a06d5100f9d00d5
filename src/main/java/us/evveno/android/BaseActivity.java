/*
 * Base activity shared by the calculator and graph screens: it applies saved settings in onStart
 * and writes them back in onPause, wires the navigation drawer, toolbar menu, keyboard drawer,
 * workspace switch and delete button, and hands menu items to graphService and dialogs and
 * activity results to calcService. Subclasses set their content view and then call setupDrawer,
 * setupKeyboard, setupWorkspaceSwitch and setupDeleteButton; several handlers read the views these
 * create. State shared across activities lives in AppEnvironment's static fields, which decide
 * whether this activity restarts or finishes itself. Subclasses supply the expression, the editor
 * target and intent handling.
 */
package us.evveno.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.Closeable;
import java.io.IOException;

import us.evveno.android.calc.base.R;
import us.evveno.android.editor.EntryList;
import us.evveno.android.editor.SequenceEditor;
import us.evveno.android.keyboard.KeyboardView;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.BuildFlags;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.DrawerItemListener;
import us.evveno.android.util.Logger2;
import us.evveno.android.util.OpenUriDialogFragment;
import us.evveno.android.util.DialogHelper;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.view.DrawerView;
import us.evveno.android.view.KeyboardSwitchView;
import us.evveno.android.view.WorkspaceSwitchView;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements DialogHelper.ResetListener, DrawerView.DrawerListener, WorkspaceSwitchView.WorkspaceChangeListener {
    /**
     * Created only by setupKeyboard, and only when the layout has a kbd_math view; otherwise it
     * stays null and the preference and back-press code skip it.
     */
    protected MathKeyboardController keyboardController;
    protected DrawerView drawerView;
    protected WorkspaceSwitchView workspaceSwitchView;

    protected DrawerLayout drawerLayout;
    protected android.support.design.widget.NavigationView navigationView;
    protected android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    protected Menu optionsMenu;
    protected Toolbar toolbar;
    /**
     * Looked up again each time the options menu is prepared, since the drawer header view can be
     * recreated.
     */
    protected View noAdsView;
    /**
     * Loaded from the "keepScreenOn" preference in applyPreferences; this class only stores it.
     */
    public boolean keepScreenOn;

    /**
     * One-based index of the selected workspace, clamped in applyPreferences to the range
     * 1..readWorkspaceCount when a switch view exists.
     */
    protected int workspace;
    /**
     * When true, opening or closing the keyboard drawer in landscape also hides or shows the
     * inputLayout view.
     */
    protected boolean inputLayoutEnabled;

    /**
     * Null is ignored and an IOException from close is swallowed, so callers can use this in
     * finally blocks without another try.
     */
    protected static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.info("BaseActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // If the shared environment was never set up, control goes back to the start activity and
        // this one finishes; the rest of onCreate still runs before the finish takes effect.
        if (!AppEnvironment.initialized) {
            // restart
            Logger2.info("BaseActivity", "Restarting...");
            AppEnvironment.launchStartActivity(this);
            finish();
        }
        AppEnvironment.initDictionary(getResources());

        // Set once for the whole app. The order is the keyboard index order: setupKeyboard selects
        // index 0, the panel layout, first.
        if (AppEnvironment.keyboardLayouts == null) {
            AppEnvironment.keyboardLayouts = new int[]{
                    R.xml.kbd_panels,
                    R.xml.kbd_latin,
                    R.xml.kbd_greek
            };
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // calcService gets the first chance to build the dialog; a null result falls back to the
        // platform default.
        Dialog d = Services.calcService.createDialog(this, id);
        if (d != null)
            return d;
        else
            return super.onCreateDialog(id);
    }

    @Override
    protected void onStart() {
        Logger2.info("BaseActivity", "onStart");
        SharedPreferences prefs = SettingsPrefs.getPrefs(this);

        // load license
        DeviceLicense.loadLicense(prefs);

        applyPreferences(prefs);

        super.onStart();

        Services.analyticsService.onAttach(this);

        // && binds tighter than ||, so this reads (pending and not pro) or forceStartup: the
        // forced flag shows the startup screen even with the pro feature.
        if (AppEnvironment.startupFlag.isPending() && !DeviceLicense.hasProFeature() || BuildFlags.forceStartup) {
            AppEnvironment.startupFlag.show(this);
        }
        // the setup wizard on a first start, until its terms are accepted or it is left
        if (!prefs.contains("acceptedTerms") && !AppEnvironment.setupCancelled) {
            startActivity(new Intent(this, us.evveno.android.setup.SetupActivity.class));
        }
    }

    @Override
    protected void onStop() {
        Logger2.info("BaseActivity", "onStop");

        Services.analyticsService.onDetach(this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;

        // Menu items are inflated first so graphService can adjust or add to them in onCreateMenu.
        getMenuInflater().inflate(R.menu.options, menu);
        Services.graphService.onCreateMenu(menu, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Expects setupDrawer to have run; the same navigationView is used below without a null
        // check.
        boolean drawerOpen =  (drawerLayout != null) && (drawerLayout.isDrawerOpen((android.view.View) navigationView));
        // While the navigation drawer is open, the toolbar hides the no-ads and help entries so
        // they are not shown twice.
        if (drawerOpen) {
            {
                MenuItem item = menu.findItem(R.id.menuNoAds);
                if(item != null) {
                    item.setVisible(false);
                }
            }
            {
                MenuItem item = menu.findItem(R.id.menuHelp);
                if(item != null) {
                    item.setVisible(false);
                }
            }
        }

        noAdsView = navigationView.findViewById(R.id.menuNoAds);
        if (noAdsView != null) {
            // The listener is set again on every menu preparation; it forwards to the same
            // graphService handler the menu item uses and then closes the drawer.
            noAdsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Services.graphService.onMenuOpened(BaseActivity.this, R.id.menuNoAds);
                    drawerLayout.closeDrawer(8388611);
                }
            });

            // Perpetual licences hide the no-ads entry; every other licence state shows it.
            if (DeviceLicense.isPerpetual()) {
                noAdsView.setVisibility(View.GONE);
            } else {
                noAdsView.setVisibility(View.VISIBLE);
            }
        }
        // Both the drawer menu and the toolbar menu pass through the same preparation, so item
        // visibility stays consistent between them.
        Services.graphService.onPrepareMenu(navigationView.getMenu(), this);
        Services.graphService.onPrepareMenu(menu, this);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle must see the item first so the home button opens or closes the drawer
        // instead of reaching graphService.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        int itemId = item.getItemId();
        // graphService handles every known item; anything it declines goes to the superclass
        // through the default branch.
        if (Services.graphService.onMenuOpened(this, itemId)) {
            return true;
        }
        switch(itemId) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onErrorClick(View view) {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass prepares the dialog before calcService fills in its content.
        super.onPrepareDialog(id, dialog);
        Services.calcService.prepareDialog(id, dialog, this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (drawerToggle != null) {
            // Keeps the toggle's icon in step with layout changes, such as rotation.
            drawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Runs after the instance state is restored, so the toggle icon matches whether the
            // drawer was restored open or closed.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onPause() {
        SharedPreferences prefs = SettingsPrefs.getPrefs(this);

        // Saved on every pause so the workspace, drawer and keyboard state survive if the process
        // is killed while in the background.
        savePreferences(prefs);

        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // onPostResume runs after onResume, so setting finishRequested here makes the next
        // onResume of any activity finish it.
        if (AppEnvironment.startupFlag.isSet() || AppEnvironment.premiumFlag.isSet() || AppEnvironment.nookFlag.isSet()) {
            AppEnvironment.finishRequested = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppEnvironment.finishRequested) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the app invitation request
        if (requestCode == 12457) {
            if (resultCode == RESULT_OK) {
                Services.analyticsService.trackEvent(this, "invite", "invite_send", "send");
                // Invitation ids come back from Play services only on RESULT_OK; each is only
                // logged.
                String[] ids = com.google.android.gms.appinvite.AppInviteInvitation.getInvitationIds(resultCode, data);
                for (String id : ids) {
                    Logger2.debug("BaseActivity", "onActivityResult: sent invitation " + id);
                }
            }
        } else {
            // alert services
            Services.calcService.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the navigation drawer first, then the keyboard drawer, and only then leaves
        // the activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen((android.view.View) navigationView)) {
            drawerLayout.closeDrawers();
        } else if (drawerView != null && !drawerView.isClosed()) {
            drawerView.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key closes the navigation drawer and toggles the toolbar overflow
        // menu; it is consumed only when a toolbar exists.
        if (keyCode == KeyEvent.KEYCODE_MENU && toolbar != null) {
            if ((drawerLayout != null) && (drawerLayout.isDrawerOpen((android.view.View) navigationView))) {
                drawerLayout.closeDrawer(8388611);
            }

            if (toolbar.isOverflowMenuShowing()) {
                toolbar.hideOverflowMenu();
            } else {
                toolbar.showOverflowMenu();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* Apply user preferences
     *
     * @param prefs    Shared preferences
     */
    protected void applyPreferences(SharedPreferences prefs) {
        if (keyboardController != null) {
            // Keyboard settings and saved key states load first; loadState also opens or closes
            // the keyboard drawer.
            keyboardController.loadState(this, prefs);
        }

        if (findViewById(R.id.buttonDelete) != null) {
        }

        keepScreenOn = prefs.getBoolean("keepScreenOn", false);

        // Values below 1 become 1. With a switch view the value is also capped, e.g. a stored 5
        // with a count of 3 becomes 3.
        workspace = Math.max(prefs.getInt("workspace", 1), 1);
        if (workspaceSwitchView != null) {
        	int workspaceCount = readWorkspaceCount(prefs);
        	if (workspace > workspaceCount) {
        		workspace = workspaceCount;
        	}
            // The maximum is set before the selection so the selected index is within range.
            workspaceSwitchView.setMaxWorkspaces(workspaceCount);
            workspaceSwitchView.setSelected(workspace);
        }

        // The stored flag defaults to true, so on a first run the navigation drawer opens.
        AppEnvironment.drawerClosed = prefs.getBoolean("openLeftDrawer", true);
        if (AppEnvironment.drawerClosed && drawerLayout != null) {
            drawerLayout.openDrawer(8388611);
        }
    }

    /**
     * Returns 3 unless the license is active and restricted mode is off; then the string
     * preference is parsed, and a missing or non-numeric value falls back to 3.
     */
    public int readWorkspaceCount(SharedPreferences prefs) {
        int result = 3;
        if (DeviceLicense.isLicenseActive() && !AppEnvironment.restrictedMode) {
            try {
                result = Integer.parseInt(prefs.getString("workspaceCount", "3"));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    // save user preferences
    protected void savePreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        // save version
        editor.putInt("version", AppEnvironment.versionCode);

        // save drawer and keyboard state
        editor.putBoolean("openLeftDrawer", AppEnvironment.drawerClosed);

        // Only a positive workspace is written, so an unset field never overwrites the stored
        // selection.
        if (workspace > 0) {
            editor.putInt("workspace", workspace);
        }

        if (keyboardController != null) {
            keyboardController.saveState(this, editor);
        }

        // apply writes in the background, so onPause does not block on disk.
        editor.apply();
    }

    public abstract EntryList<?> getExpression();

    public abstract SequenceEditor getEditorTarget();

    public int getWorkspace() {
        return workspace;
    }

    public WorkspaceSwitchView getWorkspaceSwitchView() {
        return workspaceSwitchView;
    }

    @Override
    public void onReset() {
    }

    public void onDeleteClick() {
    }

    /* Set up delete button
     */
    public void setupDeleteButton() {
        // The delete button is optional in a layout; without it no listeners are set.
        View button = findViewById(R.id.buttonDelete);
        if (button != null) {
            button.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View view) {
                    onDeleteClick();
                }
            });

            // long-click resets calculator
            button.setOnLongClickListener(new android.view.View.OnLongClickListener() {
                public boolean onLongClick(android.view.View view) {
                    // A long press resets instead of deleting; returning true keeps a click from
                    // also firing.
                    onReset();
                    return true;
                }
            });
        }
    }

    public void setupWorkspaceSwitch() {
        // Optional view; without it workspace changes are never reported and applyPreferences
        // skips clamping.
        workspaceSwitchView = (WorkspaceSwitchView) findViewById(R.id.workspaceSwitchView);
        if (workspaceSwitchView != null) {
            workspaceSwitchView.setWorkspaceChangeListener(this);
        }
    }

    /* Set up keyboard on an edit text field
     *
     * @param exprText    Expression text
     */
    public void setupKeyboard(EditText exprText) {
        // Without a kbd_math view no controller is made, and every keyboard field stays null.
        KeyboardView keyboard = (KeyboardView) findViewById(R.id.kbd_math);
        if (keyboard != null) {
            keyboardController = new MathKeyboardController(keyboard, AppEnvironment.keyboardLayouts);
            // Selects keyboard index 0 before attaching, so the first layout is active and its
            // saved row is applied.
            keyboardController.onKeyRelease(0);

            // getEditorTarget is called here, so the subclass must be able to return its editor at
            // this point.
            keyboardController.attach(this, exprText, getEditorTarget());

            drawerView = (DrawerView) findViewById(R.id.drawerView);
            if (drawerView != null) {
                drawerView.setDrawerListener(this);
                // The drawer is passed to the controller so key releases and touches on the field
                // can open it.
                keyboardController.setDrawerView(drawerView);
            }

            KeyboardSwitchView switchView = (KeyboardSwitchView) findViewById(R.id.keyboardSwitchView);
            if (switchView != null) {
                // The switch view sends key-set choices to the controller and the controller
                // highlights the active set in it.
                switchView.setKeyboardActionListener(keyboardController);
                keyboardController.setSwitchView(switchView);
            }
        }
    }

    /* Get keyboard controller
     *
     * @return Keyboard acton listener
     */
    public MathKeyboardController getKeyboardController() {
        return keyboardController;
    }

    public abstract boolean handleIntent(EntryList<?> exprEntityList, Intent intent, Uri data, boolean restore);

    @Override
    public void onWorkspaceSelected(int selectedWorkspace) {
    }

    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Expects drawer_layout and left_drawer in the layout; both are used without null checks.
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        navigationView = (android.support.design.widget.NavigationView) findViewById(R.id.left_drawer);
        navigationView.setNavigationItemSelectedListener(new DrawerItemListener(this, drawerLayout));

        // Opening and closing both rebuild the options menu so onPrepareOptionsMenu can hide items
        // while the drawer is open.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                BaseActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                BaseActivity.this.supportInvalidateOptionsMenu();
                // Opening clears the flag, so after the next save the navigation drawer no longer
                // opens at start; closing does not set it back.
                AppEnvironment.drawerClosed = false;
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    /* {@inheritDoc}
     */
    @Override
    public void onDrawerStateChanged(boolean closed) {
        // Expects setupKeyboard to have created the controller. The enabled state is saved right
        // away under the current orientation's key.
        keyboardController.setKeyboardDisabled(this, closed);

        // In landscape, with the input layout enabled, the input area is hidden while the drawer
        // is closed. When the drawer opens, the area comes back and the system soft keyboard is
        // dismissed.
        if (inputLayoutEnabled &&  getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View inputLayout = findViewById(R.id.inputLayout);
            if (inputLayout != null) {
                inputLayout.setVisibility(closed ? View.GONE : View.VISIBLE);
                if (!closed) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View exprText = findViewById(R.id.exprText);
                    if (exprText != null) {
                        // Opening the keyboard drawer dismisses any system soft keyboard so the
                        // two are not shown at once.
                        imm.hideSoftInputFromWindow(exprText.getWindowToken(), 0);
                    }
                }
            }
        }
    }

    /* {@inheritDoc}
     */
    @Override
    public void onDrawerScrolled(int left, int oldLeft) {
    }

    /**
     * A URI's last path segment takes precedence over the stored "lastActivity" key. Keys starting
     * with "graph" or "table" (e.g. "graph2", "table") open GraphActivity; null, "calc" or any
     * other key opens CalcActivity.
     */
    public static void startLastActivity(SharedPreferences prefs, Context context, Uri data) {
        String lastKey;
        if (data != null) {
            lastKey = data.getLastPathSegment();
        } else {
            lastKey = prefs.getString("lastActivity", "calc");
        }

        Intent intent;
        if (lastKey == null || "calc".equals(lastKey)) {
            intent = new Intent(context, CalcActivity.class);
        } else if (lastKey.startsWith("graph")) {
            intent = new Intent(context, GraphActivity.class);
        } else if (lastKey.startsWith("table")) {
            intent = new Intent(context, GraphActivity.class);
        } else {
            intent = new Intent(context, CalcActivity.class);
        }
        if (data != null) {
            intent.setData(data);
        }
        // CLEAR_TOP brings back an existing instance of the target activity and removes activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Open URI dialog.
     */
    protected void showOpenUriDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // The fragment tag prevents a second dialog if one is already showing, e.g. after a
        // repeated tap.
        OpenUriDialogFragment frag = (OpenUriDialogFragment) fm.findFragmentByTag("open_uri");
        if (frag == null) {
            frag = new OpenUriDialogFragment();
            frag.show(fm, "open_uri");
        }
    }

}
