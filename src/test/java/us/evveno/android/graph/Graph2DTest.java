/*
 * Robolectric tests of the 2D graph screen: each test opens it through the calculator's drawer,
 * types formulas through the keyboard controller, pumps the main looper until background
 * computation has filled the legend, then checks the legend, the points dialog, the domain dialog,
 * touch pan and zoom, the drawn lines, workspaces and plot types. The fields controller and
 * activity are set by open(), and type, waitForCurves, menu and the other helpers read them, so
 * open() must run first in each test that uses them. One test instead drives Graph2DIntersector
 * directly, on an executor whose only thread is held busy.
 */
package us.evveno.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import us.evveno.android.CalcActivity;
import us.evveno.android.GraphActivity;
import us.evveno.android.calc.base.R;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Intersection;
import us.evveno.graph.Page2D;
import us.evveno.graph.Page2DSet;

/**
 * The 2D graph screen, opened from the calculator's drawer and typed on its keyboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Graph2DTest {

    /**
     * Kept so a test can recreate the activity; activity is then reassigned from it, since the
     * helpers read this field and must see the new instance.
     */
    private ActivityController<GraphActivity> controller;
    private GraphActivity activity;

    /** The drawer's graph item, then a long press on clear empties the list. */
    private Graph2DView open() {
        // The calculator is set up and made visible so its drawer item can start the graph screen;
        // the intent it recorded is then replayed through buildActivity.
        Activity calc = Robolectric.buildActivity(CalcActivity.class).setup().visible().get();
        ((NavigationView) calc.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.menuGraph, 0);
        Intent intent = shadowOf(calc).getNextStartedActivity();
        controller = Robolectric.buildActivity(GraphActivity.class, intent).setup().visible();
        activity = controller.get();
        // Clears whatever graph the new screen brought with it, so each test starts from an empty
        // list.
        activity.findViewById(R.id.buttonDelete).performLongClick();
        return activity.findViewById(R.id.graphView);
    }

    /** Lines as the keyboard sends them; Enter starts the next one. */
    private void type(String... lines) {
        // Enter goes only between lines, never before the first, so n lines give n rows; the main
        // looper is idled after each line so posted work runs before the next key.
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                activity.getKeyboardController().onKey('\n', "=");
            }
            activity.getKeyboardController().onText(lines[i], lines[i].length(), false);
            idle();
        }
    }

    private static void idle() {
        // Runs only tasks already posted; results that background threads post later need further
        // calls, which is why waitForCurves polls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the legend holds curves whose points are all computed. */
    private LegendView waitForCurves(int count) throws InterruptedException {
        LegendView legend = activity.findViewById(R.id.legend);
        // Counts legend rows with row >= 0, skipping the add row, and returns false as soon as any
        // page of a counted row is still inactive; the progress view must also be hidden.
        BooleanSupplier loaded = () -> {
            int n = 0;
            for (int i = 0; i < legend.getChildCount(); i++) {
                GraphItemsLayout.Item item = ((LegendItemView) legend.getChildAt(i)).getItem();
                if (item.row < 0) continue;
                for (us.evveno.graph.Page2D page : item.rowStyle) {
                    if (!page.active) return false;
                }
                n++;
            }
            return n == count && activity.findViewById(R.id.progressView).getVisibility() != View.VISIBLE;
        };
        // At most 600 rounds of 20 ms, about 12 s, ending early once loaded; the extra 300 ms and
        // idle then pick up work posted just after, and the assertion fails the test if curves
        // never finished.
        for (int i = 0; i < 600 && !loaded.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        Thread.sleep(300);
        idle();
        assertTrue(loaded.getAsBoolean());
        return legend;
    }

    /**
     * The menu item is clicked and the looper idled so its dialog is shown; the latest dialog is
     * returned, which is the item's own only when the item opens one.
     */
    private Dialog menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String label(LegendView legend, int i) {
        return ((LegendItemView) legend.getChildAt(i)).getItem().model.getLabel();
    }

    @Test
    public void typedCurvesDrawWithLegendAndSpecialPoints() throws Exception {
        open();
        type("y=x^2-4", "sin(x)");
        LegendView legend = waitForCurves(2);
        // the two curves and the add row
        assertEquals(3, legend.getChildCount());
        assertEquals("y=x^2-4", label(legend, 0));
        assertEquals("sin(x)", label(legend, 1));
        // sin(x), typed without "y=", is still taken as a function of x.
        assertEquals(Graph2DTask.PlotType.Y_fX, ((LegendItemView) legend.getChildAt(1)).getItem().valueCell.plotType);

        // The points dialog lists, per curve, a formula view followed by a table view, so two
        // curves give 4 children and curve c's table is child 2c+1.
        Dialog points = menu(R.id.menuGraphPointsList);
        ViewGroup info = points.findViewById(R.id.infoLayout);
        // per curve its formula and its table
        assertEquals(4, info.getChildCount());
        View parabola = info.getChildAt(1);
        // Each column is its header then one value per line: x^2-4 has roots ±2 and its one
        // critical point at x = 0, y = -4, a minimum.
        assertEquals("x\n-2.0\n2.0", ((TextView) parabola.findViewById(R.id.rootsContent)).getText().toString());
        assertEquals("x\n0.0", ((TextView) parabola.findViewById(R.id.criticalsXColumn)).getText().toString());
        assertEquals("y\n-4.0", ((TextView) parabola.findViewById(R.id.criticalsYColumn)).getText().toString());
        assertEquals("type\nMin", ((TextView) parabola.findViewById(R.id.criticalsTypeColumn)).getText().toString());
    }

    @Test
    public void intersectionsDomainPanAndZoom() throws Exception {
        Graph2DView view = open();
        type("y=x", "y=x^2");
        waitForCurves(2);
        Dialog points = menu(R.id.menuGraphPointsList);
        View line = ((ViewGroup) points.findViewById(R.id.infoLayout)).getChildAt(1);
        // y = x and y = x^2 meet where x = x^2, that is at x = 0 and x = 1.
        assertEquals("x\n0.0\n1.0", ((TextView) line.findViewById(R.id.intersectionsXColumn)).getText().toString());
        assertEquals("y\n0.0\n1.0", ((TextView) line.findViewById(R.id.intersectionsYColumn)).getText().toString());
        points.dismiss();

        AlertDialog domain = (AlertDialog) menu(R.id.menuGraphSetDomain);
        ((EditText) domain.findViewById(R.id.domainMinX)).setText("-1");
        ((EditText) domain.findViewById(R.id.domainMaxX)).setText("1");
        // Positive applies the domain; reopening the dialog shows the stored bounds back as
        // doubles, "-1" becoming "-1.0".
        domain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        domain = (AlertDialog) menu(R.id.menuGraphSetDomain);
        assertEquals("-1.0", text(domain, R.id.domainMinX));
        assertEquals("1.0", text(domain, R.id.domainMaxX));
        // a minimum above the maximum is refused
        ((EditText) domain.findViewById(R.id.domainMinX)).setText("3");
        // The refusal happens while typing: the positive button is disabled, so nothing needs
        // clicking.
        assertFalse(domain.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        domain.dismiss();

        // A drag of 100 px right and 50 px down must shift the first bound while keeping the
        // difference of the first two unchanged.
        long[] before = view.computeSampleBounds(0, 0);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 200, 150);
        touch(view, MotionEvent.ACTION_UP, 200, 150);
        long[] panned = view.computeSampleBounds(0, 0);
        assertNotEquals(before[0], panned[0]);
        assertEquals(before[1] - before[0], panned[1] - panned[0]);

        touch(view, MotionEvent.ACTION_DOWN, 150, 150);
        // The second finger goes down as pointer index 1, shifted into the action; moving the
        // fingers from 100 px apart to 200 px apart spreads them, which must narrow the span
        // between the first two bounds.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 250, 150);
        touch(view, MotionEvent.ACTION_MOVE, 100, 150, 300, 150);
        long[] zoomed = view.computeSampleBounds(0, 0);
        assertTrue(Arrays.toString(zoomed), zoomed[1] - zoomed[0] < panned[1] - panned[0]);
    }

    /**
     * After the window changes back and forth, each listed intersection lies on its curve and on
     * another, computed from both curves' pages of the same window.
     */
    @Test
    public void intersectionsAfterWindowChangesLieOnBothCurves() throws Exception {
        open();
        type("x^2-2", "x", "sin(x)");
        waitForCurves(3);
        // Switching the window back and forth five times makes pages of different windows and
        // their pending intersection jobs overlap before the final wait.
        for (int i = 0; i < 5; i++) {
            setDomain("-1", "1", "-3", "1");
            setDomain("-5", "5", "-5", "5");
        }
        waitForCurves(3);
        // Same order as typed, so curves[c] matches the table at child 2c+1.
        DoubleUnaryOperator[] curves = {x -> x * x - 2, x -> x, Math::sin};
        ViewGroup info = menu(R.id.menuGraphPointsList).findViewById(R.id.infoLayout);
        for (int c = 0; c < 3; c++) {
            String[] xs = ((TextView) info.getChildAt(2 * c + 1).findViewById(R.id.intersectionsXColumn)).getText().toString().split("\n");
            String[] ys = ((TextView) info.getChildAt(2 * c + 1).findViewById(R.id.intersectionsYColumn)).getText().toString().split("\n");
            // p starts at 1 to skip the header line; a point counts as on a curve within 1e-3, and
            // on >= 2 means its own curve plus at least one other.
            for (int p = 1; p < xs.length; p++) {
                double x = Double.parseDouble(xs[p]), y = Double.parseDouble(ys[p]);
                int on = 0;
                for (DoubleUnaryOperator f : curves) {
                    on += Math.abs(f.applyAsDouble(x) - y) < 1e-3 ? 1 : 0;
                }
                assertTrue(c + ": (" + x + ", " + y + ")", Math.abs(curves[c].applyAsDouble(x) - y) < 1e-3 && on >= 2);
            }
        }
        // Curve x meets x^2-2 where x^2-x-2 = 0, at -1 and 2, and sin(x) at 0, all inside the
        // final -5..5 window.
        assertEquals("x\n-1.0\n0.0\n2.0", ((TextView) info.getChildAt(3).findViewById(R.id.intersectionsXColumn)).getText().toString());
    }

    /**
     * A pair of curves is queued once per pair of pages: again for pages of another window under
     * the same key while the first is pending, and not again once both its pages hold the result.
     */
    @Test
    public void intersectionPairsAreQueuedPerPairOfPagesAndOnce() {
        // One thread, taken by a task waiting on a latch that is never counted down here, so every
        // later job stays queued and the queue size counts scheduled jobs.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        CountDownLatch hold = new CountDownLatch(1);
        executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        GraphItemsLayout graph = new GraphItemsLayout();
        GraphItemsLayout.Item a = curve(graph, 0), b = curve(graph, 1);
        // Only the layout and executor are given; the two other collaborators are null.
        Graph2DIntersector intersector = new Graph2DIntersector(graph, null, null, executor);
        // Each window brings fresh pages for both curves; scheduling both adds one job for the
        // pair, not two, so the queue grows 1 then 2, the second window's job added while the
        // first is still pending.
        for (int window = 1; window <= 2; window++) {
            Page2D pageA = page(a), pageB = page(b);
            intersector.scheduleIntersections(a, pageA);
            intersector.scheduleIntersections(b, pageB);
            assertEquals(window, executor.getQueue().size());
        }
        // Both pages already hold each other's result, one shared Intersection under the other
        // curve's row, so scheduling adds no job and the queue stays at 2.
        Page2D pageA = page(a), pageB = page(b);
        pageA.intersections = new HashMap<>(Collections.singletonMap(b.row, new Intersection()));
        pageB.intersections = new HashMap<>(Collections.singletonMap(a.row, pageA.intersections.get(b.row)));
        intersector.scheduleIntersections(a, pageA);
        assertEquals(2, executor.getQueue().size());
        intersector.cancel();
    }

    private static GraphItemsLayout.Item curve(GraphItemsLayout graph, int row) {
        GraphItemsLayout.Item item = new GraphItemsLayout.Item(graph);
        item.row = row;
        item.valueCell = new Graph2DTask();
        item.valueCell.plotType = Graph2DTask.PlotType.Y_fX;
        graph.items.add(item);
        return item;
    }

    /** A new loaded page under key 0 for the curve, as a window change gives it. */
    private static Page2D page(GraphItemsLayout.Item item) {
        // Marked active so it counts as loaded; the same page serves as both arguments of the page
        // set.
        Page2D page = new Page2D(0, 100);
        page.active = true;
        item.rowStyle = new Page2DSet(page, page, 1, 100);
        return page;
    }

    private void setDomain(String minX, String maxX, String minY, String maxY) {
        AlertDialog domain = (AlertDialog) menu(R.id.menuGraphSetDomain);
        ((EditText) domain.findViewById(R.id.domainMinX)).setText(minX);
        ((EditText) domain.findViewById(R.id.domainMaxX)).setText(maxX);
        ((EditText) domain.findViewById(R.id.domainMinY)).setText(minY);
        ((EditText) domain.findViewById(R.id.domainMaxY)).setText(maxY);
        domain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * x = y^2 - 1 opens to the right: in the lines that the view hands the canvas (the curve's
     * paint draws the most), the leftmost point, its vertex x = -1, is on the x axis, and both arms
     * run right of the y axis.
     */
    private void assertDrawnOpeningRight(Graph2DView view) throws InterruptedException {
        waitForCurves(1);
        // Keyed by identity so each Paint object gets its own list of line end points, whatever
        // Paint.equals says.
        Map<Paint, List<PointF>> ends = new IdentityHashMap<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                ends.computeIfAbsent(paint, p -> new ArrayList<>()).add(new PointF(stopX, stopY));
            }
        });
        // The paint drawing the most lines is taken as the curve, its leftmost end point as the
        // vertex, which must lie within 1 px of the x axis's screen y.
        List<PointF> curve = Collections.max(ends.values(), Comparator.comparing(List::size));
        PointF vertex = Collections.min(curve, Comparator.comparing(p -> p.x));
        assertEquals(view.getZeroY(), vertex.y, 1);
        assertTrue(vertex.x < view.getZeroX());
        // Screen y grows downward, so one arm needs points more than 10 px above the x axis and
        // the other more than 10 px below, both right of the y axis.
        assertTrue(curve.stream().anyMatch(p -> p.x > view.getZeroX() && p.y < view.getZeroY() - 10));
        assertTrue(curve.stream().anyMatch(p -> p.x > view.getZeroX() && p.y > view.getZeroY() + 10));
    }

    /** A curve x = f(y), typed or switched to type Y in its legend row, is drawn across the y axis. */
    @Test
    public void curvesOfYOpenToTheRight() throws Exception {
        Graph2DView view = open();
        type("x=y^2-1");
        assertDrawnOpeningRight(view);

        // The graph is cleared and x^2-1 typed as a function of x; choosing "Y" in its row turns
        // it into X_fY, the same curve as x=y^2-1.
        activity.findViewById(R.id.buttonDelete).performLongClick();
        type("x^2-1");
        LegendItemView row = (LegendItemView) waitForCurves(1).getChildAt(0);
        row.getController().applyValue(row.getItem(), Arrays.asList(activity.getResources().getStringArray(R.array.graph2d_types)).indexOf("Y"));
        assertEquals(Graph2DTask.PlotType.X_fY, ((LegendItemView) waitForCurves(1).getChildAt(0)).getItem().valueCell.plotType);
        assertDrawnOpeningRight(view);
    }

    private static void touch(View view, int action, float... xy) {
        // Coordinates come in x, y pairs, one pair per pointer, with pointer ids 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    @Test
    public void polarParametricRangeWarningAndWorkspaces() throws Exception {
        open();
        type("r=2+cos(3θ)");
        LegendView legend = waitForCurves(1);
        // The θ variable makes the row polar, and the start page's first path holds at least two
        // points.
        assertEquals(Graph2DTask.PlotType.R_fA, ((LegendItemView) legend.getChildAt(0)).getItem().valueCell.plotType);
        assertTrue(((LegendItemView) legend.getChildAt(0)).getItem().rowStyle.startPage.paths.get(0).head.next != null);

        // each workspace keeps its own graph, also when the screen is recreated
        activity.onWorkspaceSelected(2);
        type("y=2x");
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(2, activity.getWorkspace());
        assertEquals("y=2x", activity.getGraphModel().getText());
        activity.onWorkspaceSelected(1);
        assertEquals("r=2+cos(3θ)", activity.getGraphModel().getText());

        // a tap on the range's end edits it; an angle range this large marks the row
        legend = waitForCurves(1);
        LegendItemView polar = (LegendItemView) legend.getChildAt(0);
        // Labelling the row "rangeEnd" acts as the tap, so the next typed text, 100π, becomes the
        // range's end.
        polar.getController().applyLabel(polar.getItem(), "rangeEnd");
        type("100π");
        legend = waitForCurves(1);
        View error = legend.getChildAt(0).findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        idle();
        assertEquals("Range is too big, precision reduced",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // a parametric curve: type T in the row's spinner, then Enter leads to its y line
        activity.findViewById(R.id.buttonDelete).performLongClick();
        // After the row becomes type T, Enter moves to its y line; the finished parametric curve's
        // start page then holds two paths.
        type("x=2cos(t)");
        LegendItemView row = (LegendItemView) waitForCurves(1).getChildAt(0);
        row.getController().applyValue(row.getItem(), Arrays.asList(activity.getResources().getStringArray(R.array.graph2d_types)).indexOf("T"));
        waitForCurves(1);
        activity.getKeyboardController().onKey('\n', "=");
        type("y=sin(3t)");
        GraphItemsLayout.Item parametric = ((LegendItemView) waitForCurves(1).getChildAt(0)).getItem();
        assertEquals(Graph2DTask.PlotType.X_fT, parametric.valueCell.plotType);
        assertEquals(2, parametric.rowStyle.startPage.paths.size());
    }
}
