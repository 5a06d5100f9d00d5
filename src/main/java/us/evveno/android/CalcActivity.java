package us.evveno.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;

import us.evveno.android.calc.base.R;
import us.evveno.android.editor.CharNormalizeFilter;
import us.evveno.android.editor.EntryList;
import us.evveno.android.editor.InputHandler;
import us.evveno.android.editor.SequenceEditor;
import us.evveno.android.lib.LibraryMenuItems;
import us.evveno.android.math.Evaluator;
import us.evveno.android.math.HistoryExprList;
import us.evveno.android.math.MathEditor;
import us.evveno.android.math.MathView;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.MathViewExporter;
import us.evveno.android.util.ScreenUtils;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.util.ShareContentProvider;
import us.evveno.graph.DisplayOptions;

/**
 * The calculator: expressions typed on the math keyboard into the input line, each evaluated in
 * the context the lines above it leave and shown with its result in the MathView. Every workspace
 * keeps its own lines and settings.
 */
public class CalcActivity extends BaseActivity {

    private static final String TAG = "CalcActivity";

    private EditText exprText;
    private InputHandler exprInput;
    private MathView mathView;
    private HistoryExprList expressionList;
    private MathEditor mathEditor;

    /**
     * Workspace 1 uses the base file name and higher ones append the number, as the graphs do.
     */
    protected void saveHistory(int workspace) {
        FileOutputStream fos = null;
        try {
            fos = openFileOutput(workspace > 1 ? "calc_history" + workspace : "calc_history", Context.MODE_PRIVATE);
            fos.write(expressionList.toJson().getBytes("UTF-8"));
        } catch (JSONException | IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * A workspace without a file starts with one empty line, which a shared calc link replaces;
     * otherwise the link asks first (OpenUriDialogFragment).
     */
    protected void loadHistory(int workspace) {
        boolean missing = false;
        FileInputStream fis = null;
        try {
            fis = openFileInput(workspace > 1 ? "calc_history" + workspace : "calc_history");
            expressionList.loadJson(new BufferedReader(new InputStreamReader(fis, "UTF-8")).readLine());
        } catch (FileNotFoundException e) {
            expressionList.setFromText("");
            missing = true;
        } catch (JSONException | IOException e) {
            Log.e(TAG, e.getMessage(), e);
            expressionList.setFromText("");
        } finally {
            closeQuietly(fis);
        }
        Uri uri = getIntent().getData();
        if (uri != null && "calc".equals(uri.getLastPathSegment())) {
            if (missing) {
                handleIntent(expressionList, getIntent(), uri, true);
            } else {
                showOpenUriDialog();
            }
        }
        if (expressionList.getCurrentIndex() < 0 || expressionList.getCurrentIndex() >= expressionList.size()) {
            expressionList.setCurrentIndex(expressionList.size() - 1);
        }
        mathEditor.selectEntry(expressionList.getCurrentIndex(), null);
    }

    /**
     * The workspace's settings: how results are written, how many lines are kept, and the
     * evaluator they make.
     */
    protected void loadSettings() {
        DisplayOptions settings = SettingsPrefs.loadSettings(this, workspace);
        mathView.setZoomScale(settings.getScale());
        mathView.setVisualEditing(settings.isVisualEditing());
        mathView.setMathLoader(Evaluator.create(settings));
        mathEditor.setCapacity(settings.getHistorySize());
        mathEditor.setLocked(settings.isVisualEditing());
        mathEditor.setSticky(settings.isMatchParentheses());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calc);

        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        setupDrawer();

        Configuration config = getResources().getConfiguration();
        inputLayoutEnabled = config.keyboard != Configuration.KEYBOARD_QWERTY
                && !ScreenUtils.isLargeScreen(this);

        exprText = (EditText) findViewById(R.id.exprText);
        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(DeviceLicense.getSampleLimit()),
                new CharNormalizeFilter() };
        exprInput = new InputHandler(exprText, filters);

        mathView = (MathView) findViewById(R.id.mathView);
        mathView.setProgressBar((ProgressBar) findViewById(R.id.progressView));
        mathView.setErrorView(findViewById(R.id.buttonError));
        mathView.setDictionary(AppEnvironment.dictionary);

        expressionList = new HistoryExprList();
        mathEditor = new MathEditor(expressionList, exprText, mathView);
        mathEditor.setEditable(exprText.getEditableText());
        exprInput.setDelegate(mathEditor);
        mathView.setMathViewListener(mathEditor);

        setupKeyboard(exprText);
        setupDeleteButton();
        setupWorkspaceSwitch();
        exprText.requestFocus();

        // each start of the calculator counts as a use for the rate-the-app prompt
        if (savedInstanceState == null && RateAppActivity.shouldShowRateDialog(SettingsPrefs.getPrefs(this))) {
            startActivity(new Intent(this, RateAppActivity.class));
        }
    }

