package us.evveno.android.graph;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import java.math.BigDecimal;
import java.util.List;

import us.evveno.android.calc.base.R;
import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.DrawableNode;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.MathBoxBuilder;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.RowStyle;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Graph2DTask.PlotType;
import us.evveno.graph.GraphRange;
import us.evveno.graph.Intersection;
import us.evveno.graph.Page2D;
import us.evveno.graph.Variable;
import us.evveno.mathml.MathMLFormatter;
import us.evveno.parser.Parser;
import us.evveno.piecewise.IntersectionCalculator;
import us.evveno.piecewise.MathService;

public class Graph2DView extends GraphView
{
    /**
     * Angle step choices in degrees. Each value divides 360 evenly.
     */
    private static final int[] ANGLE_STEPS = { 1, 2, 3, 5, 10, 15, 30, 45, 90, 180,
            360 };

    private GraphSettings settings2 = new GraphSettings();
    private SparseArray<Graph2DLoader> overlays = new SparseArray<Graph2DLoader>();
    private String title;

    private Drawable addIcon;

    private GraphItemsLayout graphModel;

    private LegendAdapter renderer;

    private boolean rangeSet;

    private boolean collectXIntercepts;

    private boolean collectYIntercepts;

    private boolean polarMode;

    // current plot reference
    private Graph2DIntersector currentPlot;
    // id of the latest legend request; older requests are discarded
    private int colorIndex;
    private int angleHandlePos;
    private long dragStartX;

    private MathService parser;
    private TextPaint textPaint;
    private DisplayMetrics displayMetrics;

    private Drawable background;
    private Rect clipBounds;
    private Paint axisPaint;

    private int lastWidth;
    private int lastHeight;
    private float lastTouchX;
    private float lastTouchY;
    private int scaleFactor;
    private float touchSlop;
    private BigDecimal zoomStep;
    private int[] colors;

    /**
     * Posted to the UI thread once intersection work ends. It hides the progress bar and shows the
     * error view only when an error is set.
     */
    private final class HideControlsTask implements Runnable
    {
        @Override
        public void run()
        {
            if (progressBar != null)
            {
                progressBar.setVisibility(View.GONE);
            }
            if (errorView != null)
            {
                errorView.setVisibility(errorInfo != null ? View.VISIBLE
                        : View.GONE);
            }
            invalidate();
        }
    }

    /**
     * Builds the legend rows for a list of graph items on a background thread. It reuses parsed
     * tasks and loaders from plotCache where the text and range still match. Results are applied
     * only if requestId still equals colorIndex when the task finishes.
     */
    private final class LegendBuilder extends AsyncTask<Void, Void, Void>
    {
        private final SparseArray<Graph2DLoader> plotCache;

        private final List<GraphItem> inputs;

        private final GraphItemsLayout dataSet;

        private final int selectedId;

        private Graph2DIntersector pendingView;

        private LogMessage cachedLabel = null;

        private final int requestId;

        /**
         * A null or empty input yields an empty expression instead of calling the parser.
         */
        public Expression parseExpression(Parser parser, String expr)
                throws CalcException
        {
            if (expr == null || expr.length() == 0)
                return new EmptyExpression(true);
            return parser.toExpression(parser.parse(expr));
        }

