/*
 * Runs background jobs that find where graphed curves cross each other, where a curve crosses
 * itself, and where curves meet a given x or y value. Each schedule method holds this object's
 * lock, adds a string key to pendingKeys and hands a task to the executor. Each task removes its
 * key in a finally block under the same lock. A key already pending is never queued again. The
 * listener hears onIntersectionsStart when the pending set goes from empty to one key, and
 * onIntersectionsDone when it empties again without cancellation. One shared token is checked
 * before and after every calculation so that cancel stops the work.
 */
package us.evveno.android.graph;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.Logger2;
import us.evveno.expr.CalcContext;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Intersection;
import us.evveno.graph.Page2D;
import us.evveno.piecewise.IntersectionCalculator;

public class Graph2DIntersector {

    /**
     * Keys of tasks that have been queued but have not finished. The set is read and changed only
     * while holding this object's lock. Its emptiness decides when the start and done callbacks
     * fire.
     */
    private final Set<String> pendingKeys = new HashSet<String>();
    private final GraphItemsLayout graph;
    private final IntersectionCalculator intersector = new IntersectionCalculator();
    /**
     * Passed to every calculation. After cancel marks it done, tasks skip their work, results and
     * most callbacks.
     */
    private final CalcContext token;
    private final Graph2DOptions context;
    private final ExecutorService executor;
    private GraphIntersectionListener listener;
    private LogMessage lastError;

