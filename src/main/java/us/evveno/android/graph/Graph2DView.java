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
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import us.evveno.android.concurrent.BoundedCache;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.NumberFormatter;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Node;
import us.evveno.expr.RelationalOperator;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.measure.Quantity;
import us.evveno.a.function.VectorExpression;
import us.evveno.piecewise.MathService;
import us.evveno.mathml.MathMLFormatter;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.GraphRange;
import us.evveno.graph.LineStyle;
import us.evveno.graph.TileGrid;
import us.evveno.graph.Variable;
import us.evveno.android.calc.base.R;
import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.DrawableNode;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.MathBoxBuilder;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.RowStyle;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.lib.RangeValidator;
import us.evveno.android.lib.ValidityListener;
import us.evveno.android.math.DrawableStates;
import us.evveno.android.math.FormulaLayout;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.ScreenUtils;
import us.evveno.android.util.Services;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Placeholder;
import us.evveno.a.function.MatrixExpression;
import us.evveno.function.Difference;
import us.evveno.graph.ArrowDirection;
import us.evveno.graph.Graph2DTask.PlotType;
import us.evveno.graph.GraphBranch;
import us.evveno.graph.Intersection;
import us.evveno.graph.Page2D;
import us.evveno.graph.Page2DSet;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.graph.PointType;
import us.evveno.parser.Parser;
import us.evveno.piecewise.IntersectionCalculator;
import us.evveno.piecewise.Piecewise;

