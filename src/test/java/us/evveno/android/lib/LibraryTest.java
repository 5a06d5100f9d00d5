/*
 * End-to-end Robolectric tests of the library of constants, functions and expressions. They open
 * its screens from the calculator's drawer and toolbar menus, fill in and save the editor, and
 * check the results through direct content-provider queries and through what the calculator and
 * graph table show. The static helpers chain together: calc starts the launcher, drawer and next
 * follow started intents into the next activity, and define combines add, text and save. Saves,
 * evaluations and list loads finish asynchronously, so the checks go through waitFor, which idles
 * the main looper. The static library cache is cleared before each test.
 */
package us.evveno.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import us.evveno.android.CalcActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.SmallScreensTest;
import us.evveno.android.calc.base.R;
import us.evveno.android.graph.Table2DView;
import us.evveno.android.math.ExprItem;
import us.evveno.android.util.AppEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /**
     * This resolver is shared by count and id to read the provider directly, without going through
     * any screen.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void freshLibraryCache() {
        // the cache is static and watches the content resolver of the test that made it
        AppEnvironment.libraryCache = null;
    }

    /**
     * This polls up to 400 times, idling the main looper and then sleeping 25 ms, so it waits at
     * most about 10 s. Work posted to the main looper runs only when the test idles it. A final
     * idle and assert means a condition met on the last pass still succeeds, and a timeout fails
     * instead of hanging.
     */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }

    /**
     * When no started intent names the type, the queue runs out and the null intent throws a
     * NullPointerException. The activity is built from the matched intent so that its extras reach
     * it.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // the first start also opens the setup wizard
        while (!type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * The launcher activity is made visible as well as set up, so its views are attached and get
     * sizes.
     */
    static CalcActivity calc() {
        return Robolectric.buildActivity(CalcActivity.class).setup().visible().get();
    }

    /** The launcher activity's drawer item, and the library screen it starts. */
    static LibraryActivity drawer(CalcActivity calc, int item) {
        ((NavigationView) calc.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(item, 0);
        // Picking the drawer item starts the library screen, and next follows that start.
        return next(calc, LibraryActivity.class);
    }

    /**
     * Idles first so that pending menu work has run before the toolbar's menu is read. The item is
     * matched on its displayed title.
     */
    static MenuItem menuItem(Activity activity, int title) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /**
     * performItemAction runs the item as a click would; the idle afterwards lets the work it posts
     * run.
     */
    static void menu(Activity activity, int title) {
        MenuItem item = menuItem(activity, title);
        ((MenuBuilder) ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu()).performItemAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An item of the Load or Save submenu of the calculator. */
    static void subMenu(Activity activity, int id, int title) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu();
        MenuItem item = menu.findItem(id).getSubMenu().getItem(0);
        assertEquals(activity.getString(title), item.getTitle().toString());
        ((MenuBuilder) menu).performItemAction(item, 0);
    }

    static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Save in an editor, and wait for the toast that tells how it went. */
    static void save(Activity details, String toast) throws InterruptedException {
        // Clearing the recorded toasts first stops an older toast with the same text from
        // satisfying the wait.
        ShadowToast.reset();
        menu(details, R.string.save_button);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The pager is switched to the group's tab before the add button is pressed; callers pass 0
     * for constants and 1 for functions.
     */
    static LibraryDetailsActivity add(LibraryActivity library, int group) {
        ((ViewPager) library.findViewById(R.id.libraryPager)).setCurrentItem(group);
        shadowOf(Looper.getMainLooper()).idle();
        library.findViewById(R.id.add).performClick();
        return next(library, LibraryDetailsActivity.class);
    }

    /** Adds a constant (group 0), or a function of its parameters (group 1), and saves it. */
    static LibraryDetailsActivity define(LibraryActivity library, int group, String name, String parameters, String expression)
            throws InterruptedException {
        LibraryDetailsActivity details = add(library, group);
        text(details, R.id.libName, name);
        // Constants pass null and leave the parameters field untouched.
        if (parameters != null) {
            text(details, R.id.libParameters, parameters);
        }
        text(details, R.id.libExpression, expression);
        save(details, "Saved");
        return details;
    }

    /**
     * The idle lets the work queued by the keyboard input run.
     */
    static void type(CalcActivity calc, String line) {
        calc.getKeyboardController().onText(line, line.length(), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The result is MathML display text. Callers wrap it in String.valueOf, so a line not yet
     * evaluated reads as "null" instead of throwing.
     */
    static String shown(CalcActivity calc, int line) {
        return ((ExprItem) calc.getExpressionList().getItem(line)).getDisplayText();
    }

    /**
     * Counts the rows matching the where clause, asking only for _id; the cursor is closed by the
     * try.
     */
    int count(Uri uri, String where) {
        try (Cursor c = resolver.query(uri, new String[] {"_id"}, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void constantAndFunctionServeTheCalculatorAndGraph() throws Exception {
        CalcActivity calc = calc();
        LibraryActivity library = drawer(calc, R.id.menuConstants);
        LibraryDetailsActivity details = define(library, 0, "g", null, "9.81");

        details = define(library, 1, "f", "x", "x^2+1");
        // The saved function is checked in the provider itself, with all three fields matching.
        assertEquals(1, count(LibraryContract.FunctionsContract.getFunctionsUri(), "name = 'f' and params = 'x' and expression = 'x^2+1'"));

        menu(details, R.string.test_button);
        text(details, R.id.libArgValue, "3");
        LibraryFunctionFragment2 test = (LibraryFunctionFragment2) details.getSupportFragmentManager().findFragmentByTag("test");
        // The test fragment evaluates f(3) = 3^2+1 = 10.
        waitFor(() -> String.valueOf(((ExprItem) test.expression.getItem(0)).getDisplayText()).contains("<mn>10</mn>"));

        type(calc, "f(3)+g");
        // f(3)+g is 10 + 9.81 = 19.81, so both the function and the constant reach the calculator.
        waitFor(() -> String.valueOf(shown(calc, 0)).contains("<mn>19.81</mn>"));

        // the graph screen's table lists f(x) beside x
        ((NavigationView) calc.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.menuTable, 0);
        GraphActivity graph = next(calc, GraphActivity.class);
        // Delete clears the graph's entry before f(x) is typed. The first table row is x = 0,
        // which gives f(0) = 1, after the header row.
        graph.findViewById(R.id.buttonDelete).performClick();
        graph.getKeyboardController().onText("f(x)", 4, false);
        Table2DView table = graph.findViewById(R.id.graphView);
        waitFor(() -> csv(table, graph).equals("\"var\",\"f(x)\"\n0.0,1.0\n"));
    }

    /** A start that opens the calculator sees the saved library, and a constant added since. */
    @Test
    public void theCalculatorSeesTheLibraryFromAStartAndAfterAnAddition() throws Exception {
        LibraryActivity library = drawer(calc(), R.id.menuConstants);
        define(library, 0, "k", null, "3");
        define(library, 1, "g", "x", "2x+1");

        // a new process, which opens no library screen
        AppEnvironment.libraryCache = null;
        // Clearing the cache again makes the calculator load the library from the provider, not
        // from state left by the definitions above.
        ActivityController<? extends Activity> open = SmallScreensTest.start(null);
        CalcActivity calc = (CalcActivity) open.get();
        type(calc, "k·2");
        calc.getKeyboardController().onKey('\n', "=");
        type(calc, "g(k)+1");
        waitFor(() -> String.valueOf(shown(calc, 0)).contains("<mn>6</mn>") && String.valueOf(shown(calc, 1)).contains("<mn>8</mn>"));

        library = drawer(calc, R.id.menuConstants);
        open.pause().stop();
        define(library, 0, "n", null, "4");
        open.restart().resume();
        calc.getKeyboardController().onKey('\n', "=");
        type(calc, "n+1");
        waitFor(() -> String.valueOf(shown(calc, 2)).contains("<mn>5</mn>"));
    }

    @Test
    public void calculatorLinesSaveToTheLibraryAndLoadBack() throws Exception {
        CalcActivity calc = calc();
        type(calc, "2+3");
        subMenu(calc, R.id.menuSave, R.string.save_to_library_menu);
        LibraryActivity library = next(calc, LibraryActivity.class);
        library.findViewById(R.id.add).performClick();
        LibraryDetailsActivity details = next(library, LibraryDetailsActivity.class);
        // the editor's preview shows the lines it saves, in the colour of math text
        View preview = details.findViewById(R.id.mathView);
        // createBitmap refuses a zero size, so the preview must already be laid out. The check
        // passes if any pixel has exactly the math colour.
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(pixel -> pixel == details.getColor(R.color.mathColor)));
        text(details, R.id.libName, "sum");
        save(details, "Saved");

        calc.getKeyboardController().onKey('\n', "=");
        type(calc, "7·6");

        subMenu(calc, R.id.menuLoad, R.string.load_from_library_menu);
        // Load starts the library for a result, so the request is taken from that queue and the
        // library is built from it.
        Intent request = shadowOf(calc).getNextStartedActivityForResult().intent;
        library = Robolectric.buildActivity(LibraryActivity.class, request).setup().visible().get();
        ListView list = library.findViewById(android.R.id.list);
        // The wait is for exactly one data row, not counting header and footer views.
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The library's result is handed back to the calculator by hand. The loaded entry replaces
        // both current lines, leaving one line labelled "2+3".
        shadowOf(calc).receiveResult(request, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        assertEquals(1, calc.getExpressionList().size());
        assertEquals("2+3", ((ExprItem) calc.getExpressionList().getItem(0)).getLabel());
    }

    @Test
    public void anItemIsEditedAndDeleted() throws Exception {
        LibraryActivity library = drawer(calc(), R.id.menuConstants);
        define(library, 0, "k", null, "2");

        long id = id(LibraryContract.ConstantsContract.getConstantsUri(), "name = 'k'");
        ListView list = library.findViewById(android.R.id.list);
        // The list loads asynchronously, so the test waits until the saved row's id shows up at
        // some position.
        waitFor(() -> position(list, id) >= 0);
        list.performItemClick(null, position(list, id), id);
        LibraryDetailsActivity details = next(library, LibraryDetailsActivity.class);
        EditText expression = details.findViewById(R.id.libExpression);
        // The editor fills its fields asynchronously, so the edit waits until the stored "2" is
        // shown.
        waitFor(() -> expression.getText().toString().equals("2"));
        expression.setText("3");
        save(details, "Saved");
        assertEquals(1, count(LibraryContract.ConstantsContract.getConstantsUri(), "name = 'k' and expression = '3'"));

        ShadowToast.reset();
        menu(details, R.string.delete_button);
        waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // After Delete the row is gone from the provider and the editor is finishing.
        assertEquals(0, count(LibraryContract.ConstantsContract.getConstantsUri(), "name = 'k'"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void emptyUsedAndBadNamesAreRefused() throws Exception {
        LibraryActivity library = drawer(calc(), R.id.menuFunctions);
        LibraryDetailsActivity details = add(library, 1);
        EditText name = details.findViewById(R.id.libName);
        text(details, R.id.libExpression, "2x");
        // With an empty name, the save is refused with a toast and the field shows an error.
        save(details, "Not saved");
        assertEquals("A name is required", String.valueOf(name.getError()));
        // the name field lets letters only through
        name.setText("h2");
        // Setting "h2" leaves "h", so the filter drops the digit.
        assertEquals("h", name.getText().toString());
        save(details, "Saved");

        details = add(library, 1);
        EditText used = details.findViewById(R.id.libName);
        used.setText("h");
        text(details, R.id.libExpression, "3x");
        menu(details, R.string.save_button);
        // The duplicate-name error arrives asynchronously, and only the first "h" row is stored.
        waitFor(() -> "The name is already in use".equals(String.valueOf(used.getError())));
        assertEquals(1, count(LibraryContract.FunctionsContract.getFunctionsUri(), "name = 'h'"));
    }

    @Test
    public void libraryIsSharedAsTextAndItsFileImportsIntoAnEmptyLibrary() throws Exception {
        // an app that takes shared text, as the share menu offers it
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "org.example.notes";
        target.activityInfo.name = "org.example.notes.Save";
        target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.notes";
        // Registering a receiver for plain-text ACTION_SEND lets the share submenu list a target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        LibraryActivity library = drawer(calc(), R.id.menuConstants);
        define(library, 0, "g", null, "9.81");

        menu(library, R.string.share_action);
        MenuItem share = menuItem(library, R.string.share_action);
        ((MenuBuilder) ((Toolbar) library.findViewById(R.id.app_toolbar)).getMenu()).performItemAction(share.getSubMenu().getItem(0), 0);
        Intent shared = shadowOf(library).getNextStartedActivity();
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the constant's expression field.
        assertTrue(text, text.contains("\"expression\": \"9.81\""));

        // the shared file, saved by that app (Robolectric's pipe reads empty until its writer is
        // done, so the provider's writer runs at once)
        File file = new File(library.getCacheDir(), "Library.txt");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream in = resolver.openInputStream((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM));
                FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } finally {
            // The default executor is restored even if reading fails, so later code does not run
            // its tasks inline.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }

        // Every constant is deleted so that the import starts from an empty library.
        resolver.delete(LibraryContract.ConstantsContract.getConstantsUri(), null, null);
        menu(library, R.string.import_library_menu);
        Intent request = shadowOf(library).getNextStartedActivityForResult().intent;
        // The import request is answered with the saved file's URI.
        shadowOf(library).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> count(LibraryContract.ConstantsContract.getConstantsUri(), "name = 'g' and expression = '9.81'") == 1);
    }

    @Test
    public void textImportTakesDefinitionsWithValidNames() throws Exception {
        // The text holds a header, a comment line and five entries. def 1a and def f2 are refused
        // because their names hold digits, leaving 3 imports: g with subscript n, f(x,y), and the
        // expression "area" of type e.
        String text = "## Library\n# Standard gravity\ndef g_n=9.80665\ndef f(x,y) {\nx+y\n}\n"
                + "exp<e> \"area\" {\n2·3\n}\ndef 1a=2\ndef f2(x) {\nx\n}\n";
        // importEntries is called directly with a context, so the task is built with nulls.
        LibraryImportTask task = new LibraryImportTask(null, null);
        assertEquals(3, task.importEntries(RuntimeEnvironment.getApplication(), new BufferedReader(new StringReader(text))));
        assertEquals(1, count(LibraryContract.ConstantsContract.getConstantsUri(),
                "name = 'g' and subscript = 'n' and expression = '9.80665'"));
        assertEquals(1, count(LibraryContract.FunctionsContract.getFunctionsUri(), "name = 'f' and params = 'x,y'"));
        assertEquals(1, count(LibraryContract.ExpressionsContract.getExpressionsUri(), "name = 'area' and type = 'e'"));
    }

    @Test
    public void validatorRules() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        EditText name = new EditText(context);
        NameValidator letters = new NameValidator(name, 5, NameValidator.RESERVED_NAMES);
        // A "null" message marks the only valid case, because String.valueOf turns a missing error
        // into "null". "abcdef" is over the limit of 5, and "x" is refused by the reserved names.
        String[][] cases = {{"", "A name is required"}, {"abcdef", "The name is too long"},
                {"x", "Invalid value"}, {"a1", "Invalid character"}, {"ab", "null"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            assertEquals(c[1].equals("null"), letters.isValid());
            assertEquals(c[0], c[1], String.valueOf(name.getError()));
        }
        EditText expressionName = new EditText(context);
        // This validator, built with 20 and true, takes "a_1" but refuses "a-1".
        NameValidator digits = new NameValidator(expressionName, 20, true);
        expressionName.setText("a_1");
        assertTrue(digits.isValid());
        expressionName.setText("a-1");
        assertFalse(digits.isValid());

        EditText min = new EditText(context), max = new EditText(context);
        RangeValidator range = new RangeValidator(min, max);
        java.util.List<Boolean> flips = new java.util.ArrayList<>();
        range.setValidityListener(flips::add);
        min.setText("1");
        max.setText("1");
        assertEquals("The maximum must be greater than the minimum", String.valueOf(max.getError()));
        max.setText("2");
        min.setText("");
        assertEquals("A minimum is required", String.valueOf(min.getError()));
        // Four edits give three entries: invalid while the maximum is missing or equal to the
        // minimum, valid at 1 to 2, and invalid again when the minimum is cleared.
        assertEquals(java.util.Arrays.asList(false, true, false), flips);

        EditText params = new EditText(context);
        ExpressionListValidator list = new ExpressionListValidator(params);
        params.setText("x, y");
        // The space after the comma is removed as the text is set.
        assertEquals("x,y", params.getText().toString());
        // a second parameter is typed after its comma
        params.setText("x,");
        assertEquals("x,", params.getText().toString());
        params.setText("x,x");
        assertFalse(list.isValid());
        assertEquals("Duplicate parameter", String.valueOf(params.getError()));
        params.setText("2");
        assertEquals("Invalid parameter", String.valueOf(params.getError()));
        // The static check refuses a list in which any parameter is a number.
        assertFalse(ExpressionListValidator.isValidList("x,2"));
    }

    /** The first row of the table, once the table has loaded. */
    static String csv(Table2DView table, GraphActivity graph) {
        try {
            // A NullPointerException while the table is still loading counts as empty, so waitFor
            // keeps polling.
            return table.exportCsv(graph.getGraphModel(), 0, 1);
        } catch (NullPointerException loading) {
            return "";
        }
    }

    long id(Uri uri, String where) {
        try (Cursor c = resolver.query(uri, new String[] {"_id"}, where, null, null)) {
            // The test fails if no row matches; otherwise the first row's _id is returned.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Returns the row showing that id, or -1 while the list has not yet shown it.
     */
    static int position(ListView list, long id) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        return -1;
    }
}
