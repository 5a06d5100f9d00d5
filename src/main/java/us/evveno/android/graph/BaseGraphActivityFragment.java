/*
 * Hosts a graph or table view together with the shared expression editor. It wires the GraphView,
 * an ExpressionList and the GraphEditField presenter that edits that list, then keeps them in step
 * through the fragment lifecycle. onAttach stores the GraphActivity and onViewCreated finds the
 * graph view. onActivityCreated builds the list and presenter, onStart reloads the workspace's
 * history and onPause writes it back. The options menu loads expressions from the library or a
 * text file, shares them as text or a PNG image, and can hide the system bars; subclasses supply
 * the storage keys, title number and ViewMode that steer all of this.
 */
package us.evveno.android.graph;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import us.evveno.android.GraphActivity;
import us.evveno.android.MathKeyboardController;
import us.evveno.android.calc.base.R;
import us.evveno.android.editor.InputHandler;
import us.evveno.android.lib.LibraryMenuItems;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.DeviceLicense;
import us.evveno.android.util.GraphImageExporter;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.Services;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.android.util.ShareContentProvider;
import us.evveno.android.util.TextExportSource;
import us.evveno.android.util.ToastNotifier;

public abstract class BaseGraphActivityFragment extends android.support.v4.app.Fragment implements GraphViewListener {
    /**
     * Set in onAttach; most methods below use it and assume attach has already happened.
     */
    protected GraphActivity activity;
    protected GraphView graphView;
    protected ExpressionList expressions;
    protected GraphEditField presenter;

    private ImageView actionButton;
    private ImageView expandButton;
    /**
     * Whether the system bars are hidden; restored from saved state in onActivityCreated and
     * compared with the window flags whenever focus returns.
     */
    private boolean fullscreen = false;
    /**
     * Mirrors the last value passed to onLoadingChanged; starts true and is forced false for the
     * two 3D modes in initExpandButton.
     */
    private boolean expanded = true;
    private ShareActionProvider textShareAction;
    private ShareActionProvider imageShareAction;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must contain these ids; the graph view gets its progress and error views and
        // dictionary before any expressions reach it.
        graphView = (GraphView) view.findViewById(R.id.graphView);
        graphView.setProgressBar((ProgressBar) view.findViewById(R.id.progressView));
        graphView.setErrorView(view.findViewById(R.id.buttonError));
        graphView.setDictionary(AppEnvironment.dictionary);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onAttach and onViewCreated, so activity and graphView are both set here.
        final EditText editText = activity.getExprText();
        expressions = new ExpressionList();
        presenter = new GraphEditField(expressions, graphView, editText);
        // A licensed device keeps 10 entries and 1000 points, otherwise 5 entries and 10 points;
        // the view's history size copies the presenter's capacity so the two limits agree.
        presenter.setCapacity(DeviceLicense.isLicenseActive() ? 10 : 5);
        graphView.setMaxHistorySize(presenter.getCapacity());
        graphView.setMaxPointsSize(DeviceLicense.isLicenseActive() ? 1000 : 10);
        setHasOptionsMenu(true);
        activity.setupKeyboard(editText);

        initExpandButton();
        initActionButton();

