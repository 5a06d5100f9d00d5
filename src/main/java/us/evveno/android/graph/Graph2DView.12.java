package us.evveno.android.graph;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.OverScroller;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import us.evveno.android.graph.GraphData.GraphCurve;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.Dialogs;
import us.evveno.android.util.LogMessage;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Node;
import us.evveno.expr.function.Function;
import us.evveno.a.function.VectorExpression;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.tree.Expression;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.GraphBranch;
import us.evveno.graph.Variable;
import us.evveno.parser.Parser;
import us.evveno.piecewise.Piecewise;

public class Graph2DView extends GraphView {

    private static final int[] ANGLE_STEPS = new int[]{1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};

    private GraphSettings settings2 = new GraphSettings();

    private GraphData graphModel;

    private TextPaint textPaint;

    private DisplayMetrics displayMetrics;

    private boolean polarMode;

    private float scaleX2;

    private float scaleY2;

    private float scaleY3;

    private boolean enabled = true;

    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only message 1 is used. It unlocks the labels only while the legend is still
                // visible.
                case 1:
                    // delayed hide of the legend highlight
                    if (renderer.isVisible()) {
                        renderer.setLocked(false);
                        renderer.requestRedraw();
                        invalidate();
                    }
                    break;
            }
        }
    };

    private String[] graphTypes;

    private SparseArray<Graph2DLoader> overlays = new SparseArray<Graph2DLoader>();

    private int activeBackgroundColor;

    private String title;

    private int displayMode;

    private int scaleFactor;

    private int centerX;

    private int centerY;

    private int colorFillPositive;

    private int baseDimension;

    /**
     * Sets whether zoom is enabled.
     *
     * @param enabled {@code true} to allow zoom, {@code false} otherwise
     */
    public void setZoomEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void updateScale() {
        if (polarMode) {
            // both axes share the scale of the x axis mode
            switch (settings2.getXMode(polarMode)) {
                case standard:
                    scaleX2 = baseDimension;
                    break;
                case logarithmic:
                case fixed:
                    scaleX2 = baseDimension;
                    break;
                case degrees:
                    // Angle modes scale by π/4: a baseDimension of 400 gives about 314.16 per
                    // unit. The switches have no default, so an unlisted mode keeps the previous
                    // scale.
                    scaleX2 = (float)(baseDimension*Math.PI/4);
                    break;
                case radians:
                    scaleX2 = (float)(baseDimension*Math.PI/4);
                    break;
            }

            scaleY2 = scaleX2;

        } else {
            switch (settings2.getXMode(polarMode)) {
                case standard:
                    scaleX2 = baseDimension;
                    break;
                case logarithmic:
                case fixed:
                    scaleX2 = baseDimension;
                    break;
                case degrees:
                    scaleX2 = (float)(baseDimension*Math.PI/4);
                    break;
                case radians:
                    scaleX2 = (float)(baseDimension*Math.PI/4);
                    break;
            }
            switch (settings2.getYMode(polarMode)) {
                case standard:
                    scaleY2 = baseDimension;
                    break;
                case logarithmic:
                case fixed:
                    scaleY2 = baseDimension;
                    break;
                case degrees:
                    scaleY2 = (float)(baseDimension*Math.PI/4);
                    break;
                case radians:
                    scaleY2 = (float)(baseDimension*Math.PI/4);
                    break;
            }
        }
    }

    class GraphRenderer implements LegendController {

        boolean labelsLocked;
        boolean needsRedraw;
        boolean visible = true;

        LegendView legend;

        OverScroller scroller;

        int scrollX;

        int startX;

        int startY;

        int scrollY;

        GraphRenderer(Context context) {
            scroller = new OverScroller(context);
        }

        @Override
        public void reset() {
            scrollToSelected(graphModel);
        }

        void setScrollY(int y) {
            scrollY = y;
            if (legend != null) {
                legend.scrollTo(0, -y);
            }
        }

        @Override
        public void setSize(int w, int h) {
            int cx2 = getScrollX();
            int cy2 = getScrollY();

            if (w < 0) {
                // scrolling to left
                cx2 = Math.min(0, startX - w);
            } else if (w > 0) {
                // scrolling to right
                int width = legend.getChildAt(displayMode).getWidth();
                int width2 = Graph2DView.this.getWidth();
                if (width > width2) {
                    // Clamps so the item's right end never scrolls past the view's right edge: a
                    // 900 px item in a 600 px view allows offsets down to -300. An item narrower
                    // than the view keeps its current offset.
                    cx2 = Math.max(-width + width2, startX - w);
                }
            }

            if (h < 0) {
                // scrolling to top
                cy2 = Math.min(0, startY - h);
            } else if (h > 0) {
                // scrolling to bottom
                cy2 = Math.max(-(legend.getHeight() - legend.getMinHeight()), startY - h);
            }

            if (getScrollY() != cy2) {
                setScrollY(cy2);
            }
            if (getScrollX() != cx2) {
                setScrollX(graphModel.getSelectedCurve(), cx2);
            }
        }

        void attachLegend(LegendView legend) {
            this.legend = legend;
            int visibility = visible ? View.VISIBLE : View.GONE;
            legend.setVisibility(visibility);
            legend.setController(this);
            applyTheme();
        }

        void setScrollX(GraphCurve curve, int scrollX) {
            // The curve receives the offset only when it changed, so repeated equal values cause
            // no legend refresh.
            if (this.scrollX != scrollX) {
                this.scrollX = scrollX;
                curve.setScrollOffset(scrollX);

                if (legend != null) {
                    legend.updateItems();
                    legend.invalidate();
                }
            }
        }

        protected void scrollToSelected(GraphData model) {
            if (legend == null || model == null) {
                return;
            }

            int y0 = getScrollY();
            int y2;
            View child = legend.getChildAt(displayMode);
            if (child != null) {
                int x2 = getScrollX();

                int width = child.getWidth();
                if (width == 0) {
                    child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    width = child.getMeasuredWidth();
                }
                // The item ends before the right edge of the view at the current offset, so the
                // offset is pulled back until its end meets that edge. A 600 px view, an 800 px
                // item and an offset of -300 give -200. The result never exceeds 0.
                if (width < getWidth() - x2) {
                    x2 = Math.min(0, -width + getWidth());
                    setScrollX(((LegendItemView)child).getItem(), x2);
                }

                int y = child.getTop();
                if (y == 0 && child.getHeight() == 0) {
                    // not laid out yet: sum up the measured heights of the items above
                    legend.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    // Assumes the children are stacked in index order with no gaps, so the items
                    // before the selected one add up to its top.
                    for (int i = 0; i < displayMode; i++) {
                        y += legend.getChildAt(i).getMeasuredHeight();
                    }
                }
                // Scrolls only when the selected item's top is above the visible part. With y0 =
                // -120 and a top of 40, 40 < 120 gives y2 = -40. An item already in view keeps the
                // current offset.
                y2 = y < -y0 ? -y : y0;
            } else {
                y2 = 0;
            }

            setScrollY(y2);
        }

        void animateLegend(GraphData model, boolean visible) {
            if (model != null) {
                if (!scroller.isFinished()) {
                    // Restores the offset from before the interrupted animation, so the new
                    // animation and startY start from a resting position.
                    scroller.abortAnimation();
                    setScrollY(startY);
                }
                startY = getScrollY();
                if (visible) {
                    setVisible(true);
                    setLocked(true);
                    requestRedraw();
                    scrollToSelected(model);
                    int height = legend.getHeight();
                    // Slides in from fully hidden to the position chosen by scrollToSelected: with
                    // a legend height of 300 and scrollY of -40 it starts at -300 and moves by
                    // 260, ending at -40.
                    scroller.startScroll(0, -height, 0, height + getScrollY());
                    // Unlocks the labels after four seconds unless an interaction (applyLabel,
                    // isReady) or hiding removes this message first.
                    messageHandler.sendEmptyMessageDelayed(1, 4000);
                } else {
                    int height = legend.getHeight();
                    // Moves from the current offset to -height, fully out of view; advanceScroll
                    // then hides the legend once the animation ends.
                    scroller.startScroll(0, getScrollY(), 0, -height - getScrollY());
                    messageHandler.removeMessages(1);
                }
                ViewCompat.postInvalidateOnAnimation(Graph2DView.this);
            } else {
                setVisible(visible);
            }
        }

        void setVisible(boolean visible) {
            this.visible = visible;
            if (legend != null) {
                int visibility = visible ? View.VISIBLE : View.GONE;
                legend.setVisibility(visibility);
            }
        }

        @Override
        public boolean applyLabel(GraphCurve item, String label) {
            // The "error" label opens an alert with the item's label text instead of selecting the
            // item.
            if ("error".equals(label)) {
                Dialog alert = Dialogs.Alert.create(getContext(), item.labelText, null);
                Dialogs.Alert.attach(null, getRootView());
                alert.show();
            } else {
                int newIndex = item.index;
                if (newIndex != displayMode) {
                    // select new curve
                    displayMode = newIndex;
                    graphModel.setSelectedIndex(displayMode);
                    // "line0" stands for no specific label and is stored as a null title.
                    title = "line0".equals(label) ? null : label;
                    graphModel.setSelectedLabel(title);
                    if (graphViewListener != null) {
                        graphViewListener.onItemSelected(displayMode, title);
                    }
                    requestRedraw();
                    // Graph data is reloaded only when selecting this item changed the polar mode.
                    if (updatePolarMode(item)) {
                        refreshGraphData(graphModel);
                    }
                } else {
                    if (label != null && !label.equals(graphModel.getSelectedLabel())) {
                        title = "line0".equals(label) ? null : label;
                        graphModel.setSelectedIndex(displayMode);
                        graphModel.setSelectedLabel(title);
                        if (graphViewListener != null) {
                            graphViewListener.onItemSelected(displayMode, title);
                        }
                        requestRedraw();
                    }
                }
                if (needsRedraw) {
                    setLocked(true);
                    requestRedraw();
                    invalidate();
                }
                // Later drag deltas in setSize are measured from the selected item's own
                // horizontal offset and the current vertical offset.
                this.scrollX = this.startX = item.getScrollOffset();
                this.startY = getScrollY();
                // Any label interaction cancels the pending unlock, so the labels stay locked.
                messageHandler.removeMessages(1);
            }
            return true;
        }

        @Override
        public boolean applyFlag(GraphCurve item, boolean value) {
            if (item.selected != value) {
                item.selected = value;
                item.model.setSelected(value);
                requestRedraw();
                invalidate();
            }
            return true;
        }

        @Override
        public void applyValue(final GraphCurve item, int value) {
            String str = graphTypes[value];
            String oldMode = item.model.getType();
            if (str.equals(oldMode)) {
                return;
            }

            Variable mode = parseAxisMode(str);
            if (mode != null) {
                // The stored type changes only if the curve conversion succeeded. A string that
                // parses to no axis mode leaves the type unchanged.
                if (convertCurveType(item, mode)) {
                    item.model.setType(str);
                }
            }

            // The running loader for this row is cancelled and dropped from the overlays, so no
            // cached result is kept for the old type.
            Graph2DLoader l1 = item.loader;
            if (l1 != null) {
                l1.cancel();
                overlays.remove(item.row);
            }
            if (title != null) {
                title = null;
                graphModel.setSelectedLabel((String)null);
                graphViewListener.onItemSelected(displayMode, null);
            }
            graphViewListener.onPathSelected(item.model);
        }

        void applyModel(GraphData model) {
            needsRedraw = true;
            // A new model takes over the current lock state so its labels match the legend.
            model.setLocked(isLocked());
            if (legend != null) {
                legend.setModel(model);
            }
        }

        void setLocked(boolean locked) {
            // Only a real change touches the model and legend.
            if (labelsLocked != locked) {
                labelsLocked = locked;
                graphModel.setLocked(labelsLocked);
                legend.updateItems();
                legend.invalidate();
            }
        }

        @Override
        public boolean isReady() {
            if (!isLocked()) {
                setLocked(true);
                requestRedraw();
                invalidate();
            }
            // Captures the drag origin: startX restarts at 0 and startY is the current offset.
            startX = 0;
            startY = getScrollY();
            messageHandler.removeMessages(1);
            return true;
        }

        void resetScroll() {
            setScrollY(0);
        }

        boolean advanceScroll() {
            boolean animating = false;
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                setScrollY(y);
                animating = true;
                // hide legend when the scrolling animation has moved it out of view
                if (scroller.isFinished()) {
                    // An animation that ends at or beyond the top offset means the legend was
                    // hidden. The offset goes back to startY so the next show starts from it.
                    if (getScrollY() <= -graphModel.getTopOffset()) {
                        if (isVisible()) {
                            setVisible(false);
                        }
                        setScrollY(startY);
                    }
                }
            }
            // True while the scroller produced a new offset, so the caller keeps requesting
            // animation frames.
            return animating;
        }

        void requestRedraw() {
            needsRedraw = true;
            if (legend != null) {
                legend.updateItems();
                legend.invalidate();
            }
        }

        int getScrollX() {
            return scrollX;
        }

        int getScrollY() {
            return scrollY;
        }

        boolean isVisible() {
            return visible;
        }

        boolean isLocked() {
            return labelsLocked;
        }

        protected void applyTheme() {
            if (legend != null) {
                legend.setActiveBackgroundColor(activeBackgroundColor);
                legend.setInactiveBackgroundColor(colorFillPositive);
                legend.setLightTheme(settings2.isLightTheme());
            }
        }

        protected void refreshLegendLater() {
            if (legend != null) {
                // Runs after the current message on the UI thread and uses whichever legend is
                // attached at that time.
                post(new Runnable() {
                    @Override
                    public void run() {
                        legend.updateItems();
                        legend.invalidate();
                    }
                });
            }
        }
    }

    private final class ProgressHider implements Runnable {
        @Override
        public void run() {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (errorView != null) {
                // The error view shows only while errorMessage is set.
                errorView.setVisibility(errorMessage != null ? View.VISIBLE : View.GONE);
            }
            invalidate();
        }
    }

    private final class LegendBuilder extends AsyncTask<Void, Void, Void> {

        private final List<GraphItem> inputs;
        private final int requestId;
        private final int selectedId;
        private final GraphData dataSet;
        private final SparseArray<Graph2DLoader> plotCache;
        private Graph2DIntersector pendingView;
        private LogMessage cachedLabel = null;

        private LegendBuilder(List<GraphItem> inputs, int requestId, int selectedId) {
            this.inputs = inputs;
            this.requestId = requestId;
            this.selectedId = selectedId;
            this.dataSet = new GraphData();
            this.plotCache = new SparseArray<Graph2DLoader>();

            // Copies the entries into a private array, so later removals from overlays (as in
            // applyValue) do not affect this task. The loaders themselves are shared.
            SparseArray<Graph2DLoader> array = overlays;
            for (int i = 0; i < array.size(); i++) {
                plotCache.put(array.keyAt(i), array.valueAt(i));
            }
        }

        private Graph2DTask buildGraph(GraphItem item, Graph2DLoader loader) throws CalcException {
            Graph2DTask task;
            VectorExpression e;
            final CalcContext context = AppEnvironment.createCalculatorBackend();
            if (loader == null) {
                Parser parser = new Parser(context);
                String label = item.getLabel();
                List<String> args = item.getArgs();
                List<String> values = item.getValues();
                if (args == null || values == null) {
                    // split the parsed function into its piecewise conditions and values
                    args = new ArrayList<String>();
                    values = new ArrayList<String>();
                    Node tree = parser.parse(label);
                    // A tree that is not a Function leaves both lists empty, and the item is still
                    // marked as type "P".
                    if (tree instanceof Function) {
                        Piecewise fun = new Piecewise((Function)tree, null);
                        // Errors while loading cases are only printed, so the cases loaded before
                        // the failure are still listed.
                        try {
                            fun.loadCases(context);
                        } catch (CalcException e1) {
                            e1.printStackTrace();
                        } catch (RuntimeException e1) {
                            e1.printStackTrace();
                        }
                        for (int i = 0, size = fun.conditionCount(); i<size; i++) {
                            Expression cond = fun.getCondition(i);
                            if (cond instanceof EmptyExpression) {
                                args.add("");
                            } else {
                                args.add(cond.format(true));
                            }
                            Expression expr = fun.getValue(i);
                            if (expr instanceof EmptyExpression) {
                                values.add("");
                            } else {
                                values.add(expr.format(true));
                            }
                        }
                    }
                    item.setArgs(args);
                    item.setValues(values);
                    item.setType("P");
                }
                List<Expression> list = new ArrayList<Expression>();
                if (args != null && values != null) {
                    for (int i = 0; i < args.size(); i++) {
                        list.add(parseExpression(parser, args.get(i)));
                        // A condition without a matching value gets parseExpression(null) in the
                        // value slot, which keeps the list in condition/value pairs.
                        String value = (values.size() > i) ? values.get(i) : null;
                        list.add(parseExpression(parser, value));
                    }
                }
                e = new VectorExpression(list);

                task = new Graph2DTask();
                task.input = item.getLabel();
                task.expression = e;
                task.vars = new HashSet<>();
                task.plotType = Graph2DTask.PlotType.P_xy;
                task.var0 = new ConstantDefinition("y", null);
                task.var1 = new ConstantDefinition("x", null);
            } else {
                task = loader.getTask();
                e = (VectorExpression)task.expression;

                String updateCase = item.getDraft();
                if (updateCase != null) {
                    // conditions and values are stored alternately: condition at 2*i, value at 2*i+1
                    Parser parser = new Parser(context);
                    List<Expression> exprs = e.getItems();
                    if (updateCase.startsWith("arg")) {
                        int argIndex = Integer.parseInt(updateCase.substring(3));
                        String text = item.getArgs().get(argIndex);
                        Expression exp = parseExpression(parser, text);
                        // Pads with empty slots so the condition slot exists. For "arg2" that is
                        // slot 4, and the value slot 5 is added too, so the pairs stay complete.
                        while (exprs.size() <= argIndex*2) {
                            exprs.add(new EmptyExpression(true));
                        }
                        exprs.set(argIndex*2, exp);
                        if (exprs.size() == argIndex*2 + 1) {
                            exprs.add(new EmptyExpression(true));
                        }
                    } else if (updateCase.startsWith("value")) {
                        int argIndex = Integer.parseInt(updateCase.substring(5));
                        String text = item.getValues().get(argIndex);
                        Expression exp = parseExpression(parser, text);
                        // For "value2" the list is padded up to slot 5, filling the missing
                        // condition slots with empty expressions.
                        while (exprs.size() <= argIndex*2+1) {
                            exprs.add(new EmptyExpression(true));
                        }
                        exprs.set(argIndex*2+1, exp);
                    } else {
                        List<String> arg0 = item.getArgs();
                        List<String> arg1 = item.getValues();
                        if (arg0 != null && arg1 != null) {
                            exprs.clear();
                            for (int i = 0; i < arg0.size(); i++) {
                                exprs.add(parseExpression(parser, arg0.get(i)));
                                if (arg1.size() > i) {
                                    exprs.add(parseExpression(parser, arg1.get(i)));
                                } else {
                                    exprs.add(new EmptyExpression(true));
                                }
                            }
                        }
                    }
                    // Any draft forces the Piecewise to be rebuilt below. With no draft, the
                    // loader's existing branches are reused unchanged.
                    loader = null;
                }
            }

            // All cases become one branch that is a function of x (var1).
            if (loader == null) {
                Piecewise fun = new Piecewise(e, task.var1);
                try {
                    fun.loadCases(context);
                } catch (CalcException e1) {
                    e1.printStackTrace();
                } catch (RuntimeException e1) {
                    e1.printStackTrace();
                }
                task.branches = Collections.singletonList(new GraphBranch(fun, null));
            }

            return task;
        }
    }
}
