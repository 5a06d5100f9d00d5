package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import us.evveno.graph.Function2D;
import us.evveno.graph.Intersection;
import us.evveno.graph.Page2D;
import us.evveno.graph.Page2DSet;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.graph.ShadeType;

public class Graph2DView extends GraphView {

    private boolean collectXIntercepts;

    private boolean collectYIntercepts;

    private long baseOffset;

    private boolean dedupeMarkers;

    /** Radius of the dots drawn at isolated points */
    protected float pointRadius;

    /** Dash phase used when the previous page ended exactly on a dash boundary */
    private float defaultStep;

    private boolean polarMode;

    private int centerY;

    private float scaleX3;

    private float scaleX2;

    private float scaleY3;

    /** Paint used for curves and points */
    private Paint labelPaint;

    /** Paint used for shaded areas */
    private Paint fillPaint;

    protected GraphSettings settings2 = new GraphSettings();

    /** Hides the progress view, shows the message view if there is a message and redraws. */
    private final class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            if (Graph2DView.this.progressView != null) {
                Graph2DView.this.progressView.setVisibility(View.GONE);
            }
            if (Graph2DView.this.messageView != null) {
                Graph2DView.this.messageView.setVisibility(
                        Graph2DView.this.message != null ? View.VISIBLE : View.GONE);
            }
            Graph2DView.this.invalidate();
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
        boolean logX = settings2.isLogarithmicX(polarMode);
        boolean logY = settings2.isLogarithmicY(polarMode);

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

        double y = point.y;
        double x = point.x;
        // Screen y of the baseOffset line in tenths of a pixel, compared with each point's rounded
        // y to detect y-intercepts. For example, baseOffset 2, scaleY3 -10 and originY 300 give
        // 2800, which matches a point at y 280.04.
        long y0 = Math.round((baseOffset * scaleY3 + originY) * 10); // 1/10 pixel resolution

        if (point.next == null && !Double.isNaN(x)) {
            float startX = (float) ((logX ? Math.log(x) : x) * scaleX + originX);
            float startY = (float) ((logY ? Math.log(y) : y) * scaleY + originY);
            if (startY > drawTop) {
                canvas.drawCircle(startX, startY, pointRadius, labelPaint);
            }
            // Y-intercepts at 1/10 pixel resolution
            if (collectYIntercepts && y0 == Math.round(startY * 10)) {
                if (dedupeMarkers) {
                    if (!Double.isNaN(point.value)) {
                        markerValues.put(index, point.value);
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
        boolean shadeLeft = curve.shadeType == ShadeType.Up;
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
        Iterator<PathPoint> branches = point.branches == null ? null : point.branches.iterator();
        while (true) {
            boolean branch;
            PathPoint point2;
            if (branches != null && branches.hasNext()) {
                point2 = branches.next();
                branch = true;
            } else {
                point = point.next;
                if (point == null) break;
                branches = point.branches == null ? null : point.branches.iterator();
                point2 = point;
                branch = false;
            }
            double y2 = point2.y;
            double x2 = point2.x;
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
                        if (!Double.isNaN(point2.value)) {
                            markerValues.put(index, point2.value);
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
                                        shadeY = (float) (-page.getStart() * scaleY3 + originY);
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
                                shadeY = (float) (-curve.head.start * scaleY3 + originY);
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
                    shadeY = (float) (-page.getEnd() * scaleY3 + originY);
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
        Function2D.PlotType seriesType = item.valueCell.plotType;

        boolean parametric = seriesType == Function2D.PlotType.X_fT ||
                seriesType == Function2D.PlotType.Y_fT;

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
                    // before is used first. Otherwise the previous page's start phase is borrowed.
                    if (phase != null) {
                        curve.startPhase = phase;
                    } else if (page != rowStyles.endPage && page.previous != null &&
                            page.previous.loaded && j < page.previous.paths.size()) {
                        phase = page.previous.paths.get(j).startPhase;
                        if (phase != -1) {
                            // A phase of 0 is replaced by defaultStep because negating it gives
                            // -0, which is not below zero, so endPhase would not be read as a
                            // borrowed phase when the last dash path is drawn.
                            if (phase == 0) phase = defaultStep;
                            // A negative endPhase marks a phase borrowed from the previous page.
                            // drawCurveSegment shifts the last dash path by it and keeps it, since
                            // it only overwrites a non-negative endPhase.
                            curve.endPhase = -phase;
                        }
                    }
                }

                if (page.next != null && page.next.paths != null &&
                        page.next.paths.size() > j) {
                    Path2D nextCurve = page.next.paths.get(j);
                    curve.closed = nextCurve.reversed;
                }

                // Curve index within the series. For example, offset 3, index 2 and j = 1 give 5.
                int index3 = offset + index * j;
                if (seriesType == Function2D.PlotType.Y_fX) {
                    drawCurve(canvas, drawRect, originX, originY, scaleX, scaleY,
                            xIntercepts, yIntercepts, markerValues,
                            index3, curve, page, pathCache);
                    // If nothing was shaded on this page, the last visible curve shades the page's
                    // whole x span as a rectangle.
                    if (curve.visible && pathCache.size() == 0 && j == page.paths.size() - 1) {
                        float left = (float) (originX + (page.getStart() * scaleX2));
                        float right = (float) (page.getEnd() * scaleX2 + originX);
                        canvas.drawRect(left, drawRect.top, right, drawRect.bottom, fillPaint);
                    }
                    drawDiscontinuityCircles(canvas, item, originX, originY, scaleX, scaleY);
                } else if (seriesType == Function2D.PlotType.X_fY) {
                    drawCurveSegment(canvas, drawRect, originX, originY, scaleX, scaleY,
                            xIntercepts, yIntercepts, markerValues1,
                            index3, curve, page, pathCache);
                    if (curve.visible && pathCache.size() == 0 && j == page.paths.size() - 1) {
                        // Screen y grows downward, so the page end gives the upper edge of the
                        // rectangle.
                        float top = (float) (-(page.getStart() * scaleY3) + originY);
                        float bottom = (float) (-(page.getEnd() * scaleY3) + originY);
                        canvas.drawRect(drawRect.left, bottom, drawRect.right, top, fillPaint);
                    }
                    drawDiscontinuityPointsAll(canvas, item, originX, originY, scaleX, scaleY);
                } else if (seriesType == Function2D.PlotType.R_fA) {
                    drawPolarCurve(canvas, drawRect, originX, originY, scaleX, scaleY,
                            intercepts, index3, curve, item.valueCell.range.steps);
                    drawSingularPoints(canvas, item, originX, originY, scaleX, scaleY);
                } else if (seriesType == Function2D.PlotType.P_xy) {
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

}