        public void discard()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The legend is not built until the plot range is known. The wait polls every 100 ms
            // and stops early on cancel. An interrupt is only logged, and the wait continues.
            while (!rangeSet && !isCancelled())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if (!isCancelled())
            {
                try
                {
                    dataSet.setDivider(background);
                    dataSet.setPaint(axisPaint);

                    CalcContext backend;
                    TextStyle scope = new TextStyle();

                    scope.fontSize = textPaint.getTextSize();
                    scope.italic = false;
                    scope.bold = true;

                    LayoutContext viewBuilder = new LayoutContext(
                            displayMetrics, Integer.MAX_VALUE, 1.0f);
                    viewBuilder.setPadding(clipBounds);
                    IntersectionCalculator calc = new IntersectionCalculator();
                    Graph2DTask cache;
                    Graph2DLoader hint;

                    for (int i = 0; i < inputs.size(); i++)
                    {
                        GraphItem im = inputs.get(i);
                        GraphItemsLayout.Item graph = new GraphItemsLayout.Item(
                                dataSet);
                        int id = im.getIndex();
                        String expr = im.getLabel();
                        Variable axisMode = parseAxisMode(im.getType());
                        // The parsed task is kept whenever the expression text is unchanged. The
                        // loader (hint) is kept only if the range is unchanged too. A range change
                        // alone therefore re-samples without re-parsing.
                        hint = plotCache.get(id);
                        cache = null;
                        if (hint != null)
                        {
                            cache = hint.getFunction();
                            if (!cache.input.equals(expr))
                            {
                                hint = null;
                                cache = null;
                            }
                            else if (cache.range != null)
                            {
                                // A cached range with no start matches any start. Otherwise the
                                // starts must be equal.
                                if (cache.range.start == null
                                        || cache.range.start.equals(im
                                                .getRangeStart()))
                                {
                                    // For x(t), only the step matters here. For y(x) and x(y),
                                    // only the end matters, and only when the cached end is set.
                                    if (cache.plotType == Graph2DTask.PlotType.X_fT
                                            && !cache.range.step.equals(im
                                                    .getRangeStep()))
                                    {
                                        hint = null;
                                    }
                                    else if ((cache.plotType == Graph2DTask.PlotType.Y_fX || cache.plotType == Graph2DTask.PlotType.X_fY)
                                            && cache.range.end != null
                                            && !cache.range.end.equals(im
                                                    .getRangeEnd()))
                                    {
                                        hint = null;
                                    }
                                }
                                else
                                {
                                    hint = null;
                                }
                            }
                        }
                        // Parsing happens only when there was no cached entry or its text changed.
                        // P items are built from the old loader, the others by the intersection
                        // calculator.
                        if (cache == null)
                        {
                            backend = AppEnvironment.createCalculatorBackend();
                            if (axisMode == Variable.P)
                            {
                                cache = buildGraph(im, hint);
                            }
                            else
                            {
                                cache = calc.parseGraph(expr, backend,
                                        toFunctionType(axisMode));
                            }
                        }
                        // resolveType may change the mode. The result is stored on the legend item
                        // and used for formatting below.
                        axisMode = resolveType(im, graph, axisMode, cache);

                        String hextext;
                        graph.row = id;
                        graph.valueCell = cache;
                        graph.selected = im.isFlag();
                        graph.cache = axisMode;

                        MathMLFormatter formatter = new MathMLFormatter(true);
                        hextext = formatExpression(formatter, cache, axisMode);

                        String rangeText;

                        String pe1;
                        String pe2;
                        if (cache.plotType == PlotType.X_fT
                                || axisMode == Variable.T)
                        {
                            if (axisMode == Variable.T)
                            {
                                // In T mode, y(t) comes from the item's second line, not from the
                                // next item. It is re-parsed only when that text changes.
                                Graph2DTask child = cache.rightBranch;
                                if (child == null || child.input == null
                                        || !child.input.equals(im.getLine1()))
                                {
                                    backend = AppEnvironment
                                            .createCalculatorBackend();
                                    child = calc.parseGraph(im.getLine1(),
                                            backend, PlotType.Y_fT);
                                    // A new y(t) child makes the old loader unusable.
                                    hint = null;

                                    // The child is forced to a y(t) type with a variable named y
                                    // (any case), whatever the parser produced.
                                    if (child.plotType != PlotType.Y_fT)
                                    {
                                        child.plotType = PlotType.Y_fT;
                                    }
                                    if (child.var0 == null
                                            || !child.var0.getName()
                                                    .toLowerCase().equals("y"))
                                    {
                                        child.var0 = new ConstantDefinition(
                                                "y", null);
                                    }
                                    cache.rightBranch = child;
                                    child.leftBranch = cache;
                                }
                            }
                            else if (i + 1 < inputs.size())
                            {
                                // In other modes an x(t) item pairs with the next item, but only
                                // if that item parses as y(t). Otherwise any earlier pairing is
                                // removed and the loader is dropped.
                                GraphItem item2 = inputs.get(i + 1);
                                Graph2DTask child = cache.rightBranch;
                                if (child == null
                                        || !child.input.equals(item2.getLabel()))
                                {
                                    backend = AppEnvironment
                                            .createCalculatorBackend();
                                    child = calc.parseGraph(item2.getLabel(),
                                            backend, PlotType.Y_fT);
                                    hint = null;
                                }

                                if (child.plotType == PlotType.Y_fT)
                                {
                                    cache.rightBranch = child;
                                    child.leftBranch = cache;
                                }
                                else if (cache.rightBranch != null)
                                {
                                    cache.rightBranch = null;
                                    hint = null;
                                }
                            }
                            else if (cache.rightBranch != null)
                            {
                                cache.rightBranch = null;
                                hint = null;
                            }

                            if (cache.rightBranch != null)
                            {
                                String rightBranchText = formatExpression(
                                        formatter, cache.rightBranch, axisMode);
                                // This strips the outer math element from the y(t) text. The first
                                // '>' closes the opening tag and the last '<' starts the closing
                                // tag. For example, "<math><mi>y</mi></math>" becomes
                                // "<mi>y</mi>".
                                rightBranchText = rightBranchText.substring(
                                        rightBranchText.indexOf('>') + 1,
                                        rightBranchText.lastIndexOf('<'));
                                // The 7 characters removed are the trailing "</math>". This relies
                                // on the formatted x(t) text ending with that tag. Both halves
                                // then sit in one math element, separated by a line break.
                                hextext = hextext.substring(0,
                                        hextext.length() - 7)
                                        + "<mspace linebreak='newline'/>"
                                        + rightBranchText + "</math>";
                                String start = im.getRangeStart();
                                if (start == null)
                                {
                                    // A null range field is set to "" on the item itself. The
                                    // later isEmpty checks on the item then still mark the default
                                    // as gray.
                                    im.setRangeStart(start = "");
                                }
                                if (TextUtils.isEmpty(start))
                                {
                                    // Empty parametric bounds and step fall back to the settings
                                    // defaults. The defaults are shown gray in the range row.
                                    start = settings2.getRangeMin();
                                }
                                String end = im.getRangeEnd();
                                if (end == null)
                                {
                                    im.setRangeEnd(end = "");
                                }
                                if (TextUtils.isEmpty(end))
                                {
                                    end = settings2.getRangeMax();
                                }
                                String step = im.getRangeStep();
                                if (step == null)
                                {
                                    im.setRangeStep(step = "");
                                }
                                if (TextUtils.isEmpty(step))
                                {
                                    step = settings2.getRangeStep();
                                }
                                long count = 0L;
                                AbstractNumber pStart = parser
                                        .parseDefault(start);
                                AbstractNumber pEnd = parser.parseDefault(end);
                                // When start or end is not a real, count stays 0, and the stored
                                // step count is clamped to 1 below.
                                if (pStart instanceof RealNumber2
                                        && pEnd instanceof RealNumber2)
                                {
                                    double dStart = NumberUtil.toDouble(pStart);
                                    double dEnd = NumberUtil.toDouble(pEnd);
                                    AbstractNumber pStep = parser
                                            .parseDefault(step);
                                    // A step that does not parse as a real falls back to the major
                                    // x grid step divided by the view's scale factor.
                                    double dStep = pStep instanceof RealNumber2 ? NumberUtil
                                            .toDouble(pStep)
                                            : getMajorStepXD() / scaleFactor;
                                    // Number of sample steps across the range, rounded. For
                                    // example, start 0, end 10 and step 0.5 give 20 steps.
                                    count = Math.round((dEnd - dStart) / dStep);
                                    if (count > 2000)
                                    {
                                        // This local scaleFactor hides the field of the same name.
                                        // Integer division keeps the step count between about 1000
                                        // and 2000. For example, 10000 steps give a factor of 10
                                        // and 1000 steps, and 2500 steps give a factor of 2 and
                                        // 1250 steps.
                                        long scaleFactor = count / 1000;
                                        count = count / scaleFactor;
                                        // The step text is put in parentheses so the multiplier
                                        // applies to the whole expression, not just its last term.
                                        // For example, "1/100" becomes "(1/100)*10".
                                        step = "(" + step + ")*" + scaleFactor;
                                        graph.labelText = new LogMessage(
                                                "Too many steps, precision reduced");
                                    }
                                }
                                GraphRange graphRange = new GraphRange();
                                graphRange.start = start;
                                graphRange.end = end;
                                graphRange.step = step;
                                graphRange.steps = Math.max(count, 1);

                                cache.range = graphRange;

                                pe1 = Graph2DView.this.parseExpression(start);
                                pe2 = Graph2DView.this.parseExpression(end);
                                String pe3 = Graph2DView.this.parseExpression(step);
                                StringBuilder sb = new StringBuilder();
                                sb.append("<math><mrow><mo>,</mo><mrow id='rangeStart' m:pi='t:e'");
                                // The gray color marks a value the user left empty, so the shown
                                // value is a default.
                                if (TextUtils.isEmpty(im.getRangeStart()))
                                {
                                    sb.append(" mathcolor='gray'");
                                }
                                sb.append('>');
                                sb.append(pe1);
                                sb.append("</mrow><mo>≤</mo>");
                                sb.append("<mi>");
                                sb.append(cache.var1.getName());
                                sb.append("</mi>");
                                sb.append("<mo>≤</mo>");
                                sb.append("<mrow id='rangeEnd' m:pi='t:e'");
                                if (TextUtils.isEmpty(im.getRangeEnd()))
                                {
                                    sb.append(" mathcolor='gray'");
                                }
                                sb.append('>');
                                sb.append(pe2);
                                sb.append("</mrow><mo>,</mo>");
                                sb.append("<mi>Δ");
                                sb.append(cache.var1.getName());
                                sb.append("</mi>");
                                sb.append("<mo>=</mo>");
                                sb.append("<mrow id='rangeStep' m:pi='t:e'");
                                if (TextUtils.isEmpty(im.getRangeStep()))
                                {
                                    sb.append(" mathcolor='gray'");
                                }
                                sb.append('>');
                                sb.append(pe3);
                                sb.append("</mrow></mrow></math>");
                                rangeText = sb.toString();
                            }
                            else
                            {
                                rangeText = null;
                            }
                        }
                        else if (cache.plotType == PlotType.Y_fT)
                        {
                            // A y(t) item already joined to the x(t) item before it gets no legend
                            // row and no color. It is shown inside that x(t) row.
                            if (dataSet.items.size() > 0)
                            {
                                Graph2DTask previous = dataSet.items
                                        .get(dataSet.items.size() - 1).valueCell;
                                // y(t) is shown together with the x(t) item before it
                                if (previous != null
                                        && previous.plotType == PlotType.X_fT
                                        && previous.rightBranch != null)
                                {
                                    continue;
                                }
                            }
                            // A standalone y(t) keeps no link to an earlier x(t).
                            cache.leftBranch = null;
                            rangeText = null;
                        }
                        else if (cache.plotType == PlotType.R_fA
                                && hextext.length() > 20)
                        {
                            String start = im.getRangeStart();
                            if (start == null)
                            {
                                im.setRangeStart(start = "");
                            }
                            if (TextUtils.isEmpty(start))
                            {
                                // Empty polar bounds use the polar defaults from the settings.
                                start = formatRangeValue(settings2.polarMin);
                            }
                            String end = im.getRangeEnd();
                            if (end == null)
                            {
                                im.setRangeEnd(end = "");
                            }
                            if (TextUtils.isEmpty(end))
                            {
                                end = formatRangeValue(settings2.polarMax);
                            }
                            GraphRange graphRange = new GraphRange();
                            graphRange.start = start;
                            graphRange.end = end;

                            cache.range = graphRange;

                            pe1 = Graph2DView.this.parseExpression(start);
                            pe2 = Graph2DView.this.parseExpression(end);
                            StringBuilder sb = new StringBuilder();
                            sb.append("<math><mrow><mo>,</mo><mrow id='rangeStart' m:pi='t:e'");
                            if (TextUtils.isEmpty(im.getRangeStart()))
                            {
                                sb.append(" mathcolor='gray'");
                            }
                            sb.append('>');
                            sb.append(pe1);
                            sb.append("</mrow><mo>≤</mo>");
                            sb.append("<mi>");
                            sb.append(cache.var1.getName());
                            sb.append("</mi>");
                            sb.append("<mo>≤</mo>");
                            sb.append("<mrow id='rangeEnd' m:pi='t:e'");
                            if (TextUtils.isEmpty(im.getRangeEnd()))
                            {
                                sb.append(" mathcolor='gray'");
                            }
                            sb.append('>');
                            sb.append(pe2);
                            sb.append("</mrow></mrow></math>");
                            rangeText = sb.toString();
                        }
                        else if ((cache.plotType == PlotType.Y_fX || cache.plotType == PlotType.X_fY)
                                && cache.var1 != null)
                        {
                            String start = im.getRangeStart();
                            if (start == null)
                            {
                                im.setRangeStart(start = "");
                            }
                            String end = im.getRangeEnd();
                            if (end == null)
                            {
                                im.setRangeEnd(end = "");
                            }
                            GraphRange graphRange = new GraphRange();
                            graphRange.start = start;
                            graphRange.end = end;

                            cache.range = graphRange;

                            // For y(x) and x(y), empty bounds stay empty in the stored range. They
                            // are only displayed as minus and plus infinity.
                            pe1 = TextUtils.isEmpty(start) ? toText(RealNumber.NEGATIVE_INFINITY)
                                    : Graph2DView.this.parseExpression(start);
                            pe2 = TextUtils.isEmpty(end) ? toText(RealNumber.POSITIVE_INFINITY)
                                    : Graph2DView.this.parseExpression(end);
                            StringBuilder sb = new StringBuilder();
                            sb.append("<math><mrow><mo>,</mo><mrow id='rangeStart' m:pi='t:e'");
                            if (TextUtils.isEmpty(im.getRangeStart()))
                            {
                                sb.append(" mathcolor='gray'");
                            }
                            sb.append('>');
                            sb.append(pe1);
                            sb.append("</mrow><mo>≤</mo>");
                            sb.append("<mi>");
                            sb.append(cache.var1.getName());
                            sb.append("</mi>");
                            sb.append("<mo>≤</mo>");
                            sb.append("<mrow id='rangeEnd' m:pi='t:e'");
                            if (TextUtils.isEmpty(im.getRangeEnd()))
                            {
                                sb.append(" mathcolor='gray'");
                            }
                            sb.append('>');
                            sb.append(pe2);
                            sb.append("</mrow></mrow></math>");
                            rangeText = sb.toString();
                        }
                        else
                        {
                            cache.range = null;
                            rangeText = null;
                        }
                        // The color index counts rows already added, so skipped y(t) items do not
                        // use a color. Colors repeat once the palette runs out.
                        int graphColor = colors[dataSet.items.size()
                                % colors.length];

                        scope.color = new Color2(graphColor);

                        MathBoxBuilder sb = new MathBoxBuilder(hextext,
                                dictionary, null);
                        RowBox mathView = sb.build();
                        if (mathView != null)
                        {
                            mathView.applyScope(scope);
                            mathView.layout(viewBuilder, null);
                        }

                        graph.mainNodeView = mathView;

                        if (rangeText != null)
                        {
                            sb = new MathBoxBuilder(rangeText, dictionary,
                                    null);
                            mathView = sb.build();
                            if (mathView != null)
                            {
                                mathView.applyScope(scope);
                                mathView.layout(viewBuilder, null);
                                graph.secondaryNodeView = mathView;
                            }
                        }

                        graph.hint = hint;
                        graph.model = im;
                        graph.width = R.f.legend_item_graph2d;
                        graph.wrapped = false;
                        dataSet.items.add(graph);
                    }
                    // A maxHistorySize of 0 means no limit, so the add row is always offered.
                    // Otherwise it is offered only while the list is below the limit.
                    if (maxHistorySize == 0 || maxHistorySize > inputs.size())
                    {
                        DrawableNode node = new DrawableNode(new Attributes());
                        node.setDrawable(addIcon);
                        RowBox view = new RowBox(new RowStyle());
                        view.setSingleChild(node);
                        view.applyScope(scope);
                        view.layout(viewBuilder, null);
                        int itemCount = dataSet.items.size();
                        GraphItemsLayout.Item seed = itemCount > 0 ? dataSet.items
                                .get(itemCount - 1) : null;
                        // When the last row already has an empty label, that row becomes the add
                        // row instead of a second empty row being appended.
                        if (itemCount == 0
                                || seed.model.getLabel().length() > 0)
                        {
                            // The placeholder add row uses index and row -1, an empty y(x) plot
                            // and a fixed width, so it can be told apart from real items.
                            GraphItem gim = new GraphItem("", -1);
                            gim.setType("X");
                            GraphItemsLayout.Item item = new GraphItemsLayout.Item(
                                    dataSet);
                            item.model = gim;
                            item.mainNodeView = view;
                            item.valueCell = calc.parseGraph("",
                                    new CalcContext(), PlotType.Y_fX);
                            item.width = R.f.legend_item_graph2d;
                            item.fixed = true;
                            item.cache = Variable.X;
                            item.row = -1;

                            dataSet.items.add(item);
                        }
                        else
                        {
                            seed.mainNodeView = view;
                            seed.secondaryNodeView = null;
                            seed.fixed = true;
                        }
                    }
                    dataSet.setTextStyle(scope);
                    dataSet.layout(viewBuilder, null);
                    dataSet.setSelectedIndex(selectedId);
                    dataSet.setText(title);

                    pendingView = new Graph2DIntersector(dataSet,
                            new Graph2DOptions(null, null, null,
                                    DisplayOptions.Mode.NONE),
                            new PlotListener(null), null);
                }
                catch (Exception e)
                {
                    // Exceptions thrown after cancellation are ignored. StackOverflowError and
                    // NoSuchMethodError are always recorded as the build error.
                    if (!isCancelled())
                    {
                        e.printStackTrace();
                        cachedLabel = new LogMessage(inputs.toString(), e);
                    }
                }
                catch (StackOverflowError e)
                {
                    e.printStackTrace();
                    cachedLabel = new LogMessage(inputs.toString(), e);
                }
                catch (NoSuchMethodError e)
                {
                    e.printStackTrace();
                    cachedLabel = new LogMessage(inputs.toString(), e);
                }
            }
            return null;
        }

