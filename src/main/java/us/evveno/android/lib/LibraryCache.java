/*
 * Keeps one in-memory calculation library built in the background from the constants and functions
 * tables of the library content provider. A content observer marks the cached copy dirty whenever
 * either table changes. reload() then starts a fresh LoadTask, tagged with a new load id. When the
 * task finishes, it publishes its result only if its tag is still the current one. getLibrary()
 * blocks for a bounded time until a result or an error has been published, so reload() has to run
 * before it for the wait to end early.
 */
package us.evveno.android.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Expression;
import us.evveno.a.function.MatrixVariable;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.android.common.R;
import us.evveno.android.concurrent.BoundedCache;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.Logger2;
import us.evveno.android.util.SettingsPrefs;
import us.evveno.context.ChildContext;
import us.evveno.context.ExecutorContext;
import us.evveno.context.FunctionCall;
import us.evveno.graph.DisplayOptions;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathService;

public class LibraryCache {

    public static final String[] expressionColumns = {
        LibraryContract.ExpressionsContract._ID,
        "name",
        "subscript",
        "expression"
    };

    public static final String[] functionColumns = {
            LibraryContract.ConstantsContract._ID,
            "name",
            "params",
            "expression"
    };

    /**
     * Counter for load requests; each reload bumps it, and a finishing task publishes only if its
     * own copy still matches, so results from superseded loads are dropped.
     */
    int loadId;
    CalcContext library;
    LogMessage loadError;
    /**
     * Starts true so that the first reload always loads, even before the observer has fired.
     */
    boolean dirty = true;