    /**
     * With no executor given, a pool with one worker and an unbounded queue is made, so tasks run
     * one at a time in the order they were queued. A given executor is used as is, and cancel
     * shuts it down too.
     */
    public Graph2DIntersector(GraphItemsLayout graph, Graph2DOptions context,
            GraphIntersectionListener listener, ExecutorService executor) {
        this.graph = graph;
        this.token = AppEnvironment.createCalculatorBackend();
        this.context = context;
        this.listener = listener;
        if (executor == null) {
            this.executor = new ThreadPoolExecutor(1, 1,
                    30L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        } else {
            this.executor = executor;
        }
    }

    /**
     * The token is marked done before shutdownNow. A task that is still running then sees isDone
     * and skips its result and callbacks. Queued tasks that shutdownNow drops never reach their
     * finally block.
     */
    public void cancel() {
        synchronized (this) {
            token.markDone();
            executor.shutdownNow();
        }
    }

    /**
     * The value is passed on as the y argument of scheduleXIntercept. The method returns at once
     * once the executor is shut down.
     */
    public synchronized void scheduleXIntercepts(double x) {
        if (executor.isShutdown()) return;

        // X intercepts only apply to X_fY and X_fT items. Each item's pages are walked from
        // startPage on through nextPage, and only active pages are used.
        for (GraphItemsLayout.Item entry : graph.items) {
            if (entry.valueCell.plotType == Graph2DTask.PlotType.X_fY || entry.valueCell.plotType == Graph2DTask.PlotType.X_fT) {
                // An item with no rowStyle has no pages to walk and is skipped.
                if (entry.rowStyle != null) {
                    Page2D current = entry.rowStyle.startPage;
                    while (current!=null) {
                        if (current.active) scheduleXIntercept(entry, current, x);
                        current = current.nextPage;
                    }
                }
            }
        }
    }

    /**
     * Only Y_fX and X_fY pages take part. A page is paired with the page under the same key of
     * every other item of the same plot type. If the item is dashed, the page is also checked
     * against itself.
     */
    public synchronized void scheduleIntersections(GraphItemsLayout.Item entryA, Page2D curveA) {
        if (entryA.valueCell.plotType != Graph2DTask.PlotType.Y_fX && entryA.valueCell.plotType != Graph2DTask.PlotType.X_fY) {
            return;
        }
        if (executor.isShutdown()) return;

        for (GraphItemsLayout.Item entryB : graph.items) {
            if (entryA == entryB) continue;

            if (entryA.valueCell.plotType == entryB.valueCell.plotType) {
                if (entryB.rowStyle == null) continue;

                // Both pages must exist under the same key and both must be active; otherwise the
                // pair is skipped.
                Page2D curveB = entryB.rowStyle.pageAt(curveA.key);
                if (curveB == null || !curveA.active || !curveB.active) continue;

                Intersection intersectionA = curveA.getIntersection(entryB.row);
                Intersection intersectionB = curveB.getIntersection(entryA.row);

                // PairIntersectionTask stores one Intersection object on both pages, so finding
                // the same non-null object on each side means this pair is already done. Two nulls
                // do not count as done.
                if (intersectionA != null && intersectionA == intersectionB) continue;

                // The lower row comes first, so A/B and B/A share a key. For example, rows 3 and 1
                // on page key k give "1:3:k:" and the pages' identities, which tell windows apart.
                String key = Math.min(entryA.row, entryB.row) + ":" + Math.max(entryA.row, entryB.row) + ":" + curveA.key
                        + ":" + (System.identityHashCode(curveA) + System.identityHashCode(curveB));
                // Onlyprevents a second queue of the same job while the first is still pending; a
                // finished key can be queued again.
                if (!pendingKeys.contains(key)) {
                    if (listener != null && pendingKeys.size() == 0) listener.onIntersectionsStart();
                    pendingKeys.add(key);
                    executor.execute(new PairIntersectionTask(key, curveA, curveB, entryA, entryB));
                }
            }
        }

        // A self-intersection is queued only for dashed items with an active page, and only when
        // nothing is stored yet under the item's own row. IntersectionTask stores its result under
        // that row.
        if (entryA.valueCell.dashed && curveA.active){
            if (curveA.getIntersection(entryA.row) == null) {
                // For example, row 2 on page key 7 gives "2:7".
                String key = entryA.row + ":" + curveA.key;
                if (!pendingKeys.contains(key)) {
                    if (listener != null && pendingKeys.size() == 0) listener.onIntersectionsStart();
                    pendingKeys.add(key);
                    executor.execute(new IntersectionTask(key, curveA, entryA));
                }
            }
        }
    }

    /**
     * For X_fT items this needs a rightBranch and exactly two paths. Only the first path is tested
     * for an existing intercept, and the item's own valueCell is used for the calculation. Any
     * other plot type is skipped once the page already has every intercept at y. For example, row
     * 2, y 1.5 and page key 7 give the key "2x:1.5:7".
     */
    public synchronized void scheduleXIntercept(GraphItemsLayout.Item entryA, Page2D curveA, double y) {
        if (entryA.valueCell.plotType == Graph2DTask.PlotType.X_fT) {
            if (entryA.valueCell.rightBranch != null && curveA.paths != null && curveA.paths.size()==2 && !curveA.paths.get(0).hasIntersectionAt(y)) {
                String key = entryA.row + "x:" + y + ":" + curveA.key;
                if (!pendingKeys.contains(key)) {
                    if (listener != null && pendingKeys.size() == 0)
                        listener.onIntersectionsStart();
                    // The key is added after execute, and that is still in time. The task must
                    // take this lock to remove the key, and this synchronized method still holds
                    // the lock.
                    executor.execute(new InterceptTask(key, curveA, entryA.valueCell, y));
                    pendingKeys.add(key);
                }
            }
        }
        else if (!curveA.hasAllIntersectionsAt(y)) {
            String key = entryA.row + "x:" + y + ":" + curveA.key;
            if (!pendingKeys.contains(key)) {
                if (listener != null && pendingKeys.size()==0) listener.onIntersectionsStart();
                executor.execute(new InterceptTask(key, curveA, entryA.valueCell, y));
                pendingKeys.add(key);
            }
        }
    }

    /**
     * Covers Y_fX and X_fT items, walking each item's active pages the same way
     * scheduleXIntercepts does.
     */
    public synchronized void scheduleYIntercepts(double y) {
        if (executor.isShutdown()) return;

        for (GraphItemsLayout.Item entry : graph.items) {
            if (entry.valueCell.plotType == Graph2DTask.PlotType.Y_fX || entry.valueCell.plotType == Graph2DTask.PlotType.X_fT) {
                if (entry.rowStyle != null) {
                    Page2D current = entry.rowStyle.startPage;
                    while (current != null) {
                        if (current.active) scheduleYIntercept(entry, current, y);
                        current = current.nextPage;
                    }
                }
            }
        }
    }

    /**
     * This mirrors scheduleXIntercept, with two differences for X_fT items. It tests the second
     * path, and it computes with rightBranch instead of valueCell. The "y:" marker keeps the key
     * apart from an x intercept at the same value, for example "2y:1.5:7" against "2x:1.5:7".
     */
    public synchronized void scheduleYIntercept(GraphItemsLayout.Item entryA, Page2D curveA, double x) {
        if (entryA.valueCell.plotType == Graph2DTask.PlotType.X_fT) {
            if (entryA.valueCell.rightBranch != null && curveA.paths!=null && curveA.paths.size()==2 && !curveA.paths.get(1).hasIntersectionAt(x)) {
                String key = entryA.row + "y:" + x + ":" + curveA.key;
                if (!pendingKeys.contains(key)) {
                    if (listener != null && pendingKeys.size() == 0)
                        listener.onIntersectionsStart();
                    executor.execute(new InterceptTask(key, curveA, entryA.valueCell.rightBranch, x));
                    pendingKeys.add(key);
                }
            }
        }
        else if (!curveA.hasAllIntersectionsAt(x)) {
            String key = entryA.row + "y:" + x + ":" + curveA.key;
            if (!pendingKeys.contains(key)) {
                if (listener != null && pendingKeys.size()==0)
                    listener.onIntersectionsStart();
                executor.execute(new InterceptTask(key, curveA, entryA.valueCell, x));
                pendingKeys.add(key);
            }
        }
    }

    /**
     * Finds the points where one page meets a fixed value, using the function it was given.
     */
    public class InterceptTask implements Runnable {
        private final String key;
        private final Page2D curve;
        private final Graph2DTask function;
        private final double value;

        public InterceptTask(String key, Page2D curve, Graph2DTask function, double value) {
            this.key = key;
            this.curve = curve;
            this.function = function;
            this.value = value;
        }

        protected void compute() {
            if (!token.isDone()) {
                // Parametric functions, X_fT and Y_fT, go through computeParametricIntercepts. All
                // other plot types use computeIntercepts.
                if (function.plotType == Graph2DTask.PlotType.X_fT || function.plotType == Graph2DTask.PlotType.Y_fT) {
                    intersector.computeParametricIntercepts(curve, value, function, context, token);
                }
                else {
                    intersector.computeIntercepts(curve, value, function, context, token);
                }
            }
            // Null is passed as the second page because an intercept has no partner curve.
            if (!token.isDone() && listener != null) {
                listener.onIntersectionFound(curve, null);
            }
        }
        
        /**
         * An Exception is reported only when the work was not cancelled. StackOverflowError and
         * NoSuchMethodError are always reported. The finally block removes the key in every case,
         * and sends onIntersectionsDone only when the last key leaves and the token is not done.
         */
        @Override
        public void run() {
            try {
                compute();
            }
            catch (Exception e) {
                if (!token.isDone()) {
                    e.printStackTrace();
                    // lastError holds the most recent failure and is written from the worker
                    // thread.
                    lastError = new LogMessage("Intercept failed: " + function.input, e);
                    if (listener != null) {
                        listener.onError(lastError);
                    }
                }
            }
            catch (StackOverflowError t) {
                t.printStackTrace();
                lastError = new LogMessage("Intercept failed: " + function.input, t);
                if (listener != null) {
                    listener.onError(lastError);
                }
            }
            catch (NoSuchMethodError e) {
                e.printStackTrace();
                lastError = new LogMessage("Intercept failed: " + function.input, e);
                if (listener != null) {
                    listener.onError(lastError);
                }
            } finally {
                synchronized (Graph2DIntersector.this) {
                    pendingKeys.remove(key);
                    if (listener != null && pendingKeys.size() == 0 && !token.isDone()) {
                        listener.onIntersectionsDone();
                    }
                }
            }
            Logger2.info("Graph2DIntersector", "Loaded intercepts for: " + key);
        }
    }

    /**
     * Finds where one page of a dashed item crosses itself.
     */
    public class IntersectionTask implements Runnable {
        private final String key;
        private final Page2D curve;
        private final GraphItemsLayout.Item graphEntry;

        public IntersectionTask(String key, Page2D curve, GraphItemsLayout.Item graphEntry) {
            this.key = key;
            this.curve = curve;
            this.graphEntry = graphEntry;
        }

        protected void compute() {
            if (!token.isDone()) {
                Intersection intersection = intersector.computeSelfIntersection(curve, graphEntry.valueCell, context, token);
                // The map is made on the first stored result. Storing under the item's own row is
                // what scheduleIntersections checks to avoid queuing the same work again.
                if (curve.intersections == null) {
                    curve.intersections = new ConcurrentHashMap<Integer, Intersection>();
                }
                curve.intersections.put(graphEntry.row, intersection);
            }
            if (!token.isDone() && listener != null) {
                // Passing the same page twice tells the listener the result is a
                // self-intersection.
                listener.onIntersectionFound(curve, curve);
            }
        }

        @Override
        public void run() {
            try {
                compute();
            }
            catch (Exception e) {
                if (!token.isDone()) {
                    e.printStackTrace();
                    lastError = new LogMessage("[" + graphEntry.valueCell.input + "]", e);
                    if (listener != null) {
                        listener.onError(lastError);
                    }
                }
            }
            catch (StackOverflowError t) {
                t.printStackTrace();
                lastError = new LogMessage("[" + graphEntry.valueCell.input + "]" , t);
                if (listener != null) {
                    listener.onError(lastError);
                }
            }
            catch (NoSuchMethodError e) {
                e.printStackTrace();
                lastError = new LogMessage("[" + graphEntry.valueCell.input + "]" , e);
                if (listener != null) {
                    listener.onError(lastError);
                }
            } finally {
                synchronized (Graph2DIntersector.this) {
                    pendingKeys.remove(key);
                    if (listener != null && pendingKeys.size() == 0 && !token.isDone()) {
                        listener.onIntersectionsDone();
                    }
                }
            }
            Logger2.info("Graph2DIntersector", "Loaded intersections for: " + key);
        }
    }

    /**
     * Finds where two pages of different items cross.
     */
    public class PairIntersectionTask implements Runnable {
        private final String key;
        private final Page2D curveA, curveB;
        private final GraphItemsLayout.Item entryA, entryB;

        public PairIntersectionTask(String key, Page2D curveA, Page2D curveB, GraphItemsLayout.Item entryA, GraphItemsLayout.Item entryB) {
            this.key = key;
            this.curveA = curveA;
            this.curveB = curveB;
            this.entryA = entryA;
            this.entryB = entryB;
        }

        protected void compute() {
            if (!token.isDone()) {
                // The result is computed once and stored on both pages, each under the other
                // item's row. Scheduling relies on this shared object to skip pairs that are done.
                Intersection intersection = intersector.computeIntersection(curveA, curveB, entryA.valueCell, entryB.valueCell, context, token);
                if (curveA.intersections==null) {
                    curveA.intersections = new ConcurrentHashMap<Integer, Intersection>();
                }
                curveA.intersections.put(entryB.row, intersection);
                if (curveB.intersections==null) {
                    curveB.intersections = new ConcurrentHashMap<Integer, Intersection>();
                }
                curveB.intersections.put(entryA.row, intersection);
            }
            if (!token.isDone() && listener != null) {
                listener.onIntersectionFound(curveA, curveB);
            }
        }

        @Override
        public void run() {
            try {
                compute();
            }
            catch (Exception e) {
                if (!token.isDone()) {
                    e.printStackTrace();
                    lastError = new LogMessage("[" + entryA.valueCell.input + "," + entryB.valueCell.input + "]" , e);
                    if (listener != null) {
                        listener.onError(lastError);
                    }
                }
            }
            catch (StackOverflowError t) {
                t.printStackTrace();
                lastError = new LogMessage("[" + entryA.valueCell.input + "," + entryB.valueCell.input + "]" , t);
                if (listener != null) {
                    listener.onError(lastError);
                }
            }
            catch (NoSuchMethodError e) {
                e.printStackTrace();
                lastError = new LogMessage("[" + entryA.valueCell.input + "," + entryB.valueCell.input + "]" , e);
                if (listener != null) {
                    listener.onError(lastError);
                }
            } finally {
                synchronized (Graph2DIntersector.this) {
                    pendingKeys.remove(key);
                    if (listener != null && pendingKeys.size() == 0 && !token.isDone()) {
                        listener.onIntersectionsDone();
                    }
                }
            }
            Logger2.info("Graph2DIntersector", "Loaded intersections for: " + key);
        }
    }
}