        // Only a true value is ever saved, so a missing key reads back as false.
        if (savedInstanceState != null) {
            fullscreen = savedInstanceState.getBoolean("fullscreen");
        }
    }

    protected void initExpandButton() {
        // Looked up from the root view, so the button may sit outside this fragment's own layout;
        // when it is absent nothing is wired and the icon is never touched.
        expandButton = (ImageView) getView().getRootView().findViewById(R.id.buttonExpand);
        if (expandButton != null) {
            ViewMode mode = getViewMode();
            // table2d hides the button, graph2d starts expanded and graph3d or table3d start
            // collapsed.
            if (mode != ViewMode.table2d) {
                if (mode == ViewMode.graph3d || mode == ViewMode.table3d) {
                    expanded = false;
                }
                expandButton.setVisibility(View.VISIBLE);
                expandButton.setImageState(new int[0], false);
                expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click only asks the graph to switch; expanded itself changes only
                        // when onLoadingChanged is called.
                        graphView.setAnimating(!expanded);
                    }
                });
                // Pushes the starting state to both the graph and the icon so they match before
                // the first click.
                graphView.setAnimating(expanded);
                onLoadingChanged(expanded);
            } else {
                expandButton.setVisibility(View.GONE);
            }
        }
    }

    protected void initActionButton() {
        actionButton = (ImageView) getView().getRootView().findViewById(R.id.buttonAction);

        if (actionButton != null) {
            // Only graph2d shows this button, and it switches the activity to the 2D table; every
            // other mode hides it.
            if (getViewMode() == ViewMode.graph2d) {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.setMode(ViewMode.table2d.name());
                    }
                });
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The fullscreen toggle needs API 19 for immersive mode and an active license; its checked
        // state follows the fullscreen field rather than the item's own state.
        if (Build.VERSION.SDK_INT >= 19 && DeviceLicense.isLicenseActive()) {
            menu.setGroupVisible(R.id.menuActions, true);
            MenuItem item = menu.add(R.id.menuActions, 0, 0, R.string.fullscreen_menu);
            item.setCheckable(true);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public boolean onMenuItemClick(MenuItem item) {
                    if (fullscreen) {
                        setFullscreen(false);
                        item.setChecked(false);
                    } else {
                        setFullscreen(true);
                        item.setChecked(true);
                    }
                    return true;
                }
            });
        }

        MenuItem loadMenu = menu.findItem(R.id.menuLoad);
        loadMenu.setVisible(true);
        // Library entries are filtered by dimension: graph3d and table3d give "3d", graph2d and
        // table2d give "2d".
        String category = getViewMode().name().endsWith("3d") ? "3d" : "2d";
        SubMenu loadSubmenu = loadMenu.getSubMenu();
        loadSubmenu.add(R.string.load_from_library_menu).setOnMenuItemClickListener(
                LibraryMenuItems.createFragmentOpenListener(this, presenter, category)
        );
        loadSubmenu.add(R.string.load_as_text_menu).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Lets the user pick any text/plain document through a chooser; the result
                        // comes back in onActivityResult under request code 123.
                        Intent myIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        myIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        myIntent.setType("text/plain");
                        try {
                            myIntent = Intent.createChooser(myIntent,
                                    getString(R.string.load_as_text_menu));
                            // request code for loading a text file
                            startActivityForResult(myIntent, 123);
                        } catch (ActivityNotFoundException e) {
                            // Reached when no installed app can handle the picker intent.
                            new ToastNotifier(activity, "Not found", 1).runTask();
                        }
                        return true;
                    }
                }
        );

        MenuItem saveMenu = menu.findItem(R.id.menuSave);
        saveMenu.setVisible(true);
        SubMenu saveSubmenu = saveMenu.getSubMenu();
        saveSubmenu.add(R.string.save_to_library_menu).setOnMenuItemClickListener(
                LibraryMenuItems.createSaveListener(getActivity(), expressions, category)
        );

        MenuItem item;
        item = saveSubmenu.add(R.string.save_as_text_menu);
        // Reuses a provider already attached to the item or attaches a new one, so the field holds
        // the provider that actually serves this item.
        textShareAction = (ShareActionProvider) android.support.v4.view.MenuItemCompat.getActionProvider(item);
        if (textShareAction == null) {
            textShareAction = new ShareActionProvider(activity);
            android.support.v4.view.MenuItemCompat.setActionProvider(item, textShareAction);
        }
        // "Text" and "Screen" are the keys under which the export sources are registered with
        // ShareContentProvider.
        setupTextShare("Text", item);

        item = saveSubmenu.add(R.string.save_as_image_menu);
        imageShareAction = (ShareActionProvider) android.support.v4.view.MenuItemCompat.getActionProvider(item);
        if (imageShareAction == null) {
            imageShareAction = new ShareActionProvider(activity);
            android.support.v4.view.MenuItemCompat.setActionProvider(item, imageShareAction);
        }
        setupImageShare("Screen");

        // Lets the graph service add its own entries once the base menu is complete.
        Services.graphService.onCreateMenuFragment(menu, this);
    }

    private void setupTextShare(String target, MenuItem item) {
        if (textShareAction != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);

            String title;
            Activity activity = getActivity();
            // Without an attached activity the title falls back to the subclass's number, so a
            // title number of 2 gives "2.txt".
            if (activity != null) {
                title = activity.getTitle().toString();
            } else {
                title = "" + getTitleNumber();
            }

            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TITLE, title + ".txt");
            intent.putExtra(Intent.EXTRA_SUBJECT, title + ".txt");
            textShareAction.setShareHistoryFileName("share_history_graph_text.xml");
            textShareAction.setShareIntent(intent);
            // The text is added at click time so it reflects the current expressions; returning
            // false leaves the click unconsumed, so the share provider still handles it.
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    intent.putExtra(Intent.EXTRA_TEXT, expressions.getText());
                    return false;
                }
            });

            // The same expressions are also served through the content provider under the target
            // key.
            ShareContentProvider.register(target, new TextExportSource(this.activity, expressions));
        }
    }

    private void setupImageShare(String target) {
        if (imageShareAction != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The stream URI is built from the same key that the image exporter is registered
            // under below, so an app reading that URI receives the rendered graph as PNG.
            intent.putExtra(Intent.EXTRA_STREAM, ShareContentProvider.buildUri(target));
            imageShareAction.setShareHistoryFileName("share_history_graph_screen.xml");
            imageShareAction.setShareIntent(intent);

            ShareContentProvider.register(target, new GraphImageExporter(this.activity, graphView));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled picker or library screen changes nothing.
        if (resultCode == -1) {
            // text file chosen from "load as text"
            if (requestCode == 123) {
                Uri uri = data.getData();
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e("MainActivity", "File not found.");
                    return;
                }
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                FileReader fileReader = new FileReader(fileDescriptor);
                // Reads the whole file in 1024-character chunks until read reports the end; an
                // empty file loads nothing.
                char[] buffer = new char[1024];
                try {
                    StringBuilder builder = new StringBuilder();
                    int len;
                    while ((len = fileReader.read(buffer)) > 0) {
                        builder.append(buffer, 0, len);
                    }
                    if (builder.length() > 0) {
                        String text = builder.toString();
                        // Text starting with a brace is taken as a saved JSON list, anything else
                        // as a single expression for the editor.
                        if (text != null && text.startsWith("{")) {
                            presenter.loadFromJson(text);
                        } else {
                            presenter.setExpression(text);
                        }
                        // The new list is stored for the current workspace first, then the view
                        // and editor are reloaded from that workspace.
                        saveHistory(activity.getWorkspace());
                        loadHistory(activity.getWorkspace());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both closes run whatever happened while reading, and failures while closing
                    // are ignored.
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                    }
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                    }
                }
            } else if (requestCode == 124) {
                // history returned from the library
                String text = data.getStringExtra("history");
                presenter.loadFromJson(text);
                saveHistory(activity.getWorkspace());
                loadHistory(activity.getWorkspace());
            }
        }
    }

    @Override
    public void onItemSelected(int position, String text) {
        // Negative positions mean no selection and are ignored.
        if (position >= 0) {
            presenter.selectEntry(position, text);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // The graph's loading state drives the expand icon: true shows the expanded state, false
        // the plain one.
        expanded = loading;
        int[] state = loading ? new int[]{android.R.attr.state_expanded} : new int[0];
        // The icon is updated only if initExpandButton found the button.
        if (expandButton != null) {
            expandButton.setImageState(state, false);
        }
    }

    @Override
    public void onZoomed(float scale, float offset) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (GraphActivity) activity;
    }

    public void setupGraphView() {
        MathKeyboardController keyboardController = activity.getKeyboardController();
        if (keyboardController != null) {
            // Keyboard keys are routed to the presenter and the keyboard restores its stored
            // state; without a keyboard controller both steps are skipped.
            keyboardController.setKeyActionHandler(presenter);
            keyboardController.loadState(activity, SettingsPrefs.getPrefs(activity));
        }

        graphView.setKeepScreenOn(activity.keepScreenOn);
        // From here on the graph's callbacks for loading, selection, paths and index changes reach
        // this fragment.
        graphView.setGraphViewListener(this);
    }

    public ExpressionList getExpressionList() {
        return expressions;
    }

    public GraphEditField getPresenter() {
        return presenter;
    }

    public LogMessage getErrorInfo() {
        return graphView.getErrorInfo();
    }

    public void disablePresenter() {
        presenter.setMode(false);
    }

    public void refreshGraph() {
        presenter.clearCurrent();
    }

    public void setGraphSize(int width, int height) {
        // Ignored until onViewCreated has found the graph view.
        if (graphView != null) {
            graphView.setRange(width, height);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            View decorView = activity.getWindow().getDecorView();
            // Both listeners are installed each time fullscreen is entered.
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears the fullscreen flag, such as after the user swipes
                    // the bars back in, the fragment leaves fullscreen as well.
                    boolean fullscreen = (visibility &
                            View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                    if (!fullscreen) {
                        setFullscreen(false);
                    }
                }
            });
            decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On regaining focus the stored state adopts whatever the window flags show,
                    // if the two differ.
                    if (hasFocus) {
                        boolean fullscreen = (v.getSystemUiVisibility() &
                                View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
                        if (fullscreen != BaseGraphActivityFragment.this.fullscreen) {
                            setFullscreen(fullscreen);
                        }
                    }
                }
            });
            // Immersive mode hides the status and navigation bars until the user swipes them in,
            // which then clears the flag and fires the visibility listener above.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
            // The activity shows or hides its input area to match the mode.
            activity.updateInputVisibility(true);
        } else {
            activity.updateInputVisibility(false);
        }
        // Stored after the flags are applied; the focus listener and onWindowFocusChanged compare
        // the window flags against this field.
        this.fullscreen = fullscreen;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start rewires input and the graph listener and then reloads the workspace, so what
        // onPause saved comes back here.
        InputHandler expressionInput = activity.getExpressionInput();
        if (expressionInput != null) {
            expressionInput.setDelegate(presenter);
        }

        setupGraphView();
        loadHistory(activity.getWorkspace());
    }

    public void loadHistory(int workspace) {
        SharedPreferences prefs = SettingsPrefs.getPrefsForWorkspace(activity, workspace);
        // View settings come from the workspace's own preferences before the expressions are
        // loaded.
        graphView.refresh();
        graphView.loadPreferences(prefs);

        String key = getDefaultGraphKey();
        // A null graph key means nothing is stored for this view, so it always starts from the
        // default table text.
        if (key != null) {
            GraphActivity.loadGraph(activity, expressions, key, workspace);
            if (expressions.size() == 0) {
                // An empty store falls back to the default text only for workspaces 0 and 1;
                // workspace 3 with nothing saved starts with an empty list.
                if (workspace <= 1) {
                    String defaultGraph = getDefaultTableKey();
                    expressions.setFromText(defaultGraph);
                } else {
                    expressions.setFromText("");
                }
            }
        } else {
            String defaultGraph = getDefaultTableKey();
            expressions.setFromText(defaultGraph);
        }

        // Points the presenter at the edit text and reselects the current entry so the editor
        // shows it.
        EditText editText = activity.getExprText();
        presenter.setEditable(editText.getText());
        presenter.selectEntry(expressions.getCurrentIndex(), presenter.getLastText());
        presenter.notifyChanged();
    }

    /**
     * Key under which the expression list is stored, or null when this view stores none.
     */
    public abstract String getDefaultGraphKey();

    /**
     * Text used to fill the list whenever no stored list applies.
     */
    public abstract String getDefaultTableKey();

    public void saveHistory(int workspace) {
        String title = getDefaultGraphKey();
        // A null key or workspace 0 skips storing the list, but the view's preferences are written
        // in every case.
        if (title != null && workspace > 0) {
            GraphActivity.saveGraph(activity, expressions, title, workspace);
        }

        SharedPreferences prefs = SettingsPrefs.getPrefsForWorkspace(activity, workspace);
        graphView.savePreferences(prefs);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fullscreen) {
            outState.putBoolean("fullscreen", fullscreen);
        }
    }

    @Override
    public void onIndexChanged(int newIndex) {
        presenter.removeEntry(newIndex);
        presenter.notifyChanged();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the stored fullscreen state when the window flags disagree with it; after
        // fullscreen=true was restored from saved state, the flags are set again here.
        if (hasFocus && Build.VERSION.SDK_INT >= 19 && activity != null) {
            View decorView = activity.getWindow().getDecorView();
            if (((decorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) != fullscreen) {
                setFullscreen(fullscreen);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EditText editText = activity.getExprText();
        // Only an enabled edit text takes focus and is reattached to the presenter.
        if (editText.isEnabled()) {
            editText.requestFocus();
            presenter.setEditable(editText.getText());
            presenter.selectEntry(expressions.getCurrentIndex(), presenter.getLastText());
        }
    }

    @Override
    public void onPause() {
        // Every pause writes the list and view settings for the current workspace, which onStart
        // reads back.
        saveHistory(activity.getWorkspace());

        super.onPause();
    }

    @Override
    public void onPathSelected(GraphItem item) {
        // An item with index -1 is new: it gets an id and becomes current. Otherwise the entry
        // with the same id is replaced in place and reselected only if it is the current one; with
        // no match nothing is replaced.
        if (item != null) {
            if (item.getIndex() != -1) {
                List<GraphItem> items = expressions.getItems();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getIndex() == item.getIndex()) {
                        items.set(i, item);
                        if (i == expressions.getCurrentIndex()) {
                            presenter.selectEntry(i, null);
                        }
                        break;
                    }
                }
            } else {
                GraphItem jsonItem = expressions.createItemWithId(item.getLabel(), item);
                expressions.setCurrent(jsonItem);
                presenter.selectEntry(expressions.getCurrentIndex(), null);
            }

        }
        // Observers are notified even when item is null.
        presenter.notifyChanged();
    }

    public abstract int getTitleNumber();

    /**
     * Chooses the menu's library category, which buttons show and the starting expand state.
     */
    public abstract ViewMode getViewMode();

    /**
     * Element type plus dimension; every name is exactly seven characters, which create relies on.
     */
    public enum ViewMode {
        graph2d,
        table2d,
        graph3d,
        table3d;

        public static ViewMode create(String tag2, String defaultTag) {
            ViewMode viewMode;
            // With no default, a seven-character tag is taken as a full name, other tags starting
            // with "table" give table2d and all the rest give graph2d.
            if (defaultTag == null) {
                if (tag2.length() == 7) {
                    // valueOf throws IllegalArgumentException for a seven-character tag that names
                    // no constant.
                    viewMode = valueOf(tag2);
                } else if (tag2.startsWith("table")) {
                    viewMode = ViewMode.table2d;
                } else {
                    viewMode = ViewMode.graph2d;
                }
            } else {
                // A seven-character default wins outright over the tag.
                if (defaultTag.length() == 7) {
                    viewMode = ViewMode.valueOf(defaultTag);
                } else {
                    // Type starts as graph and dimension as 2d; a seven-character tag sets both,
                    // five characters set the type, two the dimension, then a five- or
                    // two-character default overrides that part. Tag "table3d" with default "2d"
                    // gives table2d; tag "3d" with default "table" gives table3d.
                    String elementType = "graph";
                    String dimension = "2d";

                    if (tag2.length() == 7) {
                        elementType = tag2.substring(0, 5);
                        dimension = tag2.substring(5, 7);
                    } else if (tag2.length() == 5) {
                        elementType = tag2;
                    } else if (tag2.length() == 2) {
                        dimension = tag2;
                    }
                    if (defaultTag.length() == 5) {
                        elementType = defaultTag;
                    } else if (defaultTag.length() == 2) {
                        dimension = defaultTag;
                    }
                    viewMode = ViewMode.valueOf(elementType + dimension);
                }
            }
            return viewMode;
        }
    }

}
