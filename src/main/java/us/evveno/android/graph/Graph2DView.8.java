package us.evveno.android.graph;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.widget.ZoomButtonsController;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Placeholder;
import us.evveno.android.util.NumberFormatter;
import us.evveno.graph.ArrowType;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Intersection;
import us.evveno.graph.Page2D;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.parser.Parser;

/**
 * Graph 2D view
 */
public class Graph2DView extends GraphView {

    private Paint labelPaint;
    private Paint gridPaint;
    private Paint fillPaint;

    private boolean polarMode;

    private GraphSettings settings2 = new GraphSettings();

    private BigDecimal stepX;
    /**
     * Six significant digits are used for the origin label.
     */
    private MathContext mathContext = new MathContext(6);

    private BigDecimal stepY;

    private int scaleFactor;

    /**
     * User zoom factor for x-axis scale
     */
    private float zoomX = 1.0F;

    /**
     * User zoom factor for y-axis scale
     */
    private float zoomY = 1.0F;

    private ZoomButtonsController zoomButtons;

    private float arrowSize;
    private boolean dedupeMarkers;

    private double positionX;
    private double positionY;

    private long downTime;
    private long baseOffset;

    private float scaleX2;
    private float scaleX3;
    private float scaleY3;

    private GraphData graphModel;
    private boolean collectXIntercepts;
    private boolean collectYIntercepts;

    private int centerY;

    private float pointRadius;

    private int[] colors;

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
        return stepFor(stepX, settings2.getXMode(polarMode));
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
        if (settings2.isScalable(polarMode)) {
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

        if (settings2.isYAdjustable(polarMode)) {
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
        ed.putString("graphLastXScaleType", settings2.getXMode(polarMode).toString());
        ed.putString("graphLastYScaleType", settings2.getYMode(polarMode).toString());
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
        float baseline = (float) (height + baseOffset * scaleY3);
        float d = labelPaint.descent();
        float h = labelPaint.ascent();
        float right = width;
        GraphScale scaleX = settings2.getXMode(polarMode);
        GraphScale scaleY = settings2.getYMode(polarMode);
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

        boolean logX = settings2.isLogarithmicX(polarMode);
        boolean logY = settings2.isLogarithmicY(polarMode);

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
        long x2 = Math.round((center + downTime * scaleX3) * 10);
        if (p.next != null) {
            PathEffect be = dashEffect(curve.lineStyle, 0);
            boolean filled = curve.shadeType != null;
            boolean useWindow = be != null || filled;
            Path windowPath = null;
            Path fillPath = null;
            boolean fillUp = curve.shadeType == ArrowType.Up;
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
            if (p.subPoints != null) {
                subPoints = p.subPoints.iterator();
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
                    subPoints = p.subPoints != null ? p.subPoints.iterator() : null;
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
                            if (!Double.isNaN(point.value)) {
                                markerYValues.put(n, point.value);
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
                                        float x0 = curve.visible ? page.getStart() * scaleX3 + center : fromX;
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
                                float x0 = curve.visible ? curve.head.start * scaleX3 + center : fromX;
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
                        xd = page.getEnd() * scaleX3 + center;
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
                    if (!Double.isNaN(p.value)) {
                        markerYValues.put(n, p.value);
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

    protected void drawRootMarks(Canvas canvas, GraphData.GraphCurve graphData, long center, long height, double yStart) {
        // Root marks are not drawn when the x axis is logarithmic.
        if (settings2.isLogarithmicX(polarMode)) {
            return;
        }
        float viewHeight = getHeight();
        float fontHeight = labelPaint.getFontSpacing();
        GraphScale scaleY = settings2.getYMode(polarMode);
        boolean radiansY = scaleY.isDegrees();
        boolean logY = scaleY.isLogarithmic();
        // Starting one font height below the view lets the first label always draw. Later labels
        // are skipped unless they sit at least a font height above the last one drawn. Dots are
        // drawn for every root inside the view.
        float yPrevious = viewHeight + fontHeight;
        for (Page2D page : graphData.pages) {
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

}
