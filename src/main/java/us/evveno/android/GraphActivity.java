/*
 * Hosts one of four graph or table fragments, chosen by a ViewMode built from the last saved mode
 * plus an optional mode from the intent's link or extras. loadFragment swaps in a new fragment
 * only when the retained one has a different mode. The fragment's expression list and presenter
 * then act as the model and editor target for the expression input. saveGraph and loadGraph keep
 * an expression list as JSON in a private file, with the workspace number appended to the name for
 * workspaces above 1. loadGraph also acts on a "graph" or "table" link in the intent by calling
 * back into handleIntent. Switching workspaces saves the old workspace's history before loading
 * the new one, and the current mode is kept in preferences as lastGraphMode.
 */
package us.evveno.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;

import us.evveno.android.ads.AdContainer;
import us.evveno.android.ads.AdUtils;
import us.evveno.android.calc.base.R;
import us.evveno.android.editor.CharNormalizeFilter;
import us.evveno.android.editor.EntryList;
import us.evveno.android.editor.InputHandler;
import us.evveno.android.editor.SequenceEditor;
import us.evveno.android.graph.BaseGraphActivityFragment;
import us.evveno.android.graph.ExpressionList;
import us.evveno.android.graph.Graph3DFragment;
import us.evveno.android.graph.GraphFragment;
import us.evveno.android.graph.Table2DFragment;
import us.evveno.android.graph.Table3DFragment;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.ScreenUtils;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;

public class GraphActivity extends BaseActivity {

    private static final String TAG = "GraphActivity";

    private EditText exprText;
    private InputHandler exprInput;
    private BaseGraphActivityFragment.ViewMode graphMode;
    private AdContainer adContainer;
    private BaseGraphActivityFragment graphFragment;

