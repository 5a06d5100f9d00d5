/*
 * Loads plot points for the tiles of a TileGrid on a background executor. A call to load asks the
 * source for the tiles in a range and submits each one. A page is queued when it still lacks its
 * main points, or lacks its special points while printSpecials is on, unless it is already queued.
 * loadedCurves holds the pages in flight, keyed by page key. The listener hears
 * onIntersectionsStart when the first page is queued and onIntersectionsDone when the last one
 * finishes without cancellation. cancel marks the shared CalcContext done and stops the executor.
 */
package us.evveno.android.graph;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.Logger2;
import us.evveno.expr.CalcContext;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Page2D;
import us.evveno.graph.Page2DSet;
import us.evveno.graph.TileGrid;
import us.evveno.piecewise.IntersectionCalculator;

public class Graph2DLoader {

    /**
     * Only touched under this loader's lock: from submit, which only the synchronized load calls,
     * and from each task's finally block.
     */
    private final android.support.v4.util.LongSparseArray<Page2D> loadedCurves = new android.support.v4.util.LongSparseArray<Page2D>();
    private final IntersectionCalculator calculator = new IntersectionCalculator();
    private final CalcContext cancel;
    private final Graph2DOptions settings;
    private final ThreadPoolExecutor executor;
    private final TileGrid source;
    private final Graph2DTask function;
    private GraphIntersectionListener listener;
    private LogMessage lastError;

    public Graph2DLoader(TileGrid source, Graph2DTask function, Graph2DOptions settings,
            GraphIntersectionListener listener, ThreadPoolExecutor executor) {
        this.source = source;
        this.function = function;
        this.cancel = AppEnvironment.createCalculatorBackend();
        this.settings = settings;
        this.listener = listener;
        // The default pool has one worker and an unbounded queue. DiscardPolicy drops rejected
        // tasks without throwing, for example after cancel has shut the pool down.
        // allowCoreThreadTimeOut lets the idle worker end after 30 seconds.
        if (executor == null) {
            this.executor = new ThreadPoolExecutor(1, 1,
                    30L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
            this.executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
            this.executor.allowCoreThreadTimeOut(true);
        } else {
            this.executor = executor;
        }
    }

    private void submit(Page2D curve) {
        // For example, a page that is loaded but not active, with printSpecials on, is queued only
        // to get its special points.
        if ((!curve.loaded || (!curve.active && settings.printSpecials)) &&
                loadedCurves.get(curve.key)==null) {
            if (listener != null && loadedCurves.size()==0) listener.onIntersectionsStart();
            loadedCurves.put(curve.key, curve);
            executor.execute(new PointLoadTask(curve));
        }
    }

    public synchronized Page2DSet load(long itemOffset, long itemLimit) {
        Page2DSet set = source.tilesBetween(itemOffset, itemLimit);
        for (Page2D curve : set) {
            submit(curve);
        }
        return set;
    }

    /**
     * This is not synchronized. The token is marked done first, so a running task leaves its page
     * flags unchanged and skips its callbacks.
     */
    public void cancel() {
        cancel.markDone();
        executor.shutdownNow();
    }

    public Graph2DTask getFunction() {
        return function;
    }

    public TileGrid getSource() {
        return source;
    }

    /**
     * Exposes the token so other code can tell whether this loader was cancelled.
     */
    public CalcContext getCancellation() {
        return cancel;
    }

    public class PointLoadTask implements Runnable {

        private Page2D curve;

        public PointLoadTask(Page2D curve) {
            this.curve = curve;
        }

        /**
         * loaded is set only when not cancelled, so a page stopped midway stays unloaded and can
         * be queued again.
         */
        protected void loadPoints() {
            if (!cancel.isDone()) {
                calculator.computePoints(curve, settings, function, cancel);
            }
            if (!cancel.isDone()) {
                curve.loaded = true;
                if (listener != null) {
                    listener.onCurveReady(curve);
                }
            }
        }

        /**
         * Setting active after the special points is what Graph2DIntersector checks before it uses
         * a page.
         */
        protected void loadSecondaryPoints() {
            if (!cancel.isDone()) {
                calculator.computeSpecialPoints(curve, settings, function, cancel);
            }
            if (!cancel.isDone()) {
                curve.active = true;
                if (listener != null) {
                    listener.onPointsReady(curve);
                }
            }
        }

        /**
         * Main points come before special points, and each step is skipped if its flag is already
         * set. Errors are handled as in Graph2DIntersector's tasks.
         */
        @Override
        public void run() {
            try {
                if (!curve.loaded) loadPoints();
                if (!curve.active && settings.printSpecials) loadSecondaryPoints();
            }
            catch (Exception e) {
                if (!cancel.isDone()) {
                    e.printStackTrace();
                    lastError = new LogMessage(function.input , e);
                    if (listener != null) {
                        listener.onError(lastError);
                    }
                }
            }
            catch (StackOverflowError t) {
                t.printStackTrace();
                lastError = new LogMessage(function.input , t);
                if (listener != null) {
                    listener.onError(lastError);
                }
            }
            catch (NoSuchMethodError e) {
                e.printStackTrace();
                lastError = new LogMessage(function.input , e);
                if (listener != null) {
                    listener.onError(lastError);
                }
            } finally {
                synchronized (Graph2DLoader.this) {
                    // The key is removed even after a failure, so a later load can queue the page
                    // again.
                    loadedCurves.remove(curve.key);
                    if (listener != null && loadedCurves.size()==0 && !cancel.isDone()) {
                        listener.onIntersectionsDone();
                    }
                }
            }
            Logger2.info("Graph2DLoader", "Loaded points for: " + curve.key);
        }

    }
}
