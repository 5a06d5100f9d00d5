package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import us.evveno.android.util.NumberFormatter;
import us.evveno.graph.Intersection;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;

/**
 * Draws curves, intercept markers and axis labels onto a Canvas, mapping graph values to pixels
 * through the origin (x0L, y0L) and the per-axis scales.
 */
public class Graph2DView extends GraphView {
    private Paint gridPaint;
    private boolean collectXIntercepts;
    private boolean collectYIntercepts;
    private boolean autoScaleDirty;
    private long downTime;
    private int angleHandlePos;
    private boolean dedupeMarkers;
    private float pointRadius;
    private float dashOffset;
    private float arrowSize;
    private boolean polarMode;
    private float scaleX3;
    private int scaleFactor;
    private float scaleX2;
    private BigDecimal stepX;
    private int[] colors;
    private Paint labelPaint;
    private Paint fillPaint;
    private GraphSettings settings2 = new GraphSettings();
    private MathContext mathContext = new MathContext(6);

    protected void drawMarkers(final Canvas canvas, final long x0L, final long y0L, final double scaleX, final double scaleY,
                             final SortedMap<Double, Pair<Integer, Double>> xMarkers, final int seriesCount) {
        // The handle position is in degrees and is converted to radians on the next line.
        final int handlePos = angleHandlePos * settings2.gridCount;
        final double handleRadians = handlePos * Math.PI / 180.0;
        final double handleCos = Math.cos(handleRadians);
        final double handleSin = Math.sin(handleRadians);
        final boolean xDegrees = settings2.getXMode(polarMode).isDegrees();
        final boolean xLogarithmic = settings2.isLogarithmicX(polarMode);
        final boolean yLogarithmic = settings2.isLogarithmicY(polarMode);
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
        final float x = x0L + downTime * scaleX2;
        float yLabel = -labelPaint.ascent();
        final float descent = labelPaint.descent();
        final float yLabel2 = height - descent;
        final float lineHeight = labelPaint.getFontSpacing();
        final GraphScale xMode = settings2.getXMode(polarMode);
        final GraphScale yMode = settings2.getYMode(polarMode);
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
        final boolean xLogarithmic  = settings2.isLogarithmicX(polarMode);
        final boolean yLogarithmic  = settings2.isLogarithmicY(polarMode);

        final PathPoint head2 = xData.head;
        // The cursor x is kept in tenths of a pixel. A point matches only if its screen x rounds
        // to the same tenth, which is within about 0.05 px.
        final long t = Math.round((x0L + downTime * scaleX2) * 10);
        for (PathPoint point = head2; point != null; point = point.next) {
            final double x1 = point.angle;
            final double xTemp = point.radius;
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

    protected void drawCurve(final Canvas canvas, final Rect bounds, final long x0L, final long y0L, final double scaleX, final double scaleY,
                           final SortedMap<Double, Pair<Integer, Double>> markersXName, final int seriesCount, final Path2D path2D, final long expressionHeight) {
        final PathPoint head = path2D.head;
        if (head == null) return;

        final boolean xLogarithmic  = settings2.isLogarithmicX(polarMode);
        final boolean yLogarithmic  = settings2.isLogarithmicY(polarMode);

        final int top    = bounds.top;
        final int bottom = bounds.bottom;
        final int left   = bounds.left;
        final int right  = bounds.right;
        double aX = head.angle;
        double aY = head.radius;
        // radius used in place of an infinite one, large enough to leave the visible area
        final double boundsRadius = (1.4 * Math.max(Math.max(right - x0L, x0L - left), Math.max(y0L - top, bottom - y0L))) / Math.min(scaleX, -scaleY);
        // Angles are counted in tenths of a grid unit. With gridCount 1 this gives 3600 tenths of
        // a degree per turn, and radianTotal = 1800 / PI converts radians to the same unit.
        // Integer division makes a gridCount of 0 throw ArithmeticException.
        final int gridTotal = (360/settings2.gridCount)*10;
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
                    if (!Double.isNaN(head.value)) {
                        markersXName.put(aY, Pair.create(seriesCount, head.value));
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
        Iterator<PathPoint> iterator = head.subPoints == null ? null : head.subPoints.iterator();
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
                if ((node == null) || (node.key > expressionHeight)) break;
                iterator = node.subPoints == null ? null : node.subPoints.iterator();
                point = node;
                subPoint = false;
            }
            final double aX2 = point.angle;
            final double aY2 = point.radius;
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
                        if (!Double.isNaN(point.value)) {
                            intersection = Pair.create(seriesCount, point.value);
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
                    if (point.key > expressionHeight) break;
                    // X marker keys are negated, as drawAxisLabels expects. Y marker keys are not.
                    markersX.put(-point.angle, seriesCount);
                }
            }
        }
        if (collectYIntercepts) {
            Intersection intersections = yData.getIntersection(getInterceptYD());
            if (intersections != null) {
                for (PathPoint point : intersections.points) {
                    if (point.key > expressionHeight) break;
                    markersY.put(point.angle, seriesCount);
                }
            }
        }
        final boolean xLogarithmic  = settings2.isLogarithmicX(polarMode);
        final boolean yLogarithmic  = settings2.isLogarithmicY(polarMode);

        double aX = xPoint.radius;
        double aY = yPoint.radius;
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
                  (xPoint2 != null) && (yPoint2 != null) && (xPoint2.key <= expressionHeight);
                  xPoint2 = xPoint2.next, yPoint2 = yPoint2.next) {
            final double aX2 = xPoint2.radius;
            final double aY2 = yPoint2.radius;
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
}