/**
 * Draws the axes, grid and labels of a two-dimensional graph in Cartesian or polar mode.
 *
 * Draws curves, intercept markers and axis labels onto a Canvas, mapping graph values to pixels
 * through the origin (x0L, y0L) and the per-axis scales.
 *
 * View that draws a graph. Takes model as an input and draws it inside the
 * bounds of the current view.
 *
 * Both axes can share one step value, so any step choice also decides how far to zoom to keep the
 * requested range on screen.
 *
 * Graph 2D view
 *
 * Graph view that labels root values on the plot and builds a dialog listing the roots, critical
 * points and intersections of each curve.
 *
 * A view for drawing coordinate systems and function graphs
 *
 * Main custom view that displays 2D graphs. This view is also responsible for handling touch events
 * and scheduling animation updates.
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
    private GraphSettings settings = new GraphSettings();
    /**
     * Six significant digits are used when turning parsed label numbers into BigDecimal.
     */
    private MathContext mathContext = new MathContext(6);
    /** Dash phase used when the previous page ended exactly on a dash boundary */
    private float defaultStep;
    /** Radius of the dots drawn at isolated points */
    private float pointRadius;
    private int scaleFactor;
    private float dashLength;
    private float dashOffset;
    private float density;
    private boolean drawAxes;
    private int angleHandlePos;
    // index of the curve drawn last, on top of the others
    private int displayMode;
    private PlotListener plotListener;
    private BoundedCache executor;
    private MathService parser;
    private boolean enabled = true;
    private int activePointer;
    private VelocityTracker velocityTracker;
    private OverScroller scroller;
    private boolean animating, flingingX;
    private long baseOffset;
    private GestureDetector gestureDetector;
    private int flingMaxVelocity;
    private int flingMinVelocity;
    private float scaleX;
    private float scaleY;
    private float pinchDistance;
    private int downX;
    private int downY;
    private long dragOffsetX, dragOffsetY, downTime;
    private int measurementMode, centerX, centerY;
    // scroll position at the start of a fling
    private double flingStartX;
    private double flingStartY;
    private DisplayMetrics displayMetrics;
    private double positionX;
    /**
     * Position along y axis in scaled coordinates
     */
    private double positionY;
    private Paint errorPaint;
    private GraphItemsLayout graphModel;
    private Drawable addIcon;
    private int touchSlop;
    /**
     * User zoom factor for x-axis scale
     */
    private float zoomX = 1;
    /**
     * User zoom factor for y-axis scale
     */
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
    /** Paint used for curves and points */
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
    private float cellSizeX;
    private float cellSizeY;
    private float pixelsPerUnitX;
    private float pixelsPerUnitY;
    /** Logical step horizontally */
    private BigDecimal stepX;
    /** Logical step vertically */
    private BigDecimal stepY;
    // id of the latest legend request; older requests are discarded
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
    private float lineTolerance;

    /** Paint used for shaded areas */
    private Paint fillPaint;
    private float lineWidth;
    private float selectedLineWidth;
    private int tickCount;
    private float tickSize;

    // current plot reference
    private Graph2DIntersector currentPlot;
    private float zoomDrawX, zoomDrawY;
    private boolean readOnly;
    private int lastWidth;
    private int lastHeight;
    private float lastTouchX;
    private float lastTouchY;
    private BigDecimal zoomStep;
    private static final int MESSAGE_AUTOFIT = 1;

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
        if (number3 instanceof RealNumber2) {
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
            AbstractNumber number3 = parser.evaluateExpression(expression, context);
            if (number3 instanceof RealNumber2) {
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
    protected PathEffect arrowEffect(ArrowDirection style, float advance, float height) {
        PathEffect result;
        if (style == null) {
            result = null;
        } else if (style == ArrowDirection.Up) {
            Path path = new Path();
            path.moveTo(defaultStep * .2f, 0);
            // Negative height puts the apex on the screen-up side of a left-to-right path, because
            // canvas y grows downward.
            path.lineTo(defaultStep * .5f, -height);
            path.lineTo(defaultStep * .8f, 0);
            result = new PathDashPathEffect(path, defaultStep, advance, PathDashPathEffect.Style.ROTATE);
        }
        else if (style == ArrowDirection.Down) {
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
            Expression number = parser.parseDefault(label);
            if (number instanceof Fraction) {
                if (useDecimal) {
                    value = NumberUtil.rationalToReal((Fraction) number).format2(true);
                } else {
                    value = number.format2(true);
                }
            } else if (number instanceof IntegerNumber) {
                IntegerNumber integer = (IntegerNumber) number;
                value = formatDecimal(new BigDecimal(integer.getValue(), mathContext), maxLength);
            } else if (number instanceof DecimalNumber) {
                value = formatDecimal(((DecimalNumber) number).getValue(), maxLength);
            } else if (number instanceof RealNumber2 && !(number instanceof Quantity)) {
                double real = NumberUtil.toDouble((RealNumber2) number);
                value = formatDecimal(new BigDecimal(Double.toString(real), mathContext), maxLength);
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
                result = value.round(new MathContext(Math.max(1, mathContext.getPrecision() - 5))).toString();
            } else {
                result = NumberFormatter.formatToWidth(Double.valueOf(real), maxLength + 1);
            }
        } else {
            result = NumberFormatter.localizeDecimal(value.toPlainString());
        }
        return result;
    }

    protected String toText(Node expression) {
        return new MathMLFormatter(true).format(expression);
    }

    public String axisLabel(GraphItemsLayout.Item curve) {
        String text = null;
        GraphRange info = curve.valueCell.range;
        switch (curve.valueCell.plotType) {
            case Y_fX:
                GraphScale mode = settings.getXMode(polarMode);
                if (mode == GraphScale.fixed) {
                    // Fixed mode shows the step as an unevaluated quotient string rather than
                    // computing it.
                    text = "(" + settings.getStep(polarMode) + ")/" + scaleFactor;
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
                mode = settings.getYMode(polarMode);
                if (mode == GraphScale.fixed) {
                    text = "(" + settings.getAxisStep(polarMode) + ")/" + scaleFactor;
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
                    String tag = settings.gridCount + "\u00b0";
                    long steps = 0;
                    // If either bound is not real, steps stays 0 and the tag keeps the plain
                    // gridCount.
                    if (from instanceof RealNumber2 && to instanceof RealNumber2) {
                        double realFrom = NumberUtil.toDouble(from);
                        double realTo = NumberUtil.toDouble(to);
                        // Steps are the angle span in degrees divided by gridCount. When there are
                        // 600 or more, the step grows by a whole multiple so that roughly 300 to
                        // 599 remain. For example, 3600° with gridCount 5 gives 720 steps, reduced
                        // to 360 steps of 10°.
                        steps = Math.round((realTo - realFrom) * 180 / Math.PI / settings.gridCount);
                        if (steps >= 600) {
                            long lessSteps = steps / 300;
                            steps /= lessSteps;
                            tag = lessSteps * settings.gridCount + "\u00b0";
                            curve.labelText = new LogMessage("Range is too big, precision reduced");
                        }
                    }
                    // The computed tag and count are written back into the task's range, so the
                    // loader sees the reduced precision too.
                    info.step = tag;
                    info.steps = steps;
                    text = info.step;
                } else {
                    text = settings.gridCount + "\u00b0";
                }
                break;

            case X_fT:
            case Y_fT:
                if (info != null) {
                    text = info.step;
                } else {
                    text = settings.getRangeStep();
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
        return formatter.format(node);
    }

    /**
     * Expects a positive, finite step and snaps it to 1, 2 or 5 times a power of ten. For example,
     * 0.034 normalizes to 3.4 with scale -2, picks 5 and returns 0.05; 250 becomes 2.5 with scale
     * 2 and returns 200; 8 rounds up to 10.
     */
    protected BigDecimal roundStep(double rawStep) {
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

    protected Graph2DLoader createSeries(Graph2DTask task, GraphItemsLayout.Item curve, long[] options) {
        // A missing range leaves both ends null, and the loader then picks its own bounds.
        String xStart = (task.range == null) ? null : task.range.start;
        String xEnd = (task.range == null) ? null : task.range.end;
        String label = axisLabel(curve);
        Graph2DOptions output = new Graph2DOptions(xStart, xEnd, label, DisplayOptions.OutputFormat.NONE);
        // Parametric X_fT output gets no tail points, while other types print 4. X_fT and R_fA are
        // also marked shifted.
        output.printTails = (curve.valueCell.plotType == Graph2DTask.PlotType.X_fT) ? 0 : 4;
        output.printSpecials = true;
        output.shifted = curve.valueCell.plotType == Graph2DTask.PlotType.X_fT
                        || curve.valueCell.plotType == Graph2DTask.PlotType.R_fA;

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
     * default variables. The curve stops being hidden (pending) only when a type results.
     */
    protected Variable resolveType(GraphItem item, GraphItemsLayout.Item curve, Variable varType1, Graph2DTask task) {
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
            curve.hidden = false;
        }
        return varType;
    }

	/**
	 * Initialize all the settings, components and listeners.
	 */
	protected void initViews() {
		// Order matters here: applyTheme reads scaleX and displayMetrics, so both are set first,
		// and it creates labelPaint, which is measured further down.
		Resources r = getResources();
		displayMetrics = new DisplayMetrics();
		// Work on a copy, so any density adjustment made below affects only this view and not the
		// shared Resources metrics.
		displayMetrics.setTo(r.getDisplayMetrics());
		ScreenUtils.scaleDensityForLayout(displayMetrics, r.getConfiguration());
		scaleX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
		// The vertical unit is 1.5 times the horizontal one; at density 2 that gives scaleX = 2 px
		// and scaleY = 3 px.
		scaleY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);
		
		applyTheme(r);
		
		stepX = BigDecimal.ONE;
		stepY = BigDecimal.ONE;
		zoomX = 1;
		zoomY = 1;
		scaleFactor = 10;
		// The base cell is 40 dp; applyZoom divides it by scaleFactor, so at density 2 and zoom 1,
		// pixelsPerUnitX = 80 / 10 * 1 = 8 px.
		baseDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
		cellSizeX = baseDimension;
		cellSizeY = baseDimension;
		applyZoom(zoomX, zoomY);

		settings.gridCount = 5;
		settings.labelCount = 0;
		// With 5 grid divisions the angle sample count is 360 / 5 = 72.
		settings.sampleCount = 360/settings.gridCount;
		
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, displayMetrics);
		dashLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, displayMetrics);
		pointRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, displayMetrics);
		dashOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
		defaultStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
		lineTolerance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics);
		arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, displayMetrics);

		textBounds = new Rect();
		labelPaint.getTextBounds("0", 0, 1, textBounds);
		
		zoomButtons = new ZoomButtonsController(this);
		zoomButtons.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
			}

			@Override
			public void onZoom(boolean zoomIn) {
				if (!enabled) return;
				if (zoomIn) {
					BigDecimal stepX = getStepX();
					BigDecimal stepY = getStepY();
					// Skip the zoom when neither axis has a next step to move to.
					if (stepX != null || stepY != null) {
						// set step size
						zoomToSteps(stepX, stepY, true);
					}
				} else {
					BigDecimal stepX = getRoundedStep();
					BigDecimal stepY = getRoundedStepY();
					if (stepX != null || stepY != null) {
						// set step size
						applyStepSizes(stepX, stepY, true);
					}
				}
			}
		});
		ViewGroup.LayoutParams params = zoomButtons.getZoomControls().getLayoutParams();
		if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
		}
		
		Context context = getContext();
    	int color = ContextCompat.getColor(context, R.color.colorAccent);
    	// ColorStateList takes the first entry whose states match, so FOCUSED must stay ahead of
    	// DEFAULT.
    	ColorStateList cs = new ColorStateList(
    		new int[][] {DrawableStates.FOCUSED,
    			DrawableStates.DEFAULT},
    		new int[] {color, 0xff808080});

		background = DrawableCompat.wrap(ResourcesCompat.getDrawable(r, R.drawable.abc_edit_text_material, null));
		DrawableCompat.setTintList(background, cs);
		clipBounds = new Rect();
		background.getPadding(clipBounds);
		// Only the horizontal padding is doubled; the top and bottom padding is kept as is.
		clipBounds.left *= 2;
		clipBounds.right *= 2;

		addIcon = DrawableCompat.wrap(ResourcesCompat.getDrawable(r, R.drawable.ic_add_small, null));
		DrawableCompat.setTint(addIcon, color);

		renderer = new GraphRenderer(context);

		executor = new BoundedCache(20000, true);
		gestureDetector = new GestureDetector(context, new GestureHandler());
		DisplayOptions options = new DisplayOptions(DisplayOptions.OutputFormat.MATHML);
		parser = new MathService(options);
		graphTypes = r.getStringArray(R.array.graph2d_types);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		flingMinVelocity = configuration.getScaledMinimumFlingVelocity();
		flingMaxVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();
		scroller = new OverScroller(context);

		// draw with a software layer
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	
	/**
	 * An axis that cannot scale in the current mode has its stored zoom reset to 1, so the field
	 * always matches the scale that is applied.
	 */
	protected void applyZoom(float zoomX, float zoomY) {
		if (settings.isScalable(polarMode)) {
			pixelsPerUnitX = cellSizeX/scaleFactor * zoomX;
			this.zoomX = zoomX;
		} else {
			pixelsPerUnitX = cellSizeX/scaleFactor;
			this.zoomX = 1;
		}
		if (settings.isYAdjustable(polarMode)) {
			pixelsPerUnitY = cellSizeY/scaleFactor * zoomY;
			this.zoomY = zoomY;
		} else {
			pixelsPerUnitY = cellSizeY/scaleFactor;
			this.zoomY = 1;
		}
	}

    @Override
	public void setLabel(int type, String label) {
		// The model update, redraw request and scroll are done under one lock so another thread
		// never sees the new title without the new function.
		synchronized (this) {
			displayMode = type;
			title = label;
	
			graphModel.setSelectedKey(title);
			renderer.requestRedraw();
			renderer.scrollToSelected(graphModel);
			invalidate();
		}
	}

	/**
	 * Load the graph settings from the shared preferences.
	 * 
	 * @param p the shared preferences
	 */
	@Override
	public void loadPreferences(SharedPreferences p) {
		settings.setShowAxes(p.getBoolean("showRoots", true));
		settings.setShowGrid(p.getBoolean("showCriticals", true));
		settings.setShowTicks(p.getBoolean("showIntersections", false));
		boolean lightBackground = p.getBoolean("graphLightBackground", false);
		
		// The theme is rebuilt only when the background actually changes; applyTheme reads
		// isLightBackground, so the flag is set before it runs.
		if (lightBackground != settings.isLightBackground()) {
			settings.setLightBackground(lightBackground);
			setBackgroundResource(lightBackground ? R.color.backgroundLight : R.color.background);
			
			applyTheme(getResources());
			renderer.applyTheme();
		}
		
		// scale
		settings.setAutoScale(p.getBoolean("graphXYIndependentZoom", false));
		// GraphScale.valueOf is outside any try, so a stored scale type that is not a constant name
		// throws here.
		settings.setXMode(GraphScale.valueOf(p.getString("graphXScaleType", "standard")));
		settings.setXStep(p.getString("graphXScale", "1"));
		settings.setYMode(GraphScale.valueOf(p.getString("graphYScaleType", "standard")));
		settings.setYStep(p.getString("graphYScale", "1"));
		settings.setZMode(GraphScale.valueOf(p.getString("graphRScaleType", "standard")));
		settings.setZStep(p.getString("graphRScale", "1"));

		// range
		settings.setRangeMin(p.getString("graphTStart", "0"));
		settings.setRangeMax(p.getString("graphTEnd", "10"));
		settings.setRangeStep(p.getString("graphTStep", "0.1"));

		// angle range
		String thetaStartStr = p.getString("graphThetaStart", "0");
		String thetaEndStr = p.getString("graphThetaEnd", "360");
		int gridCount = settings.gridCount;
		// The angle range is kept in grid units. The default is 0 to 360 / 5 = 72, and "90" to
		// "270" becomes 18 to 54. Integer division truncates, so "7" becomes 1. gridCount must be
		// nonzero, because this division is outside the try.
		int start = 0, end = 360/gridCount;
		
		try {
			// A value that fails to parse keeps the default bound.
			start = Integer.parseInt(thetaStartStr)/gridCount;
		} catch (Exception e) {}
		try {
			end = Integer.parseInt(thetaEndStr)/gridCount;
		} catch (Exception e) {}
		
		// The bounds are swapped so that labelCount is never greater than sampleCount.
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		settings.labelCount = start;
		settings.sampleCount = end;

		try {
			String xValue = p.getString("graphStepX", "1");
			// A malformed number leaves the previous step in place.
			stepX = new BigDecimal(xValue);
		} catch (RuntimeException e) {}
		try {
			String yValue = p.getString("graphStepY", "1");
			stepY = new BigDecimal(yValue);
		} catch (RuntimeException e) {}
		try {
			positionX = Double.parseDouble(p.getString("graphPositionX", "0"));
		} catch (RuntimeException e) {}
		try {
			positionY = Double.parseDouble(p.getString("graphPositionY", "0"));
		} catch (RuntimeException e) {}
		zoomX = p.getFloat("graphZoomX", 1);
		zoomY = p.getFloat("graphZoomY", 1);
		
		polarMode = p.getBoolean("graphIsPolar", false);
		GraphScale lastXMode = GraphScale.valueOf(p.getString("graphLastXScaleType", "standard"));
		GraphScale lastYMode = GraphScale.valueOf(p.getString("graphLastYScaleType", "standard"));
		
		// Modification flags are cleared before deciding whether to reset, so the preferences just
		// loaded do not count as a change.
		settings.consumeModified();
		
		// A scale type that has changed since the view was saved makes the stored position and
		// zoom meaningless, so the view is reset instead of restored.
		if (lastXMode != settings.getXMode(polarMode) || lastYMode != settings.getYMode(polarMode)) {
			resetView();
		} else {
			updateScale();
			applyZoom(zoomX, zoomY);
		}
		
		settings.setAnimating(p.getBoolean("graphLockMove", false));
		settings.setLocked(p.getBoolean("graphLockZoom", false));
		settings.setXLabel(p.getString("graphMinX", null));
		settings.setYLabel(p.getString("graphMaxX", null));
		settings.setZLabel(p.getString("graphMinY", null));
		settings.setTitle(p.getString("graphMaxY", null));
		// The auto range is applied only once a range has been set and the animating flag is on.
		if (rangeSet && settings != null && settings.isAnimating()) {
			applyAutoRange(settings.getXLabel(), settings.getYLabel(), settings.getZLabel(), settings.getTitle());
		}
		
		settings.setPreferences(p);
	}

	/**
	 * Apply the current theme, setting text and paint colors and paint settings.
	 * 
	 * @param r the resources (same as getResources())
	 */
	public void applyTheme(Resources r) {
		int axis2Color;
		int axisColor;
		int labelColor;
		
    	// Each call makes new Paint objects, so the renderer has to re-read its theme afterwards,
    	// as loadPreferences does.
    	if (settings.isLightBackground()) {
    		// theme light
    		baseColor = 0xff909090;
    		colorText = 0xff181818;
    		activeBackgroundColor = 0xe4e8e8ec;
    		colorFillPositive = 0x60fbfbf9;
    		colorFillNegative = 0x90000000;
    		colorBackground = getResources().getColor(R.color.backgroundLight);

    		colors[0] = 0xff202020;
    		colors[1] = 0xff181890;
    		colors[2] = 0xff188018;
    		colors[3] = 0xff901818;
    		colors[4] = 0xff901890;
    		colors[5] = 0xff189090;
    		colors[6] = 0xff808000;
    		colors[7] = 0xff707070;
    		
    		labelColor = axisColor = 0xff404040;
    		axis2Color = 0xff707070;
    	} else {
    		// theme dark
        	baseColor = 0xff505050;
        	colorText = 0xff808080;
        	activeBackgroundColor = 0xb8181820;
        	colorFillPositive = 0x60000000;
        	colorFillNegative = 0xa0000000;
    		colorBackground = getResources().getColor(R.color.background);

        	// The dark theme makes a fresh eight-entry color array on each call.
        	colors = new int[8];
        	colors[0] = 0xffe8e8e8;
        	colors[1] = 0xff9090e8;
        	colors[2] = 0xff90e890;
        	colors[3] = 0xffe89090;
        	colors[4] = 0xffe890e8;
        	colors[5] = 0xff90e8e8;
        	colors[6] = 0xffe8e890;
        	colors[7] = 0xff909090;

			labelColor = 0xffc0c0c0;
			axisColor = 0xffc0c0c0;
        	axis2Color = 0xff989898;
    	}
		
		axisPaint2 = new Paint();
		axisPaint2.setColor(axis2Color);
		axisPaint2.setStrokeWidth(scaleX);
		axisPaint2.setAntiAlias(true);
		axisPaint2.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, displayMetrics));
		
		backgroundPaint = new Paint();
		backgroundPaint.setColor(colorBackground);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		
		textPaint = new TextPaint();
		textPaint.setColor(labelColor);
		textPaint.setStrokeWidth(scaleX);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(r.getDimension(R.dimen.legend_text_size));

		labelPaint = new Paint();
		labelPaint.setColor(colors[0]);
		labelPaint.setStrokeWidth(scaleX);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, displayMetrics));
		
		fillPaint = new Paint();
		fillPaint.setColor(colors[0]);
		fillPaint.setStrokeWidth(1);
		fillPaint.setAntiAlias(true);
		fillPaint.setPathEffect(null);
		fillPaint.setStyle(Paint.Style.FILL);
		
		gridPaint = new Paint();
		gridPaint.setColor(baseColor);
		gridPaint.setStrokeWidth(scaleX);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics));

		axisPaint = new Paint();
		axisPaint.setColor(axisColor);
		axisPaint.setStrokeWidth(scaleX);
		axisPaint.setAntiAlias(true);
		axisPaint.setTextSize(r.getDimension(R.dimen.legend_text_size) * 0.7f);
	}

    /**
     * zeroX and zeroY are the origin's screen position and may lie outside the view. zeroX2 and
     * zeroY2 are copies clamped to the view, used for the axis lines and labels.
     */
    protected void drawAxes(Canvas canvas) {
        // Tick half-length: 4 dp in pixels.
        float length5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics);
        boolean bxAxis = true, bxLabel = true, byAxis = true;
        int width = getWidth();
        int height = getHeight();
        int left = 0, right = width + left;
        int top = 0;
        int bottom = height - bottomLine + top;
        long zeroX = getZeroX();
        long zeroY = getZeroY();
        int zeroX2, zeroY2, labelY;

        // check x axis
        if (zeroY < top) {
            // Origin above the view: the x axis is pinned to the top edge and neither arrow is
            // drawn.
            bxAxis = bxLabel = byAxis = false;
            zeroY2 = top;
        }
        else if (zeroY > bottom - bottomLineHeight) {
            // Origin below the band above the bottom strip: the x axis is pinned to that band's
            // top, and the x arrow and label are hidden while the y arrow stays.
            bxAxis = bxLabel = false;
            zeroY2 = bottom - bottomLineHeight;
        }
        else {
            zeroY2 = (int) zeroY;
        }
        // textBounds.top is negative (above the baseline), so subtracting it puts the label's top
        // 1.5 density below the axis; if that falls into the bottom band, labels go above the axis
        // instead.
        labelY = (int) (zeroY2 + (density * 3 / 2) - textBounds.top);
        if (labelY > bottom - bottomLineHeight) {
            labelY = (int) (zeroY2 - (density * 3 / 2));
        }

        // check y axis
        if (zeroX < left) {
            // Origin left of the view: the y axis is pinned to the left edge and the y arrow is
            // hidden.
            byAxis = false;
            zeroX2 = left;
        }
        else if (zeroX > right) {
            // Origin right of the view: the y axis is pinned to the right edge and both arrows are
            // hidden.
            bxAxis = bxLabel = byAxis = false;
            zeroX2 = right;
        }
        else {
            zeroX2 = (int) zeroX;
        }
        // Y labels end density·4/3 left of the y axis; when that would cross the left edge, they
        // start the same distance right of it, left-aligned.
        int labelX = (int) (zeroX2 - (density * 4 / 3) - textBounds.right);
        boolean labelsRight = true;
        if (labelX < left) {
            labelsRight = false;
            labelX = (int) (zeroX2 + (density * 4 / 3));
        }

        // Grid dashes are 20% of dashLength and gaps 80%.
        float[] intervals = new float[] {
                dashLength * 0.2f, dashLength * 0.8f
        };

        /* Draw X axis. */
        if (polarMode) {
            // In polar mode only the positive half of the x axis is solid; the negative half is
            // dashed.
            canvas.drawLine(zeroX, zeroY2, right, zeroY2, axisPaint2);
            // The phase comes from the origin's x, so the dash pattern is anchored at the origin
            // and moves with it when the view pans, instead of being anchored at the left edge.
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroX - dashLength / 2f));
            canvas.drawLine(left, zeroY2, zeroX, zeroY2, gridPaint);
        }
        else {
            canvas.drawLine(left, zeroY2, right, zeroY2, axisPaint2);
        }

        /* Draw Y axis. */
        if (polarMode) {
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroY - dashLength / 2f));
            canvas.drawLine(zeroX2, top, zeroX2, bottom, gridPaint);
            // lbot is how far the 45° line can run down-left from the origin before it meets the
            // left or bottom edge; rbot is the same up-right toward the right or top edge.
            long lbot = Math.min(zeroX - left, bottom - zeroY);
            long rbot = Math.min(right - zeroX, zeroY - top);
            // The diagonal starts lbot pixels left of and below the origin, so the origin lies
            // lbot·√2 along the line, and the phase uses that length. Example: zeroX 100, zeroY
            // 300, bottom 500 give lbot 100, a start at (0, 400), and the origin about 141 px
            // along.
            gridPaint.setPathEffect(new DashPathEffect(intervals, (float) (-lbot * Math.sqrt(2) - dashLength / 2f)));
            canvas.drawLine(zeroX - lbot, zeroY + lbot, zeroX + rbot, zeroY - rbot, gridPaint);
            // Same as above for the other diagonal, up-left and down-right.
            long ltop = Math.min(zeroX - left, zeroY - top);
            long rtop = Math.min(right - zeroX, bottom - zeroY);
            gridPaint.setPathEffect(new DashPathEffect(intervals, (float) (-ltop * Math.sqrt(2) - dashLength / 2f)));
            canvas.drawLine(zeroX - ltop, zeroY - ltop, zeroX + rtop, zeroY + rtop, gridPaint);
        }
        else {
            canvas.drawLine(zeroX2, top, zeroX2, bottom, axisPaint2);
        }

        /* Draw X arrow. */
        if (bxAxis) {
            canvas.drawLine(right, zeroY2, right - density, zeroY2 - density, axisPaint2);
            canvas.drawLine(right, zeroY2, right - density, zeroY2 + density, axisPaint2);
            Rect bounds = new Rect();
            String text = polarMode ? "r" : "x";
            axisPaint2.getTextBounds(text, 0, 1, bounds);
            // The axis name is right-aligned at the right edge.
            canvas.drawText(text, width - bounds.right + left, labelY, axisPaint2);
        }

        /* Draw Y arrow. */
        if (byAxis && !polarMode) {
            canvas.drawLine(zeroX2, top, zeroX2 + density, top + density, axisPaint2);
            canvas.drawLine(zeroX2, top, zeroX2 - density, top + density, axisPaint2);
            Rect bounds = new Rect();
            axisPaint2.getTextBounds("y", 0, 1, bounds);
            // Subtracting bounds.top puts the top of "y" at the view's top edge.
            canvas.drawText("y", labelX , top - bounds.top, axisPaint2);
        }

        Rect minusRect = new Rect();
        axisPaint2.getTextBounds("-", 0, 1, minusRect);

        if (!polarMode) {
            GraphScale xMode = settings.getXMode(polarMode);
            GraphScale yMode = settings.getYMode(polarMode);

            /* *********************************************************************************
             * Draw x axis labels.                                                             *
             ***********************************************************************************/
            BigDecimal labelValue = stepX;

            double xdrawStep = cellSizeX * zoomX;
            // cx counts the steps from the origin to the left edge. xtimes is the first tick index
            // at or right of that edge, never below 1, so the origin gets no tick label. Example:
            // zeroX -250 and step 100 give cx 2.5 and xtimes 3, so the first tick is at x 50,
            // labelled 3·stepX.
            double cx = (left - zeroX) / xdrawStep;
            long xtimes = Math.max(1, (long) (cx + 1));
            if (xtimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(xtimes));
            }
            else if (xtimes == 0) {
                if (xMode.isLogarithmic() && yMode.isLogarithmic()) {
                    labelValue = BigDecimal.ONE;
                }
                else if (!xMode.isLogarithmic() && !yMode.isLogarithmic()) {
                    labelValue = BigDecimal.ZERO;
                }
                else {
                    xtimes = 1;
                }
            }

            // For logarithmic, degrees, radians and fixed modes, the label is built as text from
            // the step and index and passed to formatLabel. Other modes leave suffix null and
            // format labelValue. Fixed mode spaces ticks cellSizeX apart, ignoring zoomX.
            String suffix = null;
            switch (xMode) {
                case logarithmic:
                    suffix = stepX.toPlainString() + "^";
                    break;
                case degrees:
                    suffix = stepX.toPlainString() + "°*";
                    break;
                case radians:
                    suffix = stepX.toPlainString() + "/180π*";
                    break;
                case fixed:
                    xdrawStep = cellSizeX;
                    suffix = "(" + settings.getStep(polarMode) + ")*";
                    break;
            }

            // When the x arrow is drawn, ticks stop density pixels short of the right edge so they
            // do not run into it.
            int stopRight = bxLabel ? (int) (right - density) : right;
            // textGap is how many character widths fit between two ticks, at least 1.
            // textBounds.right serves as the width of one character throughout.
            int textGap = (int) Math.max(Math.round(xdrawStep / textBounds.right), 1);
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroY - dashLength / 2f));
            float x = (float) (zeroX + xtimes * xdrawStep);
            while (x < stopRight) {
                canvas.drawLine(x, top, x, bottom, gridPaint);
                String label;
                if (suffix == null) {
                    label = formatDecimal(labelValue, 3);
                }
                else {
                    label = formatLabel(suffix + xtimes, 3, xMode.isLogarithmic());
                }
                // Only every n-th tick gets a label, where n = label length / textGap + 1; the
                // rest get half-height ticks. Example: textGap 3 and label "1.25" give n = 2, so
                // labels fall on even indices.
                if (xtimes % (label.length() / (textGap) + 1) == 0) {
                    canvas.drawLine(x, zeroY2 - length5, x, zeroY2 + length5, axisPaint2);
                    canvas.drawText(label, x - textBounds.right * label.length() / 2 , labelY, axisPaint2);
                }
                else {
                    canvas.drawLine(x, zeroY2 - length5 / 2f, x, zeroY2 + length5 / 2f, axisPaint2);
                }
                // labelValue and xtimes advance together, so labelValue stays stepX·xtimes exactly
                // in BigDecimal.
                labelValue = labelValue.add(stepX);
                x += xdrawStep;
                xtimes++;
            }

            labelValue = stepX.negate();
            cx = (zeroX - right) / xdrawStep;
            xtimes = Math.max(1, (long) (cx + 1));
            if (xtimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(xtimes));
            }

            x = (float) (zeroX - xtimes * xdrawStep);
            // The negative side runs leftward until x reaches 0, the left edge. cx skips the steps
            // the origin lies beyond the right edge, and the check below skips ticks between
            // stopRight and right.
            while (x > 0) {
                if (x < stopRight) {
                    canvas.drawLine(x, top, x, bottom, gridPaint);
                    String label;
                    if (suffix == null) {
                        label = formatDecimal(labelValue, 3);
                    }
                    else {
                        label = formatLabel(suffix + "-" + xtimes, 3, xMode.isLogarithmic());
                    }
                    if (xtimes % (label.length() / (textGap) + 1) == 0) {
                        canvas.drawLine(x, zeroY2 - length5, x, zeroY2 + length5, axisPaint2);
                        canvas.drawText(label, x - textBounds.right * label.length() / 2, labelY, axisPaint2);
                    }
                    else {
                        canvas.drawLine(x, zeroY2 - length5 / 2f, x, zeroY2 + length5 / 2f, axisPaint2);
                    }
                }
                labelValue = labelValue.subtract(stepX);
                x -= xdrawStep;
                xtimes++;
            }

            /* *********************************************************************************
             * Draw y axis labels.                                                             *
             ***********************************************************************************/
            gridPaint.setPathEffect(new DashPathEffect(intervals, -zeroX - dashLength / 2f));
            labelValue = stepY;
            double ydrawStep = cellSizeY * zoomY;
            // ytimes is the first tick index at or above the bottom edge. Screen y grows downward,
            // so positive values sit at zeroY minus multiples of the step.
            long ytimes = Math.max(1, (long) ((zeroY - bottom) / ydrawStep + 1));
            if (ytimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(ytimes));
            }

            suffix = null;
            switch (yMode) {
                case logarithmic:
                    suffix = stepY.toPlainString() + "^";
                    break;
                case degrees:
                    suffix = stepY.toPlainString() + "°*";
                    break;
                case radians:
                    suffix = stepY.toPlainString() + "/180π*";
                    break;
                case fixed:
                    ydrawStep = cellSizeY;
                    suffix = "(" + settings.getAxisStep(polarMode) + ")*";
                    break;
            }

            int stopTop = byAxis ? (int) (top + density) : top;
            float y = (float) (zeroY - ytimes * ydrawStep);
            while (y > stopTop) {
                canvas.drawLine(left, y, right, y, gridPaint);
                canvas.drawLine(zeroX2 - length5, y, zeroX2 + length5, y, axisPaint2);
                String label;
                if (suffix == null) {
                    label = formatDecimal(labelValue, 3);
                }
                else {
                    label = formatLabel(suffix + ytimes, 3, yMode.isLogarithmic());
                }
                if (labelsRight) {
                    // labelX marks the right end of the first character, so moving left by (length
                    // - 1) character widths right-aligns the label. Subtracting half of
                    // textBounds.top centres it on the grid line.
                    canvas.drawText(label,
                            labelX - (label.length() - 1) * textBounds.right,
                            y - textBounds.top / 2, axisPaint2);
                }
                else {
                    canvas.drawText(label, labelX, y - textBounds.top / 2, axisPaint2);
                }
                labelValue = labelValue.add(stepY);
                y -= ydrawStep;
                ytimes++;
            }

            labelValue = stepY.negate();
            cx = (0 - zeroY) / ydrawStep;
            ytimes = Math.max(1, (long) (cx + 1));
            if (ytimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(ytimes));
            }

            y = (float) (zeroY + ytimes * ydrawStep);
            while (y < bottom) {
                if (y > stopTop) {
                    canvas.drawLine(left, y, right, y, gridPaint);
                    canvas.drawLine(zeroX2 - length5, y, zeroX2 + length5, y, axisPaint2);
                    String label;
                    if (suffix == null) {
                        label = formatDecimal(labelValue, 3);
                    }
                    else {
                        label = formatLabel(suffix + "-" + ytimes, 3, yMode.isLogarithmic());
                    }
                    if (labelsRight) {
                        // One character of these labels is measured with minusRect instead of the
                        // character width, keeping them right-aligned.
                        canvas.drawText(label,
                                labelX - (label.length() - 2) * textBounds.right - minusRect.right,
                                y - textBounds.top / 2, axisPaint2);
                    }
                    else {
                        canvas.drawText(label, labelX, y - textBounds.top / 2, axisPaint2);
                    }
                }
                labelValue = labelValue.subtract(stepY);
                y += ydrawStep;
                ytimes++;
            }
        }
        else {
            /* *************************************************************************
             * Draw polar x axis labels.                                               *
             ***************************************************************************/
            GraphScale xMode = settings.getXMode(polarMode);
            BigDecimal labelValue = stepX;
            double xdrawStep = cellSizeX * zoomX;
            // Unlike Cartesian mode, the index may be 0, so the radius axis gets a label at the
            // origin: 0, or 1 when logarithmic.
            long xtimes = Math.max(0, (long) (((left - zeroX) / xdrawStep + 1)));
            if (xtimes > 1) {
                labelValue = labelValue.multiply(new BigDecimal(xtimes));
            }
            else {
                if (xtimes == 0) {
                    if (xMode.isLogarithmic()) {
                        labelValue = BigDecimal.ONE;
                    }
                    else {
                        labelValue = BigDecimal.ZERO;
                    }
                }
            }

            String suffix = null;
            switch (xMode) {
                case logarithmic:
                    suffix = stepX.toPlainString() + "^";
                    break;
                case degrees:
                    suffix = stepX.toPlainString() + "°*";
                    break;
                case radians:
                    suffix = stepX.toPlainString() + "/180π*";
                    break;
                case fixed:
                    xdrawStep = cellSizeX;
                    suffix = "(" + settings.getStep(polarMode) + ")*";
                    break;
            }

            int stopRight = bxLabel ? (int) (right - density) : right;
            int textGap = (int) Math.max(Math.round(xdrawStep / textBounds.right), 1);
            float x = (float) (zeroX + xtimes * xdrawStep);
            while (x < stopRight) {
                String label;
                if (suffix == null) {
                    label = formatDecimal(labelValue, 3);
                }
                else {
                    label = formatLabel(suffix + xtimes, 3, xMode.isLogarithmic());
                }
                if (xtimes % (label.length() / (textGap) + 1) == 0) {
                    canvas.drawLine(x, zeroY2 - length5, x, zeroY2 + length5, axisPaint2);
                    canvas.drawText(label, x - textBounds.right * label.length() / 2, labelY, axisPaint2);
                }
                else {
                    canvas.drawLine(x, zeroY2 - length5 / 2f, x, zeroY2 + length5 / 2f, axisPaint2);
                }
                labelValue = labelValue.add(stepX);
                x += xdrawStep;
                xtimes++;
            }

            // first circle outside the visible area's distance from the origin, then circles up to the farthest corner
            float max = Math.max((float) Math.max(Math.max((0 - zeroX) / xdrawStep, (zeroX - right) / xdrawStep), 0.0),
                    (float) Math.max(Math.max((zeroY - bottom) / xdrawStep, (0 - zeroY) / xdrawStep), 0.0)) + 1;
            float radius = (float) (max * xdrawStep);
            long maxDist = (long) Math.max(Math.max(right - zeroX, zeroX - left), Math.max(zeroY - top, bottom - zeroY));
            // The factor 1.4 (about √2) stretches the largest edge distance toward the farthest
            // corner. Example: an origin at (300, 200) in an 800 by 600 view gives 500, then 700.
            maxDist *= 1.4;
            gridPaint.setPathEffect(new DashPathEffect(intervals, dashLength / 2f));
            while (maxDist > radius) {
                canvas.drawCircle(zeroX, zeroY, radius, gridPaint);
                radius += xdrawStep;
            }

            /* ************************************************************
             * Draw the angle.                                            *
             **************************************************************/
            if (autoScaleDirty) {
                drawAngleLabel(canvas, left, top, right, bottom, zeroX, zeroY);
            }
        }

        /* *********************************************************************************
         * Draw the x and y marker lines.                                                  *
         ***********************************************************************************/
        if (collectXIntercepts) {
            DashPathEffect selectionEffect = new DashPathEffect(
                    new float[] {
                            dashLength * 0.7f, dashLength * 0.3f
                    }, -zeroY - dashLength / 2);
            gridPaint.setPathEffect(selectionEffect);
            float x = zeroX + downTime * pixelsPerUnitX;
            if (highlightXMarker) {
                // The highlight colour is set only for this line and baseColor is restored, since
                // gridPaint is shared with later grid drawing.
                gridPaint.setColor(colorText);
                canvas.drawLine(x, top, x, bottom, gridPaint);
                gridPaint.setColor(baseColor);
            }
            else {
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
        }
        if (collectYIntercepts) {
            DashPathEffect selectionEffect = new DashPathEffect(
                    new float[] {
                            dashLength * 0.7f, dashLength * 0.3f
                    }, -zeroX - dashLength / 2);
            gridPaint.setPathEffect(selectionEffect);
            float y = zeroY + baseOffset * pixelsPerUnitY;
            if (highlightYMarker) {
                gridPaint.setColor(colorText);
                canvas.drawLine(left, y, right, y, gridPaint);
                gridPaint.setColor(baseColor);
            }
            else {
                canvas.drawLine(left, y, right, y, gridPaint);
            }
        }
    }

    /**
     * Draws the ray from the origin at gridBase degrees (to x1, y1) and the opposite ray (to x2,
     * y2), both ending at the view edges. It also draws an "N°" label near where the first ray
     * leaves; b decides whether the label is drawn.
     */
    protected void drawAngleLabel(Canvas canvas, int left, int top, int right, int bottom, long zeroX, long zeroY) {
        gridPaint.setPathEffect(new DashPathEffect(new float[] {
                dashLength * 0.7f, dashLength * 0.3f
        },
                dashLength / 2f));
        // Draw the current base.
        long gridBase = angleHandlePos * settings.gridCount;
        // Adding 360 once maps -360..-1 to 0..359.
        if (gridBase < 0) {
            gridBase = 360 + gridBase;
        }
        double alpha = gridBase * Math.PI / 180;
        float cosa = (float) Math.cos(alpha);
        float sina = (float) Math.sin(alpha);
        if (gridBase == 90) { // cosa is zero!
            cosa = 0f;
            sina = 1f;
        }
        else	if (gridBase == 180) { // sina is zero!
            cosa = -1f;
            sina = 0f;
        }
        else	if (gridBase == 270) { // cosa is zero!
            cosa = 0f;
            sina = -1f;
        }
        float x1 = 0;
        float y1 = 0;
        float x2 = 0;
        float y2 = 0;
        float labelX = left;
        float labelY = top;
        String label = Long.toString(gridBase) + "°";
        boolean b = true;

        float labelWidth = labelPaint.measureText(label);
        float fontHeight = labelPaint.getFontSpacing();
        if (gridBase == 0) {
            x1 = right;
            y1 = zeroY;
            x2 = left;
            y2 = zeroY;
            labelX = x1 - labelWidth;
            labelY = y1;
            b = zeroX < right;
        }
        else if (gridBase < 90) { // quadrant 1
            // y-value on the right side
            y1 = zeroY - (right - zeroX) * sina / cosa;
            // The ray meets the right edge below the top; otherwise it leaves through the top
            // edge, found with cot instead of tan.
            if (y1 > top) {
                x1 = right;
                labelX = x1 - labelWidth;
                labelY = y1;
                if (y1 < top + fontHeight + 2) {
                    // not enough room below the top edge for the label
                    labelX = x1 - labelWidth - 2 - (fontHeight - (y1 - top) + 2) * cosa / sina;
                    labelY = top + fontHeight + 2;
                    // The label is hidden when it would end left of the origin.
                    b = !(labelX + labelWidth < zeroX);
                }
            }
            else {
                // top
                x1 = zeroX + (zeroY - top) * cosa / sina;
                y1 = top;
                // The label sits one line below the top, moved left by fontHeight·cot so it stays
                // beside the sloped ray.
                labelX = x1 - labelWidth - 2 - fontHeight * cosa / sina;
                labelY = y1 + fontHeight + 2;
                b = !(labelX + labelWidth < zeroX);
            }

            // y-value at the left side
            y2 = zeroY - (left - zeroX) * sina / cosa;
            if (y2 < bottom) {
                x2 = left;
            }
            else {
                // bottom
                x2 = zeroX + (zeroY - bottom) * cosa / sina;
                y2 = bottom;
            }
            b = b && zeroX < right;
        }
        else if (gridBase > 270) { // quadrant 4
            // y-value on the right side
            y1 = zeroY - (right - zeroX) * sina / cosa;
            if (y1 < bottom) {
                x1 = right;
                labelX = x1 - labelWidth;
                // labelY is the ray's height at the label's left end, so the text stays above the
                // descending ray.
                labelY = y1 + labelWidth / cosa * sina;
                b = !(labelX < zeroX);
            }
            else {
                // bottom
                x1 = zeroX + (zeroY - bottom) * cosa / sina;
                y1 = bottom;
                labelX = x1 + 2;
                labelY = y1;
                if (labelX + labelWidth > right) {
                    labelX = right - labelWidth;
                    labelY = y1 + (labelWidth - (right - x1) + 2) / cosa * sina;
                }
                b = !(labelX < zeroX);
            }

            // y-value at the left side
            y2 = zeroY - (left - zeroX) * sina / cosa;
            if (y2 > top) {
                x2 = left;
            }
            else {
                // top
                x2 = zeroX + (zeroY - top) * cosa / sina;
                y2 = top;
            }
            b = b && zeroX < right;
        }
        else	if (gridBase == 90) { // vertical
            x1 = zeroX;
            y1 = top;
            x2 = zeroX;
            y2 = bottom;
            labelX = x1 - labelWidth - 2;
            labelY = y1 + fontHeight + 2;
            // The label is drawn only while the origin lies at or below it.
            b = labelY <= zeroY;
        }
        else if (gridBase == 180) { // horizontal
            x1 = left;
            y1 = zeroY;
            x2 = right;
            y2 = zeroY;
            labelX = x1;
            labelY = y1 + fontHeight + 2;
            b = labelX <= zeroX;
        }
        else	if (gridBase == 270) { // vertical
            x1 = zeroX;
            y1 = bottom;
            x2 = zeroX;
            y2 = top;
            labelX = x1 + 2;
            labelY = y1;
            b = labelY >= zeroY;
        }
        else	if (gridBase < 180) { // quadrant 2
            // y-value at the left
            y1 = zeroY - (left - zeroX) * sina / cosa;
            if (y1 > top) {
                x1 = left;
                labelX = x1;
                labelY = y1 + fontHeight + 2 - labelWidth / cosa * sina;
                b = labelY - fontHeight <= zeroY;
            }
            else {
                // top
                x1 = zeroX + (zeroY - top) * cosa / sina;
                y1 = top;
                labelX = x1 - labelWidth - 2;
                labelY = y1 + fontHeight + 2;
                if (labelX < left) {
                    labelX = left;
                    labelY = y1 + fontHeight + 2 - (labelWidth - (x1 - left) + 2) / cosa * sina;
                }
                b = labelY - fontHeight <= zeroY;
            }

            // y-value at the right side
            y2 = zeroY - (right - zeroX) * sina / cosa;
            if (y2 < bottom) {
                x2 = right;
            }
            else {
                // bottom
                x2 = zeroX + (zeroY - bottom) * cosa / sina;
                y2 = bottom;
            }
            b = b && labelX <= zeroX;
        }
        else { // quadrant 3
            // y-value at the left
            y1 = zeroY - (left - zeroX) * sina / cosa;
            if (y1 < bottom) {
                x1 = left;
                labelY = y1 + fontHeight + 2;
                if (labelY > bottom) {
                    labelX = left + (fontHeight - (bottom - y1)) * cosa / sina;
                    labelY = bottom;
                }
                else {
                    labelX = left;
                }
            }
            else {
                // bottom
                x1 = zeroX + (zeroY - bottom) * cosa / sina;
                y1 = bottom;
                labelX = x1 + fontHeight * cosa / sina;
                labelY = y1;
            }

            // y-value at the right side
            y2 = zeroY - (right - zeroX) * sina / cosa;
            if (y2 > top) {
                x2 = right;
            }
            else {
                // top
                x2 = zeroX + (zeroY - top) * cosa / sina;
                y2 = top;
            }
            b = labelX <= zeroX;
        }

        // While activePointer is nonzero the rays use colorText, then baseColor is restored for
        // later drawing.
        if (activePointer != 0) {
            gridPaint.setColor(colorText);
            canvas.drawLine(zeroX, zeroY, x1, y1, gridPaint);
            canvas.drawLine(zeroX, zeroY, x2, y2, gridPaint);
            gridPaint.setColor(baseColor);
        }
        else {
            canvas.drawLine(zeroX, zeroY, x1, y1, gridPaint);
            canvas.drawLine(zeroX, zeroY, x2, y2, gridPaint);
        }
        if (b) {
            // colors must hold at least one entry.
            labelPaint.setColor(colors[0]);
            // The baseline is raised by descent plus 2 so descenders clear labelY, where the
            // underline below is drawn.
            canvas.drawText(label, labelX, labelY - labelPaint.descent() - 2, labelPaint);
            if (dedupeMarkers) {
                canvas.drawLine(labelX, labelY, labelX+labelWidth, labelY, labelPaint);
            }
        }
    }

    protected void drawMarkers(final Canvas canvas, final long x0L, final long y0L, final double scaleX, final double scaleY,
                             final SortedMap<Double, Pair<Integer, Double>> xMarkers, final int seriesCount) {
        // The handle position is in degrees and is converted to radians on the next line.
        final int handlePos = angleHandlePos * settings.gridCount;
        final double handleRadians = handlePos * Math.PI / 180.0;
        final double handleCos = Math.cos(handleRadians);
        final double handleSin = Math.sin(handleRadians);
        final boolean xDegrees = settings.getXMode(polarMode).isDegrees();
        final boolean xLogarithmic = settings.isLogarithmicX(polarMode);
        final boolean yLogarithmic = settings.isLogarithmicY(polarMode);
        final float yAscent = labelPaint.ascent();

        for (final Map.Entry<Double, Pair<Integer, Double>> entry: xMarkers.entrySet()) {
            final double originXM = entry.getKey();
            final double valueXM = xLogarithmic ? Math.log(originXM) : originXM;
            final double valueYM = yLogarithmic ? Math.log(originXM) : originXM;
            final float x = (float) (x0L + handleCos * valueXM * scaleX);
            final float y = (float) (y0L + handleSin * valueYM * scaleY);

            final Pair<Integer, Double> intersection = entry.getValue();
            final int graphIndex = (intersection.first);
            final String message;

            // Reducing by seriesCount first and then by colors.length keeps the index inside the
            // palette. A seriesCount of 0 throws ArithmeticException.
            labelPaint.setColor(colors[graphIndex % seriesCount % colors.length]);
            if (dedupeMarkers) {
                if (intersection.second != null) {
                    message = NumberFormatter.formatSignificant(intersection.second, 5);
                    // On a log axis the plotted radius is ln r, and its derivative is r' / r, so
                    // the value is divided by the marker radius.
                    final double vx = xLogarithmic ? (intersection.second / originXM) : intersection.second;
                    final double vy = yLogarithmic ? (intersection.second / originXM) : intersection.second;
                    // vector component x
                    final double vcx = vx * handleCos - valueXM * handleSin;
                    // vector component y
                    final double vcy = vy * handleSin + valueYM * handleCos;
                    final double vectorAngle = Math.atan2(vcy, vcx);
                    final float arrowSizeX = (float) (arrowSize * Math.cos(vectorAngle));
                    // Negated because screen y grows downward.
                    final float arrowSizeY = (float) (-arrowSize * Math.sin(vectorAngle));
                    // Draws the arrow shaft along the tangent and a half-length crossbar, then
                    // redraws the inner third and quarter with gridPaint.
                    canvas.drawLine(x - arrowSizeX, y - arrowSizeY, x + arrowSizeX, y + arrowSizeY, labelPaint);
                    canvas.drawLine(x + arrowSizeY / 2, y - arrowSizeX / 2, x - arrowSizeY / 2, y + arrowSizeX / 2, labelPaint);
                    canvas.drawLine(x - arrowSizeX / 3, y - arrowSizeY / 3, x + arrowSizeX / 3, y + arrowSizeY / 3, gridPaint);
                    canvas.drawLine(x + arrowSizeY / 4, y - arrowSizeX / 4, x - arrowSizeY / 4, y + arrowSizeX / 4, gridPaint);
                } else {
                    message = "";
                }
                canvas.drawCircle(x, y, 2f, labelPaint);
            } else {
                message = formatValue(originXM, xDegrees, 5);
                canvas.drawCircle(x, y, pointRadius, labelPaint);
            }

            final float bottom;
            if ((handlePos >= 0) && (handlePos <= 90)) {
                bottom = -yAscent;
            } else if (handlePos <= 180) {
                bottom = -yAscent;
            } else if (handlePos <= 270) {
                bottom = -yAscent;
            } else {
                bottom = -yAscent;
            }
            // ascent is negative, so subtracting it places the text's top just below the point.
            canvas.drawText(message, x + 2, y + bottom + 3, labelPaint);
        }
    }

    protected void drawAxisLabels(final Canvas canvas, final long x0L, final long y0L, final double scaleX, final double scaleY,
                                final SortedMap<Double, Integer> yMarkers, final SparseArray<Double> markerValues, final int seriesCount) {
        final String message;
        final int height = getHeight();
        final float x = x0L + downTime * pixelsPerUnitX;
        float yLabel = -labelPaint.ascent();
        final float descent = labelPaint.descent();
        final float yLabel2 = height - descent;
        final float lineHeight = labelPaint.getFontSpacing();
        final GraphScale xMode = settings.getXMode(polarMode);
        final GraphScale yMode = settings.getYMode(polarMode);
        final boolean xDegrees = xMode.isDegrees();
        final boolean yDegrees = yMode.isDegrees();
        final boolean xLogarithmic = xMode.isLogarithmic();
        final boolean yLogarithmic = yMode.isLogarithmic();

        // X-axis
        final double xIntercept;
        if (xDegrees) {
            // In degree mode the intercept comes from the step and cursor position rather than
            // getInterceptXD(). Division by the int scaleFactor is floating point, so 0 gives
            // Infinity or NaN. The BigDecimal constructor below rejects those with
            // NumberFormatException.
            xIntercept = (stepX.doubleValue() * downTime) / scaleFactor;
            // The value is rounded to six significant digits before formatting.
            message = formatDecimal(new BigDecimal(Double.toString(xIntercept), mathContext), 4) + "°";
        } else {
            xIntercept = getInterceptXD();
            message = formatDecimal(new BigDecimal(Double.toString(xIntercept), mathContext), 4);
        }

        final float xWidth = labelPaint.measureText(message);
        labelPaint.setColor(colors[0]);
        canvas.drawText(message, x - 4 - xWidth, yLabel, labelPaint);
        if (dedupeMarkers) {
            canvas.drawLine(x - 4 - xWidth / 2 - arrowSize / 2, yLabel + descent, x - 4 - xWidth / 2 + arrowSize / 2, yLabel + descent, labelPaint);
        }

        // Starting one line above the first label means the first marker is never pushed down.
        float lastLabel = yLabel - lineHeight;
        float yLast = yLabel;
        for (final Map.Entry<Double, Integer> entry: yMarkers.entrySet()) {
            // keys are stored negated
            final double originYM = -entry.getKey();
            final double originValueYM = yLogarithmic ? Math.log(originYM) : originYM;
            final int graphIndex = entry.getValue();
            final float y = (float) (y0L + originValueYM * scaleY);
            // Keys are negated, so ascending iteration runs from the largest value to the
            // smallest, top to bottom on screen. yLabel follows the last drawn marker, so a marker
            // less than one pixel below it is skipped.
            if (y < (yLabel + 1)) continue;
            // Every later marker lies lower, so iteration can stop at the bottom text line.
            if (y >= yLabel2) break;

            // shift the label down so that it does not overlap the previous one
            float yText = y - 4;
            final float yNext;
            // When the text would sit above the floor set by a pushed label, it goes onto that
            // floor and the floor drops one line. Otherwise it keeps at least one line height
            // below the previous label.
            if (yText < yLast) {
                yNext = yLast + lineHeight;
                yText = yLast;
            } else if (yText < lastLabel + lineHeight) {
                yText = lastLabel + lineHeight;
                yNext = yLast;
            } else {
                yNext = yLast;
            }
            labelPaint.setColor(colors[graphIndex % seriesCount % colors.length]);

            final String message2;
            if (dedupeMarkers) {
                final Double markerValue = markerValues.get(graphIndex);
                if (markerValue != null) {
                    message2 = NumberFormatter.formatSignificant(markerValue, 5);
                    // Chain rule: a log y axis divides the slope by y, and a log x axis multiplies
                    // it by x, here the cursor x.
                    double slope = markerValue;
                    if (yLogarithmic) {
                        slope = slope / originYM;
                    }
                    if (xLogarithmic) {
                        slope = slope * xIntercept;
                    }
                    // This equals the angle of (scaleX, slope * -scaleY), the run and rise in
                    // pixels with up as positive. For example, slope 1 with equal scales gives 45
                    // degrees.
                    final double vectorAngle = Math.atan2(slope / scaleX, 1.0 / -scaleY);
                    final float arrowSize1 = (float) (arrowSize * Math.cos(vectorAngle));
                    final float arrowSize2 = (float) (-arrowSize * Math.sin(vectorAngle));
                    canvas.drawLine(x - arrowSize1, y - arrowSize2, x + arrowSize1, y + arrowSize2, labelPaint);
                    canvas.drawLine(x + arrowSize2 / 2, y - arrowSize1 / 2, x - arrowSize2 / 2, y + arrowSize1 / 2, labelPaint);
                    canvas.drawLine(x - arrowSize1 / 3, y - arrowSize2 / 3, x + arrowSize1 / 3, y + arrowSize2 / 3, gridPaint);
                    canvas.drawLine(x + arrowSize2 / 4, y - arrowSize1 / 4, x - arrowSize2 / 4, y + arrowSize1 / 4, gridPaint);
                } else {
                    message2 = "";
                }
                canvas.drawCircle(x, y, 2f, labelPaint);
            } else {
                message2 = formatValue(originYM, yDegrees, 5);
                canvas.drawCircle(x, y, pointRadius, labelPaint);
            }
            canvas.drawText(message2, x + 4, yText, labelPaint);
            yLabel = y;
            lastLabel = yText;
            yLast = yNext;
        }
    }

    protected void drawCurveMarkers(final Canvas canvas, final Rect bounds, final long x0L, final long y0L, final double scaleX, final double scaleY,
                                    final SortedMap<Double, Integer> markersXName, final int seriesCount, final Path2D xData) {

        final int left   = bounds.left;
        final int right  = bounds.right;
        final boolean xLogarithmic  = settings.isLogarithmicX(polarMode);
        final boolean yLogarithmic  = settings.isLogarithmicY(polarMode);

        final PathPoint head2 = xData.head;
        // The cursor x is kept in tenths of a pixel. A point matches only if its screen x rounds
        // to the same tenth, which is within about 0.05 px.
        final long t = Math.round((x0L + downTime * pixelsPerUnitX) * 10);
        for (PathPoint point = head2; point != null; point = point.next) {
            final double x1 = point.x;
            final double xTemp = point.y;
            if (Double.isNaN(xTemp)) continue;

            final double h1 = xLogarithmic ? Math.log(x1) : x1;
            final double h2 = yLogarithmic ? Math.log(xTemp) : xTemp;
            final float x = (float) (x0L + h1 * scaleX);
            final float y = (float) (y0L + h2 * scaleY);
            final boolean inRange = (x >= left) && (x <= right) && (y <= bounds.bottom) && (y >= bounds.top);
            if (inRange) canvas.drawCircle(x, y, pointRadius, labelPaint);
            /* use ten times precision */
            if (collectXIntercepts && (t == Math.round(x * 10))) {
                // The key is negated to match the descending order that drawAxisLabels expects. An
                // equal value replaces the earlier entry.
                final double key = -xTemp;
                markersXName.put(key, seriesCount);
            }
        }
    }

    protected void drawPolarCurve(final Canvas canvas, final Rect bounds, final long x0L, final long y0L, final double scaleX, final double scaleY,
                           final SortedMap<Double, Pair<Integer, Double>> markersXName, final int seriesCount, final Path2D path2D, final long expressionHeight) {
        final PathPoint head = path2D.head;
        if (head == null) return;

        final boolean xLogarithmic  = settings.isLogarithmicX(polarMode);
        final boolean yLogarithmic  = settings.isLogarithmicY(polarMode);

        final int top    = bounds.top;
        final int bottom = bounds.bottom;
        final int left   = bounds.left;
        final int right  = bounds.right;
        double aX = head.x;
        double aY = head.y;
        // radius used in place of an infinite one, large enough to leave the visible area
        final double boundsRadius = (1.4 * Math.max(Math.max(right - x0L, x0L - left), Math.max(y0L - top, bottom - y0L))) / Math.min(scaleX, -scaleY);
        // Angles are counted in tenths of a grid unit. With gridCount 1 this gives 3600 tenths of
        // a degree per turn, and radianTotal = 1800 / PI converts radians to the same unit.
        // Integer division makes a gridCount of 0 throw ArithmeticException.
        final int gridTotal = (360/settings.gridCount)*10;
        final double radianTotal = ((double) (gridTotal/2)) / Math.PI;
        long index = angleHandlePos * 10;
        // A negative handle position is wrapped into 0..gridTotal-1 so it can equal the wrapped
        // key below.
        if (index < 0) {
            index += gridTotal;
        }

        if (!Double.isNaN(aY)) {
            final long t = Math.round(aX * radianTotal);
            // A path with a single point is drawn as one pixel if it lies below the top edge.
            if (head.next == null) { // single point exception
                final double newx1 = xLogarithmic ? Math.log(aY) : aY;
                final double newy1 = yLogarithmic ? Math.log(aY) : aY;
                final float x1 = (float) (x0L + newx1 * Math.cos(aX) * scaleX);
                final float y1 = (float) (y0L + newy1 * Math.sin(aX) * scaleY);
                if (y1 > top) {
                    canvas.drawPoint(x1, y1, labelPaint);
                }
            }
            final long key = t % gridTotal;

            // convert to positive angle if negative
            if (autoScaleDirty && (index == (key < 0 ? (key + gridTotal) : key))) {
                if (dedupeMarkers) {
                    if (!Double.isNaN(head.slope)) {
                        markersXName.put(aY, Pair.create(seriesCount, head.slope));
                    } else {
                        markersXName.put(aY, Pair.create(seriesCount, (Double) null));
                    }
                } else {
                    markersXName.put(aY, Pair.create(seriesCount, (Double) null));
                }
            }
        }

        final PathEffect dashEffect = dashEffect(path2D.lineStyle, 0);
        final boolean drawSegmented = (dashEffect != null) || (path2D.shadeType != null);
        Path path = null;
        List<Path> paths = null;
        List<Float> phases = null;
        // -1 marks an unset start phase.
        if (path2D.startPhase == -1) path2D.startPhase = 0;
        float phase = path2D.startPhase;
        if (drawSegmented) {
            paths = new ArrayList<Path>();
            phases = new ArrayList<Float>();
        }
        boolean nextSegment = true;
        boolean checkAngle = path2D.closed;
        // The head's subPoints are walked first, then each following node followed by its own
        // subPoints. Only nodes, never subPoints, can add markers.
        Iterator<PathPoint> iterator = head.samples == null ? null : head.samples.iterator();
        PathPoint node = head;
        while (true) {
            final PathPoint point;
            final boolean subPoint;
            if ((iterator != null) && iterator.hasNext()) {
                point = iterator.next();
                subPoint = true;
            } else {
                node = node.next;
                // Points whose key is beyond expressionHeight are not drawn.
                if ((node == null) || (node.index > expressionHeight)) break;
                iterator = node.samples == null ? null : node.samples.iterator();
                point = node;
                subPoint = false;
            }
            final double aX2 = point.x;
            final double aY2 = point.y;
            boolean inRange = false;

            if (Double.isNaN(aY2)) {
                // checkAngle is true when the previous sample followed a gap, or at the start of a
                // closed path. A lone valid point between two NaN samples is therefore drawn as a
                // dot once.
                if (checkAngle) {	// single point exception
                    final double newx1 = xLogarithmic ? Math.log(aY) : aY;
                    final double newy1 = yLogarithmic ? Math.log(aY) : aY;
                    final float x1 = (float) (x0L + newx1 * Math.cos(aX) * scaleX);
                    final float y1 = (float) (y0L + newy1 * Math.sin(aX) * scaleY);

                    if (x1 < right) {
                        canvas.drawCircle(x1, y1, pointRadius, labelPaint);
                    }

                    checkAngle = false;
                }
            } else {
                final double newx2 = xLogarithmic ? Math.log(aY2) : aY2;
                final double newy2 = yLogarithmic ? Math.log(aY2) : aY2;
                float x2 = (float) (x0L + newx2 * Math.cos(aX2) * scaleX);
                float y2 = (float) (y0L + newy2 * Math.sin(aX2) * scaleY);

                final long t2 = Math.round(aX2 * radianTotal);
                final long key = t2 % gridTotal;
                // convert to positive angle if negative
                if (autoScaleDirty && !subPoint && (index == (key < 0 ? (key + gridTotal) : key))) {
                    if (dedupeMarkers) {
                        final Pair<Integer, Double> intersection;
                        if (!Double.isNaN(point.slope)) {
                            intersection = Pair.create(seriesCount, point.slope);
                        } else {
                            intersection = Pair.create(seriesCount, (Double) null);
                        }
                        // An equal radius already present is nudged by 0.001 * scaleX so that both
                        // markers are kept.
                        if (markersXName.containsKey(aY2)) {
                            markersXName.put(aY2 - 0.001 * scaleX, intersection);
                        } else {
                            markersXName.put(aY2, intersection);
                        }
                    } else {
                        markersXName.put(aY2, Pair.create(seriesCount, (Double) null));
                    }
                }

                if (!Double.isNaN(aX) && !Double.isNaN(aY)) {
                    double newx3 = xLogarithmic ? Math.log(aY) : aY;
                    double newy3 = yLogarithmic ? Math.log(aY) : aY;
                    float x3 = (float) (x0L + newx3 * Math.cos(aX) * scaleX);
                    float y3 = (float) (y0L + newy3 * Math.sin(aX) * scaleY);
                    // An infinite end is replaced by a point at boundsRadius along the other end's
                    // angle, with the sign of the finite radius.
                    if (Double.isInfinite(aY2)) {
                        final int direction = (int)Math.signum(aY);
                        x2 = (float) (x0L + Math.cos(aX) * direction * boundsRadius * scaleX);
                        y2 = (float) (y0L + Math.sin(aX) * direction * boundsRadius * scaleY);
                    } else if (Double.isInfinite(aY)) {
                        final int direction = (int)Math.signum(aY2);
                        x3 = (float) (x0L + Math.cos(aX2) * direction * boundsRadius * scaleX);
                        y3 = (float) (y0L + Math.sin(aX2) * direction * boundsRadius * scaleY);
                        // A segment coming in from infinity restarts the dash phase so the pattern
                        // ends aligned at the finite point.
                        phase = -Math.abs(y2 - y3);
                        nextSegment = true;
                    }
                    float dist = (float) Math.hypot(x2 - x3, y2 - y3);

                    // check both points against canvas bounds
                    boolean inRangeAlt = !Float.isInfinite(y3);
                    if (inRangeAlt) {
                        if (y2 > bottom) {
                            if (y3 < bottom) {
                                // Linear interpolation along the segment. For example, from y3 =
                                // 50 to y2 = 150 with bottom 100, x2 moves halfway toward x3.
                                x2 = x3 + (x2 - x3) / (y2 - y3) * (bottom - y3);
                                y2 = bottom;
                            } else {
                                inRangeAlt = false;
                            }
                        } else if (y2 < top) {
                            if (y3 > top) {
                                x2 = x3 + (x2 - x3) / (y2 - y3) * (top - y3);
                                y2 = top;
                            } else {
                                inRangeAlt = false;
                            }
                        }
                        if (y3 > bottom) {
                            if (y2 < bottom) {
                                x3 = x2 + (x3 - x2) / (y3 - y2) * (bottom - y2);
                                y3 = bottom;
                                // keep the dash pattern aligned with the clipped start
                                phase += dist;
                                dist = (float) Math.hypot(x2 - x3, y2 - y3);
                                phase -= dist;
                                nextSegment = true;
                            } else {
                                inRangeAlt = false;
                            }
                        } else if (y3 < top) {
                            if (y2 > top) {
                                x3 = x2 + (x3 - x2) / (y3 - y2) * (top - y2);
                                y3 = top;
                                phase += dist;
                                dist = (float) Math.hypot(x2 - x3, y2 - y3);
                                phase -= dist;
                                nextSegment = true;
                            } else {
                                inRangeAlt = false;
                            }
                        }
                    }

                    if (inRangeAlt) {
                        if (drawSegmented) {
                            if (nextSegment) {
                                path = new Path();
                                path.moveTo(x3, y3);
                                paths.add(path);
                                phases.add(phase);
                            }
                            path.lineTo(x2, y2);
                        } else {
                            canvas.drawLine(x3, y3, x2, y2, labelPaint);
                        }
                        inRange = true;
                    } else {
                        inRange = false;
                    }
                    phase += dist;
                    checkAngle = false;
                } else {
                    checkAngle = true;
                }
            }
            // A gap or a clipped-away segment makes the next visible segment start a new Path.
            nextSegment = !inRange;
            aY = aY2;
            aX = aX2;
        }
        // Records whether the path ended right after a gap.
        path2D.reversed = checkAngle;

        if (drawSegmented) {
            labelPaint.setStyle(Paint.Style.STROKE);
            labelPaint.setAntiAlias(true);
            for (int i = 0; i < paths.size(); ++i) {
                path = paths.get(i);
                float ph = phases.get(i);
                // A negative endPhase shifts the last path's phase. When that path is also the
                // first, the result becomes the stored startPhase.
                if ((path2D.endPhase < 0) && (i == (paths.size() - 1))) {
                    ph -= path2D.endPhase + phase;
                    if (i == 0) path2D.startPhase = ph;
                }
                final PathEffect dash = dashEffect(path2D.lineStyle, ph);
                labelPaint.setPathEffect(dash);
                canvas.drawPath(path, labelPaint);
                if (path2D.shadeType != null) {
                    final PathEffect arrow = arrowEffect(path2D.shadeType, ph, -dashOffset);
                    fillPaint.setPathEffect(arrow);
                    fillPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, fillPaint);
                    fillPaint.setPathEffect(null);
                    fillPaint.setStyle(Paint.Style.FILL);
                }
            }
            // labelPaint is shared with the other draw methods, so its style and path effect are
            // restored.
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setPathEffect(null);
        }
        // The end phase is stored only when the last segment was drawn and endPhase is not
        // negative.
        if (nextSegment == false) {
            if (path2D.endPhase >= 0)
                path2D.endPhase = phase;
        }
    }

    /**
     * Draws a curve whose x and y come from two point lists walked in step. Drawing stops at the
     * shorter list or at expressionHeight.
     */
    protected void drawParametricCurve(final Canvas canvas, final Rect bounds, final long x0L, final long y0L, final double scaleX, final double scaleY,
                                       final SortedMap<Double, Integer> markersX, final SortedMap<Double, Integer> markersY, final int seriesCount,
                                       final Path2D xData, final Path2D yData, final long expressionHeight) {
        PathPoint xPoint = xData.head;
        PathPoint yPoint = yData.head;
        if ((xPoint == null) || (yPoint == null)) return;

        if (collectXIntercepts) {
            Intersection intersections = xData.getIntersection(getInterceptXD());
            if (intersections != null) {
                for (PathPoint point : intersections.points) {
                    // The loop stops at the first intersection past expressionHeight, so later
                    // points are not checked.
                    if (point.index > expressionHeight) break;
                    // X marker keys are negated, as drawAxisLabels expects. Y marker keys are not.
                    markersX.put(-point.x, seriesCount);
                }
            }
        }
        if (collectYIntercepts) {
            Intersection intersections = yData.getIntersection(getInterceptYD());
            if (intersections != null) {
                for (PathPoint point : intersections.points) {
                    if (point.index > expressionHeight) break;
                    markersY.put(point.x, seriesCount);
                }
            }
        }
        final boolean xLogarithmic  = settings.isLogarithmicX(polarMode);
        final boolean yLogarithmic  = settings.isLogarithmicY(polarMode);

        double aX = xPoint.y;
        double aY = yPoint.y;
        final int right = bounds.right;
        if ((xPoint.next == null) && !Double.isNaN(aX) && !Double.isNaN(aY)) {
            // single point exception
            final double newx = xLogarithmic ? Math.log(aX) : aX;
            final double newy = yLogarithmic ? Math.log(aY) : aY;
            final float x = (float) (x0L + newx * scaleX);
            final float y = (float) (y0L + newy * scaleY);
            if ((x < right))
                canvas.drawPoint(x, y, labelPaint);
        }

        final int height = getHeight();
        for (PathPoint xPoint2 = xPoint.next, yPoint2 = yPoint.next;
                  (xPoint2 != null) && (yPoint2 != null) && (xPoint2.index <= expressionHeight);
                  xPoint2 = xPoint2.next, yPoint2 = yPoint2.next) {
            final double aX2 = xPoint2.y;
            final double aY2 = yPoint2.y;
            if (!Double.isNaN(aX2) && !Double.isNaN(aY2)) {
                final double newx3 = xLogarithmic ? Math.log(aX2) : aX2;
                final double newy3 = yLogarithmic ? Math.log(aY2) : aY2;
                float x = (float) (x0L + newx3 * scaleX);
                float y = (float) (y0L + newy3 * scaleY);
                if (!Double.isNaN(aX) && !Double.isNaN(aY)) {
                    final double x1 = xLogarithmic ? Math.log(aX) : aX;
                    final double y1 = yLogarithmic ? Math.log(aY) : aY;
                    float x2o = (float) (x0L + x1 * scaleX);
                    float y2o = (float) (y0L + y1 * scaleY);

                    // replace an infinite end by the top or bottom edge
                    if (Float.isInfinite(y)) {
                        x = x2o;
                        if (y == Float.NEGATIVE_INFINITY) {
                            y = 0.0f;
                        } else {
                            y = height;
                        }
                    } else if (Float.isInfinite(y2o)) {
                        x2o = x;
                        if (y2o == Float.NEGATIVE_INFINITY) {
                            y2o = 0.0f;
                        } else {
                            y2o = height;
                        }
                    }
                    // If both ends are infinite, y2o stays infinite and the segment is skipped.
                    if (!Float.isInfinite(y2o)) canvas.drawLine(x2o, y2o, x, y, labelPaint);
                }
            }
            aX = aX2;
            aY = aY2;
        }
    }

    /**
     * Draw the points of one curve, including its branches. Collects x-intercepts
     * and y-intercepts into the given maps if those options are set for the graph view.
     *
     * @param canvas the Canvas to draw on.
     * @param drawRect the rectangular area of the canvas to draw on.
     * @param originX the template X origin.
     * @param originY the template Y origin.
     * @param scaleX the X scale.
     * @param scaleY the Y scale.
     * @param xIntercepts an output set of x-intercepts
     * @param yIntercepts an output set of y-intercepts
     * @param markerValues an output set of marker values
     * @param index the index of the series being drawn
     * @param curve the curve to draw
     * @param page the page the curve belongs to
     * @param pathCache the shaded paths already drawn for this page
     */
    protected void drawCurveSegment(Canvas canvas, Rect drawRect, long originX, long originY,
                                    double scaleX, double scaleY,
                                    SortedMap<Double, Integer> xIntercepts,
                                    SortedMap<Double, Integer> yIntercepts,
                                    SparseArray<Double> markerValues,
                                    int index, Path2D curve, Page2D page, List<Path> pathCache) {

        PathPoint point = curve.head;
        if (point == null) return;
        boolean logX = settings.isLogarithmicX(polarMode);
        boolean logY = settings.isLogarithmicY(polarMode);

        if (collectXIntercepts) {
            Intersection points = curve.getIntersection(getInterceptXD());
            if (points != null) {
                // Keys are negated, so the ascending map lists the intercepts from the largest y
                // down.
                for (PathPoint p : points.points) {
                    // X-intercepts are stored with a negated key
                    xIntercepts.put(-(p.y), index);
                }
            }
        }

        int drawTop = drawRect.top;
        int drawBottom = drawRect.bottom;

        // A point of x = f(y) holds y in x and f(y) in y (as in the points list), so they are read
        // swapped: x and y are the screen's.
        double y = point.x;
        double x = point.y;
        // Screen y of the baseOffset line in tenths of a pixel, compared with each point's rounded
        // y to detect y-intercepts. For example, baseOffset 2, pixelsPerUnitY -10 and originY 300 give
        // 2800, which matches a point at y 280.04.
        long y0 = Math.round((baseOffset * pixelsPerUnitY + originY) * 10); // 1/10 pixel resolution

        if (point.next == null && !Double.isNaN(x)) {
            float startX = (float) ((logX ? Math.log(x) : x) * scaleX + originX);
            float startY = (float) ((logY ? Math.log(y) : y) * scaleY + originY);
            if (startY > drawTop) {
                canvas.drawCircle(startX, startY, pointRadius, labelPaint);
            }
            // Y-intercepts at 1/10 pixel resolution
            if (collectYIntercepts && y0 == Math.round(startY * 10)) {
                if (dedupeMarkers) {
                    if (!Double.isNaN(point.slope)) {
                        markerValues.put(index, point.slope);
                    }
                    // A second series meeting the line at the same x gets its key moved left by
                    // 0.001 * scaleX (0.05 for scaleX 50), so the entry already stored is not
                    // replaced. Only one such shift is tried.
                    if (yIntercepts.containsKey(x)) {
                        yIntercepts.put(x - 0.001 * scaleX, index);
                    } else {
                        yIntercepts.put(x, index);
                    }
                } else {
                    yIntercepts.put(x, index);
                }
            }
        }

        PathEffect effect = dashEffect(curve.lineStyle, 0);
        boolean shaded = curve.shadeType != null;
        boolean paint = effect != null || shaded;
        Path path = null;
        Path shadePath = null;
        boolean shadeLeft = curve.shadeType == ArrowDirection.Up;
        RectF shadeRect = null;
        float lastX = 0, lastY = 0;
        // -1 means "no phase set yet". The dash walk starts at 0 in that case.
        if (curve.startPhase == -1) curve.startPhase = 0;
        float phase = curve.startPhase;
        List<Path> paths = null;
        List<Float> phases = null;

        if (paint) {
            paths = new ArrayList<Path>();
            phases = new ArrayList<Float>();
        }
        // When pen is true, the next visible segment starts a new sub-path instead of continuing
        // the current one.
        boolean pen = true;
        boolean startDot = curve.closed;
        // The branches of a point are walked before moving on to its next point. Each branch
        // segment starts from wherever x and y were left.
        Iterator<PathPoint> branches = point.samples == null ? null : point.samples.iterator();
        while (true) {
            boolean branch;
            PathPoint point2;
            if (branches != null && branches.hasNext()) {
                point2 = branches.next();
                branch = true;
            } else {
                point = point.next;
                if (point == null) break;
                branches = point.samples == null ? null : point.samples.iterator();
                point2 = point;
                branch = false;
            }
            double y2 = point2.x;
            double x2 = point2.y;
            boolean inside;

            if (Double.isNaN(x2)) {
                if (startDot) {
                    // mark the last point before a gap
                    if (logX) {
                        x = Math.log(x);
                    }
                    float startX = (float) (x * scaleX + originX);
                    if (logY) {
                        y = Math.log(y);
                    }
                    float startY = (float) (y * scaleY + originY);
                    if (startY > drawTop) {
                        canvas.drawCircle(startX, startY, pointRadius, labelPaint);
                    }
                    startDot = false;
                }
                inside = false;
            } else {
                // Branch points are never recorded as y-intercepts, and nor are NaN points.
                float endX = (float) ((logX ? Math.log(x2) : x2) * scaleX + originX);
                float endY = (float) ((logY ? Math.log(y2) : y2) * scaleY + originY);

                // Y-intercepts
                if (collectYIntercepts && !branch && y0 == Math.round(10 * endY)) {
                    if (dedupeMarkers) {
                        if (!Double.isNaN(point2.slope)) {
                            markerValues.put(index, point2.slope);
                        }
                        if (yIntercepts.containsKey(x2)) {
                            yIntercepts.put(x2 - 0.001 * scaleX, index);
                        } else {
                            yIntercepts.put(x2, index);
                        }
                    } else {
                        yIntercepts.put(x2, index);
                    }
                }

                if (!Double.isNaN(x) && !Double.isNaN(y)) {
                    float startX0 = (float) ((logX ? Math.log(x) : x) * scaleX + originX);
                    float startY0 = (float) ((logY ? Math.log(y) : y) * scaleY + originY);

                    if (Float.isInfinite(endX)) {
                        if (endX == Float.NEGATIVE_INFINITY) {
                            endX = drawRect.left;
                            endY = startY0;
                        } else {
                            endX = drawRect.right;
                            endY = startY0;
                        }
                    } else if (Float.isInfinite(startX0)) {
                        if (startX0 == Float.NEGATIVE_INFINITY) {
                            startX0 = drawRect.left;
                        } else {
                            startX0 = drawRect.right;
                        }
                        // When the start is at infinity it is moved to the edge at the end's
                        // height and the phase is set to minus the segment's length, so adding
                        // subLength afterwards brings the dash phase back to where it was. For
                        // example, start at left edge 0 and endX 120 give phase -120, then 0 after
                        // this segment.
                        phase = -Math.abs(endX - startX0);
                        pen = true;
                        startY0 = endY;
                    }

                    float subLength2 = (float) Math.hypot(endX - startX0, endY - startY0);
                    float subLength;

                    // Segments whose end is at or below the bottom edge, or whose start is at or
                    // above the top edge, are not drawn. Only the left and right edges are clipped
                    // here.
                    if (!Float.isInfinite(startX0) && !(endY >= drawBottom) && !(startY0 <= drawTop)) {
                        // clip the segment to the left and right edges
                        if (endX > drawRect.right) {
                            if (startX0 < drawRect.right) {
                                // Linear interpolation to the edge. For example, start (90, 50),
                                // end (110, 70) and right 100 give end (100, 60).
                                endY = (endY - startY0) / (endX - startX0) * (drawRect.right - startX0) + startY0;
                                endX = drawRect.right;
                                inside = true;
                            } else {
                                inside = false;
                            }
                        } else if (endX < drawRect.left) {
                            if (startX0 > drawRect.left) {
                                endY = (endY - startY0) / (endX - startX0) * (drawRect.left - startX0) + startY0;
                                endX = drawRect.left;
                                inside = true;
                            } else {
                                inside = false;
                            }
                        } else {
                            inside = true;
                        }

                        if (startX0 > drawRect.right) {
                            if (endX < drawRect.right) {
                                startY0 = endY + (startY0 - endY) / (startX0 - endX) * (drawRect.right - endX);
                                startX0 = drawRect.right;
                                subLength = (float) Math.hypot(endX - startX0, endY - startY0);
                                pen = true;
                                // The part clipped from the start is added to the phase, so the
                                // dashes in the visible part stay where they would be on the full
                                // segment.
                                phase = phase + subLength2 - subLength;
                            } else {
                                subLength = subLength2;
                                inside = false;
                            }
                        } else if (startX0 < drawRect.left) {
                            if (endX > drawRect.left) {
                                startY0 = endY + (startY0 - endY) / (startX0 - endX) * (drawRect.left - endX);
                                startX0 = drawRect.left;
                                subLength = (float) Math.hypot(endX - startX0, endY - startY0);
                                pen = true;
                                phase = phase + subLength2 - subLength;
                            } else {
                                subLength = subLength2;
                                inside = false;
                            }
                        } else {
                            subLength = subLength2;
                        }
                    } else {
                        subLength = subLength2;
                        inside = false;
                    }

                    if (inside) {
                        if (paint) {
                            if (pen) {
                                path = new Path();
                                path.moveTo(startX0, startY0);
                                paths.add(path);
                                phases.add(phase);

                                if (shadePath == null) {
                                    float shadeY;
                                    if (curve.visible) {
                                        // For a visible curve the shaded region starts from the
                                        // page's start on the y axis. Otherwise it starts at the
                                        // first drawn point's height.
                                        shadeY = (float) (-page.getStart() * pixelsPerUnitY + originY);
                                    } else {
                                        shadeY = startY0;
                                    }
                                    shadeRect = new RectF(startX0, shadeY, 0, 0);
                                    shadePath = new Path();
                                    if (curve.filled) {
                                        shadePath.moveTo(startX0, startY0);
                                    } else {
                                        if (shadeLeft) {
                                            shadePath.moveTo(drawRect.right, shadeY);
                                        } else {
                                            shadePath.moveTo(drawRect.left, shadeY);
                                        }
                                        if (curve.visible) {
                                            shadePath.lineTo(startX0, shadeY);
                                        }
                                        shadePath.lineTo(startX0, startY0);
                                    }
                                } else {
                                    shadePath.lineTo(startX0, startY0);
                                }
                            }
                            path.lineTo(endX, endY);
                            shadePath.lineTo(endX, endY);
                            shadeRect.right = endX;
                            shadeRect.bottom = endY;
                        } else {
                            canvas.drawLine(startX0, startY0, endX, endY, labelPaint);
                            // In this branch lastX and lastY keep their earlier values. They are
                            // only read in the painting mode.
                            endY = lastY;
                            endX = lastX;
                        }
                    } else if (shaded) {
                        // the segment is not drawn, but the shaded area still follows it
                        if (shadePath == null) {
                            if (startX0 > drawRect.right) {
                                startX0 = drawRect.right;
                            } else if (startX0 < drawRect.left) {
                                startX0 = drawRect.left;
                            }
                            float shadeY;
                            if (curve.visible) {
                                shadeY = (float) (-curve.head.index * pixelsPerUnitY + originY);
                            } else {
                                shadeY = startY0;
                            }
                            shadeRect = new RectF(startX0, shadeY, 0, 0);
                            shadePath = new Path();
                            if (curve.filled) {
                                shadePath.moveTo(startX0, startY0);
                            } else {
                                if (shadeLeft) {
                                    shadePath.moveTo(drawRect.right, shadeY);
                                } else {
                                    shadePath.moveTo(drawRect.left, shadeY);
                                }
                                if (curve.visible) {
                                    shadePath.lineTo(startX0, shadeY);
                                }
                                shadePath.lineTo(startX0, startY0);
                                startY0 = lastY;
                                startX0 = lastX;
                            }
                        } else {
                            startY0 = lastY;
                            startX0 = lastX;
                        }
                        // Hidden parts of the curve still extend the shaded region, with x held to
                        // the drawing area.
                        if (endX < drawRect.left) {
                            endX = drawRect.left;
                        } else if (endX > drawRect.right) {
                            endX = drawRect.right;
                        }
                        shadePath.lineTo(endX, endY);
                        shadeRect.right = endX;
                        shadeRect.bottom = endY;
                        // The end is set back to the start so that lastX and lastY are not moved
                        // to a hidden segment's end.
                        endY = startY0;
                        endX = startX0;
                    } else {
                        endY = lastY;
                        endX = lastX;
                    }
                    // phase grows by the full segment length even for hidden or clipped segments,
                    // so the dashes stay aligned along the whole curve.
                    phase += subLength;
                    startDot = false;
                    lastY = endY;
                    lastX = endX;
                } else {
                    // The previous point was NaN. If the next point is also a gap, the current
                    // point has no segment on either side and is drawn as a dot.
                    startDot = true;
                    inside = false;
                }
            }
            // After a segment that was not drawn, the next drawn segment starts a new Path with
            // its own phase instead of joining the previous one.
            pen = !inside;
            x = x2;
            y = y2;
        }
        // If the walk ended right after a gap, the flag is left on the curve. drawCurveSeries
        // copies it into `closed` of the same-index curve on the neighbouring page, where it seeds
        // startDot, so a point isolated across a page boundary still gets its dot.
        curve.reversed = startDot;

        if (paint) {
            // labelPaint is shared with the dots drawn as filled circles, so stroke style is set
            // only for the paths and FILL and no path effect are restored afterwards.
            labelPaint.setStyle(Paint.Style.STROKE);
            labelPaint.setAntiAlias(true);
            for (int i = 0; i < paths.size(); i++) {
                Path p = paths.get(i);
                float phase2 = phases.get(i);
                // phase2 - (endPhase + phase) shifts the last run so that, when it runs to the end
                // of the curve, the dash position there equals the borrowed phase. For example,
                // run phase 30, total phase 100 and endPhase -40 give -30, and after its 70 units
                // the dash position is 40. If this run is also the first, the shifted value is
                // kept as startPhase.
                if (curve.endPhase < 0 && i == paths.size() - 1) {
                    phase2 -= curve.endPhase + phase;
                    if (i == 0) {
                        curve.startPhase = phase2;
                    }
                }
                effect = dashEffect(curve.lineStyle, phase2);
                labelPaint.setPathEffect(effect);
                canvas.drawPath(p, labelPaint);
            }
            if (shaded && shadePath != null) {
                float shadeY = shadeRect.bottom;
                if (curve.visible) {
                    shadeY = (float) (-page.getEnd() * pixelsPerUnitY + originY);
                    shadePath.lineTo(shadeRect.right, shadeY);
                }
                if (curve.filled) {
                    // The area is filled only when exactly one shaded path was drawn before on
                    // this page. It is then filled as the region between this curve and that one.
                    if (pathCache.size() == 1) {
                        // fill the area between this curve and the previous one
                        Path fillPath = pathCache.get(0);
                        RectF rect2 = new RectF();
                        fillPath.computeBounds(rect2, true);
                        float d = rect2.top;
                        rect2.top = rect2.bottom;
                        rect2.bottom = d;
                        shadePath.lineTo(lastX, lastY);
                        shadePath.lineTo(shadeRect.left, shadeRect.top);
                        shadePath.lineTo(rect2.left, rect2.top);
                        shadePath.addPath(fillPath);
                        shadePath.lineTo(shadeRect.right, shadeRect.bottom);
                        shadePath.lineTo(lastX, lastY);
                        shadePath.lineTo(shadeRect.left, shadeRect.top);
                        shadePath.lineTo(rect2.left, rect2.top);
                        canvas.drawPath(shadePath, fillPaint);
                    }
                } else {
                    if (shadeLeft) {
                        shadePath.lineTo(drawRect.right, shadeY);
                    } else {
                        shadePath.lineTo(drawRect.left, shadeY);
                    }
                    shadePath.close();
                    canvas.drawPath(shadePath, fillPaint);
                }
                // Kept so that a following filled curve on the same page can fill the area up to
                // this one.
                pathCache.add(shadePath);
            }
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setPathEffect(null);
        }
        // The phase is saved for the next page only when the curve ends inside the drawing area
        // and no borrowed phase is set.
        if (!pen && curve.endPhase >= 0) curve.endPhase = phase;
    }

    /**
     * Draw the curves of all loaded pages of one series.
     *
     * @param canvas the Canvas to draw on.
     * @param drawRect the rectangular area of the canvas to draw on.
     * @param originX the template X origin.
     * @param originY the template Y origin.
     * @param scaleX the X scale.
     * @param scaleY the Y scale.
     * @param xIntercepts an output set of x-intercepts
     * @param yIntercepts an output set of y-intercepts
     * @param intercepts an output set of intercepts of polar curves
     * @param markerValues an output set of marker values of y-of-x curves
     * @param markerValues1 an output set of marker values of x-of-y curves
     * @param index the index step between the curves of a page
     * @param offset the index of the first curve
     * @param item the item of the series
     */
    protected void drawCurveSeries(Canvas canvas, Rect drawRect,
                                   long originX, long originY,
                                   double scaleX, double scaleY,
                                   SortedMap<Double, Integer> xIntercepts,
                                   SortedMap<Double, Integer> yIntercepts,
                                   SortedMap<Double, Pair<Integer, Double>> intercepts,
                                   SparseArray<Double> markerValues, SparseArray<Double> markerValues1,
                                   int index, int offset, GraphItemsLayout.Item item) {
        PlotType seriesType = item.valueCell.plotType;

        boolean parametric = seriesType == PlotType.X_fT ||
                seriesType == PlotType.Y_fT;

        Page2DSet rowStyles = item.rowStyle;
        SparseArray<Float> startPhase = new SparseArray<>();

        // Pages that are not loaded or have no paths are skipped and leave startPhase unchanged.
        for (Page2D page : rowStyles) {
            if (!page.loaded || page.paths == null || page.paths.size() == 0) {
                continue;
            }

            // A parametric page holds x(t) and y(t) as two paths that are drawn together as one
            // curve. This needs the range for its step count.
            if (parametric && page.paths.size() == 2 && item.valueCell.range != null) {
                long n = item.valueCell.range.steps;
                Path2D x0 = page.paths.get(0);
                Path2D y0 = page.paths.get(1);
                drawParametricCurve(canvas, drawRect, originX, originY, scaleX, scaleY,
                        xIntercepts, yIntercepts, offset, x0, y0, n);
                continue;
            }
            List<Path> pathCache = new ArrayList<>();
            for (int j = 0; j < page.paths.size(); j++) {
                Path2D curve = page.paths.get(j);

                if (curve.startPhase == -1) {
                    // continue the dash pattern from the neighbouring page
                    Float phase = startPhase.get(j);
                    // A phase carried from the curve with the same index on the page drawn just
                    // before is used first. Otherwise the next page's start phase is borrowed.
                    if (phase != null) {
                        curve.startPhase = phase;
                    } else if (page != rowStyles.endPage && page.nextPage != null &&
                            page.nextPage.loaded && j < page.nextPage.paths.size()) {
                        phase = page.nextPage.paths.get(j).startPhase;
                        if (phase != -1) {
                            // A phase of 0 is replaced by defaultStep because negating it gives
                            // -0, which is not below zero, so endPhase would not be read as a
                            // borrowed phase when the last dash path is drawn.
                            if (phase == 0) phase = defaultStep;
                            // A negative endPhase marks a phase borrowed from the next page.
                            // drawCurveSegment shifts the last dash path by it and keeps it, since
                            // it only overwrites a non-negative endPhase.
                            curve.endPhase = -phase;
                        }
                    }
                }

                if (page.previousPage != null && page.previousPage.paths != null &&
                        page.previousPage.paths.size() > j) {
                    Path2D previousCurve = page.previousPage.paths.get(j);
                    curve.closed = previousCurve.reversed;
                }

                // Curve index within the series. For example, offset 3, index 2 and j = 1 give 5.
                int index3 = offset + index * j;
                if (seriesType == PlotType.Y_fX) {
                    drawCurve(canvas, drawRect, originX, originY, scaleX, scaleY,
                            xIntercepts, yIntercepts, markerValues,
                            index3, curve, page, pathCache);
                    // If nothing was shaded on this page, the last visible curve shades the page's
                    // whole x span as a rectangle.
                    if (curve.visible && pathCache.size() == 0 && j == page.paths.size() - 1) {
                        float left = (float) (originX + (page.getStart() * pixelsPerUnitX));
                        float right = (float) (page.getEnd() * pixelsPerUnitX + originX);
                        canvas.drawRect(left, drawRect.top, right, drawRect.bottom, fillPaint);
                    }
                    drawDiscontinuityCircles(canvas, item, originX, originY, scaleX, scaleY);
                } else if (seriesType == PlotType.X_fY) {
                    drawCurveSegment(canvas, drawRect, originX, originY, scaleX, scaleY,
                            xIntercepts, yIntercepts, markerValues1,
                            index3, curve, page, pathCache);
                    if (curve.visible && pathCache.size() == 0 && j == page.paths.size() - 1) {
                        // Screen y grows downward, so the page end gives the upper edge of the
                        // rectangle.
                        float top = (float) (-(page.getStart() * pixelsPerUnitY) + originY);
                        float bottom = (float) (-(page.getEnd() * pixelsPerUnitY) + originY);
                        canvas.drawRect(drawRect.left, bottom, drawRect.right, top, fillPaint);
                    }
                    drawDiscontinuityPointsAll(canvas, item, originX, originY, scaleX, scaleY);
                } else if (seriesType == PlotType.R_fA) {
                    drawPolarCurve(canvas, drawRect, originX, originY, scaleX, scaleY,
                            intercepts, index3, curve, item.valueCell.range.steps);
                    drawSingularPoints(canvas, item, originX, originY, scaleX, scaleY);
                } else if (seriesType == PlotType.P_xy) {
                    drawCurveMarkers(canvas, drawRect, originX, originY, scaleX, scaleY,
                            xIntercepts, index3, curve);
                }

                // A negative endPhase is a borrowed value and is not passed on. Deleting the entry
                // keeps a stale phase from reaching the next page.
                if (curve.endPhase >= 0) {
                    startPhase.put(j, curve.endPhase);
                } else {
                    startPhase.delete(j);
                }
            }
        }
    }

    protected void drawTangents(Canvas canvas, Rect bounds, GraphItemsLayout.Item curve, long zeroX, long zeroY, double scaleX, double scaleY) {
        float width = getWidth();
        GraphScale modeX = settings.getXMode(polarMode);
        GraphScale modeY = settings.getYMode(polarMode);
        boolean logX = modeX.isLogarithmic();
        boolean logY = modeY.isLogarithmic();
        double startX = (0.0F - zeroX) / scaleX;
        double endX = (width - zeroX) / scaleX;
        for (Page2D page : curve.rowStyle) {
            if (page.active) {
                for (Path2D path : page) {
                    List<PathPoint> points = path.specialPoints;
                    if (points == null || points.size() == 0) continue;
                    // lineHeight holds the paint's descent, which is positive, and lineDescent
                    // holds its ascent, which is negative. So -lineDescent is the text height
                    // above the baseline.
                    float lineHeight = labelPaint.descent();
                    float lineDescent = labelPaint.ascent();
                    if (path.head.next == null) {
                        PathPoint points0 = path.head;
                        double x = points0.x;
                        double y = points0.y;
                        float x0 = (float) (zeroX + (logX ? Math.log(x) : x) * scaleX);
                        float y0 = (float) (zeroY + (logY ? Math.log(y) : y) * scaleY);
                        // Skip the point when both it and the origin lie off the same side of the
                        // view, since no part of the ray would be visible.
                        if ((x0 < 0 && zeroX < 0) || (x0 > width && zeroX > width)) continue;
                        if (Double.isNaN(y) || Double.isInfinite(y)) continue;
                        PathPoint p = points.get(0);
                        double x1 = p.x;
                        double slope = p.y;
                        float x2, y1;
                    	PathEffect effect = new DashPathEffect(new float [] { dashLength * 0.5f, dashLength * 0.5f }, 0);
                    	labelPaint.setPathEffect(effect);
                        canvas.drawLine(zeroX, zeroY, x0, y0, labelPaint);
                        // The arc radius is three dash lengths, shrunk to the ray length for
                        // points close to the origin.
                        float r = (float) Math.min(dashLength * 3, Math.hypot(x0 - zeroX, y0 - zeroY));
                        RectF arcRect = new RectF(zeroX - r, zeroY - r, zeroX + r, zeroY + r);
                        // The slope is treated as an angle in radians and converted to degrees for
                        // drawArc.
                        float angle = (float) (180.0 * slope / Math.PI);
                        labelPaint.setStyle(Paint.Style.STROKE);
                        // Screen y points down, so a positive (counter-clockwise) angle sweeps
                        // from -angle back to 0.
                        if (angle > 0)
                            canvas.drawArc(arcRect, -angle, angle, false, labelPaint);
                        else
                            canvas.drawArc(arcRect, 0, -angle, false, labelPaint);
                        labelPaint.setStyle(Paint.Style.FILL);
                        labelPaint.setPathEffect(null);
                        String label = "(" + formatValue(x, false, 5) + ", " + formatValue(y, false, 5) + ")";
                        if (angle >= 0) {
                            float dx = angle > 90 ? -lineHeight - labelPaint.measureText(label) : lineHeight;
                            canvas.drawText(label, x0 + dx, y0 - lineHeight, labelPaint);
                        } else {
                            float dx = angle < -90 ? -lineHeight - labelPaint.measureText(label) : lineHeight ;
                            canvas.drawText(label, x0 + dx, y0 - lineDescent, labelPaint);
                        }
                        label = formatValue(x1, false, 5);
                        String valueLabel = formatValue(slope, true, 5);
                        // Beyond ±90° the text path is reversed and right-aligned so the label
                        // isn't drawn upside down. Alignment is restored to LEFT afterwards
                        // because the paint is shared.
                        if (!(angle <= 90 && angle > -90)) {
                            Path textPath = new Path();
                            textPath.moveTo(x0, y0);
                            textPath.lineTo(zeroX, zeroY);
                            labelPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawTextOnPath(label, textPath, -lineHeight, angle >= 0 ? -lineDescent : -lineHeight, labelPaint);
                            labelPaint.setTextAlign(Paint.Align.LEFT);
                        } else {
                            Path textPath = new Path();
                            textPath.moveTo(zeroX, zeroY);
                            textPath.lineTo(x0, y0);
                            canvas.drawTextOnPath(label, textPath, lineHeight, angle >= 0 ? -lineHeight : -lineDescent, labelPaint);
                        }
                        if (angle >= 30 || (-30 < angle && angle < 0)) {
                        	if(angle < 0){
                        		x1 = lineHeight;
                        	} else {
                        		x1 = r + lineHeight;
                        		y1 = -lineDescent + lineHeight;
                        		// Move the slope label right until it clears the ray: at height y1
                        		// the ray is y1/tan(slope) pixels from the origin.
                        		x1 = Math.max(x1, y1/Math.tan(slope));
                        	}
                        	x2 = (float)(x1) + zeroX;
                            canvas.drawText(valueLabel, x2, zeroY - lineHeight, labelPaint);
                        } else {
                        	if(angle >= 0){
                        		x1 = lineHeight;
                        	} else {
                        		x1 = r + lineHeight;
                        		y1 = -lineDescent + lineHeight;
                        		x1 = Math.max(x1, y1/Math.tan(-slope));
                        	}
                        	x2 = (float)(x1) + zeroX;
                            canvas.drawText(valueLabel, x2, zeroY - lineDescent, labelPaint);
                        }
                    } else {
                        // Here each special point describes a line whose slope is y and whose
                        // intercept is x. An infinite slope means a vertical line at x.
                        for (PathPoint point : points) {
                            double x = point.x;
                            double y = point.y;
                            if (Double.isInfinite(y)) {
                                float x0 = (float) (zeroX + x * scaleX);
                                canvas.drawLine(x0, bounds.bottom, x0, bounds.top, labelPaint);
                                String label = formatValue(x, false, 5);
                                canvas.drawText(label, x0 - labelPaint.measureText(label) - lineHeight, -lineDescent, labelPaint);
                                continue;
                            }
                            // The line's screen heights at the left edge (world startX) and right
                            // edge (world endX) of the view.
                            float y1 = (float) (zeroY + (x + y * startX) * scaleY);
                            float y2 = (float) (zeroY + (x + y * endX) * scaleY);
                            canvas.drawLine(0, y1, width, y2, labelPaint);
                            String label = formatValue(y, false, 5) + "x" +
                                    (x != 0 ? (x < 0 ? " - " : " + ") + formatValue(Math.abs(x), false, 5) : "");
                            float dx = labelPaint.measureText(label);
                            float lineOffsetY = -lineDescent;
                            float lineOffsetX = width - dx;
                            // For near-horizontal lines, the label sits at the right edge just
                            // above the line.
                            if (Math.abs(y) <= 0.001) {        // y' = 0
                                lineOffsetX = width - dx;
                                lineOffsetY = y2 - lineHeight;
                            } else if (y2 < y1) {
                                // If the line leaves through the top, the label is shifted
                                // horizontally back to where the line re-enters below the top
                                // edge, converted through both scales and the slope.
                                float str = (float) ((bounds.top - y2 - lineDescent + lineHeight) / -scaleY * scaleX / y);
                                if (y2 > bounds.top) {
                                    lineOffsetX = width - dx - Math.max(str, 0);
                                    lineOffsetY = Math.max(-lineDescent, y2 - lineHeight);
                                } else {
                                    lineOffsetX = width - dx - str;
                                }
                            } else {
                                lineOffsetX = 0;
                                float stl = (float) ((bounds.top - y1 - lineDescent + lineHeight) / -scaleY * scaleX / -y);
                                if (y1 > bounds.top) {
                                    lineOffsetX = lineOffsetX + Math.max(stl, 0);
                                    lineOffsetY = Math.max(-lineDescent, y1 - lineHeight);
                                } else {
                                    lineOffsetX = lineOffsetX + stl;
                                }
                            }
                            canvas.drawText(label, lineOffsetX, lineOffsetY, labelPaint);
                        }
                    }
                }
            }
        }
    }

    protected void drawRootMarksY(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double scaleX) {
        // Root marks sit on the y = 0 axis, which has no position on a logarithmic Y axis. In that
        // case roots are drawn by drawPointsY instead.
        if (!settings.isLogarithmicY(polarMode)) {
            int width = getWidth();
            GraphScale modeX = settings.getXMode(polarMode);
            boolean degX = modeX.isDegrees();
            boolean logX = modeX.isLogarithmic();
            float lastPointX = 0;
            for (Page2D page : curve.rowStyle) {
                if (page.active) {
                    for (Path2D path : page) {
                        List<PathPoint> points = path.specialPoints;
                        if (points == null) continue;
                        for (PathPoint point : points)
                            if (point.type == PointType.Root) {
                                double x = point.x;
                                float x0 = (float) (zeroX + (logX ? Math.log(x) : x) * scaleX);
                                if (x0 < 0 || x0 > width)
                                    continue;
                                String label = formatValue(x, degX, 5);
                                canvas.drawCircle(x0, zeroY, pointRadius, labelPaint);
                                float dx = labelPaint.measureText(label);
                                // Every root gets its circle, but a label that would start inside
                                // the previous label is dropped to avoid overlap.
                                if (x0 < lastPointX)
                                    continue;
                                canvas.drawText(label, x0 + 4, zeroY - 4L, labelPaint);
                                lastPointX = x0 + dx;
                            }
                    }
                }
            }
        }
    }

    protected void drawPointsY(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double scaleX, double scaleY) {
        int width = getWidth();
        int height = getHeight();
        GraphScale modeX = settings.getXMode(polarMode);
        GraphScale modeY = settings.getYMode(polarMode);
        boolean degX = modeX.isDegrees();
        boolean degY = modeY.isDegrees();
        boolean logX = modeX.isLogarithmic();
        boolean logY = modeY.isLogarithmic();
        // The dash phase is tied to zeroY, so vertical dashes line up with the origin whenever the
        // view pans.
        DashPathEffect eff = new DashPathEffect(new float []{ dashLength * 0.5f, dashLength * 0.5f }, -zeroY - dashLength / 2);
        for (Page2D page : curve.rowStyle) {
            if (page.active) {
                for (Path2D path : page) {
                    List<PathPoint> points = path.specialPoints;
                    if (points == null) continue;
                    for (PathPoint point : points) {
                        boolean isRoot = point.type == PointType.Root;
                        // With a linear Y axis, roots are already marked on the axis by
                        // drawRootMarksY. They appear here only for log Y, as dashed vertical
                        // lines.
                        if (isRoot && !logY) continue;
                        double x = point.x;
                        double y = point.y;
                        float x0 = (float) (zeroX + (logX ? Math.log(x) : x) * scaleX);
                        float y0 = (float) (zeroY + (logY ? Math.log(y) : y) * scaleY);
                        if (x0 < 0 || x0 > width) continue;
                        String label = formatValue(x, degX, 5);
                        // A vertical discontinuity is drawn as a dashed asymptote with a mark
                        // where it crosses the x axis. It is skipped in log Y, where that axis has
                        // no position.
                        if (point.type == PointType.DiscontinuityV) {
                            if (logY) continue;
                            labelPaint.setPathEffect(eff);
                            canvas.drawLine(x0, 0, x0, height, labelPaint);
                            labelPaint.setPathEffect(null);
                            canvas.drawCircle(x0, zeroY, pointRadius, labelPaint);
                            canvas.drawText(label, x0 + 4, zeroY - 4L, labelPaint);
                            continue;
                        }
                        if (isRoot) {
                            labelPaint.setPathEffect(eff);
                            canvas.drawLine(x0, 0, x0, height, labelPaint);
                            labelPaint.setPathEffect(null);
                            continue;
                        }
                        // Points on y = 0 are labelled with x alone.
                        if (y != 0)
                            label = "(" + label + ", " + formatValue(y, degY, 5) + ")";
                        if (point.type == PointType.DiscontinuityS) {
                            // A removable-style discontinuity is drawn as a ring: the inner circle
                            // is painted with the background colour.
                            canvas.drawCircle(x0, y0, pointRadius * 1.2f, labelPaint);
                            canvas.drawCircle(x0, y0, pointRadius * 0.6f, backgroundPaint);
                        } else
                            canvas.drawCircle(x0, y0, pointRadius, labelPaint);
                        canvas.drawText(label, x0 + 4, y0 - 4, labelPaint);
                    }
                }
            }
        }
    }

    protected void drawIntersections(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double scaleX, double scaleY, boolean dashedOnly) {
        int width = getWidth();
        int height = getHeight();
        GraphScale modeX = settings.getXMode(polarMode);
        GraphScale modeY = settings.getYMode(polarMode);
        boolean degX = modeX.isDegrees();
        boolean degY = modeY.isDegrees();
        boolean logX = modeX.isLogarithmic();
        boolean logY = modeY.isLogarithmic();
    	PathEffect dashEffect = null;
        for (Page2D series : curve.rowStyle) {
        	if(series.intersections == null) continue;
            for (Map.Entry<Integer, Intersection> entry : series.intersections.entrySet()) {
            	Intersection crossing = entry.getValue();
            	if(crossing == null || crossing.hidden) continue;
            	boolean selected = (entry.getKey().equals(curve.row));
            	boolean discontinuous = !crossing.closed;
            	// In dashedOnly mode, only the selected intersection's lines and bands are drawn,
            	// with no points or labels.
            	if(dashedOnly && !selected) continue;
            	// x0 is the left edge of the current shaded band, starting at the page start. Each
            	// boundary right of the screen's left edge closes a band and becomes the next
            	// band's start.
            	float x0 = zeroX + series.getStart() * pixelsPerUnitX;
            	List<PathPoint> points = crossing.points;
                for (int i = 0; i < points.size(); i++) {
                	PathPoint point = points.get(i);
                    double x = point.x;
                    double y = point.y;
                    float x1 = (float) (zeroX + (logX ? Math.log(x) : x) * scaleX);
                    if(selected){
                    	if(discontinuous){
                        	// The dash effect is built once per call and reused for every
                        	// discontinuous intersection.
                        	if(dashEffect == null)
                        		dashEffect = dashEffect(LineStyle.Dash, -zeroY - dashLength / 2);
                        	labelPaint.setPathEffect(dashEffect);
                    	} else 
                        	labelPaint.setPathEffect(null);
                    	canvas.drawLine(x1, 0, x1, height, labelPaint);
                    	if(x1 > 0){
                    		// flags.get(i) tells whether the band ending at point i is shaded. An
                    		// extra trailing flag covers the band from the last point to the page
                    		// end.
                    		if(crossing.flags.get(i).booleanValue())
                    			canvas.drawRect(x0, 0, x1, height, fillPaint);
                    		x0 = x1;
                    	}
                    }
                	if(dashedOnly) continue;
                    if (Double.isNaN(y) || Double.isInfinite(y)) continue;
                    if (x1 < 0 || x1 > width)
                        continue;
                    float y1 = (float) (zeroY + (logY ? Math.log(y) : y) * scaleY);
                    String label = formatValue(x, degX, 5);
                    if (y != 0)
                        label = "(" + label + ", " + formatValue(y, degY, 5) + ")";
                    canvas.drawCircle(x1, y1, pointRadius, labelPaint);
                    canvas.drawText(label, x1 + 4, y1 - 4, labelPaint);
                }
                if(selected && crossing.flags.size() > points.size()){
                	// paint the last segment if it's shaded
                	float x2 = zeroX + series.getEnd() * pixelsPerUnitX;
                	if(crossing.flags.get(points.size()).booleanValue())
                		canvas.drawRect(x0, 0, x2, height, fillPaint);
                }
            }
        }
    	// labelPaint is shared by all drawing, so the dash effect must not leak into later
    	// strokes.
    	labelPaint.setPathEffect(null);
    }

    protected void drawByType(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double scaleX, double scaleY, Rect bounds) {
    	PlotType type = curve.valueCell.plotType;
    	// For an unchecked curve only the dashed overlay is drawn, and only for dashed tasks. The
    	// full set of annotations below runs only for a checked one.
    	if(!curve.selected){
    		if(!curve.valueCell.dashed) return;
        	if(type == PlotType.Y_fX){
    			drawIntersections(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
        	} else if(type == PlotType.X_fY){
    			drawDiscontinuityCircles(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
    		}
        	return;
    	}
        if (type == PlotType.Y_fX) {
            if (settings.isShowAxes())
                drawRootMarksY(canvas, curve, zeroX, zeroY, scaleX);
            if (settings.isShowGrid())
            	drawPointsY(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            if (settings.isShowTicks())
                drawIntersections(canvas, curve, zeroX, zeroY, scaleX, scaleY, false);
            else if(curve.valueCell.dashed)
                drawIntersections(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
        } else if (type == PlotType.X_fY) {
            if (settings.isShowAxes())
                drawRootMarks(canvas, curve, zeroX, zeroY, scaleY);
            if (settings.isShowGrid()){
                drawRootPoints(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            }
            if (settings.isShowTicks())
            	drawDiscontinuityCircles(canvas, curve, zeroX, zeroY, scaleX, scaleY, false);
            else if(curve.valueCell.dashed)
            	drawDiscontinuityCircles(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
        } else if (type == PlotType.R_fA) {
        	if(settings.isShowGrid()){
        		drawRootLabels(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            }
            if (settings.isShowTicks())
                drawPolarPoints(canvas, curve, zeroX, zeroY, scaleX, scaleY);
        } else if (type == PlotType.X_fT || type == PlotType.Y_fT) {
            if (settings.isShowAxes()) {
                drawTableRows(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            }
        } else if (type == PlotType.P_xy) {
            drawTangents(canvas, bounds, curve, zeroX, zeroY, scaleX, scaleY);
        }
    }

    protected void drawGraph(Canvas canvas, GraphItemsLayout model) {
        if (model == null || model.items.size() == 0)
            return;
        int width = getWidth();
        int height = getHeight();
        long zeroX = getZeroX();
        long zeroY = getZeroY();
        Rect bounds = new Rect(0, 0, width, height);
        double stepX = getMajorStepXD();
        double stepY = getMajorStepYD();
        // Pixels per world unit: pixelsPerUnitX pixels per major step divided by the step. For example,
        // 100 px per step of 0.5 with scaleFactor 1 gives 200 px per unit. The Y scale is negated
        // because screen y grows downward.
        double xScale1 = pixelsPerUnitX / stepX;
        double xScale = scaleFactor * xScale1;
        double yScale1 = -pixelsPerUnitY / stepY;
        double yScale = scaleFactor * yScale1;
        // In logarithmic mode, one major step spans a factor of stepX, so the scale is pixels per
        // natural-log unit. For example, a step of 10 gives pixelsPerUnitX / ln 10.
        if (settings.isLogarithmicX(polarMode))
            xScale = pixelsPerUnitX * scaleFactor / Math.log(this.stepX.doubleValue());
        if (settings.isLogarithmicY(polarMode))
            yScale = -pixelsPerUnitY * scaleFactor / Math.log(this.stepY.doubleValue());
        // These maps are filled while the curves draw and read only after every curve is done, so
        // the axis labels and markers for all curves are drawn once, on top.
        TreeMap<Double, Integer> xIntercepts = new TreeMap<Double, Integer>();
        TreeMap<Double, Integer> yIntercepts = new TreeMap<Double, Integer>();
        SparseArray<Double> xLabels = new SparseArray<Double>();
        SparseArray<Double> yLabels = new SparseArray<Double>();
        TreeMap<Double, Pair<Integer, Double>> markers = new TreeMap<Double, Pair<Integer, Double>>();
        labelPaint.setStrokeWidth(lineWidth);
        List<GraphItemsLayout.Item> curves = model.items;
        int count = curves.size();
        // Pass one draws every curve except the selected one, and pass two adds their annotations.
        // The selected curve is drawn last, with a wider stroke and stronger fill, so it stays on
        // top.
        for(int i = 0; i < count; i++){
        	if(i == displayMode) continue;
        	GraphItemsLayout.Item curve = curves.get(i);
            if (curve == null || curve.rowStyle == null) continue;
            // The colours cycle by curve index, so colors must not be empty.
            int color = colors[i % colors.length];
            labelPaint.setColor(color);
            fillPaint.setColor(color);
            fillPaint.setAlpha(48);
            drawCurveSeries(canvas, bounds, zeroX, zeroY, xScale, yScale, xIntercepts, yIntercepts, markers, xLabels, yLabels, count, i, curve);
        }
        for(int i = 0; i < curves.size(); i++){
        	GraphItemsLayout.Item curve = curves.get(i);
            if (curve == null || curve.rowStyle == null) continue;
            if(i == displayMode) continue;
            int color = colors[i % colors.length];
            labelPaint.setColor(color);
            fillPaint.setColor(color);
            fillPaint.setAlpha(48);
            drawByType(canvas, curve, zeroX, zeroY, xScale, yScale, bounds);
        }
        if(displayMode >= 0 && displayMode < curves.size()){
            GraphItemsLayout.Item curve = curves.get(displayMode);
            if (curve != null && curve.rowStyle != null){
            	int color = colors[displayMode % colors.length];
                labelPaint.setColor(color);
                fillPaint.setColor(color);
                labelPaint.setStrokeWidth(selectedLineWidth);
                fillPaint.setAlpha(96);
                drawCurveSeries(canvas, bounds, zeroX, zeroY, xScale, yScale, xIntercepts, yIntercepts, markers, xLabels, yLabels, count, displayMode, curve);
                drawByType(canvas, curve, zeroX, zeroY, xScale, yScale, bounds);
            }
        }
        if (collectXIntercepts)
            drawAxisLabels(canvas, zeroX, zeroY, xScale, yScale, xIntercepts, xLabels, count);
        if (collectYIntercepts)
            drawYLabels(canvas, zeroX, zeroY, xScale, yScale, yIntercepts, yLabels, count);
        if (autoScaleDirty)
            drawMarkers(canvas, zeroX, zeroY, xScale, yScale, markers, count);
    }

    protected void handleDrag(MotionEvent event) {
    	float x0 = event.getX(0);
    	float x1 = event.getX(1);
    	float y0 = event.getY(0);
    	float y1 = event.getY(1);
    	float pinch = (float)Math.hypot(x1 - x0, y1 - y0);
        // Each event's ratio is measured against the previous event's finger distance, not the
        // gesture start, because pinchDistance is overwritten at the end; pinchDistance must be
        // non-zero and the event must carry at least two pointers.
        float ratio = pinch / pinchDistance;
        // The X scale follows the pinch only while scaling is set, and the Y scale only while
        // touched is set; otherwise that axis keeps its scale.
        float newScaleX = scaling ? zoomX * ratio : zoomX;
    	float newScaleY = touched ? zoomY * ratio : zoomY;
    	boolean invalidate = true;
        // The scale stays within 0.7 to 2. Past either bound, the step size changes and the scale
        // is rescaled by the step ratio, so the visible zoom stays continuous.
        if(ratio > 1f){
            BigDecimal stepX = null;
            BigDecimal stepY = null;
            boolean apply = false;
        	if(newScaleX > 2f){
        		stepX = getStepX();
        		if(hasShortStepX() && stepX != null){
        			// For example, a scale of 2.2 with a current step of 1 and a shorter step of
        			// 0.5 becomes 2.2 / (1 / 0.5) = 1.1.
        			newScaleX /= (float) (this.stepX.doubleValue() / stepX.doubleValue());
        			apply = true;
        		} else {
        			stepX = null;
        			// With no shorter step available, the scale is clamped at 2 and zooming in
        			// stops.
        			newScaleX = 2f;
        		}
        	}
        	if(newScaleY > 2f){
        		stepY = getStepY();
        		if(hasShortStepY() && stepY != null){
        			newScaleY /= (float) (this.stepY.doubleValue() / stepY.doubleValue());
        			apply = true;
        		} else {
        			stepY = null;
        			newScaleY = 2f;
        		}
        	}
	        if(apply){
	        	applyZoom(newScaleX, newScaleY);
				zoomToSteps(stepX, stepY, false);
				// The zoom and steps were already applied here, so the generic
				// apply-and-invalidate path below is skipped.
				invalidate = false;
	        }
        } else if(ratio < 1f){
        	BigDecimal stepX = null;
        	BigDecimal stepY = null;
            boolean apply = false;
            if(newScaleX < 0.7f){
        		stepX = getRoundedStep();
        		if(hasSmallStepX() && stepX != null){
        			// For example, a scale of 0.6 with a current step of 1 and a rounded step of 2
        			// becomes 0.6 * (2 / 1) = 1.2.
        			newScaleX *= (float) (stepX.doubleValue() / this.stepX.doubleValue());
        			apply = true;
        		} else {
        			stepX = null;
        			newScaleX = 0.7f;
        		}
	        }
        	if(newScaleY < 0.7f){
        		stepY = getRoundedStepY();
        		if(hasSmallStepY() && stepY != null){
        			newScaleY *= (float) (stepY.doubleValue() / this.stepY.doubleValue());
        			apply = true;
        		} else {
        			stepY = null;
        			newScaleY = 0.7f;
        		}
        	}
	        if(apply){
	        	applyZoom(newScaleX, newScaleY);
	        	applyStepSizes(stepX, stepY, false);
				invalidate = false;
			}
        }
    	// This is stored after the comparisons so the next move event measures its ratio from this
    	// distance.
    	pinchDistance = pinch;
    		if(invalidate){
				applyZoom(newScaleX, newScaleY);
				updatePoints(graphModel);
				invalidate();
    		}
    }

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
        // autoStep is logical units per pixel times cellSizeX (or cellSizeY). For example, x from -10
        // to 10 on 800 px with cellSizeX = 40 gives 20 / 800 * 40 = 1.0. The y span excludes
        // bottomLine.
        double minX = parseNumber(dom_minx2);
        double maxX = parseNumber(dom_maxx2);
        double minY = parseNumber(dom_miny2);
        double maxY = parseNumber(dom_maxy2);
        double angleStep;
        int stepIndex;
        double autoStepX = (maxX - minX) / getWidth()
                * cellSizeX;
        double autoStepY = (maxY - minY) / (getHeight() - bottomLine)
                * cellSizeY;
        double majorStepX, majorStepY;
        boolean applyX, applyY;
        boolean logX, logY;
        boolean fixedX, fixedY;
        applyX = false;
        applyY = false;

        // In polar mode one step serves both axes, so the X scale settings decide both, and every
        // clamp sets applyX and applyY together.
        if (polarMode) {
            GraphScale scale = settings.getXMode(polarMode);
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
            GraphScale xMode = settings.getXMode(polarMode);
            GraphScale yMode = settings.getYMode(polarMode);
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
            // width 800, autoStepX 1400 and cellSizeX 40 give a half-span of 0.5 * 800 * 1400 / 40 =
            // 14000.
            double centerX = (maxX + minX) / 2;
            minX = centerX - 0.5 * getWidth() * autoStepX
                    / cellSizeX;
            maxX = centerX + 0.5 * getWidth() * autoStepX
                    / cellSizeX;
        }

        if (applyY) {
            double centerY = (maxY + minY) / 2;
            minY = centerY - 0.5 * (getHeight() - bottomLine)
                    * autoStepY / cellSizeY;
            maxY = centerY + 0.5 * (getHeight() - bottomLine)
                    * autoStepY / cellSizeY;
        }

        Log.i("Graph2DView", "autoStepX=" + stepX + " autoStepY=" + stepY);

        // Zoom is the ratio of major step to auto step. Fixed and logarithmic scales keep a zoom
        // of 1.
        float zoomX2 = fixedX || logX ? 1 : (float) (majorStepX / autoStepX);
        float zoomY2 = fixedY || logY ? 1 : (float) (majorStepY / autoStepY);

        applyZoom(zoomX2, zoomY2);

        // Here centerX and centerY are the fields again. These values make computeSampleBounds
        // with zero border start at scaleFactor * minX / majorStepX, and likewise for minY.
        positionX = scaleFactor * minX / majorStepX + centerX / pixelsPerUnitX;
        positionY = -minY * scaleFactor / majorStepY - centerY / pixelsPerUnitY;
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
                        && !settings.getYMode(polarMode).isFixed()) {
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
                if (stepY == null || reset && !settings.getXMode(polarMode).isFixed()) {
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
            executor.execute(builder);
        }
        catch (RuntimeException t) {
            builder.cachedLabel = new LogMessage(list.toString(), t);
            builder.onPostExecute((Void) null);
        }
    }

    /**
     * Renames var0 and var1 inside the task's expression and rebuilds the curve item. A name
     * matches ignoring case, but counts as changed only under case-sensitive comparison.
     */
    protected void applyVariableRename(GraphItemsLayout.Item curve, Graph2DTask task,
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
            curve.model = new GraphItem(node.format2(true),
                    curve.row, curve.model);
        }
    }

    /**
     * Recreates the loader for every curve and reloads its points for the current view. Each old
     * loader is cancelled first, and its overlay entry is replaced under the same curve id.
     */
    public synchronized void refreshGraphData(final GraphItemsLayout graphModel) {
        if (graphModel != null) {
            List<GraphItemsLayout.Item> curves = graphModel.items;
            long[] bounds = computeSampleBounds(5, 5);
            // The earlier window's pages go first, so no curve pairs its new pages with them.
            for (GraphItemsLayout.Item curve : curves) {
                curve.rowStyle = null;
            }
            for (int i = 0; i < curves.size(); i++) {
                GraphItemsLayout.Item curve = curves.get(i);
                Graph2DLoader g2dTemp = curve.hint;
                if (g2dTemp != null) {
                    g2dTemp.cancel();
                }
                g2dTemp = createSeries(curve.valueCell, curve, bounds);
                curve.hint = g2dTemp;
                overlays.put(curve.row, g2dTemp);
                long[] range = getSampleRange(curve.valueCell, bounds);
                curve.rowStyle = g2dTemp.load(range[0], range[1]);
            }
        }
    }

    /**
     * Visible area in scaled coordinates, widened by the border on each side. The layout is
     * {startX, endX, startY, endY, labelCount, sampleCount}, and getSampleRange reads these
     * indices. y uses negated positionY, matching applyAutoRange.
     */
    protected long[] computeSampleBounds(int borderX, int borderY) {
        long startX = Math.round(-centerX / pixelsPerUnitX - borderX + positionX);
        long endX = Math.round((getWidth() - centerX) / pixelsPerUnitX + borderX + positionX);
        long startY = Math.round(-centerY / pixelsPerUnitY - borderY 
                - positionY);
        long endY = Math.round((getHeight() - bottomLine - centerY) / pixelsPerUnitY + borderY - positionY);
        long labelCount = settings.labelCount;
        long sampleCount = settings.sampleCount;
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
        if (task.range != null && task.range.steps > 0) {
            endPos = task.range.steps;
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
    protected boolean convertCurveType(GraphItemsLayout.Item curve, Variable newMode) {
        Graph2DTask task = curve.valueCell;
        Variable oldMode = parseAxisMode(curve.model.getType());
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
                    // rebuild curve.model and leave the task unchanged.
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
                            curve.model = new GraphItem(node.format2(true), curve.row,
                                    curve.model);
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
                            curve.model = new GraphItem(node
                                    .format2(true), curve.row,
                                    curve.model);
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
                                task.expression = task.branches.get(0).expr
                                        .asNode();
                                applyVariableRename(curve, task, var0Name, var1Name, "y",
                                        "x", true);
                                return true;
                            case Y:
                                task.expression = task.branches.get(0).expr
                                        .asNode();
                                applyVariableRename(curve, task, var0Name, var1Name, "x",
                                        "y", true);
                                return true;
                            case A:
                                task.expression = task.branches.get(0).expr
                                        .asNode();
                                applyVariableRename(curve, task, var0Name, var1Name, "r",
                                        "θ", true);
                                return true;
                            case T:
                                task.expression = task.branches.get(0).expr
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
                                task.expression = task.branches.get(0).expr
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
                                task.expression = task.branches.get(0).expr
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
                                task.expression = task.branches.get(0).expr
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
                                task.expression = task.branches.get(0).expr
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

    /**
     * range[0..1] is the horizontal pixel span and range[2..3] the vertical one. Explicit plots
     * take one sample per two pixels, with at least 10: a span of 0..199 gives 100. Polar plots
     * always use 36. Parametric plots use (steps + 1) / 2, capped at 50, so steps 19 gives 10.
     */
    public int countSamples(Graph2DTask task, long[] range) {
        int sampleRate = 2;
        int count;

        switch (task.plotType) {
            case Y_fX:
                count = (int) (range[1] - range[0] + 1);
                count /= sampleRate;
                count = Math.max(count, 10);
                break;

            case X_fY:
                count = (int) (range[3] - range[2] + 1);
                count /= sampleRate;
                count = Math.max(count, 10);
                break;

            case R_fA:
                count = 36;
                break;

            case X_fT:
            case Y_fT:
                count = 50;
                if (task.range != null) {
                    count = (int) ((task.range.steps + 1) / sampleRate);
                    count = Math.min(count, 50);
                }
                break;

            default:
                count = 50;
                break;
        }
        return count;
    }

    protected String parseExpression(String expression) {
        Parser parser = new Parser();
        Node node;
        try {
            node = parser.parse(expression);
        } catch (CalcException | RuntimeException e) {
            node = new Placeholder(expression);
        }
        return toText(node);
    }

    protected BigDecimal getRoundedStep() {
        return stepFor(stepX, settings.getXMode(polarMode));
    }

    protected BigDecimal halveStep(BigDecimal currentStep, GraphScale scale) {
        BigDecimal newStep = null;
        if (!scale.isFixed()) {
            // Angle scales step through previousAngleStep. A result of zero or less means there is
            // no smaller step, and null is returned. Fixed scales always return null.
            if (scale.isDegrees() || scale.isRadians()) {
                int current = currentStep.intValue();
                current = previousAngleStep(current);
                if (current > 0) {
                    newStep = BigDecimal.valueOf(current);
                }
            } else {
                // Reduces the step to its leading digit: unscaled 20 or 2 gives 2, and 5 gives 5.
                // Steps follow 1, 2, 5, so halving goes 2 → 1, 1 → 0.5 and 5 → 2. Any other
                // leading digit gives null.
                int index = currentStep.unscaledValue().intValue();
                while (index >= 10) {
                    index /= 10;
                }
                if (index == 2 || index == 1) {
                    // On a logarithmic scale a whole-number step of 2 is not halved. Dividing by 2
                    // or 2.5 always yields a terminating decimal, so divide without a MathContext
                    // cannot throw here.
                    newStep = index == 2 && scale.isLogarithmic() && currentStep.scale() == 0
                        ? null : currentStep.divide(BigDecimal.valueOf(2));
                } else if (index == 5) {
                    newStep = currentStep.divide(BigDecimal.valueOf(2.5));
                }
            }
        }
        return newStep;
    }

    protected void zoomBy(float multiplierX, float multiplierY) {
        if (settings.isScalable(polarMode)) {
            if (collectXIntercepts && false) {
                positionX = positionX + downTime * (multiplierX - 1);
                downTime = (long) (downTime * multiplierX);
            } else {
                // Scaling position and offset by the same multiplier keeps them proportional to
                // the new zoom. The long cast truncates toward zero.
                positionX *= multiplierX;
                downTime = (long) (downTime * multiplierX);
            }
        }

        if (settings.isYAdjustable(polarMode)) {
            if (collectYIntercepts && false) {
                positionY = positionY + baseOffset * (multiplierY - 1);
                baseOffset = (long) (baseOffset * multiplierY);
            } else {
                positionY *= multiplierY;
                baseOffset = (long) (baseOffset * multiplierY);
            }
        }
    }

    @Override
    public void setRange(int bl, int blh) {
        zoomButtons.getZoomControls().setPadding(0, 0, 0, bl + blh);
        bottomLineHeight = blh;
        // The padding is always updated, but positions are recomputed only when the bottom line
        // actually moves. Height 800 with bl 100 gives centerY 350. Points are updated before
        // invalidate so the redraw uses them.
        if (bl - bottomLine != 0) {
            bottomLine = bl;
            centerY = (getHeight() - bottomLine) / 2;
            updatePoints(graphModel);
            invalidate();
        }
    }

    @Override
    public void savePreferences(SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();
        // Steps are stored as strings to keep their exact decimal digits. Double.toString
        // round-trips the positions exactly. Scale types are saved for the current polar mode
        // only.
        ed.putString("graphStepX", stepX.toString());
        ed.putString("graphStepY", stepY.toString());
        ed.putString("graphPositionX", Double.toString(positionX));
        ed.putString("graphPositionY", Double.toString(positionY));
        ed.putFloat("graphZoomX", zoomX);
        ed.putFloat("graphZoomY", zoomY);
        ed.putBoolean("graphIsPolar", polarMode);
        ed.putString("graphLastXScaleType", settings.getXMode(polarMode).toString());
        ed.putString("graphLastYScaleType", settings.getYMode(polarMode).toString());
        ed.apply();
    }

    /**
     * Draw value labels on y axis
     * @param canvas canvas
     * @param xStart horizontal pixel offset of the origin
     * @param height vertical pixel offset of the origin
     * @param xStep pixels per unit on x axis
     * @param yStep pixels per unit on y axis
     * @param markers current markers
     * @param markerYValues point values of current markers
     * @param markerYIndex number of colors cycled by marker index
     */
    protected void drawYLabels(Canvas canvas, long xStart, long height,
                               double xStep, double yStep,
                               SortedMap<Double, Integer> markers,
                               SparseArray<Double> markerYValues,
                               int markerYIndex) {
        int width = getWidth();
        float baseline = (float) (height + baseOffset * pixelsPerUnitY);
        float d = labelPaint.descent();
        float h = labelPaint.ascent();
        float right = width;
        GraphScale scaleX = settings.getXMode(polarMode);
        GraphScale scaleY = settings.getYMode(polarMode);
        boolean radiansX = scaleX.isDegrees();
        boolean radiansY = scaleY.isDegrees();
        boolean logX = scaleX.isLogarithmic();
        boolean logY = scaleY.isLogarithmic();
        double yOrigin;
        String s;

        /* Origin label */
        if (radiansY) {
            // In degree mode the origin value is derived from the offset in steps. baseOffset 20,
            // stepY 0.5 and scaleFactor 10 give -1.
            yOrigin = -baseOffset * stepY.doubleValue() / scaleFactor;
            // Going through Double.toString and a six-digit MathContext keeps binary noise out of
            // the label.
            s = formatDecimal(new BigDecimal(Double.toString(yOrigin), mathContext), 4) + "\u00b0";
        } else {
            yOrigin = getInterceptYD();
            s = formatDecimal(new BigDecimal(Double.toString(yOrigin), mathContext), 4);
        }
        float labelWidth = labelPaint.measureText(s);
        labelPaint.setColor(colors[0]);
        canvas.drawText(s, right - labelWidth, baseline - d - 2, labelPaint);

        if (dedupeMarkers) {
            canvas.drawLine(right - labelWidth/2 - arrowSize/2, baseline, right - labelWidth/2 + arrowSize/2, baseline, labelPaint);
        }

        float lastLeft = 0;
        float lastRight = 0;
        // Markers come sorted by key. Ones within a pixel of the previous marker are skipped, and
        // the loop stops at the first one past the right edge.
        for (Map.Entry<Double, Integer> marker : markers.entrySet()) {
            double x = marker.getKey();
            int n = marker.getValue();
            float left = (float) ((xStart + (logX ? Math.log(x) : x) * xStep));
            if (left < lastLeft + 1)
                continue;
            if (left >= right)
                break;

            // Reducing by markerYIndex first, then by the palette size, keeps the index in range.
            // markerYIndex must not be zero, or the modulo throws ArithmeticException.
            labelPaint.setColor(colors[(n % markerYIndex) % colors.length]);
            if (dedupeMarkers) {
                Double d2 = markerYValues.get(n);
                if (d2 != null) {
                    // A zero slope gets an empty label instead of its reciprocal.
                    if (d2 == 0) {
                        s = "";
                    } else {
                        s = NumberFormatter.formatSignificant(1 / d2, 5);
                    }
                    if (logY) {
                        d2 *= yOrigin;
                    }
                    if (logX) {
                        d2 /= x;
                    }
                    // The slope is converted to pixel units through both steps before taking its
                    // angle. yStep is negated because screen y grows downward.
                    double a2 =  Math.atan2(d2 / -yStep, 1 / xStep);
                    float x2a = (float)(arrowSize * Math.cos(a2));
                    float y2a = (float)(-arrowSize * Math.sin(a2));
                    canvas.drawLine(left + y2a, baseline + x2a, left - y2a, baseline - x2a, labelPaint);
                    canvas.drawLine(left + x2a/2, baseline - y2a/2, left - x2a/2, baseline + y2a/2, labelPaint);
                    canvas.drawLine(left + y2a/3, baseline + x2a/3, left - y2a/3, baseline - x2a/3, gridPaint);
                    canvas.drawLine(left + x2a/4, baseline - y2a/4, left - x2a/4, baseline + y2a/4, gridPaint);
                } else {
                    s = "";
                }
                canvas.drawCircle(left, baseline, 2, labelPaint);
            } else {
                s = formatValue(x, radiansX, 5);
                canvas.drawCircle(left, baseline, pointRadius, labelPaint);
            }

            labelWidth = labelPaint.measureText(s);
            float textLeft;
            // Labels are clamped to the left edge and pushed 3 px past the previous label. Near
            // the right edge they are pulled back to fit, but never over the previous label. With
            // width 480, label width 60 and left 450, the label starts at 420.
            if (left < 0) {
                textLeft = 0;
            } else if (left < lastRight) {
                textLeft = lastRight + 3;
            } else if (left + labelWidth > width) {
                textLeft = Math.max(lastRight + 3, width - labelWidth);
            } else {
                textLeft = left;
            }

            canvas.drawText(s, 2 + textLeft, baseline - h + 3, labelPaint);
            lastLeft = left;
            lastRight = textLeft + labelWidth;
        }
     }

    protected void drawCurve(Canvas canvas, Rect labels,
                             long center, long height,
                             double xStart, double yStart,
                             SortedMap<Double,Integer> xMarkers,
                             SortedMap<Double,Integer> yMarkers,
                             SparseArray<Double> markerYValues,
                             int n, Path2D curve,
                             Page2D page, List<Path> paths) {
        // Plot curve
        PathPoint p = curve.head;
        if (p == null)
            return;

        boolean logX = settings.isLogarithmicX(polarMode);
        boolean logY = settings.isLogarithmicY(polarMode);

        // Mark intersections with the y intercept line
        if (collectYIntercepts) {
            double j = getInterceptYD();
            Intersection intersection = curve.getIntersection(j);
            if (intersection != null) {
                for (PathPoint p2 : intersection.points) {
                    yMarkers.put(p2.x, n);
                }
            }
        }
        int left = labels.left;
        int right = labels.right;
        double px = p.x;
        double py = p.y;
        long x2 = Math.round((center + downTime * pixelsPerUnitX) * 10);
        if (p.next != null) {
            PathEffect be = dashEffect(curve.lineStyle, 0);
            boolean filled = curve.shadeType != null;
            boolean useWindow = be != null || filled;
            Path windowPath = null;
            Path fillPath = null;
            boolean fillUp = curve.shadeType == ArrowDirection.Up;
            RectF bounds = null;
            float lastClippedX = 0;
            float lastClippedY = 0;
            // -1 marks an unset start phase and is treated as 0.
            if (curve.startPhase == -1) curve.startPhase = 0;
            float phase = curve.startPhase;
            List<Path> windowPaths = null;
            List<Float> windowPhases = null;
            // Dashed or shaded curves are collected into one Path per visible run, each with its
            // starting dash phase, and stroked after the loop. Plain curves are drawn segment by
            // segment.
            if (useWindow) {
                windowPaths = new ArrayList<>();
                windowPhases = new ArrayList<>();
            }
            boolean isFirst = true;
            boolean doClose = curve.closed;
            Iterator<PathPoint> subPoints = null;
            if (p.samples != null) {
                subPoints = p.samples.iterator();
            }
            while (true) {
                PathPoint point;
                boolean isSubPoint;
                // Sub-points of the current head are consumed before moving to p.next. Only main
                // points take part in the x-intercept check.
                if (subPoints != null && subPoints.hasNext()) {
                    point = subPoints.next();
                    isSubPoint = true;
                } else {
                    p = p.next;
                    if (p == null)
                        break;
                    subPoints = p.samples != null ? p.samples.iterator() : null;
                    point = p;
                    isSubPoint = false;
                }
                double px2 = point.x;
                double py2 = point.y;

                boolean draw;
                // NaN y marks a break in the curve. If the point before the break had no drawn
                // segment, because doClose is set, it is an isolated point and gets a dot. Points
                // at or past the right edge get none.
                if (Double.isNaN(py2)) {
                    // discontinuity
                    if (doClose) {
                        if (logX) {
                            px = Math.log(px);
                        }
                        float cx = (float) (px * xStart + center);
                        if (logY) {
                            py = Math.log(py);
                        }
                        float cy = (float) (py * yStart + height);
                        if (cx < right)
                            canvas.drawCircle(cx, cy, pointRadius, labelPaint);
                        doClose = false;
                    }
                    draw = false;
                } else {
                    // Convert to screen coordinates
                    float toX = (float) ((logX ? Math.log(px2) : px2) * xStart + center);
                    float toY = (float) ((logY ? Math.log(py2) : py2) * yStart + height);

                    // Calculate x intercepts
                    if (collectXIntercepts && !isSubPoint && x2 == Math.round(10.0F * toX)) {
                        if (dedupeMarkers) {
                            if (!Double.isNaN(point.slope)) {
                                markerYValues.put(n, point.slope);
                            }
                            // Markers are keyed by the negated y value, and a SortedMap keeps one
                            // entry per key. A second curve with the same value is therefore
                            // stored at a key nudged by 0.001 * yStart so that both markers
                            // survive.
                            if (xMarkers.containsKey(-py2))
                                xMarkers.put(-py2 + 0.001 * yStart, n);
                            else
                                xMarkers.put(-py2, n);
                        } else {
                            xMarkers.put(-py2, n);
                        }
                    }

                    if (!Double.isNaN(py)) {
                        float fromX = (float) ((logX ? Math.log(px) : px) * xStart + center);
                        float fromY = (float) ((logY ? Math.log(py) : py) * yStart + height);
                        draw = true;

                        // An infinite end is drawn as a vertical run from the start point to the
                        // top or bottom label edge. Negative infinity goes to the top.
                        if (Float.isInfinite(toY)) {
                            if (toY == Float.NEGATIVE_INFINITY) {
                                toY = labels.top;
                                toX = fromX;
                            } else {
                                toY = labels.bottom;
                                toX = fromX;
                            }
                        } else if (Float.isInfinite(fromY)) {
                            if (fromY == Float.NEGATIVE_INFINITY) {
                                fromY = labels.top;
                            } else {
                                fromY = labels.bottom;
                            }
                            // This negative phase cancels the segment length added to phase below.
                            // The dash pattern therefore reaches phase 0 where the vertical run
                            // from the edge meets the first finite point.
                            phase = -Math.abs(toY - fromY);
                            isFirst = true;
                            fromX = toX;
                        }

                        float len = (float) Math.hypot(toX - fromX, toY - fromY);
                        float len2;
                        // Segments entirely left or right of the labels rect, or with an infinite
                        // start, are not drawn. Their length still advances phase, so dashes stay
                        // continuous across the gap.
                        if (!Float.isInfinite(fromY) && !(toX <= left) && !(fromX >= right)) {
                            // Clip the end point
                            if (toY > labels.bottom) {
                                if (fromY < labels.bottom) {
                                    // Linear interpolation to the bottom edge. From (0,100) to
                                    // (10,300) with bottom 200, the end becomes (5,200).
                                    toX = fromX + (toX - fromX) / (toY - fromY) * (labels.bottom - fromY);
                                    toY = labels.bottom;
                                } else {
                                    draw = false;
                                }
                            } else if (toY < labels.top) {
                                if (fromY > labels.top) {
                                    toX = fromX + (toX - fromX) / (toY - fromY) * (labels.top - fromY);
                                    toY = labels.top;
                                } else {
                                    draw = false;
                                }
                            }
                            // Clip the start point
                            if (fromY > labels.bottom) {
                                if (toY < labels.bottom) {
                                    fromX = toX + (fromX - toX) / (fromY - toY) * (labels.bottom - toY);
                                    fromY = labels.bottom;
                                    len2 = (float) Math.hypot(toX - fromX, toY - fromY);
                                    isFirst = true;
                                    // Advancing phase by the clipped-off length keeps the dashes
                                    // where they would fall on the unclipped segment. isFirst
                                    // starts a new window path at the clipped start.
                                    phase = phase + len - len2;
                                } else {
                                    len2 = len;
                                    draw = false;
                                }
                            } else if (fromY < labels.top) {
                                if (toY > labels.top) {
                                    fromX = toX + (fromX - toX) / (fromY - toY) * (labels.top - toY);
                                    fromY = labels.top;
                                    len2 = (float) Math.hypot(toX - fromX, toY - fromY);
                                    isFirst = true;
                                    phase = phase + len - len2;
                                } else {
                                    len2 = len;
                                    draw = false;
                                }
                            } else {
                                len2 = len;
                            }
                        } else {
                            len2 = len;
                            draw = false;
                        }

                        if (draw) {
                            if (useWindow) {
                                if (isFirst) {
                                    windowPath = new Path();
                                    windowPath.moveTo(fromX, fromY);
                                    windowPaths.add(windowPath);
                                    windowPhases.add(phase);
                                    // The fill path is created once, at the first visible point.
                                    // Unless the curve is filled, it starts on the top or bottom
                                    // edge at x0, depending on the shade direction, so it can
                                    // later be closed back along that edge.
                                    if (fillPath == null) {
                                        float x0 = curve.visible ? page.getStart() * pixelsPerUnitX + center : fromX;
                                        bounds = new RectF(x0, fromY, 0, 0);
                                        fillPath = new Path();
                                        if (curve.filled) {
                                            fillPath.moveTo(fromX, fromY);
                                        } else {
                                            if (fillUp) {
                                                fillPath.moveTo(x0, labels.top);
                                            } else {
                                                fillPath.moveTo(x0, labels.bottom);
                                            }
                                            if (curve.visible) {
                                                fillPath.lineTo(x0, fromY);
                                            }
                                            fillPath.lineTo(fromX, fromY);
                                        }
                                    } else {
                                        fillPath.lineTo(fromX, fromY);
                                    }
                                }
                                windowPath.lineTo(toX, toY);
                                fillPath.lineTo(toX, toY);
                                bounds.right = toX;
                                bounds.bottom = toY;
                            } else {
                                canvas.drawLine(fromX, fromY, toX, toY, labelPaint);
                                toY = lastClippedY;
                                toX = lastClippedX;
                            }
                        } else if (filled) {
                            if (fillPath == null) {
                                if (fromY > labels.bottom) {
                                    fromY = labels.bottom;
                                } else if (fromY < labels.top) {
                                    fromY = labels.top;
                                }
                                float x0 = curve.visible ? curve.head.index * pixelsPerUnitX + center : fromX;
                                bounds = new RectF(x0, fromY, 0, 0);
                                fillPath = new Path();
                                if (curve.filled) {
                                    fillPath.moveTo(fromX, fromY);
                                } else {
                                    if (fillUp) {
                                        fillPath.moveTo(x0, labels.top);
                                    } else {
                                        fillPath.moveTo(x0, labels.bottom);
                                    }
                                    if (curve.visible) {
                                        fillPath.lineTo(x0, fromY);
                                    }
                                    fillPath.lineTo(fromX, fromY);
                                    fromY = lastClippedY;
                                    fromX = lastClippedX;
                                }
                            } else {
                                fromY = lastClippedY;
                                fromX = lastClippedX;
                            }
                            if (toY > labels.bottom) {
                                toY = labels.bottom;
                            } else if (toY < labels.top) {
                                toY = labels.top;
                            }
                            fillPath.lineTo(toX, toY);
                            bounds.right = toX;
                            bounds.bottom = toY;
                            toY = fromY;
                            toX = fromX;
                        } else {
                            toY = lastClippedY;
                            toX = lastClippedX;
                        }
                        phase += len2;
                        doClose = false;
                        lastClippedY = toY;
                        lastClippedX = toX;
                    } else {
                        doClose = true;
                        draw = false;
                    }
                }
                isFirst = !draw;
                py = py2;
                px = px2;
            }
            // The final doClose state is stored on the curve after the walk.
            curve.reversed = doClose;

            if (useWindow) {
                labelPaint.setStyle(Paint.Style.STROKE);
                labelPaint.setAntiAlias(true);

                for (int i = 0; i < windowPaths.size(); i++) {
                    Path wp = windowPaths.get(i);
                    float wc = windowPhases.get(i);
                    // A negative endPhase shifts only the last window's phase, by endPhase plus
                    // the total length. With a single window the shifted value is kept as the next
                    // startPhase.
                    if (curve.endPhase < 0 && i == windowPaths.size() - 1) {
                        wc = wc - (curve.endPhase + phase);
                        if (i == 0) curve.startPhase = wc;
                    }
                    be = dashEffect(curve.lineStyle, wc);
                    labelPaint.setPathEffect(be);
                    canvas.drawPath(wp, labelPaint);
                }

                if (filled && fillPath != null) {
                    // For visible curves the fill is extended to the page end before it is closed
                    // along the same top or bottom edge it started on.
                    float xd = bounds.right;
                    if (curve.visible) {
                        xd = page.getEnd() * pixelsPerUnitX + center;
                        fillPath.lineTo(xd, bounds.bottom);
                    }

                    if (curve.filled) {
                        if (paths.size() != 0 && paths.size() == 1) {
                            Path path = paths.get(0);
                            RectF b2 = new RectF();
                            path.computeBounds(b2, true);

                            fillPath.lineTo(lastClippedX, lastClippedY);
                            fillPath.lineTo(bounds.left, bounds.top);
                            fillPath.lineTo(b2.left, b2.top);
                            fillPath.addPath(path);
                            fillPath.lineTo(bounds.right, bounds.bottom);
                            fillPath.lineTo(lastClippedX, lastClippedY);
                            fillPath.lineTo(bounds.left, bounds.top);
                            fillPath.lineTo(b2.left, b2.top);
                            canvas.drawPath(fillPath, fillPaint);
                        }
                    } else {
                        if (fillUp) {
                            fillPath.lineTo(xd, labels.top);
                        } else {
                            fillPath.lineTo(xd, labels.bottom);
                        }
                        fillPath.close();
                        canvas.drawPath(fillPath, fillPaint);
                    }
                    paths.add(fillPath);
                }
                labelPaint.setStyle(Paint.Style.FILL);
                labelPaint.setPathEffect(null);
            }
            // endPhase is recorded only if the last point ended a drawn run and no negative
            // endPhase was set.
            if (!isFirst && curve.endPhase >= 0) {
                curve.endPhase = phase;
            }
        } else if (!Double.isNaN(py)) {
            // Single point curve
            float cx = (float) ((logX ? Math.log(px) : px) * xStart + center);
            float cy = (float) ((logY ? Math.log(py) : py) * yStart + height);

            if (cx < right)
                canvas.drawCircle(cx, cy, pointRadius, labelPaint);

            if (collectXIntercepts && x2 == Math.round(10.0F * cx)) {
                if (dedupeMarkers) {
                    if (!Double.isNaN(p.slope)) {
                        markerYValues.put(n, p.slope);
                    }
                    if (xMarkers.containsKey(-py))
                        xMarkers.put(-py + yStart * 0.001, n);
                    else
                        xMarkers.put(-py, n);
                } else {
                    xMarkers.put(-py, n);
                }
            }
        }
    }

    protected void drawRootMarks(Canvas canvas, GraphItemsLayout.Item graphData, long center, long height, double yStart) {
        // Root marks are not drawn when the x axis is logarithmic.
        if (settings.isLogarithmicX(polarMode)) {
            return;
        }
        float viewHeight = getHeight();
        float fontHeight = labelPaint.getFontSpacing();
        GraphScale scaleY = settings.getYMode(polarMode);
        boolean radiansY = scaleY.isDegrees();
        boolean logY = scaleY.isLogarithmic();
        // Starting one font height below the view lets the first label always draw. Later labels
        // are skipped unless they sit at least a font height above the last one drawn. Dots are
        // drawn for every root inside the view.
        float yPrevious = viewHeight + fontHeight;
        for (Page2D page : graphData.rowStyle) {
            if (!page.active) continue;
            for (Path2D path : page) {
                final List<PathPoint> list = path.specialPoints;
                if (list != null) {
                    for (PathPoint p : list) {
                        // Only Root points are marked. Other special point types are ignored.
                        switch (p.type) {
                            case Root:
                                final double px = p.x;
                                double py = logY ? Math.log(px) : px;
                                float cy = (float) (py * yStart + height);
                                if (cy < 0) continue;
                                if (cy > viewHeight) continue;
                                float tx = cy - 4;
                                canvas.drawCircle(center, cy, pointRadius, labelPaint);
                                if (tx > yPrevious - fontHeight) continue;
                                canvas.drawText(formatValue(px, radiansY, 5), center + 4, tx, labelPaint);
                                yPrevious = tx;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        boolean changed = false;

        if (scroller.computeScrollOffset()) {

            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();

            // The scroller works in pixels, so its offset is divided by the scale to get graph
            // units. With pixelsPerUnitX = 50 and currX = 100, the view sits 2 units left of where the
            // fling started.
            positionX = this.flingStartX - currX / pixelsPerUnitX;
            positionY = this.flingStartY - currY / pixelsPerUnitY;

            // Reloads curve pages on every fling step, so newly exposed parts of the graph get
            // data while the view moves.
            updatePoints(graphModel);
            changed = true;
        }

        // Uses |= so the renderer's own scroll still advances when the fling has already finished.
        changed |= renderer.advanceScroll();

        if (changed) {
            // Schedules another frame, which calls computeScroll again. Animation stops only once
            // neither the scroller nor the renderer reports a change.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    protected void drawDiscontinuityCircles(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double sX, double sY, boolean selectedOnly) {
        float topOffset;
        int width = getWidth();
        int height = getHeight();

        GraphScale xm = settings.getXMode(polarMode);
        GraphScale ym = settings.getYMode(polarMode);
        boolean xDegrees = xm.isDegrees();
        boolean yDegrees = ym.isDegrees();
        boolean logX = xm.isLogarithmic();
        boolean logY = ym.isLogarithmic();
        PathEffect pe = null;

        for (Page2D p : curve.rowStyle) {
            if (p.intersections == null) continue;
            for (Map.Entry<Integer, Intersection> e : p.intersections.entrySet()) {
                Intersection ixp = e.getValue();
                if (ixp == null || ixp.hidden) continue;
                boolean selected = e.getKey().equals(curve.row);
                if (selectedOnly && !selected) continue;
                // Fill bands run between consecutive intersection y values, starting at the page
                // start. flags.get(j) decides whether the band ending at point j is filled.
                topOffset = zeroY + -p.getStart() * pixelsPerUnitY;
                List<PathPoint> points = ixp.points;
                for (int j = 0; j < points.size(); j++) {
                    PathPoint p2 = points.get(j);
                    double realX = p2.x;
                    double realY = p2.y;
                    float y = (float) ((logY ? Math.log(realX) : realX) * sY + zeroY);

                    if (selected) {
                        if (ixp.closed) {
                            labelPaint.setPathEffect(null);
                        } else {
                            // Built once per call and reused. The phase follows zeroX, so the dash
                            // pattern keeps its place relative to the origin while panning.
                            if (pe == null) pe = dashEffect(LineStyle.Dash, -zeroX - dashLength / 2);
                            labelPaint.setPathEffect(pe);
                        }
                        canvas.drawLine(0, y, width, y, labelPaint);
                        // topOffset advances only for boundaries above the bottom edge, so the
                        // next band starts from the last visible one.
                        if (y < height) {
                            if (ixp.flags.get(j)) canvas.drawRect(0, y, width, topOffset, fillPaint);
                            topOffset = y;
                        }
                    }

                    // The selectedOnly pass draws only lines and fills. Labels are drawn only for
                    // finite values that land inside the view height.
                    if (!selectedOnly &&
                            !Double.isNaN(realY) && !Double.isInfinite(realY) && !(y < 0) && !(y > height)) {

                        float x = (float) ((logX ? Math.log(realY) : realY) * sX + zeroX);
                        String label = formatValue(realX, yDegrees, 5);
                        if (realY != 0) label = "(" + formatValue(realY, xDegrees, 5) + ", " + label + ")";

                        canvas.drawCircle(x, y, pointRadius, labelPaint);
                        canvas.drawText(label, x + 4, y - 4, labelPaint);
                    }
                }
                // A flag list one longer than the points list means one more band, from the last
                // boundary to the page end.
                if (selected && ixp.flags.size() > points.size()) {
                    float y = -p.getEnd() * pixelsPerUnitY + zeroY;
                    if (ixp.flags.get(points.size())) {
                        canvas.drawRect(0, y, width, topOffset, fillPaint);
                    }
                }
            }
        }
        // labelPaint is shared with other drawing, so the dash effect must not outlive this call.
        labelPaint.setPathEffect(null);
    }

    protected void drawPolarPoints(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double sX, double sY) {
        float width = getWidth();

        boolean degrees = settings.getXMode(polarMode) == GraphScale.degrees;
        boolean logX = settings.isLogarithmicX(polarMode);
        boolean logY = settings.isLogarithmicY(polarMode);

        Paint paint = labelPaint;

        // Keys are rounded pixel positions, so points that land on the same pixel are labelled
        // once.
        Set<String> xs = new HashSet<>();

        for (Page2D p : curve.rowStyle) {
            if (p.intersections == null) continue;
            for (Intersection ixp : p.intersections.values()) {
                if (ixp == null || ixp.hidden) continue;

                for (PathPoint point : ixp.points) {
                    double realX = point.x;
                    double realY = point.y;

                    if (Double.isNaN(realY) || Double.isInfinite(realY)) continue;

                    // Polar to screen: x = r·cos θ, y = r·sin θ. For θ = π/2 and r = 2, c = 0 and
                    // s = 1, so x = zeroX and y = 2·sY + zeroY.
                    double c = Math.cos(realX);
                    double s = Math.sin(realX);
                    double radiusX = logX ? Math.log(realY) : realY;
                    double radiusY = logY ? Math.log(realY) : realY;
                    float x = (float) (radiusX * c * sX + zeroX);
                    float y = (float) (radiusY * s * sY + zeroY);

                    if (x < 0 || x > width) continue;
                    if (!xs.add(Math.round(x) + ":" + Math.round(y))) continue;

                    // Radians to degrees, e.g. π gives 180.
                    double degX = realX * 180 / Math.PI;
                    String label = NumberFormatter.formatDegrees(degX, 1);
                    if (realY != 0) label = "(" + formatValue(realY, degrees, 5) + ", " + label + ")";

                    canvas.drawCircle(x, y, pointRadius, paint);
                    canvas.drawText(label, x + 4, y - 4, paint);
                }
            }
        }
    }

    protected void drawRootPoints(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double sX, double sY) {
        int width = getWidth();
        float height = getHeight();

        GraphScale xm = settings.getXMode(polarMode);
        GraphScale ym = settings.getYMode(polarMode);
        boolean xDegrees = xm.isDegrees();
        boolean yDegrees = ym.isDegrees();
        boolean logX = xm.isLogarithmic();
        boolean logY = ym.isLogarithmic();
        // Equal on and off lengths of half dashLength each. The phase is tied to zeroX, as in
        // drawDiscontinuityCircles with the boolean.
        PathEffect pe = new DashPathEffect(new float[]{dashLength * .5f, dashLength * .5f}, -zeroX - dashLength / 2);

        for (Page2D p : curve.rowStyle) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    boolean r = p2.type == PointType.Root;
                    // Roots are drawn here only on a logarithmic x scale.
                    if (r && !logX) continue;

                    double realX = p2.x;
                    double realY = p2.y;

                    float x = (float) ((logX ? Math.log(realY) : realY) * sX + zeroX);
                    float y = (float) ((logY ? Math.log(realX) : realX) * sY + zeroY);

                    if (y < 0 || y > height) continue;

                    String label = formatValue(realX, yDegrees, 5);
                    // A DiscontinuityV point gets a dashed line across the view and a label at
                    // zeroX, never a point circle.
                    if (p2.type == PointType.DiscontinuityV) {
                        if (!logX) {
                            labelPaint.setPathEffect(pe);
                            canvas.drawLine(0, y, width, y, labelPaint);
                            labelPaint.setPathEffect(null);

                            canvas.drawCircle(zeroX, y, pointRadius, labelPaint);
                            canvas.drawText(label, zeroX + 4, y - 4, labelPaint);
                        }
                        continue;
                    }
                    if (r) {
                        labelPaint.setPathEffect(pe);
                        canvas.drawLine(0, y, width, y, labelPaint);
                        labelPaint.setPathEffect(null);
                        continue;
                    }

                    if (realY != 0) label = "(" + formatValue(realY, xDegrees, 5) + ", " + label + ")";
                    if (p2.type == PointType.DiscontinuityS) {
                        // Draws a ring: a larger circle in the label paint, then a smaller one in
                        // the background paint over it. Swapping the order would leave a filled
                        // dot.
                        canvas.drawCircle(x, y, pointRadius * 1.2f, labelPaint);
                        canvas.drawCircle(x, y, pointRadius * .6f, backgroundPaint);
                    } else {
                        canvas.drawCircle(x, y, pointRadius, labelPaint);
                    }
                    canvas.drawText(label, x + 4, y - 4, labelPaint);
                }
            }
        }
    }

    protected void drawRootLabels(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double sX, double sY) {
        float width = getWidth();

        boolean degrees = settings.getXMode(polarMode).isDegrees();
        boolean logX = settings.isLogarithmicX(polarMode);
        boolean logY = settings.isLogarithmicY(polarMode);

        Set<String> xs = new HashSet<>();

        for (Page2D p : curve.rowStyle) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    boolean r = p2.type == PointType.Root;
                    if (r && (!logX || !logY)) continue;

                    double realX = p2.x;
                    double realY = p2.y;

                    double c = Math.cos(realX);
                    double s = Math.sin(realX);
                    double radiusX = logX ? Math.log(realY) : realY;
                    double radiusY = logY ? Math.log(realY) : realY;
                    float x = (float) (radiusX * c * sX + zeroX);
                    float y = (float) (radiusY * s * sY + zeroY);
                    if (x < 0 || x > width) continue;
                    if (!xs.add(Math.round(x) + ":" + Math.round(y))) continue;

                    double degX = realX * 180 / Math.PI;
                    String label = NumberFormatter.formatDegrees(degX, 1);
                    if (p2.type == PointType.DiscontinuityV) continue;
                    if (r) continue;
                    if (realY != 0) label = "(" + formatValue(realY, degrees, 5) + ", " + label + ")";

                    if (p2.type == PointType.DiscontinuityS) {
                        canvas.drawCircle(x, y, pointRadius * 1.2f, labelPaint);
                        canvas.drawCircle(x, y, pointRadius * .6f, backgroundPaint);
                    } else {
                        canvas.drawCircle(x, y, pointRadius, labelPaint);
                    }
                    canvas.drawText(label, x + 4, y - 4, labelPaint);
                }
            }
        }
    }

    protected void drawDiscontinuityPointsAll(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double sX, double sY) {
        int width = getWidth();
        float height = getHeight();

        boolean logX = settings.isLogarithmicX(polarMode);
        boolean logY = settings.isLogarithmicY(polarMode);

        for (Page2D p : curve.rowStyle) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    if (p2.type != PointType.DiscontinuityS && p2.type != PointType.Perpendicular) continue;

                    double realX = p2.x;
                    double realY = p2.y;

                    float x = (float) ((logX ? Math.log(realY) : realY) * sX + zeroX);
                    float y = (float) ((logY ? Math.log(realX) : realX) * sY + zeroY);
                    if (y < 0 || y > height) continue;

                    if (p2.type == PointType.DiscontinuityS) {
                        canvas.drawCircle(x, y, pointRadius * 1.2f, labelPaint);
                        canvas.drawCircle(x, y, pointRadius * .6f, backgroundPaint);
                    } else {
                        canvas.drawLine(0, y, width, y, labelPaint);
                    }
                }
            }
        }
    }

    protected void drawDiscontinuityCircles(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double sX, double sY) {
        int width = getWidth();
        int height = getHeight();

        boolean logX = settings.isLogarithmicX(polarMode);
        boolean logY = settings.isLogarithmicY(polarMode);

        for (Page2D p : curve.rowStyle) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    if (p2.type != PointType.DiscontinuityS && p2.type != PointType.Perpendicular) continue;

                    double realX = p2.x;
                    double realY = p2.y;

                    float x = (float) ((logX ? Math.log(realX) : realX) * sX + zeroX);
                    float y = (float) ((logY ? Math.log(realY) : realY) * sY + zeroY);

                    if (x < 0 || x > width) continue;

                    if (p2.type == PointType.DiscontinuityS) {
                        canvas.drawCircle(x, y, pointRadius * 1.2f, labelPaint);
                        canvas.drawCircle(x, y, pointRadius * .6f, backgroundPaint);
                    } else {
                        canvas.drawLine(x, 0, x, height, labelPaint);
                    }
                }
            }
        }
    }

    protected void drawSingularPoints(Canvas canvas, GraphItemsLayout.Item curve, long zeroX, long zeroY, double sX, double sY) {
        float width = getWidth();

        boolean logX = settings.isLogarithmicX(polarMode);
        boolean logY = settings.isLogarithmicY(polarMode);

        for (Page2D p : curve.rowStyle) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    if (p2.type != PointType.DiscontinuityS) continue;

                    double realX = p2.x;
                    double realY = p2.y;

                    double c = Math.cos(realX);
                    double s = Math.sin(realX);
                    double radiusX = logX ? Math.log(realY) : realY;
                    double radiusY = logY ? Math.log(realY) : realY;
                    float x = (float) (radiusX * c * sX + zeroX);
                    float y = (float) (radiusY * s * sY + zeroY);

                    if (x < 0 || x > width) continue;

                    canvas.drawCircle(x, y, pointRadius * 1.2f, labelPaint);
                    canvas.drawCircle(x, y, pointRadius * .6f, backgroundPaint);
                }
            }
        }
    }

    // 0 if the point is not near the angle line, otherwise 1 or -1 for the side of the origin it lies on
    protected int sideOfPoint(float x, float y) {
        // The handle angle in degrees is angleHandlePos·gridCount, converted to radians.
        double a = angleHandlePos * settings.gridCount * Math.PI / 180;
        double c = Math.cos(a);
        double s = Math.sin(a);

        long zeroX = getZeroX();
        long zeroY = getZeroY();

        // Pixel distance from (x, y) to the line through the origin at angle a. With screen y
        // pointing down, the line's direction is (c, -s). A NaN distance also fails the test below
        // and returns 0.
        double d = Math.abs(x * s + y * c - zeroY * c - zeroX * s);
        if (!(d <= lineTolerance)) return 0;

        // Projection onto the line's direction. Its sign tells which side of the origin the point
        // is on.
        double d2 = ((x - zeroX) * c - (y - zeroY) * s);
        return d2 > 0 ? 1 : -1;
    }

    protected void zoomToSteps(BigDecimal newStepX, BigDecimal newStepY, boolean adjust) {
        float sx, sy;
        if (polarMode) {
            // In polar mode both axes share one step. The zoom factor is old step / new step, so
            // going from 1 to 0.5 gives 2.
            sx = (float) (stepX.doubleValue() / newStepX.doubleValue());
            sy = sx;
            stepX = newStepX;
            stepY = stepX;

            fitZoomToScale();
        } else if (newStepX != null) {
            if (adjust && newStepY == null && !settings.getYMode(polarMode).isFixed()) {
                return;
            }
            sx = (float) (stepX.doubleValue() / newStepX.doubleValue());
            float ratioX = sx;
            // While zoomX is below 0.7 the step is not replaced. The ratio goes into zoomX instead
            // and sx becomes 1.
            if (zoomX < .7f) {
                applyZoom(zoomX * sx, zoomY);
                sx = 1;
            } else {
                stepX = newStepX;
            }

            if (newStepY != null) {
                sy = (float) (stepY.doubleValue() / newStepY.doubleValue());
                if (adjust && ratioX != sy) {
                    float s1 = 1;
                    // s2 is the y zoom that would keep the x and y step ratios in line. With
                    // ratioX = 2, sy = 1 and zoomY = 1, s2 = 2, which falls in the middle branch.
                    float s2 = zoomY * ratioX / sy;
                    if (s2 < .7f) {
                        newStepY = stepY;
                        s2 = zoomY * ratioX;
                    } else if (s2 > 2f) {
                        stepY = newStepY;
                        BigDecimal rounded = getStepY();
                        if (rounded != null) {
                            float s3 = (float) (stepY.doubleValue() / rounded.doubleValue());
                            s1 = sy * s3;
                            s2 /= s3;
                            newStepY = rounded;
                        } else {
                            s1 = sy;
                        }
                    } else {
                        s1 = sy;
                    }

                    applyZoom(zoomX, s2);
                    sy = s1;
                }
                stepY = newStepY;
            } else {
                sy = 1;
            }
        } else {
            if (newStepY == null || adjust && !settings.getXMode(polarMode).isFixed()) {
                return;
            }
            sy = (float) (stepY.doubleValue() / newStepY.doubleValue());
            stepY = newStepY;
            sx = 1;
        }
        zoomBy(sx, sy);

        // Zoom in is disabled once either step has more than three decimals, or exactly three
        // ending in 1 (e.g. 0.001). Zoom out is always re-enabled.
        if (!hasShortStepX() || !hasShortStepY()) {
            zoomButtons.setZoomInEnabled(false);
        }
        zoomButtons.setZoomOutEnabled(true);

        refreshGraphData(graphModel);
        invalidate();
    }

    protected void fitZoomToScale() {
        // These values are kept as multiples of gridCount, so the products are saved before
        // gridCount changes and divided back afterwards. Integer division truncates: 6 with a new
        // gridCount of 4 gives 1.
        int a = angleHandlePos * settings.gridCount;
        int b = settings.labelCount * settings.gridCount;
        int s = settings.sampleCount * settings.gridCount;
        // The major step is multiplied by 5, rounded and clamped to 1..5. A step of 0.5 gives
        // round(2.5) = 3.
        settings.gridCount = (int) Math.round(getMajorStepXD() * 5);
        if (settings.gridCount == 0) {
            settings.gridCount = 1;
        } else if (settings.gridCount > 5) {
            settings.gridCount = 5;
        }
        angleHandlePos = a / settings.gridCount;
        settings.labelCount = b / settings.gridCount;
        settings.sampleCount = s / settings.gridCount;
    }

    protected boolean hasShortStepX() {
        // True for 0.01 (scale 2) and 0.005 (scale 3). False for 0.001 and for any scale above 3.
        return stepX.scale() < 3
                || stepX.scale() == 3 && !stepX.toPlainString().endsWith("1");
    }

    protected boolean updatePolarMode(GraphItemsLayout.Item curve) {
        boolean changed;

        // Polar means plotType R_fA. Any switch resets the view. Intercepts are not collected in
        // polar mode, and autoScaleDirty is cleared when leaving it.
        boolean nowPolar = curve.valueCell.plotType == Graph2DTask.PlotType.R_fA;
        if (nowPolar != polarMode) {
            polarMode = nowPolar;
            resetView();

            if (polarMode) {
                collectXIntercepts = false;
                collectYIntercepts = false;
            } else {
                autoScaleDirty = false;
            }
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    protected boolean hasSmallStepX() {
        // intValue truncates, so 999.9 still counts as small.
        return stepX.intValue() < 1000;
    }

    protected boolean hasSmallStepY() {
        return stepY.intValue() < 1000;
    }

    protected double getInterceptXD() {
        double s = getMajorStepXD();
        // Linear: downTime·s/scaleFactor. On a log axis, s raised to that exponent instead. With s
        // = 10 and downTime = 2·scaleFactor, that is 20 or 100.
        double x = downTime * s / scaleFactor;
        if (settings.isLogarithmicX(polarMode)) {
            x = Math.pow(s, (double) downTime / scaleFactor);
        }
        return x;
    }

    protected double getInterceptYD() {
        double s = getMajorStepYD();
        double y = -baseOffset * s / scaleFactor;
        if (settings.isLogarithmicY(polarMode)) {
            y = Math.pow(s, (double) -baseOffset / scaleFactor);
        }
        return y;
    }

    protected double getMajorStepXD() {
        double sx;
        GraphScale xf = settings.getXMode(polarMode);
        switch (xf) {
            case fixed:
                sx = evaluateNumber(settings.getStep(polarMode));
                break;
            case standard:
            case logarithmic:
                sx = stepX.doubleValue();
                break;
            case degrees:
            case radians:
                // The step is taken as degrees and returned in radians, so 90 gives about 1.5708.
                sx = stepX.doubleValue() * Math.PI / 180;
                break;
            default:
                sx = 0;
                break;
        }
        // A zero or negative result, including the default case, falls back to the raw step.
        if (sx <= 0) sx = stepX.doubleValue();
        return sx;
    }

    protected double getMajorStepYD() {
        double sy;
        GraphScale yf = settings.getYMode(polarMode);
        switch (yf) {
            case fixed:
                sy = evaluateNumber(settings.getAxisStep(polarMode));
                break;
            case standard:
            case logarithmic:
                sy = stepY.doubleValue();
                break;
            case degrees:
            case radians:
                sy = stepY.doubleValue() * Math.PI / 180;
                break;
            default:
                sy = 0;
                break;
        }
        if (sy <= 0) sy = stepY.doubleValue();
        return sy;
    }

    protected BigDecimal getRoundedStepY() {
        return stepFor(stepY, settings.getYMode(polarMode));
    }

    protected long getZeroX() {
        // Screen pixel of the graph origin. centerX = 540, positionX = 2 and pixelsPerUnitX = 100 give
        // 340.
        return Math.round(centerX - positionX * pixelsPerUnitX);
    }

    protected long getZeroY() {
        return Math.round(centerY - positionY * pixelsPerUnitY);
    }

    protected String formatRangeValue(int i) {
        // Integer division: with gridCount 1, 360 gives "2π" and 90 truncates to "0".
        i = settings.gridCount * i / 180;
        return i == 0 ? "0" : i == 1 ? "\u03c0" : i == -1 ? "-\u03c0" : i + "\u03c0";
    }

    public GraphSettings getSettings() {
        return settings;
    }

    @Override
    public Paint getTextPaint() {
        return axisPaint2;
    }

    protected double parseNumber(String xText) {
        double x = Double.NaN;
        // Comma and the character 0x66B are both turned into '.' before parsing. Text that still
        // does not parse gives NaN.
        if (xText.indexOf(',') != -1) {
            xText = xText.replace(',', '.');
        }
        if (xText.indexOf(0x66b) != -1) {
            xText = xText.replace('\u066b', '.');
        }
        try {
            x = Double.parseDouble(xText);
        } catch (NumberFormatException e) {
        }
        return x;
    }

    protected Variable parseAxisMode(String modeX) {
        Variable xa = null;
        try {
            // Null or an unknown name gives null, because the exception from valueOf is swallowed.
            if (modeX != null) xa = Variable.valueOf(modeX);
        } catch (RuntimeException nfe) {
        }
        return xa;
    }

    public void updatePoints(GraphItemsLayout data) {
        if (data == null) return;

        List<GraphItemsLayout.Item> curves = data.items;

        // One set of sample bounds is shared by all curves. Curves without a loader keep their
        // current pages.
        long[] sb = computeSampleBounds(5, 5);
        int m = curves.size();
        for (int i = 0; i < m; i++) {
            GraphItemsLayout.Item curve = curves.get(i);
            Graph2DLoader loader = curve.hint;
            if (loader != null) {
                long[] b = getSampleRange(curve.valueCell, sb);
                curve.rowStyle = loader.load(b[0], b[1]);
            }
        }
    }

    /**
     * Labels each Root point of every active page with a dot and its value, with the text offset 4
     * px right and 4 px up. Only the horizontal position is checked against the view; a label may
     * fall above or below it.
     */
    protected void drawTableRows(Canvas canvas, GraphItemsLayout.Item graph,
                                     long centerX, long centerY, double scaleX, double scaleY) {
        final float width = getWidth();
        final GraphScale scaleModeX = settings.getXMode(polarMode);
        final GraphScale scaleModeY = settings.getYMode(polarMode);
        final boolean degreesX = scaleModeX.isDegrees();
        final boolean degreesY = scaleModeY.isDegrees();
        final boolean logX = scaleModeX.isLogarithmic();
        final boolean logY = scaleModeY.isLogarithmic();
        final CalcContext calcContext = new CalcContext();
        float lastX = 0f;

        for (final Page2D page : graph.rowStyle) {
            if (page.active) {
                int k = 0;
                for (final Path2D path : page) {
                    List<PathPoint> specialPoints = path.specialPoints;
                    if (specialPoints != null) {
                        // k advances only after a path whose task has branches. Until then, every
                        // path is matched to rightBranch.
                        final Graph2DTask task = ((k == 0) ? graph.valueCell.rightBranch : graph.valueCell);
                        if (task != null && task.branches != null && task.branches.size() != 0) {
                            final GraphBranch branch = task.branches.get(0);
                            for (final PathPoint point : specialPoints) {
                                if (point.type == PointType.Root) {
                                    // The root's x goes into the task variable, so the branch
                                    // expression yields the coordinate to print.
                                    calcContext.setVariable(task.var1, new RealNumber(point.x));
                                    final double valueX;
                                    final double valueY;
                                    // The first path is labelled on the y axis, the others on the x axis.
                                    if (k == 0) {
                                        valueX = 0.0;
                                        valueY = evaluateExpression(branch.expr, calcContext);
                                        // On a logarithmic x axis the fixed x of 0 would map to
                                        // log(0), which is negative infinity, so the label is
                                        // skipped.
                                        if (Double.isNaN(valueY) || logX) {
                                            continue;
                                        }
                                    } else {
                                        valueX = evaluateExpression(branch.expr, calcContext);
                                        valueY = 0.0;
                                        // Same for a logarithmic y axis, where y is fixed at 0.
                                        if (Double.isNaN(valueX) || logY) {
                                            continue;
                                        }
                                    }
                                    // Axis value to pixels: value 2, scale 50 and center 100 give
                                    // 200. On a log axis the log is taken first.
                                    final float scaledX = (float)((logX ? Math.log(valueX) : valueX) * scaleX + centerX);
                                    final float scaledY = (float)((logY ? Math.log(valueY) : valueY) * scaleY + centerY);
                                    if (scaledX < 0 || scaledX > width) {
                                        continue;
                                    }
                                    // Only the non-zero coordinate is printed, using the degree
                                    // mode of its own axis and a precision argument of 5.
                                    final String roundedValue = formatValue((k == 0 ? valueY : valueX), (k == 0 ? degreesY : degreesX), 5);
                                    canvas.drawCircle(scaledX, scaledY, pointRadius, labelPaint);
                                    final float valueWidth = labelPaint.measureText(roundedValue);
                                    canvas.drawText(roundedValue, scaledX + 4, scaledY - 4, labelPaint);
                                    lastX = scaledX + valueWidth;
                                }
                            }
                            k++;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when stepY has fewer than three decimal places, or exactly three and does not end in
     * "1". For example, 0.25 and 0.005 give true, while 0.001 and 0.0005 give false. A negative
     * scale, as in 1E+2, also gives true.
     */
    protected boolean hasShortStepY() {
        return stepY.scale() < 3 || stepY.scale() == 3 && !stepY.toPlainString().endsWith("1");
    }

    protected BigDecimal getStepX() {
        return halveStep(stepX, settings.getXMode(polarMode));
    }

    protected BigDecimal getStepY() {
        return halveStep(stepY, settings.getYMode(polarMode));
    }

    /**
     * Shows one block per curve: an image of its formula, then tables of roots, critical points
     * and intersections. Nothing is shown when there is no model or it has no curves.
     */
    public void showPointsList() {

        final Context context = this.getContext();

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.special_points_menu);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.ok_button, null);

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View infoView = inflater.inflate(R.layout.graph_info, null);
        final ViewGroup infoLayout = (ViewGroup)infoView.findViewById(R.id.infoLayout);

        final GraphItemsLayout model = this.graphModel;
        if (model == null || model.items.size() == 0) {
            return;
        }

        final long[] boundsXY = this.computeSampleBounds(5, 5);

        // The sample bounds are multiplied by these per-unit values below. Indexes 0 and 1 are
        // used for x, and 2 and 3 for y.
        final double unitX = this.getMajorStepXD() / this.scaleFactor;
        final double unitY = this.getMajorStepYD() / this.scaleFactor;

        final List<GraphItemsLayout.Item> curves = model.items;
        final int l = curves.size();

        // Render the labels.
        final int lineHeight = model.getPaddingVertical();
        final int marginWidth = model.getPaddingHorizontal();
        for (int i = 0; i < l; ++i) {
            final GraphItemsLayout.Item graph = curves.get(i);

            final Page2DSet pages = graph.rowStyle;

            final FormulaLayout formulaLayout = graph.mainMath;
            final Graph2DTask task = graph.valueCell;
            // Curves lacking a layout, pages, a task or input text are left out of the dialog
            // entirely.
            if (formulaLayout == null || pages == null || task == null || TextUtils.isEmpty(task.input)) {
                continue;
            }

            final RectF box = formulaLayout.getBox();

            // Bitmap size is the formula box plus margins. For example, a 120x40 box with margins
            // of 16 and 10 gives 136x50.
            final Bitmap labelBitmap = Bitmap.createBitmap((int)box.width() + marginWidth, (int)box.height() + lineHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(labelBitmap);
            canvas.drawColor(this.colorBackground);
            // Shifts the box's top-left corner to half the margin, which centers the formula. With
            // integer division, an odd margin loses one pixel.
            canvas.translate(-box.left + marginWidth / 2, -box.top + lineHeight / 2);

            // The formula is drawn non-editable, then the previous flag is restored so the live
            // layout keeps its state.
            final boolean editable = formulaLayout.isEditable();
            formulaLayout.setEditable(false);
            formulaLayout.draw(canvas);
            formulaLayout.setEditable(editable);

            final ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(labelBitmap);
            infoLayout.addView(imageView);

            // Find the roots, extremum points, intersections
            final boolean isParametric = task.plotType == Graph2DTask.PlotType.X_fT || task.plotType == Graph2DTask.PlotType.Y_fT;

            final double lowerBound;
            final double upperBound;
            // Y_fX is limited to the x range of the samples. Polar and parametric curves are not
            // limited, since their parameter is not tied to a visible axis. The remaining types
            // use the y range.
            if (task.plotType == Graph2DTask.PlotType.Y_fX) {
                lowerBound = boundsXY[0] * unitX;
                upperBound = boundsXY[1] * unitX;
            } else if (task.plotType == Graph2DTask.PlotType.R_fA) {
                lowerBound = Double.NEGATIVE_INFINITY;
                upperBound = Double.POSITIVE_INFINITY;
            } else if (isParametric) {
                lowerBound = Double.NEGATIVE_INFINITY;
                upperBound = Double.POSITIVE_INFINITY;
            } else {
                lowerBound = boundsXY[2] * unitY;
                upperBound = boundsXY[3] * unitY;
            }

            final GraphScale modeX = this.settings.getXMode(this.polarMode);
            final GraphScale modeY = this.settings.getYMode(this.polarMode);

            final boolean degreesX = modeX == GraphScale.degrees;
            final boolean degreesY = modeY == GraphScale.degrees;
            final boolean degreesT = modeX == GraphScale.degrees;

            final Set<PathPoint> rootsSet = pages.rootsBetween(lowerBound, upperBound);
            final Set<PathPoint> extremaSet = pages.extremaBetween(lowerBound, upperBound);
            final Set<PathPoint> intersectionsSet = pages.intersectionsBetween(lowerBound, upperBound);
            final boolean hasIntersections = intersectionsSet.size() > 0;

            // Load & populate the table.
            final ViewGroup table = (ViewGroup) inflater.inflate(R.layout.graph_info_table, infoLayout, false);

            // Render the table columns.
            final TextView rootsColumn = (TextView)table.findViewById(R.id.rootsContent);
            // Parametric curves get parallel t, x and y columns. Each column starts with its
            // header letter.
            if (rootsSet.size() > 0) {
                if (isParametric) {
                    // t/x/y table.
                    final StringBuilder rootsT = new StringBuilder();
                    final StringBuilder rootsX = new StringBuilder();
                    final StringBuilder rootsY = new StringBuilder();

                    rootsT.append("t");
                    rootsX.append("x");
                    rootsY.append("y");

                    final Set<PathPoint> rootsTPoints = pages.rootsBetween(lowerBound, upperBound, 0);

                    final Graph2DTask tXTask = graph.valueCell;
                    final List<GraphBranch> tXBranches = (tXTask == null) ? null : tXTask.branches;
                    final Graph2DTask tYTask = (tXTask == null) ? null : tXTask.rightBranch;
                    final List<GraphBranch> tYBranches = (tYTask == null) ? null : tYTask.branches;

                    final CalcContext calcContext = new CalcContext();
                    final ConstantDefinition tXPlotVar = (tXTask == null) ? null : tXTask.var1;
                    // Without branches an empty expression is used, so evaluation still has an
                    // expression to run.
                    final Expression tXPlotExpr = (tXTask == null || tXBranches == null || tXBranches.size() <= 0) ? new EmptyExpression() : tXBranches.get(0).expr;
                    final ConstantDefinition tYPlotVar = (tYTask == null) ? null : tYTask.var1;
                    final Expression tYPlotExpr = (tYTask == null || tYBranches == null || tYBranches.size() <= 0) ? new EmptyExpression() : tYBranches.get(0).expr;
                    PathPoint lastPoint = null;
                    for (final PathPoint p : rootsSet) {
                        if (lastPoint == p) {
                            continue;
                        }
                        // This is always true after the header, so every row starts on a new line
                        // and the three columns stay aligned.
                        if (rootsT.length() > 0) {
                            rootsT.append("\n");
                            rootsX.append("\n");
                            rootsY.append("\n");
                        }
                        rootsT.append(NumberFormatter.formatSignificant(p.x, 6));
                        // For a root in rootsTPoints, the x column shows 0.0 and y comes from the
                        // y expression at that t. Otherwise the roles are swapped.
                        if (rootsTPoints.contains(p)) {
                            calcContext.setVariable(tYPlotVar, new RealNumber(p.x));
                            final double d = evaluateExpression(tYPlotExpr, calcContext);
                            if (!Double.isNaN(d)) {
                                rootsY.append(formatValue(d, degreesY, 6));
                            } else {
                                rootsY.append("-");
                            }
                            rootsX.append("0.0");
                        } else {
                            calcContext.setVariable(tXPlotVar, new RealNumber(p.x));
                            final double d = evaluateExpression(tXPlotExpr, calcContext);
                            if (!Double.isNaN(d)) {
                                rootsX.append(formatValue(d, degreesX, 6));
                            } else {
                                rootsX.append("-");
                            }
                            rootsY.append("0.0");
                        }
                        lastPoint = p;
                    }

                    final TextView rootsTColumn = (TextView)table.findViewById(R.id.rootsTColumn);
                    final TextView rootsXColumn = (TextView)table.findViewById(R.id.rootsXColumn);
                    final TextView rootsYColumn = (TextView)table.findViewById(R.id.rootsYColumn);

                    rootsTColumn.setText(rootsT);
                    rootsXColumn.setText(rootsX);
                    rootsYColumn.setText(rootsY);

                    // Replaces the single-column roots layout with the t/x/y layout.
                    table.findViewById(R.id.rootsLayout).setVisibility(View.GONE);
                    table.findViewById(R.id.rootsTLayout).setVisibility(View.VISIBLE);
                } else {
                    final StringBuilder builder = new StringBuilder();

                    if (task.plotType == Graph2DTask.PlotType.Y_fX) {
                        builder.append("x");
                    } else if (task.plotType == Graph2DTask.PlotType.X_fY) {
                        builder.append("y");
                    } else if (task.plotType == Graph2DTask.PlotType.R_fA) {
                        builder.append("\u03b8");
                    }

                    PathPoint lastPoint = null;
                    for (final PathPoint p : rootsSet) {
                        if (lastPoint == p) {
                            continue;
                        }
                        if (builder.length() > 0) {
                            builder.append("\n");
                        }
                        if (task.plotType == Graph2DTask.PlotType.R_fA) {
                            // Polar angles are shown as degrees then radians. For example, p.x of
                            // π/2 gives the degree value 90 followed by the radian value.
                            builder.append(NumberFormatter.formatDegrees(p.x * 180d / Math.PI, 2));
                            builder.append("/");
                            builder.append(NumberFormatter.formatSignificant(p.x, 6));
                        } else if (task.plotType == Graph2DTask.PlotType.Y_fX) {
                            builder.append(formatValue(p.x, degreesX, 6));
                        } else {
                            // For X_fY the independent variable is y, so the y-axis degree mode
                            // applies.
                            builder.append(formatValue(p.x, degreesY, 6));
                        }
                        lastPoint = p;
                    }
                    rootsColumn.setText(builder);
                }
            } else if (hasIntersections) {
                table.findViewById(R.id.rootsLayout).setVisibility(View.GONE);
            } else {
                rootsColumn.setText("No roots");
            }

            final TextView extremaColumnX = (TextView)table.findViewById(R.id.criticalsXColumn);
            final TextView extremaColumnY = (TextView)table.findViewById(R.id.criticalsYColumn);
            if (extremaSet.size() > 0) {
                if (isParametric) {
                    final StringBuilder criticalsT = new StringBuilder();
                    final StringBuilder criticalsX = new StringBuilder();
                    final StringBuilder criticalsY = new StringBuilder();
                    final StringBuilder criticalsType = new StringBuilder();

                    criticalsT.append("t");
                    criticalsX.append("x");
                    criticalsY.append("y");
                    criticalsType.append("type");

                    final Set<PathPoint> extremaTPoints = pages.extremaBetween(lowerBound, upperBound, 0);
                    // Consecutive points with the same t are listed once. Starting at negative
                    // infinity lets the first point through.
                    double lastX = Double.NEGATIVE_INFINITY;
                    for (final PathPoint p : extremaSet) {
                        final double x = p.x;
                        if (lastX == x) {
                            continue;
                        }
                        if (criticalsT.length() > 0) {
                            criticalsT.append("\n");
                            criticalsX.append("\n");
                            criticalsY.append("\n");
                            criticalsType.append("\n");
                        }
                        criticalsT.append(NumberFormatter.formatSignificant(x, 6));
                        // A point in extremaTPoints has its value in the x column. Otherwise the
                        // value goes in the y column.
                        if (extremaTPoints.contains(p)) {
                            criticalsX.append(formatValue(p.y, degreesX, 6));
                            criticalsY.append("-");
                        } else {
                            criticalsX.append("-");
                            criticalsY.append(formatValue(p.y, degreesY, 6));
                        }
                        // Type names are cut to four characters to fit the column. "Root" stays as
                        // it is.
                        String typeStr = p.type.toString();
                        if (typeStr.length() > 4) {
                            typeStr = typeStr.substring(0, 4);
                        }
                        criticalsType.append(typeStr);
                        lastX = x;
                    }

                    final TextView criticalsTColumnT = (TextView)table.findViewById(R.id.criticalsTTColumn);
                    final TextView criticalsTColumnX = (TextView)table.findViewById(R.id.criticalsTXColumn);
                    final TextView criticalsTColumnY = (TextView)table.findViewById(R.id.criticalsTYColumn);
                    final TextView criticalsTColumnType = (TextView)table.findViewById(R.id.criticalsTTypeColumn);

                    criticalsTColumnT.setText(criticalsT);
                    criticalsTColumnX.setText(criticalsX);
                    criticalsTColumnY.setText(criticalsY);
                    criticalsTColumnType.setText(criticalsType);
                    // Turning off wrapping keeps each type on one line, in step with the rows of
                    // the other columns.
                    criticalsTColumnType.setHorizontallyScrolling(true);

                    table.findViewById(R.id.criticalsLayout).setVisibility(View.GONE);
                    table.findViewById(R.id.criticalsTLayout).setVisibility(View.VISIBLE);
                } else {
                    // For X_fY the columns are headed y then x, since y is the independent
                    // variable.
                    final StringBuilder criticalsX = new StringBuilder();
                    final StringBuilder criticalsY = new StringBuilder();
                    final StringBuilder criticalsType = new StringBuilder();

                    if (task.plotType == Graph2DTask.PlotType.Y_fX) {
                        criticalsX.append("x");
                        criticalsY.append("y");
                    } else if (task.plotType == Graph2DTask.PlotType.R_fA) {
                        criticalsX.append("\u03b8");
                        criticalsY.append("r");
                    } else if (task.plotType == Graph2DTask.PlotType.X_fY) {
                        criticalsX.append("y");
                        criticalsY.append("x");
                    }
                    criticalsType.append("type");

                    // Formatted points already listed, to skip duplicates.
                    final Set<String> uniqueCriticals = new HashSet<String>();
                    for (final PathPoint p : extremaSet) {
                        final double x = p.x;
                        final double y = p.y;
                        final String xStr;
                        final String yStr;
                        if (task.plotType == Graph2DTask.PlotType.R_fA) {
                            xStr = NumberFormatter.formatDegrees(x * 180d / Math.PI, 2) + "/" + NumberFormatter.formatSignificant(x, 6);
                            yStr = formatValue(y, degreesT, 6);
                        } else if (task.plotType == Graph2DTask.PlotType.Y_fX) {
                            xStr = formatValue(x, degreesX, 6);
                            yStr = formatValue(y, degreesY, 6);
                        } else {
                            // For X_fY, x holds the y-axis value and y holds the x-axis value, so
                            // each is formatted with that axis's mode.
                            xStr = formatValue(x, degreesY, 6);
                            yStr = formatValue(y, degreesX, 6);
                        }
                        // The key joins both printed strings. Points that differ only beyond the
                        // printed precision collapse into one row.
                        if (uniqueCriticals.contains(xStr + ":" + yStr)) {
                            continue;
                        }
                        if (criticalsX.length() > 0) {
                            criticalsX.append("\n");
                            criticalsY.append("\n");
                            criticalsType.append("\n");
                        }
                        criticalsX.append(xStr);
                        criticalsY.append(yStr);
                        String typeStr = p.type.toString();
                        if (typeStr.length() > 4) {
                            typeStr = typeStr.substring(0, 4);
                        }
                        criticalsType.append(typeStr);
                        uniqueCriticals.add(xStr + ":" + yStr);
                    }

                    extremaColumnX.setText(criticalsX);
                    extremaColumnY.setText(criticalsY);

                    final TextView criticalsTypeColumn = (TextView)table.findViewById(R.id.criticalsTypeColumn);
                    criticalsTypeColumn.setText(criticalsType);
                    criticalsTypeColumn.setHorizontallyScrolling(true);
                }
            } else if (hasIntersections) {
                table.findViewById(R.id.criticalsLayout).setVisibility(View.GONE);
            } else {
                extremaColumnY.setText("No criticals");
            }

            // Intersections are listed only for non-parametric curves. Parametric curves always
            // have this section hidden.
            if (hasIntersections && !isParametric) {
                final TextView intersectionsColumnX = (TextView)table.findViewById(R.id.intersectionsXColumn);
                final TextView intersectionsColumnY = (TextView)table.findViewById(R.id.intersectionsYColumn);

                final StringBuilder intersectionsX = new StringBuilder();
                final StringBuilder intersectionsY = new StringBuilder();

                if (task.plotType == Graph2DTask.PlotType.Y_fX) {
                    intersectionsX.append("x");
                    intersectionsY.append("y");
                } else if (task.plotType == Graph2DTask.PlotType.R_fA) {
                    intersectionsX.append("\u03b8");
                    intersectionsY.append("r");
                } else if (task.plotType == Graph2DTask.PlotType.X_fY) {
                    intersectionsX.append("y");
                    intersectionsY.append("x");
                }

                // Same consecutive-x skipping as for the parametric critical points.
                double lastX = Double.NEGATIVE_INFINITY;
                for (final PathPoint p : intersectionsSet) {
                    final double x = p.x;
                    if (lastX == x) {
                        continue;
                    }
                    if (intersectionsX.length() > 0) {
                        intersectionsX.append("\n");
                        intersectionsY.append("\n");
                    }
                    if (task.plotType == Graph2DTask.PlotType.R_fA) {
                        intersectionsX.append(NumberFormatter.formatDegrees(x * 180d / Math.PI, 2));
                        intersectionsX.append("/");
                        intersectionsX.append(NumberFormatter.formatSignificant(x, 6));
                        intersectionsY.append(formatValue(p.y, degreesT, 6));
                    } else if (task.plotType == Graph2DTask.PlotType.X_fY) {
                        intersectionsX.append(formatValue(x, degreesY, 6));
                        intersectionsY.append(formatValue(p.y, degreesX, 6));
                    } else {
                        intersectionsX.append(formatValue(x, degreesX, 6));
                        intersectionsY.append(formatValue(p.y, degreesY, 6));
                    }
                    lastX = x;
                }

                intersectionsColumnX.setText(intersectionsX);
                intersectionsColumnY.setText(intersectionsY);
            } else {
                table.findViewById(R.id.intersectionsLayout).setVisibility(View.GONE);
            }

            // Added after the formula image, so each curve's image sits directly above its table.
            infoLayout.addView(table);
        }

        // The dialog is shown once, after all curves are added.
        dialogBuilder.setView(infoView);
        dialogBuilder.create().show();
    }

	/**
	 * Posted so the progress bar can be shown from any thread.
	 */
	protected void showLoading() {
		if (progressBar != null)
			post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
				}
			});
	}

    public void showDomainDialog() {
		Context ctx = getContext();
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.set_domain_menu);
		builder.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View domainLayout = inflater.inflate(R.layout.set_domain, null);
		final CheckBox lockMoveBox = (CheckBox) domainLayout.findViewById(R.id.domainLockMove);
		lockMoveBox.setChecked(settings.isAnimating());
		final CheckBox lockZoomBox = (CheckBox) domainLayout.findViewById(R.id.domainLockZoom);
		lockZoomBox.setChecked(settings.isLocked());

		// Bounds come back as sample indices: [0] min x, [1] max x, [2] min y, [3] max y. Each is
		// divided by scaleFactor below, so scaleFactor must be nonzero here.
		long[] dimensions = computeSampleBounds(0, 0);

		double min, max;
		boolean degreeX, degreeY;
		boolean logarithmicX, logarithmicY;
		boolean readOnlyX;
		boolean readOnlyY;
		double stepInRadiansX = getMajorStepXD();
		double stepInRadiansY = getMajorStepYD();
		if (polarMode) {
			GraphScale xMode = settings.getXMode(polarMode);
			degreeX = xMode.isDegrees();
			logarithmicX = xMode.isLogarithmic();
			readOnlyX = !settings.isXAdjustable(polarMode) || logarithmicX;
			if (degreeX) {
				// Steps are held in radians and shown in degrees, e.g. PI/4 is shown as 45.
				stepInRadiansX *= 180 / Math.PI;
				stepInRadiansY *= 180 / Math.PI;
			}
			// In polar mode both axes follow the x scale and the y maximum cannot be edited
			readOnlyY = true;
			degreeY = degreeX;
			logarithmicY = logarithmicX;
		} else {
			GraphScale xMode = settings.getXMode(polarMode);
			logarithmicX = xMode.isLogarithmic();
			readOnlyX = !settings.isXAdjustable(polarMode) || logarithmicX;
			degreeX = xMode.isDegrees();
			if (degreeX) {
				stepInRadiansX *= 180 / Math.PI;
			}
			GraphScale yMode = settings.getYMode(polarMode);
			logarithmicY = yMode.isLogarithmic();
			readOnlyY = !settings.isYModeAdjustable(polarMode) || logarithmicY;
			degreeY = yMode.isDegrees();
			if (degreeY) {
				stepInRadiansY *= 180 / Math.PI;
			}
		}

		final EditText minXField = (EditText) domainLayout.findViewById(R.id.domainMinX);
		// Linear axes give step * index / scaleFactor, e.g. step 1, index -500, scaleFactor 100
		// gives -5. Logarithmic axes give step ^ (index / scaleFactor), e.g. step 10, index 200
		// gives 100.
		min = logarithmicX ? Math.pow(stepInRadiansX, dimensions[0] / (double) scaleFactor) : stepInRadiansX * dimensions[0]
				/ (double) scaleFactor;
		minXField.setText(NumberFormatter.formatSignificant(Double.valueOf(min), 6));
		if (logarithmicX)
			minXField.setEnabled(false);
		final EditText maxXField = (EditText) domainLayout.findViewById(R.id.domainMaxX);
		max = logarithmicX ? Math.pow(stepInRadiansX, dimensions[1] / (double) scaleFactor) : stepInRadiansX * dimensions[1]
				/ (double) scaleFactor;
		maxXField.setText(NumberFormatter.formatSignificant(Double.valueOf(max), 6));
		if (readOnlyX)
			maxXField.setEnabled(false);
		final EditText minYField = (EditText) domainLayout.findViewById(R.id.domainMinY);
		min = logarithmicY ? Math.pow(stepInRadiansY, dimensions[2] / (double) scaleFactor) : stepInRadiansY * dimensions[2]
				/ (double) scaleFactor;
		minYField.setText(NumberFormatter.formatSignificant(Double.valueOf(min), 6));
		if (logarithmicY)
			minYField.setEnabled(false);
		final EditText maxYField = (EditText) domainLayout.findViewById(R.id.domainMaxY);
		max = logarithmicY ? Math.pow(stepInRadiansY, dimensions[3] / (double) scaleFactor) : stepInRadiansY * dimensions[3]
				/ (double) scaleFactor;
		maxYField.setText(NumberFormatter.formatSignificant(Double.valueOf(max), 6));
		if (readOnlyY)
			maxYField.setEnabled(false);

		builder.setNegativeButton(R.string.cancel_button, null);
		final boolean finalDegreeX = degreeX;
		final boolean finalDegreeY = degreeY;
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = settings.getPreferences().edit();
				boolean wasAnimating = settings.isAnimating();
				boolean animate = lockMoveBox.isChecked();
				if (wasAnimating != animate) {
					settings.setAnimating(animate);
					edit.putBoolean("graphLockMove", animate);
				}
				boolean wasLocked2 = settings.isLocked();
				boolean lock = lockZoomBox.isChecked();
				if (wasLocked2 != lock) {
					settings.setLocked(lock);
					edit.putBoolean("graphLockZoom", lock);
				}
				String minX = minXField.getText().toString();
				// Degree input is turned back into a radian string before it is compared and
				// stored, e.g. 90 becomes "1.5707963267948966".
				if (finalDegreeX)
					minX = Double.toString(parseNumber(minX) * Math.PI / 180);
				// The range is saved only while the move lock box is checked. applyAutoRange below
				// still uses the entered values either way.
				if (animate && !minX.equals(settings.getXLabel())) {
					settings.setXLabel(minX);
					edit.putString("graphMinX", minX);
				}
				String maxX = maxXField.getText().toString();
				if (finalDegreeX)
					maxX = Double.toString(parseNumber(maxX) * Math.PI / 180);
				if (animate && !maxX.equals(settings.getYLabel())) {
					settings.setYLabel(maxX);
					edit.putString("graphMaxX", maxX);
				}
				String minY = minYField.getText().toString();
				if (finalDegreeY)
					minY = Double.toString(parseNumber(minY) * Math.PI / 180);
				if (animate && !minY.equals(settings.getZLabel())) {
					settings.setZLabel(minY);
					edit.putString("graphMinY", minY);
				}
				String maxY = maxYField.getText().toString();
				if (finalDegreeY)
					maxY = Double.toString(parseNumber(maxY) * Math.PI / 180);
				if (animate && !maxY.equals(settings.getTitle())) {
					settings.setTitle(maxY);
					edit.putString("graphMaxY", maxY);
				}
				// apply() writes the preferences asynchronously. The view is updated from the
				// local strings, not from the stored ones.
				edit.apply();

				applyAutoRange(minX, maxX, minY, maxY);
				refreshGraphData(graphModel);
				invalidate();
			}
		});
		builder.setView(domainLayout);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The positive button only exists once the dialog is shown, so this lookup must stay after
		// show().
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		final RangeValidator xPairValidator, yPairValidator;
		// Only editable pairs get a validator. A null validator counts as valid in the listener.
		xPairValidator = readOnlyX ? null : new RangeValidator(minXField, maxXField);
		yPairValidator = readOnlyY ? null : new RangeValidator(minYField, maxYField);
		ValidityListener enableListener = new ValidityListener() {
			@Override
			public void onValidityChanged(boolean newValidity) {
				// Enabling OK needs both pairs valid, while one invalid pair is enough to disable
				// it.
				if (newValidity) {
					if ((xPairValidator == null || xPairValidator.isValid()) && (yPairValidator == null || yPairValidator.isValid()))
						okButton.setEnabled(true);
				} else
					okButton.setEnabled(false);
			}
		};
		if (!readOnlyX)
			xPairValidator.setValidityListener(enableListener);
		if (!readOnlyY)
			yPairValidator.setValidityListener(enableListener);
	}

    protected void resetPan() {
		positionX = 0;
		positionY = 0;
		resetView();

		refreshGraphData(graphModel);
		invalidate();
	}

	
	/**
	 * Each loader is cancelled before the array is cleared so none keeps running. Clearing
	 * currentPlot makes the touch handlers skip intercept scheduling.
	 */
	protected void clearOverlays() {
		for (int i = 0; i < overlays.size(); ++i) {
			overlays.valueAt(i).cancel();
		}
		overlays.clear();
		if (currentPlot != null) {
			currentPlot.cancel();
			currentPlot = null;
		}
	}

    @Override
	public void refresh() {
		++colorIndex;
		clearOverlays();
		errorInfo = null;
		positionX = 0;
		positionY = 0;
		polarMode = false;
		autoScaleDirty = false;
		measurementMode = 0;
		title = null;
		renderer.resetScroll();
		resetView();

		// The control changes are posted so they run on the UI thread after the reset above.
		post(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
				if (errorView != null)
					errorView.setVisibility(View.GONE);
				invalidate();
			}
		});
	}

    @Override
	protected void onDetachedFromWindow() {
		clearOverlays();
		
		// The zoom controls are hidden before detaching so their window does not outlive the view.
		zoomButtons.setVisible(false);

		super.onDetachedFromWindow();
	}

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean adjusting = renderer.isLocked();

		if (adjusting) {
			drawAxes(canvas);
			drawGraph(canvas, graphModel);
		} else {
			drawAxes(canvas);
			drawGraph(canvas, graphModel);
		}
	}

    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The parent must be a ViewGroup that holds the legend view.
		ViewGroup root = (ViewGroup) getParent();
		renderer.attachLegend((LegendView) root.findViewById(R.id.legend));
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

    @Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States of another type go to the superclass unchanged.
		if (!(state instanceof GraphSavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			GraphSavedState savedState = (GraphSavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());

			// Fields are read back from the same slots onSaveInstanceState writes them to. Both
			// methods must change together.
			stepX = savedState.xMin;
			stepY = savedState.xMax;
			positionX = savedState.scaleX;
			positionY = savedState.scaleY;
			collectXIntercepts = savedState.axesVisible;
			collectYIntercepts = savedState.gridVisible;
			autoScaleDirty = savedState.curvesVisible;
			downTime = savedState.startTime;
			baseOffset = savedState.endTime;
			angleHandlePos = savedState.sampleCount;
			dedupeMarkers = savedState.labelsVisible;
			measurementMode = savedState.selectedCurve;
			title = savedState.title;
			zoomX = savedState.strokeWidth;
			zoomY = savedState.textSize;
			renderer.setScrollY(savedState.height);
			// Zoom is reapplied only after both zoom factors are restored.
			applyZoom(zoomX, zoomY);
		}
	}

    @Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		GraphSavedState savedState = new GraphSavedState(superState);

		savedState.xMin = this.stepX;
		savedState.xMax = this.stepY;
		savedState.scaleX = this.positionX;
		savedState.scaleY = this.positionY;
		savedState.axesVisible = this.collectXIntercepts;
		savedState.gridVisible = this.collectYIntercepts;
		savedState.curvesVisible = this.autoScaleDirty;
		savedState.startTime = this.downTime;
		savedState.endTime = this.baseOffset;
		savedState.sampleCount = this.angleHandlePos;
		savedState.labelsVisible = this.dedupeMarkers;
		savedState.selectedCurve = this.measurementMode;
		savedState.title = this.title;
		savedState.strokeWidth = this.zoomX;
		savedState.textSize = this.zoomY;
		savedState.width = renderer.getScrollX();
		savedState.height = renderer.getScrollY();

		return savedState;
	}

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The drawing centre leaves out the bottom strip, e.g. h 800 and bottomLine 100 give
		// centerY 350.
		centerX = w / 2;
		centerY = (h - bottomLine) / 2;
		rangeSet = true;

		// With the move lock on, the saved range is reapplied on every size change. Otherwise the
		// points are only recomputed for the new size.
		if (settings != null && settings.isAnimating()) {
			applyAutoRange(settings.getXLabel(), settings.getYLabel(), settings.getZLabel(), settings.getTitle());
			refreshGraphData(graphModel);
		} else
			updatePoints(graphModel);
	}

    @SuppressLint("ClickableViewAccessibility")
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled;
		final int action = event.getActionMasked();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// Events the gesture detector consumes never reach the velocity tracker or the state
		// machine below.
		if (gestureDetector.onTouchEvent(event)) {
			handled = true;
		} else {
			handled = false;
			if (velocityTracker == null)
				velocityTracker = VelocityTracker.obtain();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				if (!scroller.isFinished())
					scroller.forceFinished(true);

				long zeroX = getZeroX();
				long zeroY = getZeroY();
				if (collectXIntercepts) {
					// e.g. downTime 3, pixelsPerUnitX 40, zeroX 200 puts the marker at 320, so a touch at
					// 325 with a tolerance of 10 grabs it and dragOffsetX becomes 120.
					float iX = downTime * pixelsPerUnitX + zeroX;
					if (Math.abs(iX - x) <= lineTolerance) {
						highlightXMarker = true;
						dragOffsetX = Math.round(iX - zeroX);
						invalidate();
					}
				}
				// A y marker is only grabbed when the x marker was not.
				if (collectYIntercepts && !highlightXMarker) {
					float iY = baseOffset * pixelsPerUnitY + zeroY;
					if (Math.abs(iY - y) <= lineTolerance) {
						highlightYMarker = true;
						dragOffsetY = Math.round(iY - zeroY);
						invalidate();
					}
				}
				if (autoScaleDirty) {
					activePointer = sideOfPoint(x, y);
					if (activePointer != 0) {
						dragOffsetX = Math.round(x - zeroX);
						dragOffsetY = Math.round(y - zeroY);
						invalidate();
					}
				}
				// In polar mode only the angle handle can be grabbed, and the axis checks below
				// are skipped.
				if (polarMode) {
					// Touching the positive x axis grabs the angle handle
					if (Math.abs(zeroY - y) <= lineTolerance && x - zeroX > 0) {
						autoScaleDirty = true;
						angleHandlePos = 0;
						activePointer = 1;
						dragOffsetX = Math.round(x - zeroX);
						dragOffsetY = Math.round(y - zeroY);
						invalidate();
					}
					break;
				}
				// A touch on the vertical axis starts a new x marker at 0.
				if (Math.abs(zeroX - x) <= lineTolerance) {
					collectXIntercepts = true;
					downTime = 0;
					highlightXMarker = true;
					dragOffsetX = 0;
					invalidate();
					break;
				}
				if (!highlightXMarker && Math.abs(zeroY - y) <= lineTolerance) {
					collectYIntercepts = true;
					baseOffset = 0;
					highlightYMarker = true;
					dragOffsetY = 0;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int dX = downX - x;
				int dY = downY - y;
				if (scaling || touched)
					handleDrag(event);
				else {
					if (highlightXMarker) {
						// dX is downX - x, so dragging right lowers dX and raises the value. E.g.
						// dragOffsetX 120 and a 40 px drag right with scale 40 gives 160 / 40 = 4.
						long xi = Math.round((dragOffsetX - dX) / pixelsPerUnitX);
						// Intercepts are rescheduled only when the rounded value changes, not on
						// every move event.
						if (xi != downTime) {
							collectXIntercepts = true;
							downTime = xi;
							if (currentPlot != null) {
								double xd = getInterceptXD();
								currentPlot.scheduleXIntercepts(xd);
							}
							invalidate();
						}
					} else if (highlightYMarker) {
						long yi = Math.round((dragOffsetY - dY) / pixelsPerUnitY);
						if (yi != baseOffset) {
							collectYIntercepts = true;
							baseOffset = yi;
							if (currentPlot != null) {
								double yd = getInterceptYD();
								currentPlot.scheduleYIntercepts(yd);
							}
							invalidate();
						}
					} else if (activePointer != 0) {
						long xi = Math.round((dragOffsetX - dX) / pixelsPerUnitX);
						long yi = Math.round((dragOffsetY - dY) / pixelsPerUnitY);
						// A pointer on side -1 mirrors the vector so the angle is measured from
						// the opposite side.
						if (activePointer == -1) {
							xi = -xi;
							yi = -yi;
						}
						// Screen y grows downward, hence -yi. The angle in degrees is divided by
						// gridCount and rounded, e.g. xi 1, yi -1 gives 45 degrees, and gridCount
						// 15 gives 3.
						int newPos = (int) Math.round((Math.atan2(-yi, xi) / Math.PI * 180) / settings.gridCount);
						if (newPos != angleHandlePos) {
							autoScaleDirty = true;
							angleHandlePos = newPos;
							invalidate();
						}
					} else if (!settings.isAnimating()) {
						// Panning on an axis starts only once that axis moves at least touchSlop
						// pixels. The slop is then taken off so the graph does not jump, e.g. slop
						// 8 and dX 20 leave dX 12 and move downX by 8.
						if (dX != 0 && !flingingX) {
							if (Math.abs(dX) >= touchSlop) {
								flingingX = true;
								float shift = Math.signum(dX) * touchSlop;
								dX = (int) (dX - shift);
								downX = (int) (downX - shift);
							} else
								dX = 0;
						}
						if (dY != 0 && !animating) {
							if (Math.abs(dY) >= touchSlop) {
								animating = true;
								float shift = Math.signum(dY) * touchSlop;
								dY = (int) (dY - shift);
								downY = (int) (downY - shift);
							} else
								dY = 0;
						}
						if ((animating && dY != 0) || (flingingX && dX != 0)) {
							if (dX != 0)
								positionX += dX / pixelsPerUnitX;
							if (dY != 0)
								positionY += dY / pixelsPerUnitY;
							// The applied delta is consumed so the next move event is measured
							// from here.
							downX -= dX;
							downY -= dY;
							updatePoints(graphModel);
							invalidate();
						}
					}
				}
				handled = true;
				break;
			// A second finger ends any marker, handle or pan drag before a pinch can begin.
			case MotionEvent.ACTION_POINTER_DOWN:
				if (highlightXMarker) {
					highlightXMarker = false;
					invalidate();
				}
				if (highlightYMarker) {
					highlightYMarker = false;
					invalidate();
				}
				if (activePointer != 0) {
					activePointer = 0;
					invalidate();
				}
				if (flingingX)
					flingingX = false;
				if (animating)
					animating = false;
				if (!scaling && !touched && enabled && settings.isAdjustable(polarMode)) {
					float x1 = event.getX(0);
					float x2 = event.getX(1);
					float y1 = event.getY(0);
					float y2 = event.getY(1);
					// Both pointers exist at ACTION_POINTER_DOWN. A zero distance would later
					// divide the scale, so no pinch starts.
					pinchDistance = (float) Math.hypot(x2 - x1, y2 - y1);
					if (pinchDistance != 0f) {
						if (!polarMode && settings.isAutoScale()) {
							// The pinch angle decides which axes are scaled
							double slope = Math.atan2(Math.abs(y2 - y1), Math.abs(x2 - x1)) / Math.PI * 180;
							if (slope <= 22.5) {
								scaling = settings.isScalable(false);
								touched = false;
							} else if (slope < 67.5) {
								scaling = settings.isScalable(false);
								touched = settings.isYAdjustable(false);
							} else {
								scaling = false;
								touched = settings.isYAdjustable(false);
							}
						} else {
							scaling = settings.isScalable(polarMode);
							touched = settings.isYAdjustable(polarMode);
						}
						zoomButtons.setVisible(false);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (scaling)
					scaling = false;
				if (touched)
					touched = false;
				if (highlightXMarker) {
					highlightXMarker = false;
					invalidate();
				}
				if (highlightYMarker) {
					highlightYMarker = false;
					invalidate();
				}
				if (activePointer != 0) {
					activePointer = 0;
					invalidate();
				}
				if (event.getPointerCount() == 2) {
					// With two pointers, the one staying down has the other index. The pan origin
					// is moved to it so panning goes on without a jump.
					final int index = (event.getActionIndex() + 1) % 2;
					downX = (int) event.getX(index);
					downY = (int) event.getY(index);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (highlightXMarker) {
					highlightXMarker = false;
					if (currentPlot != null) {
						double xd = getInterceptXD();
						currentPlot.scheduleXIntercepts(xd);
					}
					invalidate();
				}
				if (highlightYMarker) {
					highlightYMarker = false;
					if (currentPlot != null) {
						double yd = getInterceptYD();
						currentPlot.scheduleYIntercepts(yd);
					}
					invalidate();
				}
				if (activePointer != 0) {
					activePointer = 0;
					invalidate();
				}
				if (flingingX || animating) {
					// Velocity is in pixels per second, capped at flingMaxVelocity. A fling starts
					// if either axis exceeds the minimum.
					velocityTracker.computeCurrentVelocity(1000, flingMaxVelocity);
					int initialXVelocity = (int) velocityTracker.getXVelocity();
					int initialYVelocity = (int) velocityTracker.getYVelocity();
					if ((Math.abs(initialYVelocity) > flingMinVelocity) || (Math.abs(initialXVelocity) > flingMinVelocity)) {
						startFling(initialXVelocity, initialYVelocity);
					}
					flingingX = false;
					animating = false;
				}
				if (scaling)
					scaling = false;
				if (touched)
					touched = false;
				// The tracker is released and set to null, so the event is not added to it below.
				// The next gesture obtains a new one.
				velocityTracker.recycle();
				velocityTracker = null;
				break;
			default:
				break;
			}
			if (velocityTracker != null)
				velocityTracker.addMovement(event);
			if (!handled)
				handled = super.onTouchEvent(event);
		}
		return handled;
	}

    public void resetView() {
		long zeroX = getZeroX();
		long zeroY = getZeroY();
		stepX = BigDecimal.ONE;
		stepY = BigDecimal.ONE;
		zoomX = 1;
		zoomY = 1;
		resetScale();
		// The pan position is computed from the origin read before resetScale ran.
		positionX = (centerX - zeroX) / pixelsPerUnitX;
		positionY = (centerY - zeroY) / pixelsPerUnitY;
		// Each zoom button stays enabled while either axis can still zoom that way.
		if (!hasShortStepX() && !hasShortStepY())
			zoomButtons.setZoomInEnabled(false);
		else
			zoomButtons.setZoomInEnabled(true);
		if (!hasSmallStepX() && !hasSmallStepY())
			zoomButtons.setZoomOutEnabled(false);
		else
			zoomButtons.setZoomOutEnabled(true);
	}

    protected void resetScale() {
		initSteps();
		updateScale();
		applyZoom(1, 1);
	}

	/**
	 * Sets the major steps to the defaults of the current axis scales.
	 */
	protected void initSteps() {
		// In polar mode both steps follow the x scale. Degree and radian scales both start at 45,
		// and an unlisted scale leaves the steps unchanged.
		if (polarMode) {
			GraphScale xMode = settings.getXMode(polarMode);
			switch (xMode) {
			case standard:
			case fixed:
				stepX = BigDecimal.ONE;
				stepY = BigDecimal.ONE;
				break;
			case logarithmic:
				stepX = BigDecimal.TEN;
				stepY = BigDecimal.TEN;
				break;
			case degrees:
			case radians:
				stepX = BigDecimal.valueOf(45L);
				stepY = BigDecimal.valueOf(45L);
				break;
			default:
				break;
			}
		} else {
			GraphScale xMode = settings.getXMode(polarMode);
			switch (xMode) {
			case standard:
			case fixed:
				stepX = BigDecimal.ONE;
				break;
			case logarithmic:
				stepX = BigDecimal.TEN;
				break;
			case degrees:
			case radians:
				stepX = BigDecimal.valueOf(45L);
				break;
			default:
				break;
			}
			GraphScale yMode = settings.getYMode(polarMode);
			switch (yMode) {
			case standard:
			case fixed:
				stepY = BigDecimal.ONE;
				break;
			case logarithmic:
				stepY = BigDecimal.TEN;
				break;
			case degrees:
			case radians:
				stepY = BigDecimal.valueOf(45L);
				break;
			default:
				break;
			}
		}
	}

    public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		// Read-only graphs have no background.
		if (graphModel != null)
			graphModel.setBackground(readOnly ? null : background);
	}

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
            switch (settings.getXMode(polarMode)) {
                case standard:
                    cellSizeX = baseDimension;
                    break;
                case logarithmic:
                case fixed:
                    cellSizeX = baseDimension;
                    break;
                case degrees:
                    // Angle modes scale by π/4: a baseDimension of 400 gives about 314.16 per
                    // unit. The switches have no default, so an unlisted mode keeps the previous
                    // scale.
                    cellSizeX = (float)(baseDimension*Math.PI/4);
                    break;
                case radians:
                    cellSizeX = (float)(baseDimension*Math.PI/4);
                    break;
            }

            cellSizeY = cellSizeX;

        } else {
            switch (settings.getXMode(polarMode)) {
                case standard:
                    cellSizeX = baseDimension;
                    break;
                case logarithmic:
                case fixed:
                    cellSizeX = baseDimension;
                    break;
                case degrees:
                    cellSizeX = (float)(baseDimension*Math.PI/4);
                    break;
                case radians:
                    cellSizeX = (float)(baseDimension*Math.PI/4);
                    break;
            }
            switch (settings.getYMode(polarMode)) {
                case standard:
                    cellSizeY = baseDimension;
                    break;
                case logarithmic:
                case fixed:
                    cellSizeY = baseDimension;
                    break;
                case degrees:
                    cellSizeY = (float)(baseDimension*Math.PI/4);
                    break;
                case radians:
                    cellSizeY = (float)(baseDimension*Math.PI/4);
                    break;
            }
        }
    }

    class GraphRenderer implements GraphControls {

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
                setScrollX(graphModel.getSelectedItem(), cx2);
            }
        }

        void attachLegend(LegendView legend) {
            this.legend = legend;
            int visibility = visible ? View.VISIBLE : View.GONE;
            legend.setVisibility(visibility);
            legend.setController(this);
            applyTheme();
        }

        void setScrollX(GraphItemsLayout.Item curve, int scrollX) {
            // The curve receives the offset only when it changed, so repeated equal values cause
            // no legend refresh.
            if (this.scrollX != scrollX) {
                this.scrollX = scrollX;
                curve.setModelIndex(scrollX);

                if (legend != null) {
                    legend.refreshItems();
                    legend.invalidate();
                }
            }
        }

        protected void scrollToSelected(GraphItemsLayout model) {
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

        void animateLegend(GraphItemsLayout model, boolean visible) {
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
        public boolean applyLabel(GraphItemsLayout.Item item, String label) {
            // The "error" label opens an alert with the item's label text instead of selecting the
            // item.
            if ("error".equals(label)) {
                Dialog alert = Services.calcService.buildErrorDialog(getContext(), item.labelText, null);
                Services.calcService.captureScreenshot(null, getRootView());
                alert.show();
            } else {
                int newIndex = item.index;
                if (newIndex != displayMode) {
                    // select new curve
                    displayMode = newIndex;
                    graphModel.setSelectedIndex(displayMode);
                    // "line0" stands for no specific label and is stored as a null title.
                    title = "line0".equals(label) ? null : label;
                    graphModel.setSelectedKey(title);
                    if (graphViewListener != null) {
                        graphViewListener.onItemSelected(displayMode, title);
                    }
                    requestRedraw();
                    // Graph data is reloaded only when selecting this item changed the polar mode.
                    if (updatePolarMode(item)) {
                        refreshGraphData(graphModel);
                    }
                } else {
                    if (label != null && !label.equals(graphModel.getSelectedKey())) {
                        title = "line0".equals(label) ? null : label;
                        graphModel.setSelectedIndex(displayMode);
                        graphModel.setSelectedKey(title);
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
                this.scrollX = this.startX = item.getModelIndex();
                this.startY = getScrollY();
                // Any label interaction cancels the pending unlock, so the labels stay locked.
                messageHandler.removeMessages(1);
            }
            return true;
        }

        @Override
        public boolean applyFlag(GraphItemsLayout.Item item, boolean value) {
            if (item.selected != value) {
                item.selected = value;
                item.model.setFlag(value);
                requestRedraw();
                invalidate();
            }
            return true;
        }

        @Override
        public void applyValue(final GraphItemsLayout.Item item, int value) {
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
            Graph2DLoader l1 = item.hint;
            if (l1 != null) {
                l1.cancel();
                overlays.remove(item.row);
            }
            if (title != null) {
                title = null;
                graphModel.setSelectedKey((String)null);
                graphViewListener.onItemSelected(displayMode, null);
            }
            graphViewListener.onPathSelected(item.model);
        }

        void applyModel(GraphItemsLayout model) {
            needsRedraw = true;
            // A new model takes over the current lock state so its labels match the legend.
            model.setExpanded(isLocked());
            if (legend != null) {
                legend.setModel(model);
            }
        }

        void setLocked(boolean locked) {
            // Only a real change touches the model and legend.
            if (labelsLocked != locked) {
                labelsLocked = locked;
                graphModel.setExpanded(labelsLocked);
                legend.refreshItems();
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
                    if (getScrollY() <= -graphModel.getHeight()) {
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
                legend.refreshItems();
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
                legend.setLightTheme(settings.isLightBackground());
            }
        }

        protected void refreshLegendLater() {
            if (legend != null) {
                // Runs after the current message on the UI thread and uses whichever legend is
                // attached at that time.
                post(new Runnable() {
                    @Override
                    public void run() {
                        legend.refreshItems();
                        legend.invalidate();
                    }
                });
            }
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

        private LegendBuilder(List<GraphItem> inputs, int requestId, int selectedId) {
            this.inputs = inputs;
            this.requestId = requestId;
            this.selectedId = selectedId;
            this.dataSet = new GraphItemsLayout();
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
                    if (tree instanceof MatrixExpression) {
                        Piecewise fun = new Piecewise((MatrixExpression)tree, null);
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
                                args.add(cond.format2(true));
                            }
                            Expression expr = fun.getValue(i);
                            if (expr instanceof EmptyExpression) {
                                values.add("");
                            } else {
                                values.add(expr.format2(true));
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
                task = loader.getFunction();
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
                                cache = calc.parseEquation(expr, backend,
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
                                    child = calc.parseEquation(im.getLine1(),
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
                                    child = calc.parseEquation(item2.getLabel(),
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
                                    start = settings.getRangeMin();
                                }
                                String end = im.getRangeEnd();
                                if (end == null)
                                {
                                    im.setRangeEnd(end = "");
                                }
                                if (TextUtils.isEmpty(end))
                                {
                                    end = settings.getRangeMax();
                                }
                                String step = im.getRangeStep();
                                if (step == null)
                                {
                                    im.setRangeStep(step = "");
                                }
                                if (TextUtils.isEmpty(step))
                                {
                                    step = settings.getRangeStep();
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
                                start = formatRangeValue(settings.labelCount);
                            }
                            String end = im.getRangeEnd();
                            if (end == null)
                            {
                                im.setRangeEnd(end = "");
                            }
                            if (TextUtils.isEmpty(end))
                            {
                                end = formatRangeValue(settings.sampleCount);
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
                        graph.width = R.layout.legend_item_graph2d;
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
                            item.valueCell = calc.parseEquation("",
                                    new CalcContext(), PlotType.Y_fX);
                            item.width = R.layout.legend_item_graph2d;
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
                    dataSet.applyScope(scope);
                    dataSet.layout(viewBuilder, null);
                    dataSet.setSelectedIndex(selectedId);
                    dataSet.setSelectedKey(title);

                    pendingView = new Graph2DIntersector(dataSet,
                            new Graph2DOptions(null, null, null,
                                    DisplayOptions.OutputFormat.NONE),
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
                for (Page2D page : loader.getSource().getTiles())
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
                            item.rowStyle = item.hint.load(range[0], range[1]);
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

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    boolean showPressed;
    boolean wasAnimating;

    /**
     * The checks run in order (X intercepts, Y intercepts, auto-scale), and the first hit returns,
     * so one tap triggers at most one action.
     */
    protected void handleTap(MotionEvent ev) {
      int x = (int)ev.getX();
      int y = (int)ev.getY();
      if (collectXIntercepts) {
        long position = getZeroX();
        // Example: zero X at 200, downTime 3 and pixelsPerUnitX 40 place the intercept line at 320.
        float interceptLocation = position + downTime * pixelsPerUnitX;
        // A tap within lineTolerance of the zero line turns intercept collection off and resets
        // its offset.
        if (Math.abs(position - x) <= lineTolerance) {
          collectXIntercepts = false;
          downTime = 0;
          invalidate();
          return;
        }
        if (Math.abs(interceptLocation - x) <= lineTolerance) {
          dedupeMarkers = !dedupeMarkers;
          // Markers are recomputed only when dedupe is switched on.
          if (dedupeMarkers) updatePoints(graphModel);
          invalidate();
          return;
        }
      }
      if (collectYIntercepts) {
        long position = getZeroY();
        float interceptLocation = position + baseOffset * pixelsPerUnitY;
        if (Math.abs(position - y) <= lineTolerance) {
          collectYIntercepts = false;
          baseOffset = 0;
          invalidate();
          return;
        }
        if (Math.abs(interceptLocation - y) <= lineTolerance) {
          dedupeMarkers = !dedupeMarkers;
          if (dedupeMarkers) updatePoints(graphModel);
          invalidate();
          return;
        }
      }
      if (autoScaleDirty) {
        long position = getZeroX();
        // Only counts when the tap is near the zero Y line and to the right of zero X.
        if (Math.abs(getZeroY() - y) <= lineTolerance && x > position) {
          autoScaleDirty = false;
          angleHandlePos = 0;
          invalidate();
          return;
        }
        if (sideOfPoint(x, y) != 0) {
          dedupeMarkers = !dedupeMarkers;
          if (dedupeMarkers) updatePoints(graphModel);
          invalidate();
          return;
        }
      }
      if (!highlightXMarker
          && !highlightYMarker
          && enabled
          && activePointer == 0
          && settings.isAdjustable(polarMode)
          && !renderer.isLocked()
          && !wasAnimating) {
        // a plain tap triggers no further action
      }
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
      resetView();
      refreshGraphData(graphModel);
      invalidate();
      return true;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
      downX = (int)ev.getX();
      downY = (int)ev.getY();
      showPressed = false;
      if (renderer.isLocked()) {
        // Records that this touch interrupted an animation, so the gesture can tell it apart from
        // a tap on a still graph.
        wasAnimating = true;
        renderer.setLocked(false);
        renderer.requestRedraw();
        // Drops any queued autofit so it cannot fire after the touch has already stopped the
        // animation.
        messageHandler.removeMessages(MESSAGE_AUTOFIT);
        invalidate();
      } else {
        wasAnimating = false;
      }
      return false;
    }

    @Override
    public void onShowPress(MotionEvent ev) {
      showPressed = true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
      handleTap(ev);
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
      // A quick tap can end before the press delay, so the pressed state is set here as well.
      if (!showPressed)
        onShowPress(ev);
      return false;
    }
  }

}