        @Override
        protected void onCancelled()
        {
            synchronized (Graph2DView.this)
            {
                // Only the newest request may publish. An older request that times out leaves the
                // view alone.
                if (requestId == colorIndex)
                {
                    errorInfo = new LogMessage("Timeout");
                    graphModel = dataSet;
                    // On timeout the overlays are cleared and polar mode is reset. The old loaders
                    // are cancelled and their intersections hidden.
                    overlays = new SparseArray<Graph2DLoader>();
                    polarMode = false;
                    markStale();
                    notifyViewUpdated();
                }
                else
                {
                    discard();
                }
            }
        }

        /**
         * Cancels every loader still in plotCache and hides all of its intersections. Callers must
         * first remove any loader they keep.
         */
        public void markStale()
        {
            for (int i = 0; i < plotCache.size(); i++)
            {
                Graph2DLoader loader = plotCache.valueAt(i);
                loader.cancel();
                for (Page2D page : loader.getSource().getPages())
                {
                    if (page.intersections != null)
                    {
                        for (Intersection ia : page.intersections.values())
                        {
                            ia.hidden = true;
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A task cancelled while running in the background takes the same path as a timeout.
            if (!isCancelled())
            {
                synchronized (Graph2DView.this)
                {

                    if (requestId == colorIndex)
                    {
                        errorInfo = cachedLabel;
                        graphModel = dataSet;

                        // The previous intersector is cancelled before it is replaced, so two of
                        // them never run at once.
                        if (currentPlot != null)
                        {
                            currentPlot.cancel();
                        }

                        currentPlot = pendingView;

                        GraphItemsLayout.Item selectedItem = dataSet
                                .getItem(selectedId);
                        // With no selected item, polar mode is off.
                        boolean newPolar = selectedItem != null ? updatePolarMode(selectedItem)
                                : false;

                        long[] bounds = computeSampleBounds(5, 5);

                        List<GraphItemsLayout.Item> items = dataSet.items;

                        SparseArray<Graph2DLoader> newCache = new SparseArray<Graph2DLoader>();
                        for (int i = 0; i < items.size(); i++)
                        {
                            GraphItemsLayout.Item item = items.get(i);
                            // Turning on polar mode forces every series to be rebuilt, even when
                            // its old loader could otherwise be reused.
                            if (item.hint == null || newPolar)
                            {
                                item.hint = createSeries(item.valueCell,
                                        item, bounds);
                            }
                            else
                            {
                                // The reused loader is taken out of plotCache before markStale
                                // runs. Otherwise markStale would cancel a loader that the new
                                // overlays still use. Only loaders dropped from the legend get
                                // cancelled.
                                plotCache.remove(item.row);
                            }
                            newCache.put(item.row, item.hint);
                        }
                        overlays = newCache;

                        // This must run after the new cache is built. Every loader still in
                        // plotCache at this point is obsolete.
                        markStale();
                        for (int i = 0; i < items.size(); i++)
                        {
                            GraphItemsLayout.Item item = items.get(i);
                            long[] range = getSampleRange(item.valueCell, bounds);
                            // Each load covers only the sample window that fits its plot type
                            // within the shared bounds.
                            item.pendingLoad = item.hint.load(range[0], range[1]);
                        }
                        notifyViewUpdated();
                    }
                    else
                    {
                        discard();
                    }
                }
            }
            else
            {
                onCancelled();
            }
        }

        /**
         * Shows the error view only when there is an error. The legend is refreshed and scrolled
         * to the selected row.
         */
        protected void notifyViewUpdated()
        {
            if (errorView != null)
            {
                errorView.setVisibility(errorInfo == null ? View.GONE
                        : View.VISIBLE);
            }
            if (dataSet != null)
            {
                renderer.applyModel(dataSet);
                renderer.scrollToSelected(dataSet);
            }
            invalidate();
        }
    }

    /**
     * Forwards plot callbacks to the view. Redraws use postInvalidate, and control changes are
     * posted, so they reach the UI thread.
     */
    private final class PlotListener implements GraphIntersectionListener
    {
        GraphItemsLayout.Item item;

        public PlotListener(GraphItemsLayout.Item item)
        {
            super();
            this.item = item;
        }

        @Override
        public void onIntersectionsStart()
        {
            showLoading();
        }

        @Override
        public void onError(LogMessage label)
        {
            // An error tied to an item goes to that legend row. Without an item, it becomes the
            // view's error.
            if (item != null)
            {
                item.labelText = label;
                renderer.refreshLegendLater();
            }
            else
            {
                errorInfo = label;
            }
            postInvalidate();
        }

        @Override
        public void onCurveReady(Page2D page)
        {
            postInvalidate();
        }

        @Override
        public void onIntersectionFound(Page2D page, Page2D oldPage)
        {
            postInvalidate();
        }

        @Override
        public void onIntersectionsDone()
        {
            post(new HideControlsTask());
        }

        @Override
        public void onPointsReady(Page2D page)
        {
            postInvalidate();
            // Intersections and intercepts are scheduled only when an intersector is active.
            if (currentPlot != null)
            {
                currentPlot.scheduleIntersections(item, page);
                // y intercepts are collected for y(x) and x(t) curves, and x intercepts for x(y)
                // and x(t) curves.
                if (collectYIntercepts
                        && (item.valueCell.plotType == Graph2DTask.PlotType.Y_fX || item.valueCell.plotType == Graph2DTask.PlotType.X_fT))
                {
                    double y = getInterceptYD();
                    currentPlot.scheduleYIntercept(item, page, y);
                }
                if (collectXIntercepts
                        && (item.valueCell.plotType == Graph2DTask.PlotType.X_fY || item.valueCell.plotType == Graph2DTask.PlotType.X_fT))
                {
                    double x = getInterceptXD();
                    currentPlot.scheduleXIntercept(item, page, x);
                }
            }
        }
    }

}
