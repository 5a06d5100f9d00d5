package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.evveno.android.CalcActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.SmallScreensTest;
import us.evveno.android.calc.base.R;
import us.evveno.graph.Vertex3D;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTablesTest {

    /** Runs the main looper until the background loads have given what cond waits for. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cond.getAsBoolean());
    }

    /** Picks the launcher activity's drawer item and starts the graph screen it asks for. */
    static GraphActivity openFromDrawer(int itemId) {
        Activity calc = Robolectric.buildActivity(CalcActivity.class).setup().visible().get();
        NavigationView nav = calc.findViewById(R.id.left_drawer);
        nav.getMenu().performIdentifierAction(itemId, 0);
        Intent intent = shadowOf(calc).getNextStartedActivity();
        return Robolectric.buildActivity(GraphActivity.class, intent).setup().visible().get();
    }

    static void clickMenu(GraphActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears the entry with the delete button, then types text on the math keyboard. */
    static void retype(GraphActivity activity, String text) {
        activity.findViewById(R.id.buttonDelete).performClick();
        activity.getKeyboardController().onText(text, text.length(), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <V extends View> V view(GraphActivity activity, int id) {
        return activity.findViewById(id);
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static GraphItemsLayout.Item legendItem(LegendView legend) {
        return ((LegendItemView) legend.getChildAt(0).findViewById(R.id.item)).getItem();
    }

    /** Two fingers that start 400 px apart on the view and close in to each span given. */
    static void pinch(View view, float... spans) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        long t = SystemClock.uptimeMillis();
        at[0].x = at[1].x = 300;
        at[0].y = 300;
        at[1].y = 700;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        for (float span : spans) {
            at[1].y = 300 + span;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | 1 << 8, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The menu shows Load and Save once each, with their items. */
    static void loadAndSaveShowOnce(GraphActivity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] {R.id.menuLoad, R.id.menuSave}) {
            int shown = 0;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == id && menu.getItem(i).isVisible()) {
                    shown++;
                    assertTrue(menu.getItem(i).getSubMenu().size() > 0);
                }
            }
            assertEquals(1, shown);
        }
    }

    /** Saves the table as CSV through the save menu's dialog and reads the file back. */
    static List<String> exportCsv(GraphActivity activity, String rows) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "table.csv");
        file.delete();
        Menu menu = shadowOf(activity).getOptionsMenu();
        ((MenuItemImpl) menu.findItem(R.id.menuSave).getSubMenu().getItem(2)).invoke();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) dialog.findViewById(R.id.stepValue)).getText().toString());
        ((TextView) dialog.findViewById(R.id.rowsValue)).setText(rows);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> file.length() > 0);
        List<String> lines = Files.readAllLines(file.toPath());
        // the first row is the start the dialog showed
        String start = ((TextView) dialog.findViewById(R.id.startValue)).getText().toString();
        assertEquals(start, lines.get(1).split(",")[0]);
        return lines;
    }

    @Test
    public void table2dListsSquaresAndSavesThemAsCsv() throws Exception {
        GraphActivity activity = openFromDrawer(R.id.menuTable);
        final Table2DView table = view(activity, R.id.graphView);
        // each pinch step zooms out: 0.1, 0.2, 0.5, 1
        pinch(table, 320, 270, 230);
        retype(activity, "x^2");
        // the table's columns are laid out in the background: until then it has none to export
        waitFor(() -> {
            try {
                return table.exportCsv(activity.getGraphModel(), 0, 1).contains("x^2");
            } catch (NullPointerException notLaidOutYet) {
                return false;
            }
        });
        assertEquals("\"var\",\"x^2\"\n0,0.0\n1,1.0\n2,4.0\n3,9.0\n", table.exportCsv(activity.getGraphModel(), 0, 4));
        // rows far from the shown ones are computed for the file too
        assertEquals("\"var\",\"x^2\"\n500,250000.0\n", table.exportCsv(activity.getGraphModel(), 500, 1));

        loadAndSaveShowOnce(activity);
        List<String> lines = exportCsv(activity, "5");
        assertEquals(6, lines.size());
        for (String line : lines.subList(1, 6)) {
            String[] cells = line.split(",");
            assertEquals(Math.pow(Double.parseDouble(cells[0]), 2), Double.parseDouble(cells[1]), 0);
        }
        // an empty row count falls back to 20 rows
        assertEquals(21, exportCsv(activity, "").size());

        // a tap on the header of the add column opens its toolbar, whose points item adds a list
        tap(table, table.getWidth() * 3 / 4, 5);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((Toolbar) popup.getContentView().findViewById(R.id.copy_toolbar)).getMenu().performIdentifierAction(2, 0);
        assertEquals("P", activity.getGraphModel().getItems().get(1).getType());
    }

    /**
     * A table link opens the table with its functions on a fresh start. Once the table is left its
     * functions are kept, so a graph link asks first (OpenUriDialogFragment) and adds its own.
     */
    @Test
    public void linksOpenTheirScreenWithTheirFunctions() throws Exception {
        ActivityController<? extends Activity> table = SmallScreensTest.start(Uri.parse(
                "http://app.example/link/table?mode=2d&g=" + Uri.encode("{\"expr\":\"x^3\"}")));
        assertEquals(BaseGraphActivityFragment.ViewMode.table2d, ((GraphActivity) table.get()).getMode());
        assertEquals("x^3", ((GraphActivity) table.get()).getGraphModel().getText());
        table.pause().stop();

        ActivityController<? extends Activity> open = SmallScreensTest.start(Uri.parse(
                "http://app.example/link/graph?mode=2d&g=" + Uri.encode("{\"expr\":\"sin(x)\"}")));
        GraphActivity graph = (GraphActivity) open.get();
        confirmOpen(graph);
        assertEquals(BaseGraphActivityFragment.ViewMode.graph2d, graph.getMode());
        assertEquals("x^3\nsin(x)", graph.getGraphModel().getText());

        // a table link that reaches the open graph (tapped in another app meanwhile) asks as well
        open.pause().stop();
        open.newIntent(SmallScreensTest.startIntent(Uri.parse(
                "http://app.example/link/table?mode=2d&g=" + Uri.encode("{\"expr\":\"x^4\"}")))).restart().resume();
        confirmOpen(graph);
        assertEquals(BaseGraphActivityFragment.ViewMode.table2d, graph.getMode());
        assertEquals("x^3\nsin(x)\nx^4", graph.getGraphModel().getText());
    }

    private static void confirmOpen(GraphActivity graph) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) graph.getSupportFragmentManager().findFragmentByTag("open_uri")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * In the graph a selected points list (here from a shared link) shows its type in the legend and
     * swaps Clear for the table button, which opens the 2D table; other screens hide it.
     */
    @Test
    public void aPointsListInTheGraphShowsTheTableButton() throws Exception {
        GraphActivity graph = (GraphActivity) SmallScreensTest.start(Uri.parse(
                "http://app.example/link/graph?mode=2d&g=" + Uri.encode("{\"expr\":\"[]\",\"type\":\"P\"}")
                + "&g=" + Uri.encode("{\"expr\":\"x\"}"))).get();
        shadowOf(Looper.getMainLooper()).idle();
        LegendView legend = view(graph, R.id.legend);
        waitFor(() -> legend.getChildCount() > 1);
        // its legend row has its type, kept when another row and then it are tapped
        legend.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        legend.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("P", ((Spinner) legend.getChildAt(0).findViewById(R.id.type)).getSelectedItem());
        assertEquals("P", graph.getGraphModel().getItems().get(0).getType());
        assertEquals(View.VISIBLE, view(graph, R.id.buttonAction).getVisibility());
        assertEquals(View.GONE, view(graph, R.id.buttonDelete).getVisibility());
        view(graph, R.id.buttonAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BaseGraphActivityFragment.ViewMode.table2d, graph.getMode());
        assertEquals(View.GONE, view(graph, R.id.buttonAction).getVisibility());
    }

    @Test
    public void table3dListsZForXAndY() throws Exception {
        GraphActivity activity = openFromDrawer(R.id.menuTable);
        clickMenu(activity, R.id.menuGraph3D);
        final Table3DView table = view(activity, R.id.graphView);
        loadAndSaveShowOnce(activity);
        retype(activity, "x^2+y");
        LegendView legend = view(activity, R.id.legend);
        waitFor(() -> legend.getChildCount() > 0 && legendItem(legend).kind.input.equals("x^2+y"));
        final GraphItemsLayout.Item item = legendItem(legend);
        long[] range = table.getVisibleRange(0, 0);
        waitFor(() -> table.collectValues(item.tag, range[0], 3, range[2], 3)[2][2] != null);
        Double[][] cells = table.collectValues(item.tag, range[0], 3, range[2], 3);
        for (int i = 0; i <= 3; i++) {
            for (int j = 0; j <= 3; j++) {
                double x = (range[0] + i) * 0.1, y = (range[2] + j) * 0.1;
                assertEquals(x * x + y, cells[i][j], 1e-9);
            }
        }
        clickMenu(activity, R.id.menuGraph2D);
        assertEquals(BaseGraphActivityFragment.ViewMode.table2d, activity.getMode());
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void graph3dDrawsTheSurfaceAndThePickersTurnIt() throws Exception {
        GraphActivity activity = openFromDrawer(R.id.menuGraph);
        clickMenu(activity, R.id.menuGraph3D);
        final Graph3DView graph = view(activity, R.id.graphView);
        loadAndSaveShowOnce(activity);
        LegendView legend = view(activity, R.id.legend);
        // without a licence the editor is locked on the sample surface
        TextView editor = view(activity, R.id.exprText);
        assertEquals("sin(xy) [PRO]", editor.getText().toString());
        assertFalse(editor.isEnabled());
        waitFor(() -> legend.getChildCount() > 0 && "sin(xy)".equals(legendItem(legend).kind.input));

        // what the editor hands the view once licensed
        ExpressionList list = new ExpressionList();
        list.setFromText("z=x^2+y^2");
        graph.setFunction(list, null);
        waitFor(() -> "z=x^2+y^2".equals(legendItem(legend).kind.input) && legendItem(legend).tag.startPage.evaluated);
        for (Vertex3D p : legendItem(legend).tag.startPage.points) {
            // one tick of 1 holds 5 mesh cells
            double x = p.x * 0.2, y = p.y * 0.2;
            assertEquals(x * x + y * y, p.value, 1e-9);
        }

        NumberPicker longitude = view(activity, R.id.horizontalScroll);
        NumberPicker latitude = view(activity, R.id.verticalScroll);
        drag(longitude, -longitude.getWidth() * 2 / 5f, 0);
        drag(latitude, 0, -latitude.getMaxHeight() * 2 / 5f);
        // two steps of 5 degrees each way from the 15 and 15 the graph starts at
        assertEquals(25, graph.getCameraLong(), 0);
        assertEquals(5, graph.getCameraLat(), 0);

        clickMenu(activity, R.id.menuGraph2D);
        assertEquals(BaseGraphActivityFragment.ViewMode.graph2d, activity.getMode());
    }
}
