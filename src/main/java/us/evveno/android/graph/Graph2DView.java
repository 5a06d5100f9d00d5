package us.evveno.android.graph;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ZoomButtonsController;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import us.evveno.android.cache.BoundedCache;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.NumberFormatter;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Node;
import us.evveno.expr.RelationalOperator;
import us.evveno.function.ConstantDefinition;
import us.evveno.calc.expression.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.calc.number.RealNumber;
import us.evveno.measure.Quantity;
import us.evveno.a.function.VectorExpression;
import us.evveno.piecewise.MathService;
import us.evveno.mathml.MathMLFormatter;
import us.evveno.mathml.StringBuilderWriter;
import us.evveno.plot.ArrowStyle;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.GraphRange;
import us.evveno.graph.LineStyle;
import us.evveno.graph.TileGrid;
import us.evveno.graph.Variable;

public class Graph2DView extends GraphView {

    private final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (errorView != null) {
                // The error view stays visible only while errorInfo is set.
                errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
            }
            invalidate();
        }
    }

    /**
     * Must stay sorted ascending, because nextTickStep looks values up with a binary search.
     */
    private static final int[] ANGLE_STEPS = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};
    private GraphSettings settings2 = new GraphSettings();
    /**
     * Six significant digits are used when turning parsed label numbers into BigDecimal.
     */
    private MathContext mc = new MathContext(6);
    private float defaultStep;
    private float pointRadius;
    private int scaleFactor;
    private float dashLength;
    private float dashOffset;
    private float density;
    private boolean drawAxes;
    private int angleHandlePos;
    private int displayMode;
    private PlotListener plotListener;
    private BoundedCache cache;
    private MathService parser;
    private boolean enabled = true;
    private int activePointer;
    private VelocityTracker velocityTracker;
    private OverScroller scroller;
    private boolean flingingX;
    private boolean flingingY;
    private long baseOffset;
    private GestureDetector gestureDetector;
    private int flingMaxVelocity;
    private int flingMinVelocity;
    private float scaleX;
    private float scaleY;
    private float pinchDistance;
    private int downX;
    private int downY;
    private long downTime;
    private int centerX;
    private int centerY;
    private double flingStartX;
    private double flingStartY;
    private DisplayMetrics displayMetrics;
    private double positionX;
    private double positionY;
    private Paint errorPaint;
    private CurveList curveList;
    private Drawable addIcon;
    private int touchSlop;
    private float zoomX = 1;
    private float zoomY = 1;
    private Rect textBounds;
    private float arrowSize;
    private float markerSize;
    private Drawable background;
    private boolean scaling;
    private Rect clipBounds;
    private Paint axisPaint;
    private boolean touched;
    private GraphRenderer renderer;
    private Paint axisPaint2;
    private Paint backgroundPaint;
    private Paint labelPaint;
    private Paint gridPaint;
    private TextPaint textPaint;
    private int baseDimension;
    private int baseColor;
    private int colorBackground;
    private int colorText;
    private int activeBackgroundColor;
    private int colorFillNegative;
    private int colorFillPositive;
    private float scaleX2;
    private float scaleY2;
    private float scaleX3;
    private float scaleY3;
    private BigDecimal stepX;
    private BigDecimal stepY;
    private int colorIndex;
    private boolean polarMode;
    private boolean rangeSet;
    private boolean collectXIntercepts;
    private boolean collectYIntercepts;
    private boolean dedupeMarkers;
    private int[] colors;
    private String title;
    private String[] graphTypes;
    private SparseArray<Graph2DLoader> overlays = new SparseArray<Graph2DLoader>();
    /**
     * Access-ordered map that drops the least recently used entry once it holds more than 100
     * labels.
     */
    private final LinkedHashMap<String, String> labelCache = new LinkedHashMap<String, String>(100, 0.7f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> entry) {
            return size() > 100;
        }
    };
    private boolean autoScaleDirty;
    private ZoomButtonsController zoomButtons;
    private boolean highlightXMarker;
    private boolean highlightYMarker;
    private long dragStartX;
    private long dragStartY;
    /**
     * Created without a Looper argument, so it runs messages on the thread that constructed the
     * view. Message 1 unlocks and redraws the renderer only while it is visible.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (renderer.isVisible()) {
                        renderer.setLocked(false);
                        renderer.requestRedraw();
                        invalidate();
                    }
                    break;
            }
        }
    };

    public Graph2DView(Context context) {
        super(context);

        initViews();
    }

    public Graph2DView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public Graph2DView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    /**
     * The scroller runs from 0,0 with effectively unbounded limits and no overscroll. Its offsets
     * are added to the position saved here, so a fling can travel any distance.
     */
    private void startFling(int velocityX, int velocityY) {
        flingStartX = positionX;
        flingStartY = positionY;
        scroller.fling(0, 0, velocityX, velocityY, -Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        else {
            result = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        else {
            result = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * A result that is not real becomes 0.
     */
    protected double evaluateNumber(String text) {
        double value;
        AbstractNumber number3 = parser.parseDefault(text);
        if (number3 instanceof RealNumber) {
            value = NumberUtil.toDouble(number3);
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * Unlike evaluateNumber, a result that is not real or any evaluation error gives NaN, so
     * callers can skip the point.
     */
    protected double evaluateExpression(Expression expression, CalcContext context) {
        double value = Double.NaN;
        try {
            AbstractNumber number3 = expression.evaluate(context);
            if (number3 instanceof RealNumber) {
                value = NumberUtil.toDouble(number3);
            }
        } catch (CalcException e) {
        } catch (RuntimeException e) {
        }
        return value;
    }

    /**
     * Only exact members of ANGLE_STEPS advance, so 45 gives 90. 360 and any value not in the
     * table give 0, which stepFor reads as no next step.
     */
    protected int nextTickStep(int angleSpan) {
        int units;
        int index = Arrays.binarySearch(ANGLE_STEPS, angleSpan);
        if(index >= ANGLE_STEPS.length - 1 || index < 0) {
            units = 0;
        } else {
            units = ANGLE_STEPS[index + 1];
        }
        return units;
    }

    protected PathEffect dashEffect(LineStyle style, float phase) {
        PathEffect result;
        if (style == null || style == LineStyle.Solid) {
            result = null;
        } else if (style == LineStyle.Dash) {
            // Dashes are 70% on and 30% off per step, e.g. 7 and 3 px with a step of 10. The phase
            // is shifted by 15% of the step.
            float[] intervals = {defaultStep * .7f, defaultStep * .3f};
            result = new DashPathEffect(intervals, phase - defaultStep * .15f);
        }
        else if (style == LineStyle.Dot) {
            // Dots reverse the ratio, drawing 30% and skipping 70% of each step.
            float[] intervals = {defaultStep * .3f, defaultStep * .7f};
            result = new DashPathEffect(intervals, phase);
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Stamps a triangle spanning 20% to 80% of defaultStep, repeating every defaultStep and turned
     * along the path. The argument named advance is passed as the phase.
     */
    protected PathEffect arrowEffect(ArrowStyle style, float advance, float height) {
        PathEffect result;
        if (style == null || style == ArrowStyle.None) {
            result = null;
        } else if (style == ArrowStyle.Up) {
            Path path = new Path();
            path.moveTo(defaultStep * .2f, 0);
            // Negative height puts the apex on the screen-up side of a left-to-right path, because
            // canvas y grows downward.
            path.lineTo(defaultStep * .5f, -height);
            path.lineTo(defaultStep * .8f, 0);
            result = new PathDashPathEffect(path, defaultStep, advance, PathDashPathEffect.Style.ROTATE);
        }
        else if (style == ArrowStyle.Down) {
            Path path = new Path();
            path.moveTo(defaultStep * .2f, 0);
            path.lineTo(defaultStep * .5f, height);
            path.lineTo(defaultStep * .8f, 0);
            result = new PathDashPathEffect(path, defaultStep, advance, PathDashPathEffect.Style.ROTATE);
        } else {
            result = null;
        }
        return result;
    }

    protected String formatValue(double value2, boolean isYmap, int level) {
        String result;
        if (Double.isNaN(value2)) {
            result = "-";
        } else if (isYmap) {
            // Radians are shown as degrees here, e.g. π/2 becomes 90°.
            double value3 = (value2 / Math.PI * 180);
            result = NumberFormatter.formatSignificant(Double.valueOf(value3), level) + "\u00b0";
        }
        else {
            result = NumberFormatter.formatSignificant(Double.valueOf(value2), level);
        }
        return result;
    }

    protected String formatLabel(String label, int maxLength, boolean useDecimal) {
        // The key is the label text alone, so a cached string is returned whatever maxLength and
        // useDecimal later calls pass.
        String value = labelCache.get(label);
        if (value == null) {
            Expression number = parser.parseAndEvaluate(label);
            if (number instanceof Fraction) {
                if (useDecimal) {
                    value = NumberUtil.rationalToReal((Fraction) number).format2(true);
                } else {
                    value = number.format2(true);
                }
            } else if (number instanceof IntegerNumber) {
                IntegerNumber integer = (IntegerNumber) number;
                value = formatDecimal(new BigDecimal(integer.getValue(), mc), maxLength);
            } else if (number instanceof DecimalNumber) {
                value = formatDecimal(((DecimalNumber) number).getValue(), maxLength);
            } else if (number instanceof RealNumber && !(number instanceof Quantity)) {
                double real = NumberUtil.toDouble((RealNumber) number);
                value = formatDecimal(new BigDecimal(Double.toString(real), mc), maxLength);
            } else if (number != null) {
                value = number.format2(true);
            } else {
                // A null parse result is cached as an empty label, so the same text is not parsed
                // again.
                value = "";
            }
            labelCache.put(label, value);
        }
        return value;
    }

    /**
     * Plain notation is used only when it fits. For example, 3.25 with maxLength 4 has scale 2 and
     * precision 3 and prints as "3.25". Too many fraction digits, more than three stripped
     * trailing zeros such as 1.2E+7, or too many digits overall switch to a fixed width of
     * maxLength + 1.
     */
    protected String formatDecimal(BigDecimal decimal, int maxLength) {
        String result;
        BigDecimal value = decimal.stripTrailingZeros();
        int scale = value.scale();
        if (scale > maxLength) {
            result = NumberFormatter.formatToWidth(value.doubleValue(), maxLength + 1);
        } else if (scale < -3 || value.precision() >= maxLength + 1) {
            double real = value.doubleValue();
            // A value beyond double range cannot go through formatToWidth. With the default
            // precision of 6, it is rounded to a single significant digit instead.
            if (Double.isInfinite(real)) {
                result = value.round(new MathContext(Math.max(1, mc.getPrecision() - 5))).toString();
            } else {
                result = NumberFormatter.formatToWidth(Double.valueOf(real), maxLength + 1);
            }
        } else {
            result = NumberFormatter.localizeDecimal(value.toPlainString());
        }
        return result;
    }

    protected String toText(Node expression) {
        StringBuilder sb = new StringBuilder();
        StringBuilderWriter writer = new StringBuilderWriter(sb);
        MathMLFormatter formatter = new MathMLFormatter(true, writer);
        formatter.writeExpression(expression);
        return sb.toString();
    }

    public String axisLabel(CurveList.GraphCurve curve) {
        String text = null;
        GraphRange info = curve.task.range;
        switch (curve.task.plotType) {
            case Y_fX:
                GraphScale mode = settings2.getXMode(polarMode);
                if (mode == GraphScale.fixed) {
                    // Fixed mode shows the step as an unevaluated quotient string rather than
                    // computing it.
                    text = "(" + settings2.getStep(polarMode) + ")/" + scaleFactor;
                } else if (mode == GraphScale.standard) {
                    // BigDecimal.divide without a MathContext throws ArithmeticException when the
                    // quotient has no terminating decimal form, as 1 divided by 3 does.
                    text = stepX.divide(new BigDecimal(scaleFactor)).toPlainString();
                } else if (mode == GraphScale.degrees) {
                    text = stepX.divide(new BigDecimal(scaleFactor)).toPlainString() + '\u00b0';
                } else if (mode == GraphScale.radians) {
                    text = stepX.divide(new BigDecimal(scaleFactor)).toPlainString() + '\u00b0';
                } else if (mode == GraphScale.logarithmic) {
                    text = stepX.toPlainString() + "^(0.1x)";
                }
                break;

            case X_fY:
                mode = settings2.getYMode(polarMode);
                if (mode == GraphScale.fixed) {
                    text = "(" + settings2.getAxisStep(polarMode) + ")/" + scaleFactor;
                } else if (mode == GraphScale.standard) {
                    text = stepY.divide(new BigDecimal(scaleFactor)).toPlainString();
                } else if (mode == GraphScale.degrees) {
                    text = stepY.divide(new BigDecimal(scaleFactor)).toPlainString() + '\u00b0';
                } else if (mode == GraphScale.radians) {
                    text = stepY.divide(new BigDecimal(scaleFactor)).toPlainString() + '\u00b0';
                } else if (mode == GraphScale.logarithmic) {
                    text = stepY.toPlainString() + "^(0.1y)";
                }
                break;

            case R_fA:
                if (info != null) {
                    AbstractNumber from = parser.parseDefault(info.start);
                    AbstractNumber to = parser.parseDefault(info.end);
                    String tag = settings2.gridCount + "\u00b0";
                    long steps = 0;
                    // If either bound is not real, steps stays 0 and the tag keeps the plain
                    // gridCount.
                    if (from instanceof RealNumber && to instanceof RealNumber) {
                        double realFrom = NumberUtil.toDouble(from);
                        double realTo = NumberUtil.toDouble(to);
                        // Steps are the angle span in degrees divided by gridCount. When there are
                        // 600 or more, the step grows by a whole multiple so that roughly 300 to
                        // 599 remain. For example, 3600° with gridCount 5 gives 720 steps, reduced
                        // to 360 steps of 10°.
                        steps = Math.round((realTo - realFrom) * 180 / Math.PI / settings2.gridCount);
                        if (steps >= 600) {
                            long lessSteps = steps / 300;
                            steps /= lessSteps;
                            tag = lessSteps * settings2.gridCount + "\u00b0";
                            curve.message = new LogMessage("Range is too big, precision reduced");
                        }
                    }
                    // The computed tag and count are written back into the task's range, so the
                    // loader sees the reduced precision too.
                    info.step = tag;
                    info.steps = steps;
                    text = info.step;
                } else {
                    text = settings2.gridCount + "\u00b0";
                }
                break;

            case X_fT:
            case Y_fT:
                if (info != null) {
                    text = info.step;
                } else {
                    text = settings2.getRangeStep();
                }
                break;
        }
        return text;
    }

    /**
     * Smooth curves show as "expr = 0" and other non-vector plots as "var0 = expr". Vectors longer
     * than four items keep the first four plus an ellipsis, so six items show as four and "…".
     */
    protected String formatExpression(MathMLFormatter formatter, Graph2DTask task, Variable type) {
        Node node = task.expression;
        if (type == Variable.P || type == Variable.XY || task.smooth) {
            if (task.smooth) {
                if (node instanceof Expression) {
                    node = new Equality((Expression) node, IntegerNumber.ZERO);
                }
            }
            else if (type == Variable.P && node instanceof VectorExpression) {
                VectorExpression vector = (VectorExpression) node;
                if (vector.count() > 4) {
                    List<Expression> vectors = new ArrayList<Expression>(vector.getItems().subList(0, 4));
                    vectors.add(new ConstantDefinition("\u2026", null));
                    node = new VectorExpression(vectors);
                }
            }
        }
        else if (node instanceof Expression && task.var0 != null) {
            node = new Equality(task.var0, (Expression) node);
        }
        return formatter.formatNode(node);
    }

    /**
     * Expects a positive, finite step and snaps it to 1, 2 or 5 times a power of ten. For example,
     * 0.034 normalizes to 3.4 with scale -2, picks 5 and returns 0.05; 250 becomes 2.5 with scale
     * 2 and returns 200; 8 rounds up to 10.
     */
    protected BigDecimal niceStep(double rawStep) {
        int scale = 0;
        double step = rawStep;
        if (step > 1) {
            while (step > 10) {
                step /= 10;
                scale++;
            }
        }
        else if (step < 1) {
            while (step < 1) {
                step *= 10;
                scale--;
            }
        }
        int factor;
        if (step < 1.5) {
            factor = 1;
        } else if (step < 3) {
            factor = 2;
        } else if (step < 7.5) {
            factor = 5;
        } else {
            factor = 1;
            scale++;
        }
        // valueOf(unscaled, -scale) means factor × 10^scale, so scale -2 with factor 5 gives 0.05.
        return BigDecimal.valueOf(Math.round(factor), -scale);
    }

    /**
     * Returns the next larger tick step, or null when there is none: fixed modes, an angle already
     * at 360 or not in ANGLE_STEPS, or a leading digit other than 1, 2 or 5.
     */
    protected BigDecimal stepFor(BigDecimal initial, GraphScale mode) {
        BigDecimal result= null;
        if (!mode.isFixed()) {
            if (mode.isDegrees() || mode.isRadians()) {
                int nextStep = nextTickStep(initial.intValue());
                if (nextStep > 0) {
                    result = BigDecimal.valueOf(nextStep);
                }
            } else {
                // round to a "nice" scale step
                int digit = initial.unscaledValue().intValue();
                while (digit >= 10) {
                    digit /= 10;
                }
                // Steps run 1 → 2 → 5 → 10 through ×2, ×2.5, ×2. In logarithmic mode a leading 1
                // with scale -2 or lower, such as 1E+2, gets no larger step.
                if (digit == 1 || digit == 5) {
                    if (digit != 1 || !mode.isLogarithmic() || initial.scale() > -2) {
                        result = initial.multiply(BigDecimal.valueOf(2));
                    }
                }
                else if (digit == 2) {
                    result = initial.multiply(BigDecimal.valueOf(2.5));
                }
            }
        }
        return result;
    }

    protected Graph2DLoader createSeries(Graph2DTask task, CurveList.GraphCurve curve, long[] options) {
        // A missing range leaves both ends null, and the loader then picks its own bounds.
        String xStart = (task.range == null) ? null : task.range.start;
        String xEnd = (task.range == null) ? null : task.range.end;
        String label = axisLabel(curve);
        Graph2DOptions output = new Graph2DOptions(xStart, xEnd, label, DisplayOptions.OutputFormat.NONE);
        // Parametric X_fT output gets no tail points, while other types print 4. X_fT and R_fA are
        // also marked shifted.
        output.printTails = (curve.task.plotType == Graph2DTask.PlotType.X_fT) ? 0 : 4;
        output.printSpecials = true;
        output.shifted = curve.task.plotType == Graph2DTask.PlotType.X_fT
                        || curve.task.plotType == Graph2DTask.PlotType.R_fA;

        int intervals = countSamples(task, options);
        TileGrid store = new TileGrid(intervals);
        return new Graph2DLoader(store, task, output, new PlotListener(curve), null);
    }

    /**
     * A null type, X, XY or any unlisted type all plot as y = f(x).
     */
    protected Graph2DTask.PlotType toFunctionType(Variable varType1) {
        Graph2DTask.PlotType plotType = Graph2DTask.PlotType.Y_fX;
        if (varType1 == null) {
            plotType = Graph2DTask.PlotType.Y_fX;
        } else {
            switch (varType1) {
                case A:
                    plotType = Graph2DTask.PlotType.R_fA;
                    break;
                case T:
                    plotType = Graph2DTask.PlotType.X_fT;
                    break;
                case P:
                    plotType = Graph2DTask.PlotType.P_xy;
                    break;
                case Y:
                    plotType = Graph2DTask.PlotType.X_fY;
                    break;
                case X:
                case XY:
                default:
                    break;
            }
        }
        return plotType;
    }

    /**
     * Fills in a default main variable and returns the resolved type. A relation counts as having
     * free variables. When the type changed, it is stored on the item; otherwise the task gets
     * default variables. The curve stops pending only when a type results.
     */
    protected Variable resolveType(GraphItem item, CurveList.GraphCurve curve, Variable varType1, Graph2DTask task) {
        Variable varType = varType1;
        boolean updated = false;
        if (varType1 == Variable.T) {
            // Parametric variable
            if (task.var1 == null) {
                task.var1 = new ConstantDefinition("t", null);
            }
        } else if (varType1 == Variable.P) {
            // Vector variable
        } else if (task.isParametric() || varType1 == null) {
            boolean hasFreeVars = task.vars != null && task.vars.size() > 0;
            boolean isRelation = task.expression instanceof RelationalOperator;
            if (!hasFreeVars && isRelation) {
                hasFreeVars = true;
            }
            switch (task.plotType) {
                case Y_fX:
                    if (varType1 == Variable.XY) {
                        updated = false;
                    } else {
                        updated = hasFreeVars || varType1 == null;
                        if (updated) {
                            varType = task.smooth && isRelation ? Variable.XY : Variable.X;
                        }
                    }
                    if (task.var1 == null) {
                        task.var1 = new ConstantDefinition("x", null);
                    }
                    break;
                case X_fY:
                    if (varType1 == Variable.XY) {
                        updated = false;
                    } else {
                        updated = hasFreeVars || varType1 == null;
                        if (updated) {
                            varType = task.smooth && isRelation ? Variable.XY : Variable.Y;
                        }
                    }
                    if (task.var1 == null) {
                        task.var1 = new ConstantDefinition("y", null);
                    }
                    break;
                case R_fA:
                    updated = hasFreeVars || varType1 == null;
                    if (updated) {
                        varType = Variable.A;
                    }
                    if (task.var1 == null) {
                        task.var1 = new ConstantDefinition("\u03b8", null);
                    }
                    break;
                case X_fT:
                    updated = varType1 == null;
                    if (updated) {
                        varType = Variable.T;
                    }
                    if (task.var1 == null) {
                        task.var1 = new ConstantDefinition("t", null);
                    }
                    break;
                // A y = f(t) task with no type is rewritten as x(t) with var0 "x".
                case Y_fT:
                    updated = varType1 == null;
                    if (updated) {
                        varType = Variable.T;
                        task.plotType = Graph2DTask.PlotType.X_fT;
                        task.var0 = new ConstantDefinition("x", null);
                    }
                    if (task.var1 == null) {
                        task.var1 = new ConstantDefinition("t", null);
                    }
                    break;
                case P_xy:
                    // A vector plot is retyped only when the input is non-empty or no type was
                    // given.
                    updated = task.input.length() > 0 || varType1 == null;
                    if (updated) {
                        varType = Variable.P;
                    }
                    break;
                default:
                    break;
            }
        }
        if (varType != null) {
            if (updated) {
                item.setType(varType.name());
            } else {
                assignDefaultVariables(task, varType);
            }
            curve.pending = false;
        }
        return varType;
    }

}