    /**
     * Serialises the list to JSON and writes it as UTF-8 to an app-private file; MODE_PRIVATE
     * replaces any earlier content. JSON and I/O errors are logged, not thrown.
     */
    public static void saveGraph(Context context, ExpressionList expressions,
                                 String graphFileName, int workspace) {
        FileOutputStream fos = null;
        try {
            String json = expressions.toJson();

            // Workspaces 0 and 1 share the base name; with workspace 3, a file named "name"
            // becomes "name3".
            if (workspace > 1)
                graphFileName += workspace;
            fos = context.openFileOutput(graphFileName, Context.MODE_PRIVATE);

            fos.write(json.getBytes("UTF-8"));
            fos.flush();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fos);
        }
    }

    public static void loadGraph(BaseActivity app, ExpressionList expressions,
                                 String graphFileName, int workspace) {
        boolean clearExpression = false;
        FileInputStream fis = null;

        try {
            if (workspace > 1)
                graphFileName += workspace;

            try {
                fis = app.openFileInput(graphFileName);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(fis, "UTF-8"));
                // Only the first line of the file is parsed as JSON.
                String json = reader.readLine();
                expressions.loadJson(json);
            } catch (FileNotFoundException e) {
                // A missing file counts as an empty workspace. The list is emptied, and the flag
                // lets a link fill it directly instead of asking first. Other errors, such as bad
                // JSON, are only logged.
                expressions.getItems().clear();
                clearExpression = true;
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            }
        } finally {
            closeQuietly(fis);
        }

        Intent intent = app.getIntent();
        Uri uri = intent.getData();

        if (uri != null) {
            String uriString = uri.toString();
            Log.i(TAG, uriString);

            String pathSegment = uri.getLastPathSegment();
            // Only links whose last path segment is graph or table are acted on. When saved data
            // was loaded, the user is asked through showOpenUriDialog rather than having that data
            // overwritten.
            if ("graph".equals(pathSegment) || "table".equals(pathSegment)) {
                if (clearExpression)
                    app.handleIntent(expressions, intent, uri, true);
                else
                    app.showOpenUriDialog();
            }
        }

        // Clamps a stale index, so an index of 5 or -1 with three items becomes 0.
        if (expressions.getCurrentIndex() < 0
                || expressions.getCurrentIndex() >= expressions.size())
            expressions.setCurrentIndex(0);
    }

    @Override
    public void onDrawerScrolled(int leftOffset, int topOffset) {
        super.onDrawerScrolled(leftOffset, topOffset);
        // Drawer offsets are passed to the fragment so it can resize the graph.
        graphFragment.setGraphSize(leftOffset, topOffset);
    }

    @Override
    protected void applyPreferences(SharedPreferences settings) {
        super.applyPreferences(settings);
        if (DeviceLicense.isPremium())
            AppEnvironment.initLicense(this);
    }

    public void setMode(String extra) {
        // ViewMode.create combines the current mode's name with the extra. loadFragment then
        // replaces the fragment only if the resulting mode differs.
        graphMode = BaseGraphActivityFragment.ViewMode.create(graphMode.name(), extra);

        loadFragment();
    }

    @Override
    public boolean handleIntent(EntryList<?> expressions, Intent intent,
                                Uri uri, boolean clear) {
        boolean handled = false;

        if (uri != null) {
            String name = uri.getLastPathSegment();
            // The mode name is the path segment joined with the "mode" query parameter. An absent
            // parameter is null, and Java string concatenation turns it into the text "null", so
            // "graph" with no mode becomes "graphnull".
            name += uri.getQueryParameter("mode");
            Log.i(TAG, "newMode: " + name);
            // setMode has to run before the editor is fetched, because the editor is the presenter
            // of whichever fragment is current.
            setMode(name);

            // With clear, the list is reset and its first item, if one remains, is removed before
            // the link's items are added.
            if (clear) {
                expressions.reset(false);
                if (expressions.size() > 0)
                    expressions.removeItem(0, false);
            }

            List<String> opParams = uri.getQueryParameters("g");
            SequenceEditor editor = getEditorTarget();

            // At most capacity items are taken from the "g" parameters, so 8 parameters with a
            // capacity of 5 insert only 5.
            int limit = Math.min(opParams.size(), editor.getCapacity());

            for (int i = 0; i < limit; ++i) {
                String op = opParams.get(i);
                try {
                    // Each "g" value is one JSON item appended at the end. Invalid ones are
                    // skipped, so fewer than limit items may be added.
                    expressions.insertJsonItem(expressions.size(), op);
                } catch (JSONException e) {
                    // Ignore invalid expression
                }
            }

            // Trim to capacity
            editor.setCapped(true);
            // Capping is switched on only around trimToCapacity, then turned off again.
            editor.trimToCapacity();
            editor.setCapped(false);

            // Clear the data in the intent
            intent.setData(null);
            // Clearing the intent's data stops a later loadGraph from applying the same link
            // again. The result is true only if the list ends up non-empty.
            handled = expressions.size() > 0;
        }

        return handled;
    }

    @Override
    public void onWorkspaceSelected(int index) {
        // Selecting the current workspace does nothing, and workspace 0 has no history saved when
        // leaving it.
        if (index != workspace) {
            if (workspace > 0)
                graphFragment.saveHistory(workspace);

            workspace = index;
            graphFragment.loadHistory(workspace);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDrawerStateChanged(boolean closed) {
        super.onDrawerStateChanged(closed);
    }

    @Override
    protected void savePreferences(SharedPreferences settings) {
        super.savePreferences(settings);

        SharedPreferences.Editor editor = settings.edit();
        // lastActivity keeps the first five characters of the mode name, so "graph2d" gives
        // "graph" and "table3d" gives "table".
        editor.putString("lastActivity", graphMode.name().substring(0, 5));
        editor.putString("lastGraphMode", graphMode.name());
        editor.apply();
    }

    /**
     * While justTouched, the toolbar, drawer and input panel are hidden. Otherwise they are shown,
     * except that the input panel stays hidden in landscape when it is enabled and the drawer is
     * closed.
     */
    public void updateInputVisibility(boolean justTouched) {
        View inputLayout;
        boolean show;

        toolbar.setVisibility(justTouched ? View.GONE : View.VISIBLE);

        if (drawerView != null)
            if (justTouched)
                drawerView.hideDrawer();
            else
                drawerView.showDrawer();

        if ((inputLayout = findViewById(R.id.inputLayout)) != null) {
            show = !justTouched;

            // On small screens (like phone) hide the input panel in landscape
            // mode if the drawerView is closed
            if (inputLayoutEnabled
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && drawerView.isClosed())
                show = false;

            inputLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onReset() {
        graphFragment.disablePresenter();
    }

    @Override
    public void onDeleteClick() {
        graphFragment.refreshGraph();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the drawer layout sets up the drawer. Without it, drawerLayout stays null and
        // isTablet returns false.
        if (ScreenUtils.isScreenSupported(this))
            setContentView(R.layout.graph_drawer);
        else
            setContentView(R.layout.graph_content);

        // Get the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        if (ScreenUtils.isScreenSupported(this))
            setupDrawer();

        // Check if a specific mode was selected. A link's screen (its path and mode, as
        // handleIntent reads them) is made at once: handleIntent runs while the fragment loads,
        // when a switch to another fragment is still pending and its editor not made.
        Uri link = getIntent().getData();
        // The link's path plus its mode parameter takes precedence; otherwise the "mode" extra is
        // used. Both fall back to the saved lastGraphMode, or graph2d when none is saved.
        String modeName = link != null ? link.getLastPathSegment() + link.getQueryParameter("mode")
                : getIntent().getStringExtra("mode");
        SharedPreferences settings = SettingsPrefs.getPrefs(this);
        String defaultMode = settings.getString("lastGraphMode", "graph2d");
        graphMode = BaseGraphActivityFragment.ViewMode.create(defaultMode, modeName);

        Configuration config = getResources().getConfiguration();
        // The on-screen input panel is used only without a hardware QWERTY keyboard and on screens
        // that are not large.
        inputLayoutEnabled = config.keyboard != Configuration.KEYBOARD_QWERTY
                && !ScreenUtils.isLargeScreen(this);

        exprText = (EditText) findViewById(R.id.exprText);

        // LengthFilter caps the expression at the licence's sample limit before
        // CharNormalizeFilter runs.
        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(DeviceLicense.getSampleLimit()),
                new CharNormalizeFilter() };

        exprInput = new InputHandler(exprText, filters);

        loadFragment();
        setupDeleteButton();
        setupWorkspaceSwitch();

        adContainer = AdUtils.init(findViewById(R.id.graphLayout));
        adContainer.onCreate();
    }

    @Override
    public void onDestroy() {
        if (adContainer != null)
            adContainer.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onErrorClick(View view) {
        // The error info is stored in the shared calc service before the dialog opens, and the
        // dialog opens only when info exists.
        Services.calcService.errorInfo = graphFragment.getErrorInfo();
        if (Services.calcService.errorInfo != null)
            showDialog(2);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // a link names its screen as it does in onCreate
        Uri link = intent.getData();
        String modeName = link != null ? link.getLastPathSegment() + link.getQueryParameter("mode")
                : intent.getStringExtra("mode");
        // An intent naming no mode is ignored and not kept. Otherwise setIntent makes later
        // getIntent calls, such as the one in loadGraph, see the new link.
        if (modeName != null) {
            setMode(modeName);
            setIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (adContainer != null) {
            AppEnvironment.adState = 1;
            adContainer.onStart();
            adContainer.onResume();
        }
    }

    @Override
    protected void onStop() {
        if (adContainer != null)
            adContainer.onPause();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (graphFragment != null)
            graphFragment.onWindowFocusChanged(hasFocus);
    }

    protected void loadFragment() {
        FragmentManager fm = getSupportFragmentManager();

        // Find the retained fragment on activity restarts
        graphFragment = (BaseGraphActivityFragment) fm
                .findFragmentByTag("graphFragment");

        // Recreate the graphFragment if mode has changed
        if (graphFragment == null
                || graphFragment.getViewMode() != graphMode) {
            // add the fragment
            switch (graphMode) {
                case graph2d:
                    graphFragment = new GraphFragment();
                    break;
                case graph3d:
                    graphFragment = new Graph3DFragment();
                    break;
                case table2d:
                    graphFragment = new Table2DFragment();
                    break;
                case table3d:
                    graphFragment = new Table3DFragment();
                    break;
            }

            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            // Reusing the same tag lets the next loadFragment find this fragment. commit is
            // asynchronous, so the new fragment is not attached yet when this method returns.
            ft.replace(R.id.graphFragment, graphFragment, "graphFragment");
            ft.setTransition(0);
            ft.commit();
        }

        setTitle(graphFragment.getTitleNumber());
    }

    public ExpressionList getGraphModel() {
        return graphFragment.getExpressionList();
    }

    @Override
    public EntryList getExpression() {
        return getGraphModel();
    }

    public boolean isTablet() {
        // Returns true only when a drawer layout exists and its navigation view is open.
        if (drawerLayout == null)
            return false;
        else
            return drawerLayout.isDrawerOpen(navigationView);
    }

    public BaseGraphActivityFragment.ViewMode getMode() {
        return graphMode;
    }

    public InputHandler getExpressionInput() {
        return exprInput;
    }

    @Override
    public SequenceEditor getEditorTarget() {
        // The target follows the current fragment's presenter, so it changes whenever loadFragment
        // swaps the fragment.
        return graphFragment.getPresenter();
    }

    public EditText getExprText() {
        return exprText;
    }

}