    BoundedCache executor = new BoundedCache(20000, true);
    /**
     * A null handler means onChange runs on whatever thread the platform dispatches on; it only
     * flips the flag, and the rebuild waits until the next reload.
     */
    ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            dirty = true;
        }
    };

    /**
     * Static, so the bundled-library check runs at most once per process, not once per
     * LibraryCache instance.
     */
    private static boolean loaded = false;

    public LibraryCache(Context context) {
        ContentResolver cr = context.getContentResolver();
        // The second argument (true) also watches descendant URIs, so edits to single rows such as
        // a status toggle mark the cache dirty too.
        cr.registerContentObserver(LibraryContract.ConstantsContract.getConstantsUri(), true, observer);
        cr.registerContentObserver(LibraryContract.FunctionsContract.getFunctionsUri(), true, observer);
    }

    /**
     * Waits on this monitor, which LoadTask wakes with notifyAll, for at most ten one-second
     * waits. Returns null if interrupted, and an empty CalcContext if nothing was published in
     * time or the load failed.
     */
    public synchronized CalcContext getLibrary() {
        for (int i = 0; library == null && loadError == null && i < 10; i++) {
            try {
                wait(1000L);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return library == null ? new CalcContext() : library;
    }

    public void reload(Context context) {
        synchronized (this) {
            // Does nothing while a clean library is present, so repeated calls are cheap.
            if (dirty || library == null) {
                // Clears the published state so getLibrary callers block until this new load
                // reports.
                library = null;
                loadError = null;
                dirty = false;
                int tag = ++loadId;
                executor.execute(new LoadTask(tag, context));
            }
        }
    }

    /**
     * Builds a new ExecutorContext off the main thread, then hands it back to the outer cache
     * under its monitor.
     */
    private final class LoadTask extends AsyncTask<Void,Void,CalcContext> {

        /**
         * Shadows the outer loadId and library on purpose: these hold this task's own tag and its
         * private context until publication.
         */
        int loadId;
        Context context;
        CalcContext library;
        LogMessage error;

        public LoadTask(int loadId, Context context) {
            this.loadId = loadId;
            this.context = context;
            this.library = new ExecutorContext();
        }

        @Override
        protected CalcContext doInBackground(Void... params) {
            long time = System.currentTimeMillis();
            try {
                // Imports the raw bundled library into the provider only when the stored
                // libraryVersion is below 1, then records version 1 so later starts skip the
                // import.
                if (!loaded) {
                    SharedPreferences prefs = SettingsPrefs.getPrefs(context);
                    int ver = prefs.getInt("libraryVersion", 0);
                    if (ver < 1) {
                        importBundledLibrary();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("libraryVersion", 1);
                        editor.apply();
                    }
                    loaded = true;
                }

                ContentResolver cr = context.getContentResolver();
                // Constants must come first, because the function pass and resolveValues below run
                // against a library that already holds the variables.
                loadExpressions(cr);
                loadFunctions(cr);
                for (FunctionCall func: library.functions())
                    func.resolveValues(library);
            } catch (Exception e) {
                e.printStackTrace();
                this.error = new LogMessage(null, e);
            } catch (StackOverflowError e) {
                e.printStackTrace();
                this.error = new LogMessage(null, e);
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
                this.error = new LogMessage(null, e);
            }
            Logger2.info("Library", "Loaded in "+(System.currentTimeMillis()-time)+" ms");

            // A load that finishes after a newer reload has a stale tag and changes nothing, but
            // waiting callers are only woken by the current task.
            if (!isCancelled()) {
                synchronized (LibraryCache.this) {
                    if (loadId == LibraryCache.this.loadId) {
                        LibraryCache.this.library = library;
                        LibraryCache.this.loadError = error;
                        LibraryCache.this.notifyAll();
                    }
                }
            } else {
                // A cancelled task discards its partial context and reports a timeout error, so
                // getLibrary stops waiting and returns an empty context.
                library.markDone();
                synchronized (LibraryCache.this) {
                    if (loadId == LibraryCache.this.loadId) {
                        LibraryCache.this.library = null;
                        LibraryCache.this.loadError = new LogMessage("Library load timeout");
                        LibraryCache.this.notifyAll();
                    }
                }
            }
            return library;
        }

        protected void importBundledLibrary()
                throws IOException, JSONException {
            // Existing rows are replaced by bundled entries with the same identity, and the reader
            // is closed even if the import fails.
            LibraryImportTask task = new LibraryImportTask(null, null);
            InputStream in = context.getResources().openRawResource(R.raw.library);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                task.setReplaceExisting(true);
                int count = task.importEntries(context, reader);
                Logger2.info("Library", "Imported "+count+" entries");
            } finally {
                reader.close();
            }
        }

        protected void loadExpressions(ContentResolver cr)
                throws CalcException {
            // Only rows with status 0 are loaded; the list screen's switch writes 0 when an entry
            // is enabled and 1 when it is disabled.
            String[] selArgs = {Integer.toString(0)};
            // Reads the constants table using the expression column set, which pairs a name and
            // optional subscript with the expression text.
            Cursor cur = cr.query(LibraryContract.ConstantsContract.getConstantsUri(),
                    expressionColumns, "status = ?",
                    selArgs, null);
            try {
                int indexName = cur.getColumnIndex("name");
                int indexSubscript = cur.getColumnIndex("subscript");
                int indexExpr = cur.getColumnIndex("expression");
                List<Variable> variables = new ArrayList<>();
                List<String> exprs = new ArrayList<>();

                // First pass: declares every variable with no value in a child context, so that in
                // the second pass a constant may refer to another one no matter which row comes
                // first.
                ChildContext children = new ChildContext(library);
                Parser parser = new Parser(children);
                while (cur.moveToNext() && !isCancelled()) {
                    String name = cur.getString(indexName);
                    String subsText = cur.getString(indexSubscript);
                    String expr = cur.getString(indexExpr);
                    // Rows with an empty name or expression are skipped silently rather than
                    // failing the whole load.
                    if (name.length() == 0 || expr.length() == 0)
                        continue;

                    Node subs;
                    if (subsText.length() > 0)
                        subs = parser.parse(subsText);
                    else
                        subs = null;
                    Variable var = new Variable(name, subs);
                    children.setVariable(var, null);
                    variables.add(var);
                    exprs.add(expr);
                }
                // A new parser is built after all declarations are in place, so it parses against
                // the full set of names.
                parser = new Parser(children);
                for (int i = 0; i < variables.size(); i++) {
                    Variable var = variables.get(i);
                    Node val = parser.parse(exprs.get(i));
                    // The parsed node's type selects the wrapper: a scalar Expression becomes a
                    // ConstantDefinition, a matrix expression a MatrixVariable, and anything else
                    // keeps the plain Variable.
                    if (val instanceof Expression) {
                        var = new ConstantDefinition(var);
                    } else if (val instanceof us.evveno.a.function.Expression) {
                        var = new MatrixVariable(var);
                    }
                    library.setVariable(var, val);
                }
            } finally {
                cur.close();
            }
        }

        protected void loadFunctions(ContentResolver cr) {
            String[] selArgs = {Integer.toString(0)};
            Cursor cur = cr.query(LibraryContract.FunctionsContract.getFunctionsUri(),
                    functionColumns, "status = ?",
                    selArgs, null);
            try {
                int indexName = cur.getColumnIndex("name");
                int indexParams = cur.getColumnIndex("params");
                int indexExpr = cur.getColumnIndex("expression");

                MathService service = new MathService(new DisplayOptions());
                // Stops early when the task is cancelled, leaving the functions added so far.
                while (cur.moveToNext() && !isCancelled()) {
                    String name = cur.getString(indexName);
                    String params = cur.getString(indexParams);
                    String expr = cur.getString(indexExpr);
                    if (name.length() == 0 || expr.length() == 0)
                        continue;

                    // MathService turns the name, parameter text and body into a callable function
                    // with default display options.
                    FunctionCall func = service.buildFunction(name, params, expr);
                    library.addFunction(func);
                }
            } finally {
                cur.close();
            }
        }
    }
}
