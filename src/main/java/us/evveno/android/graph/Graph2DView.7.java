package us.evveno.android.graph;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ZoomButtonsController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import us.evveno.android.cache.BoundedCache;
import us.evveno.android.util.LogMessage;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Node;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.Difference;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.IntegerNumber;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Variable;

/**
 * Both axes can share one step value, so any step choice also decides how far to zoom to keep the
 * requested range on screen.
 */
public class Graph2DView extends GraphView {

    /**
     * Runs after loading ends. It hides the progress bar, shows the error view only while
     * errorInfo is set, and requests a redraw.
     */
    private final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
            }

            invalidate();
        }
    }

    /**
     * Angle steps in degrees, kept in ascending order because Arrays.binarySearch below requires a
     * sorted array.
     */
    private static final int[] ANGLE_STEPS = { 1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360 };

    private float zoomX = 1f;
    private float zoomY = 1f;
    /** Logical step horizontally */
    private BigDecimal stepX;
    /** Logical step vertically */
    private BigDecimal stepY;
    private boolean polarMode;
    private TextPaint textPaint;
    private int centerX;
    private int centerY;
    private int scaleFactor;
    private float scaleX2;
    private float scaleY2;
    private float scaleX3;
    private float scaleY3;
    private float defaultStep;
    private double positionX;
    /**
     * Position along y axis in scaled coordinates
     */
    private double positionY;
    private long dragStartX;
    private ZoomButtonsController zoomButtons;
    private int angleHandlePos;
    private Paint gridPaint;

    private BoundedCache settings;
    private GraphRenderer renderer;    
    private GraphData graphModel;
    private GraphSettings settings2 = new GraphSettings();

    private String title;

    private SparseArray<Graph2DLoader> overlays = new SparseArray<Graph2DLoader>();
    private boolean autoScaleDirty;

    private int colorIndex;

    private int displayMode;
    private boolean collectYIntercepts;

    private boolean collectXIntercepts;

    /**
     * Sets the default dependent and independent variables and the plot type for an axis mode.
     * oldMode must not be null, since a switch on a null enum throws.
     */
    protected void assignDefaultVariables(Graph2DTask newTask, Variable oldMode) {
        ConstantDefinition newVar0 = null;
        ConstantDefinition newVar1 = null;
        switch (oldMode) {
        case A:
            newVar0 = new ConstantDefinition("r", null);
            newVar1 = new ConstantDefinition("θ", null);
            newTask.plotType = Graph2DTask.PlotType.R_fA;
            break;
        case P:
            break;
        case T:
            newVar0 = new ConstantDefinition("x", null);
            newVar1 = new ConstantDefinition("t", null);
            newTask.plotType = Graph2DTask.PlotType.X_fT;
            break;
        case X:
            newVar0 = new ConstantDefinition("y", null);
            newVar1 = new ConstantDefinition("x", null);
            newTask.plotType = Graph2DTask.PlotType.Y_fX;
            break;
        case Y:
            newVar0 = new ConstantDefinition("x", null);
            newVar1 = new ConstantDefinition("y", null);
            newTask.plotType = Graph2DTask.PlotType.X_fY;
            break;
        default:
            break;
        }
        // An existing var1 is kept and only var0 is overwritten. P mode changes the plot type but
        // leaves both variables as they are.
        if (newVar0 != null) {
            newTask.var0 = newVar0;
            if (newTask.var1 == null) {
                newTask.var1 = newVar1;
            }
        }
        else if (oldMode == Variable.P) {
            newTask.plotType = Graph2DTask.PlotType.P_xy;
        }
    }

    // Picks the axis steps so that the given range fits into the view.
    protected void applyAutoRange(String dom_minx2, String dom_maxx2,
            String dom_miny2, String dom_maxy2) {
        // autoStep is logical units per pixel times scaleX2 (or scaleY2). For example, x from -10
        // to 10 on 800 px with scaleX2 = 40 gives 20 / 800 * 40 = 1.0. The y span excludes
        // bottomLine.
        double minX = parseNumber(dom_minx2);
        double maxX = parseNumber(dom_maxx2);
        double minY = parseNumber(dom_miny2);
        double maxY = parseNumber(dom_maxy2);
        double angleStep;
        int stepIndex;
        double autoStepX = (maxX - minX) / getWidth()
                * scaleX2;
        double autoStepY = (maxY - minY) / (getHeight() - bottomLine)
                * scaleY2;
        double majorStepX, majorStepY;
        boolean applyX, applyY;
        boolean logX, logY;
        boolean fixedX, fixedY;
        applyX = false;
        applyY = false;

        // In polar mode one step serves both axes, so the X scale settings decide both, and every
        // clamp sets applyX and applyY together.
        if (polarMode) {
            GraphScale scale = settings2.getXMode(polarMode);
            boolean angle = scale.isRadians() || scale.isDegrees();
            fixedX = fixedY = scale.isFixed();
            logX = logY = scale.isLogarithmic();
            if (angle) {
                angleStep = autoStepX * (180.0 / Math.PI);
                // Steps below 1° or above 360° are clamped to the ends of ANGLE_STEPS, and the
                // range is then re-centred further down.
                if (angleStep < 1) {
                    applyX = true;
                    applyY = true;
                    stepIndex = 0;
                    autoStepX = Math.PI / 180;
                }
                else if (angleStep > 360) {
                    applyX = true;
                    applyY = true;
                    stepIndex = ANGLE_STEPS.length - 1;
                    autoStepX = Math.PI * 2.0;
                }
                else {
                    // When the value is not found, binarySearch returns -(insertion point) - 1, so
                    // -stepIndex - 2 is the largest entry below it. For 20 this gives index 5
                    // (15).
                    stepIndex = Arrays.binarySearch(ANGLE_STEPS, (int) angleStep);
                    if (stepIndex < 0) {
                        stepIndex = -stepIndex - 2;
                    }
                    // Rounds to the neighbour that is nearer by ratio. For 20, 20/15 = 1.33 is not
                    // greater than 30/20 = 1.5, so 15 stays. For 25, 25/15 = 1.67 > 1.2, so 30 is
                    // chosen.
                    if (angleStep / ANGLE_STEPS[stepIndex] > ANGLE_STEPS[stepIndex + 1]
                            / angleStep) {
                        stepIndex++;
                    }
                }
                stepX = stepY = BigDecimal.valueOf(ANGLE_STEPS[stepIndex]);
            }
            else if (!fixedX && !logX) {
                // Linear step limits: anything outside 0.0008..1400 is clamped, and the range is
                // rebuilt around its centre.
                if (autoStepX > 1400) {
                    applyX = true;
                    applyY = true;
                    autoStepX = 1400;
                }
                else if (autoStepX < 0.0008) {
                    applyX = true;
                    applyY = true;
                    autoStepX = 0.0008;
                }
                stepX = stepY = roundStep(autoStepX);
            }

            // This runs after stepX and stepY are set, so that getMajorStepXD reads the new step.
            fitZoomToScale();

            majorStepX = getMajorStepXD();
            majorStepY = majorStepX;
            // Both axes use the x step, so the y zoom at the end is based on it too.
            autoStepY = autoStepX;
        }
        else {
            GraphScale xMode = settings2.getXMode(polarMode);
            GraphScale yMode = settings2.getYMode(polarMode);
            boolean angleX = xMode.isRadians() || xMode.isDegrees();
            boolean angleY = yMode.isRadians() || yMode.isDegrees();
            fixedX = xMode.isFixed();
            fixedY = yMode.isFixed();
            logX = xMode.isLogarithmic();
            logY = yMode.isLogarithmic();
            if (angleX) {
                angleStep = autoStepX * (180.0 / Math.PI);
                if (angleStep < 1) {
                    applyX = true;
                    stepIndex = 0;
                    autoStepX = Math.PI / 180;
                }
                else if (angleStep > 360) {
                    applyX = true;
                    stepIndex = ANGLE_STEPS.length - 1;
                    autoStepX = Math.PI * 2.0;
                }
                else {
                    stepIndex = Arrays.binarySearch(ANGLE_STEPS, (int) angleStep);
                    if (stepIndex < 0) {
                        stepIndex = -stepIndex - 2;
                    }
                    if (angleStep / ANGLE_STEPS[stepIndex] > ANGLE_STEPS[stepIndex + 1]
                            / angleStep) {
                        stepIndex++;
                    }
                }
                stepX = BigDecimal.valueOf(ANGLE_STEPS[stepIndex]);
            }
            else if (!fixedX && !logX) {
                if (autoStepX > 1400) {
                    applyX = true;
                    autoStepX = 1400;
                }
                else if (autoStepX < 0.0008) {
                    applyX = true;
                    autoStepX = 0.0008;
                }
                stepX = roundStep(autoStepX);
            }

            if (angleY) {
                angleStep = autoStepY * (180.0 / Math.PI);
                if (angleStep < 1) {
                    applyY = true;
                    stepIndex = 0;
                    autoStepY = Math.PI / 180;
                }
                else if (angleStep > 360) {
                    applyY = true;
                    stepIndex = ANGLE_STEPS.length - 1;
                    autoStepY = Math.PI * 2.0;
                }
                else {
                    stepIndex = Arrays.binarySearch(ANGLE_STEPS, (int) angleStep);
                    if (stepIndex < 0) {
                        stepIndex = -stepIndex - 2;
                    }
                    if (angleStep / ANGLE_STEPS[stepIndex] > ANGLE_STEPS[stepIndex + 1]
                            / angleStep) {
                        stepIndex++;
                    }
                }
                stepY = BigDecimal.valueOf(ANGLE_STEPS[stepIndex]);
            }
            else if (!fixedY && !logY) {
                if (autoStepY > 1400) {
                    applyY = true;
                    autoStepY = 1400;
                }
                else if (autoStepY < 0.0008) {
                    applyY = true;
                    autoStepY = 0.0008;
                }
                stepY = roundStep(autoStepY);
            }

            majorStepX = getMajorStepXD();
            majorStepY = getMajorStepYD();
        }

        if (applyX) {
            // This local shadows the centerX field only inside this block. Example: centre 0,
            // width 800, autoStepX 1400 and scaleX2 40 give a half-span of 0.5 * 800 * 1400 / 40 =
            // 14000.
            double centerX = (maxX + minX) / 2;
            minX = centerX - 0.5 * getWidth() * autoStepX
                    / scaleX2;
            maxX = centerX + 0.5 * getWidth() * autoStepX
                    / scaleX2;
        }

        if (applyY) {
            double centerY = (maxY + minY) / 2;
            minY = centerY - 0.5 * (getHeight() - bottomLine)
                    * autoStepY / scaleY2;
            maxY = centerY + 0.5 * (getHeight() - bottomLine)
                    * autoStepY / scaleY2;
        }

        Log.i("Graph2DView", "autoStepX=" + stepX + " autoStepY=" + stepY);

        // Zoom is the ratio of major step to auto step. Fixed and logarithmic scales keep a zoom
        // of 1.
        float zoomX2 = fixedX || logX ? 1 : (float) (majorStepX / autoStepX);
        float zoomY2 = fixedY || logY ? 1 : (float) (majorStepY / autoStepY);

        applyZoom(zoomX2, zoomY2);

        // Here centerX and centerY are the fields again. These values make computeSampleBounds
        // with zero border start at scaleFactor * minX / majorStepX, and likewise for minY.
        positionX = scaleFactor * minX / majorStepX + centerX / scaleX3;
        positionY = -minY * scaleFactor / majorStepY - centerY / scaleY3;
        // Zoom-in and zoom-out buttons are only ever disabled here, once the new steps reach their
        // limits.
        if (!hasShortStepX() || !hasShortStepY()) {
            zoomButtons.setZoomInEnabled(false);
        }
        if (!hasSmallStepX() || !hasSmallStepY()) {
            zoomButtons.setZoomOutEnabled(false);
        }

        // A fresh auto range clears intercept collection and the dirty flag.
        collectXIntercepts = collectYIntercepts = false;
        autoScaleDirty = false;
    }

    /**
     * Applies the steps the user picked and scales the zoom so the view keeps its extent. A null
     * step leaves that axis unchanged. In polar mode stepX must not be null, and it drives both
     * axes.
     */
    protected void applyStepSizes(BigDecimal stepX, BigDecimal stepY,
            boolean reset) {
        float xZoom = 1f;
        float yZoom = 1f;
        if (polarMode) {
            xZoom = (float) (stepX.doubleValue() / this.stepX.doubleValue());
            this.stepX = stepX.stripTrailingZeros();
            this.stepY = this.stepX;
            fitZoomToScale();
            yZoom = xZoom;
        }
        else {
            if (stepX != null) {
                // On a reset that has only an x step, nothing changes unless the y scale is fixed.
                if (reset && stepY == null
                        && !settings2.getYMode(polarMode).isFixed()) {
                    return;
                }
                float ratioX = (float) (stepX.doubleValue() / this.stepX
                        .doubleValue());
                // If the x zoom is already above 2, the step is kept and the change goes into the
                // zoom instead.
                if (zoomX > 2) {
                    applyZoom(zoomX / ratioX, zoomY);
                    xZoom = 1;
                }
                else {
                    this.stepX = stepX.stripTrailingZeros();
                    xZoom = ratioX;
                }
                if (stepY != null) {
                    yZoom = (float) (stepY.doubleValue() / this.stepY
                            .doubleValue());
                    // On a reset whose y ratio differs from the x ratio, the y zoom is corrected.
                    // Above 2 the old y step is kept. Below 0.7 the rounded step from
                    // getRoundedStepY is used, and the zoom is rescaled by the same factor.
                    if (reset && ratioX != yZoom) {
                        float zoomY2 = zoomY / ratioX * yZoom;
                        if (zoomY2 > 2) {
                            stepY = this.stepY;
                            zoomY2 = zoomY / ratioX;
                            yZoom = 1;
                        }
                        else if (zoomY2 < 0.7) {
                            this.stepY = stepY;
                            BigDecimal autoStepY = getRoundedStepY();
                            if (autoStepY != null) {
                                float yScale = (float) (autoStepY
                                        .doubleValue() / this.stepY
                                        .doubleValue());
                                yZoom *= yScale;
                                zoomY2 *= yScale;
                                stepY = autoStepY;
                            }
                        }

                        applyZoom(zoomX, zoomY2);
                    }
                    this.stepY = stepY.stripTrailingZeros();
                }
                else {
                    yZoom = 1;
                }
            }
            else {
                // Returns when both steps are null, or on a reset while the x scale is not fixed.
                if (stepY == null || reset && !settings2.getXMode(polarMode).isFixed()) {
                    return;
                }
                yZoom = (float) (stepY.doubleValue() / this.stepY.doubleValue());
                this.stepY = stepY.stripTrailingZeros();
                xZoom = 1;
            }
        }

        // A larger step means less zoom. A step changed from 1 to 2 gives xZoom 2, so zoomBy(0.5).
        zoomBy(1 / xZoom, 1 / yZoom);
        if (!hasSmallStepX() || !hasSmallStepY()) {
            zoomButtons.setZoomOutEnabled(false);
        }
        // Zoom-in is always re-enabled after a manual step change. Zoom-out is disabled only at
        // the limit.
        zoomButtons.setZoomInEnabled(true);
        refreshGraphData(graphModel);
        invalidate();
    }

    @Override
    public synchronized void setFunction(final ExpressionList items, String title) {
        // Every call takes a new colorIndex, so each LegendBuilder gets its own value. The items
        // are copied into a new list before the builder gets them.
        int colorIndex = ++this.colorIndex;
        final ArrayList list = new ArrayList<>(items.getItems());
        this.displayMode = items.getCurrentIndex();
        this.title = title;

        LegendBuilder builder = new LegendBuilder(list, colorIndex, displayMode);
        try {
            settings.execute(builder);
        }
        catch (RuntimeException t) {
            builder.errorInfo = new LogMessage(list.toString(), t);
            builder.applyResult((Void) null);
        }
    }

    /**
     * Renames var0 and var1 inside the task's expression and rebuilds the curve item. A name
     * matches ignoring case, but counts as changed only under case-sensitive comparison.
     */
    protected void applyVariableRename(GraphData.GraphCurve curve, Graph2DTask task,
            String oldVar0, String oldVar1, String newVar0, String newVar1,
            boolean equationMode) {
        Node node = task.expression;
        ConstantDefinition var0d = task.var0;
        ConstantDefinition var1d = task.var1;
        boolean b0 = var1d != null && var1d.getName().equalsIgnoreCase(oldVar1) &&
                !oldVar1.equals(newVar1);
        boolean b1 = var0d != null && var0d.getName().equalsIgnoreCase(oldVar0) &&
                !oldVar0.equals(newVar0);

        // When both names change, var0 first goes to "_temp_". Otherwise a swap such as y,x to x,y
        // would rename x to y, and then every y to x, merging both variables.
        if (b1 && b0) {
            ConstantDefinition temp = new ConstantDefinition("_temp_", var0d
                    .getValue());
            node = node.replace(var0d, temp);
            var0d = temp;
        }

        if (b0) {
            node = node.replace(var1d, new ConstantDefinition(newVar1, var1d
                    .getValue()));
        }

        if (b1) {
            node = node.replace(var0d, new ConstantDefinition(newVar0, var0d
                    .getValue()));
        }

        // The item is rebuilt when the node reference differs from the task's expression, and
        // always in equation mode.
        if (node != task.expression || equationMode) {
            curve.item = new GraphItem(node.format2(true),
                    curve.id, curve.item);
        }
    }

    /**
     * Recreates the loader for every curve and reloads its points for the current view. Each old
     * loader is cancelled first, and its overlay entry is replaced under the same curve id.
     */
    public synchronized void refreshGraphData(final GraphData graphModel) {
        if (graphModel != null) {
            List<GraphData.GraphCurve> curves = graphModel.curves;
            long[] bounds = computeSampleBounds(5, 5);
            for (int i = 0; i < curves.size(); i++) {
                GraphData.GraphCurve curve = curves.get(i);
                Graph2DLoader g2dTemp = curve.loader;
                if (g2dTemp != null) {
                    g2dTemp.cancel();
                }
                g2dTemp = createSeries(curve.task, curve, bounds);
                curve.loader = g2dTemp;
                overlays.put(curve.id, g2dTemp);
                long[] range = getSampleRange(curve.task, bounds);
                curve.points = g2dTemp.load(range[0], range[1]);
            }
        }
    }

    /**
     * Visible area in scaled coordinates, widened by the border on each side. The layout is
     * {startX, endX, startY, endY, labelCount, sampleCount}, and getSampleRange reads these
     * indices. y uses negated positionY, matching applyAutoRange.
     */
    protected long[] computeSampleBounds(int borderX, int borderY) {
        long startX = Math.round(-centerX / scaleX3 - borderX + positionX);
        long endX = Math.round((getWidth() - centerX) / scaleX3 + borderX + positionX);
        long startY = Math.round(-centerY / scaleY3 - borderY 
                - positionY);
        long endY = Math.round((getHeight() - bottomLine - centerY) / scaleY3 + borderY - positionY);
        long labelCount = settings2.labelCount;
        long sampleCount = settings2.sampleCount;
        long[] bounds = new long[] { startX, endX, startY,
                endY, labelCount, sampleCount };
        return bounds;
    }

    /**
     * A task range with a positive sampleCount overrides the plot type and gives 0..sampleCount.
     * P_xy always gives 0..1, R_fA uses the label and sample counts, and unknown types give 0..0.
     */
    public long[] getSampleRange(Graph2DTask task, long[] bounds) {
        long startPos = 0;
        long endPos = 0;
        if (task.range != null && task.range.sampleCount > 0) {
            endPos = task.range.sampleCount;
        } else
        switch (task.plotType) {
        case Y_fX:
            startPos = bounds[0];
            endPos = bounds[1];
            break;
        case P_xy:
            endPos = 1;
            break;
        case R_fA:
            startPos = bounds[4];
            endPos = bounds[5];
            break;
        case X_fY:
            // X_fY and X_fT both sample over the visible y bounds, while Y_fT uses the x bounds.
            startPos = bounds[2];
            endPos = bounds[3];
            break;
        case X_fT:
            startPos = bounds[2];
            endPos = bounds[3];
            break;
        case Y_fT:
            startPos = bounds[0];
            endPos = bounds[1];
            break;
        default:
            break;
        }
        return new long[] { startPos, endPos };
    }

    // Rewrites the curve's item for another axis mode, renaming its variables.
    protected boolean convertCurveType(GraphData.GraphCurve curve, Variable newMode) {
        Graph2DTask task = curve.task;
        Variable oldMode = parseAxisMode(curve.item.getType());
        if (oldMode != null && oldMode != newMode) {
            try {
                // Switching to P is allowed only while the task has no input text.
                boolean b0 = task.input == null || task.input.length() == 0;
                switch (oldMode) {
                case A:
                    switch (newMode) {
                    case X:
                        applyVariableRename(curve, task, "r", "θ", "y", "x", false);
                        return true;
                    case Y:
                        applyVariableRename(curve, task, "r", "θ", "x", "y", false);
                        return true;
                    // Unless smooth, A and T store the difference of var0 and the expression in
                    // task.expression, with "= 0" added when there are no vars. X and Y only
                    // rebuild curve.item and leave the task unchanged.
                    case XY: {
                        boolean equation = false;
                        if (task.expression instanceof Expression && 
                                task.var0 != null && !task.smooth) {
                            Difference expr = new Difference(task.var0,
                                    (Expression) task.expression);
                            task.expression = expr.asNode();
                            if (task.vars == null || task.vars.size() == 0) {
                                task.expression = new Equality(
                                        (Expression) task.expression,
                                        IntegerNumber.ZERO);
                            }
                            equation = true;
                        }
                        applyVariableRename(curve, task, "r", "θ", "y", "x", equation);
                        return true;
                    }
                    case T:
                        applyVariableRename(curve, task, "r", "θ", "x", "t", false);
                        return true;
                    case P:
                        return b0;
                    default:
                        break;
                    }
                    break;
                case X:
                    switch (newMode) {
                    case Y:
                        applyVariableRename(curve, task, "y", "x", "x", "y", false);
                        return true;
                    case A:
                        applyVariableRename(curve, task, "y", "x", "r", "θ", false);
                        return true;
                    case XY:
                        if (task.expression instanceof Expression && 
                                task.var0 != null && !task.smooth) {
                            Difference expr = new Difference(task.var0,
                                    (Expression) task.expression);
                            Node node = expr.asNode();
                            if (task.vars == null || task.vars.size() == 0) {
                                node = new Equality((Expression) node,
                                        IntegerNumber.ZERO);
                            }
                            curve.item = new GraphItem(node.format2(true), curve.id,
                                    curve.item);
                        }
                        return true;
                    case T:
                        applyVariableRename(curve, task, "y", "x", "x", "t", false);
                        return true;
                    case P:
                        return b0;
                    default:
                        break;
                    }
                    break;
                case Y:
                    switch (newMode) {
                    case X:
                        applyVariableRename(curve, task, "x", "y", "y", "x", false);
                        return true;
                    case A:
                        applyVariableRename(curve, task, "x", "y", "r", "θ", false);
                        return true;
                    case XY:
                        if (task.expression instanceof Expression && 
                                task.var0 != null && !task.smooth) {
                            Difference expr = new Difference(task.var0,
                                    (Expression) task.expression);
                            Node node = expr.asNode();
                            if (task.vars == null || task.vars.size() == 0) {
                                node = new Equality((Expression) node,
                                        IntegerNumber.ZERO);
                            }
                            curve.item = new GraphItem(node
                                    .format2(true), curve.id,
                                    curve.item);
                        }
                        return true;
                    case T:
                        applyVariableRename(curve, task, "x", "y", "x", "t", false);
                        return true;
                    case P:
                        return b0;
                    default:
                        break;
                    }
                    break;
                case XY:
                    // A smooth XY curve converts only with exactly one branch. Otherwise it falls
                    // through to return false.
                    if (task.smooth) {
                        if (task.branches != null && task.branches.size() == 1) {
                            String var1Name = task.var1.getName();
                            String var0Name = task.var0.getName();
                            switch (newMode) {
                            case X:
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                                applyVariableRename(curve, task, var0Name, var1Name, "y",
                                        "x", true);
                                return true;
                            case Y:
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                                applyVariableRename(curve, task, var0Name, var1Name, "x",
                                        "y", true);
                                return true;
                            case A:
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                                applyVariableRename(curve, task, var0Name, var1Name, "r",
                                        "θ", true);
                                return true;
                            case T:
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                                applyVariableRename(curve, task, var0Name, var1Name, "x",
                                        "t", true);
                                return true;
                            case P:
                                return b0;
                            default:
                                break;
                            }
                        }
                        break;
                    }
                    // For a non-smooth XY curve without both variables, true is returned and
                    // nothing is changed.
                    if (task.var1 != null && task.var0 != null) {
                        String var1Name = task.var1.getName();
                        String var0Name = task.var0.getName();
                        boolean equation;
                        switch (newMode) {
                        case X:
                            // A one-branch equation is replaced by its solved branch before
                            // renaming, and the item is then always rebuilt.
                            equation = task.expression instanceof Equality
                                    && task.branches != null
                                    && task.branches.size() == 1;
                            if (equation) {
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                            }
                            applyVariableRename(curve, task, var0Name, var1Name, "y",
                                    "x", equation);
                            return true;
                        case Y:
                            equation = task.expression instanceof Equality
                                    && task.branches != null
                                    && task.branches.size() == 1;
                            if (equation) {
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                            }
                            applyVariableRename(curve, task, var0Name, var1Name, "x",
                                    "y", equation);
                            return true;
                        case A:
                            equation = task.expression instanceof Equality
                                    && task.branches != null
                                    && task.branches.size() == 1;
                            if (equation) {
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                            }
                            applyVariableRename(curve, task, var0Name, var1Name, "r",
                                    "θ", equation);
                            return true;
                        case T:
                            equation = task.expression instanceof Equality
                                    && task.branches != null
                                    && task.branches.size() == 1;
                            if (equation) {
                                task.expression = task.branches.get(0).expression
                                        .asNode();
                            }
                            applyVariableRename(curve, task, var0Name, var1Name, "x",
                                    "t", equation);
                            return true;
                        case P:
                            return b0;
                        default:
                            break;
                        }
                        break;
                    }
                    return true;
                case T:
                    switch (newMode) {
                    case Y:
                        applyVariableRename(curve, task, "x", "t", "x", "y", false);
                        return true;
                    case X:
                        applyVariableRename(curve, task, "x", "t", "y", "x", false);
                        return true;
                    case A:
                        applyVariableRename(curve, task, "x", "t", "r", "θ", false);
                        return true;
                    case XY: {
                        boolean equation = false;
                        if (task.expression instanceof Expression && 
                                task.var0 != null && !task.smooth) {
                            Difference expr = new Difference(task.var0,
                                    (Expression) task.expression);
                            task.expression = expr.asNode();
                            if (task.vars == null || task.vars.size() == 0) {
                                task.expression = new Equality(
                                        (Expression) task.expression,
                                        IntegerNumber.ZERO);
                            }
                            equation = true;
                        }
                        applyVariableRename(curve, task, "x", "t", "y", "x", equation);
                        return true;
                    }
                    case P:
                        return b0;
                    default:
                        break;
                    }
                    break;
                case P:
                    return b0;
                default:
                    break;
                }
            }
            catch (CalcException e) {
                Log.w("Graph2DView", e.getMessage(), e);
            }
            catch (RuntimeException e) {
                Log.w("Graph2DView", e.getMessage(), e);
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the entry before current in ANGLE_STEPS. For the first entry, and for any value not
     * in the table, it returns 0. Examples: 45 gives 30, 1 gives 0, 7 gives 0.
     */
    protected int previousAngleStep(int current) {
        int index = Arrays.binarySearch(ANGLE_STEPS, current);
        return index <= 0 ? 0 : ANGLE_STEPS[index - 1];
    }

    @Override
    public void setAnimating(boolean animating) {
        renderer.animateLegend(graphModel, animating);
        if (graphViewListener != null) {
            graphViewListener.onLoadingChanged(animating);
        }
    }

}