    /**
     * Save to and load from the library (LibraryMenuItems): the lines, as an expression of type "e";
     * or share them as an image.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem load = menu.findItem(R.id.menuLoad).setVisible(true);
        load.getSubMenu().add(R.string.load_from_library_menu)
                .setOnMenuItemClickListener(LibraryMenuItems.createOpenListener(this, mathEditor, "e"));
        MenuItem save = menu.findItem(R.id.menuSave).setVisible(true);
        save.getSubMenu().add(R.string.save_to_library_menu)
                .setOnMenuItemClickListener(LibraryMenuItems.createSaveListener(this, expressionList, "e"));
        // the lines as an image (MathViewExporter), shared through ShareContentProvider
        ShareActionProvider imageShare = new ShareActionProvider(this);
        MenuItem image = save.getSubMenu().add(R.string.save_as_image_menu);
        MenuItemCompat.setActionProvider(image, imageShare);
        imageShare.setShareIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, ShareContentProvider.buildUri("Formula")));
        ShareContentProvider.register("Formula", new MathViewExporter(this, mathView));
        // an exporter of its own for each choice, so the image shows the lines on screen then
        image.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ShareContentProvider.register("Formula", new MathViewExporter(CalcActivity.this, mathView));
                return false;
            }
        });
        return true;
    }

    /**
     * Request code 124: the lines chosen in the library, saved at once so that onResume loads them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 124 && resultCode == RESULT_OK) {
            mathEditor.loadFromJson(data.getStringExtra("history"));
            saveHistory(workspace);
        }
    }

    @Override
    protected void applyPreferences(SharedPreferences prefs) {
        super.applyPreferences(prefs);
        // the library as it is now, which the lines' context takes (AppEnvironment.createCalculatorBackend)
        AppEnvironment.initLicense(this);
        loadSettings();
        loadHistory(workspace);
        mathEditor.notifyChanged();
    }

    @Override
    protected void savePreferences(SharedPreferences prefs) {
        super.savePreferences(prefs);
        saveHistory(workspace);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", "calc");
        editor.putFloat("calcZoom", mathView.getZoomScale());
        editor.apply();
    }

    /**
     * The "e" values of a shared calc link become lines, as many as the list keeps.
     */
    @Override
    public boolean handleIntent(EntryList<?> expressions, Intent intent, Uri uri, boolean clear) {
        if (uri == null || !"calc".equals(uri.getLastPathSegment())) {
            return false;
        }
        List<String> values = uri.getQueryParameters("e");
        // without lines the link keeps the empty line to type in
        if (clear) {
            expressions.reset(false);
            if (expressions.size() > 0 && !values.isEmpty()) {
                expressions.removeItem(0, false);
            }
        }
        int limit = Math.min(values.size(), mathEditor.getCapacity());
        for (int i = 0; i < limit; i++) {
            expressions.insertItem(expressions.size(), values.get(i));
        }
        mathEditor.setCapped(true);
        mathEditor.trimToCapacity();
        mathEditor.setCapped(false);
        intent.setData(null);
        return expressions.size() > 0;
    }

    /** A link that reaches the open calculator is read as one that starts it, when it shows. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onWorkspaceSelected(int index) {
        // The outgoing workspace is saved before the new one loads.
        if (index != workspace) {
            if (workspace > 0) {
                saveHistory(workspace);
            }
            workspace = index;
            loadSettings();
            loadHistory(workspace);
            mathEditor.notifyChanged();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDrawerScrolled(int left, int oldLeft) {
        mathView.setDrawerScroll(left, oldLeft);
    }

    @Override
    public void onErrorClick(View view) {
        Services.calcService.errorInfo = mathView.getErrorInfo();
        if (Services.calcService.errorInfo != null) {
            showDialog(2);
        }
    }

    /** The delete button clears the line being edited. */
    @Override
    public void onDeleteClick() {
        mathEditor.clearCurrent();
    }

    /** A long press on delete, or Reset in the error dialog, clears every line; undo brings them back. */
    @Override
    public void onReset() {
        mathEditor.setMode(true);
    }

    public HistoryExprList getExpressionList() {
        return expressionList;
    }

    @Override
    public EntryList<?> getExpression() {
        return expressionList;
    }

    @Override
    public SequenceEditor getEditorTarget() {
        return mathEditor;
    }
}
