package us.evveno.android.graph;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.support.v4.view.ViewCompat;
import android.widget.OverScroller;
import android.widget.ZoomButtonsController;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import us.evveno.android.util.NumberFormatter;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Intersection;
import us.evveno.graph.LineStyle;
import us.evveno.graph.Page2D;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.graph.PointType;
import us.evveno.graph.Variable;

public class Graph2DView extends GraphView {

    private static final int[] ANGLE_STEPS = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};

    private boolean autoScaleDirty;
    private boolean collectXIntercepts;
    private boolean collectYIntercepts;

    private long baseOffset;
    private long downTime;

    private int angleHandlePos;
    private boolean polarMode;
    private double positionX;
    private double positionY;
    private int centerX;
    private int centerY;
    private float scaleX2;
    private float scaleY2;
    private float scaleX3;
    private float scaleY3;
    private float lineTolerance;

    private int scaleFactor;
    private float dashLength;

    private Paint axisPaint2;
    private Paint fillPaint;
    private Paint labelPaint;
    private Paint backgroundPaint;

    private GraphSettings settings2 = new GraphSettings();
    private GraphRenderer renderer;
    private GraphData graphModel;
    private OverScroller scroller;
    private ZoomButtonsController zoomButtons;

    private float zoomX = 1f;
    private float zoomY = 1f;

    private BigDecimal stepX;
    private BigDecimal stepY;

    private float pointRadius;

    // scroll position at the start of a fling
    private double flingStartX;
    private double flingStartY;

    @Override
    public void computeScroll() {
        boolean changed = false;

        if (scroller.computeScrollOffset()) {

            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();

            // The scroller works in pixels, so its offset is divided by the scale to get graph
            // units. With scaleX3 = 50 and currX = 100, the view sits 2 units left of where the
            // fling started.
            positionX = this.flingStartX - currX / scaleX3;
            positionY = this.flingStartY - currY / scaleY3;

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

    /**
     * Hides the progress bar and shows the error view only while errorInfo is set, then redraws.
     */
    private final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            if (progressBar != null) progressBar.setVisibility(GONE);
            if (errorView != null) errorView.setVisibility(errorInfo != null ?
                    VISIBLE : GONE);
            invalidate();
        }
    }

    protected void drawLabeledPoints(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double sX, double sY, boolean selectedOnly) {
        float topOffset;
        int width = getWidth();
        int height = getHeight();

        GraphScale xm = settings2.getXMode(polarMode);
        GraphScale ym = settings2.getYMode(polarMode);
        boolean xDegrees = xm.isDegrees();
        boolean yDegrees = ym.isDegrees();
        boolean logX = xm.isLogarithmic();
        boolean logY = ym.isLogarithmic();
        PathEffect pe = null;

        for (Page2D p : curve.pages) {
            if (p.intersections == null) continue;
            for (Map.Entry<Integer, Intersection> e : p.intersections.entrySet()) {
                Intersection ixp = e.getValue();
                if (ixp == null || ixp.hidden) continue;
                boolean selected = e.getKey().equals(curve.selectedKey);
                if (selectedOnly && !selected) continue;
                // Fill bands run between consecutive intersection y values, starting at the page
                // start. flags.get(j) decides whether the band ending at point j is filled.
                topOffset = zeroY + -p.getStart() * scaleY3;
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
                    float y = -p.getEnd() * scaleY3 + zeroY;
                    if (ixp.flags.get(points.size())) {
                        canvas.drawRect(0, y, width, topOffset, fillPaint);
                    }
                }
            }
        }
        // labelPaint is shared with other drawing, so the dash effect must not outlive this call.
        labelPaint.setPathEffect(null);
    }

    protected void drawPolarPoints(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double sX, double sY) {
        float width = getWidth();

        boolean degrees = settings2.getXMode(polarMode) == GraphScale.degrees;
        boolean logX = settings2.isLogarithmicX(polarMode);
        boolean logY = settings2.isLogarithmicY(polarMode);

        Paint paint = labelPaint;

        // Keys are rounded pixel positions, so points that land on the same pixel are labelled
        // once.
        Set<String> xs = new HashSet<>();

        for (Page2D p : curve.pages) {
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

    protected void drawRootPoints(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double sX, double sY) {
        int width = getWidth();
        float height = getHeight();

        GraphScale xm = settings2.getXMode(polarMode);
        GraphScale ym = settings2.getYMode(polarMode);
        boolean xDegrees = xm.isDegrees();
        boolean yDegrees = ym.isDegrees();
        boolean logX = xm.isLogarithmic();
        boolean logY = ym.isLogarithmic();
        // Equal on and off lengths of half dashLength each. The phase is tied to zeroX, as in
        // drawLabeledPoints.
        PathEffect pe = new DashPathEffect(new float[]{dashLength * .5f, dashLength * .5f}, -zeroX - dashLength / 2);

        for (Page2D p : curve.pages) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    boolean r = p2.kind == PointType.Root;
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
                    if (p2.kind == PointType.DiscontinuityV) {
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
                    if (p2.kind == PointType.DiscontinuityS) {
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

    protected void drawRootLabels(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double sX, double sY) {
        float width = getWidth();

        boolean degrees = settings2.getXMode(polarMode).isDegrees();
        boolean logX = settings2.isLogarithmicX(polarMode);
        boolean logY = settings2.isLogarithmicY(polarMode);

        Set<String> xs = new HashSet<>();

        for (Page2D p : curve.pages) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    boolean r = p2.kind == PointType.Root;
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
                    if (p2.kind == PointType.DiscontinuityV) continue;
                    if (r) continue;
                    if (realY != 0) label = "(" + formatValue(realY, degrees, 5) + ", " + label + ")";

                    if (p2.kind == PointType.DiscontinuityS) {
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

    protected void drawDiscontinuityPointsAll(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double sX, double sY) {
        int width = getWidth();
        float height = getHeight();

        boolean logX = settings2.isLogarithmicX(polarMode);
        boolean logY = settings2.isLogarithmicY(polarMode);

        for (Page2D p : curve.pages) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    if (p2.kind != PointType.DiscontinuityS && p2.kind != PointType.Perpendicular) continue;

                    double realX = p2.x;
                    double realY = p2.y;

                    float x = (float) ((logX ? Math.log(realY) : realY) * sX + zeroX);
                    float y = (float) ((logY ? Math.log(realX) : realX) * sY + zeroY);
                    if (y < 0 || y > height) continue;

                    if (p2.kind == PointType.DiscontinuityS) {
                        canvas.drawCircle(x, y, pointRadius * 1.2f, labelPaint);
                        canvas.drawCircle(x, y, pointRadius * .6f, backgroundPaint);
                    } else {
                        canvas.drawLine(0, y, width, y, labelPaint);
                    }
                }
            }
        }
    }

    protected void drawDiscontinuityCircles(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double sX, double sY) {
        int width = getWidth();
        int height = getHeight();

        boolean logX = settings2.isLogarithmicX(polarMode);
        boolean logY = settings2.isLogarithmicY(polarMode);

        for (Page2D p : curve.pages) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    if (p2.kind != PointType.DiscontinuityS && p2.kind != PointType.Perpendicular) continue;

                    double realX = p2.x;
                    double realY = p2.y;

                    float x = (float) ((logX ? Math.log(realX) : realX) * sX + zeroX);
                    float y = (float) ((logY ? Math.log(realY) : realY) * sY + zeroY);

                    if (x < 0 || x > width) continue;

                    if (p2.kind == PointType.DiscontinuityS) {
                        canvas.drawCircle(x, y, pointRadius * 1.2f, labelPaint);
                        canvas.drawCircle(x, y, pointRadius * .6f, backgroundPaint);
                    } else {
                        canvas.drawLine(x, 0, x, height, labelPaint);
                    }
                }
            }
        }
    }

    protected void drawSingularPoints(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double sX, double sY) {
        float width = getWidth();

        boolean logX = settings2.isLogarithmicX(polarMode);
        boolean logY = settings2.isLogarithmicY(polarMode);

        for (Page2D p : curve.pages) {
            if (!p.active) continue;
            for (Path2D path : p) {
                List<PathPoint> points = path.specialPoints;
                if (points == null) continue;
                for (PathPoint p2 : points) {
                    if (p2.kind != PointType.DiscontinuityS) continue;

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
        double a = angleHandlePos * settings2.gridCount * Math.PI / 180;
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
            if (adjust && newStepY == null && !settings2.getYMode(polarMode).isFixed()) {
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
            if (newStepY == null || adjust && !settings2.getXMode(polarMode).isFixed()) {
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
        int a = angleHandlePos * settings2.gridCount;
        int b = settings2.labelCount * settings2.gridCount;
        int s = settings2.sampleCount * settings2.gridCount;
        // The major step is multiplied by 5, rounded and clamped to 1..5. A step of 0.5 gives
        // round(2.5) = 3.
        settings2.gridCount = (int) Math.round(getMajorStepXD() * 5);
        if (settings2.gridCount == 0) {
            settings2.gridCount = 1;
        } else if (settings2.gridCount > 5) {
            settings2.gridCount = 5;
        }
        angleHandlePos = a / settings2.gridCount;
        settings2.labelCount = b / settings2.gridCount;
        settings2.sampleCount = s / settings2.gridCount;
    }

    protected boolean hasShortStepX() {
        // True for 0.01 (scale 2) and 0.005 (scale 3). False for 0.001 and for any scale above 3.
        return stepX.scale() < 3
                || stepX.scale() == 3 && !stepX.toPlainString().endsWith("1");
    }

    protected boolean updatePolarMode(GraphData.GraphCurve curve) {
        boolean changed;

        // Polar means plotType R_fA. Any switch resets the view. Intercepts are not collected in
        // polar mode, and autoScaleDirty is cleared when leaving it.
        boolean nowPolar = curve.task.plotType == Graph2DTask.PlotType.R_fA;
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
        if (settings2.isLogarithmicX(polarMode)) {
            x = Math.pow(s, (double) downTime / scaleFactor);
        }
        return x;
    }

    protected double getInterceptYD() {
        double s = getMajorStepYD();
        double y = -baseOffset * s / scaleFactor;
        if (settings2.isLogarithmicY(polarMode)) {
            y = Math.pow(s, (double) -baseOffset / scaleFactor);
        }
        return y;
    }

    protected double getMajorStepXD() {
        double sx;
        GraphScale xf = settings2.getXMode(polarMode);
        switch (xf) {
            case fixed:
                sx = nextTickStep(settings2.getStep(polarMode));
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
        GraphScale yf = settings2.getYMode(polarMode);
        switch (yf) {
            case fixed:
                sy = nextTickStep(settings2.getAxisStep(polarMode));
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
        return stepFor(stepY, settings2.getYMode(polarMode));
    }

    protected long getZeroX() {
        // Screen pixel of the graph origin. centerX = 540, positionX = 2 and scaleX3 = 100 give
        // 340.
        return Math.round(centerX - positionX * scaleX3);
    }

    protected long getZeroY() {
        return Math.round(centerY - positionY * scaleY3);
    }

    protected String formatAngleLabel(int i) {
        // Integer division: with gridCount 1, 360 gives "2π" and 90 truncates to "0".
        i = settings2.gridCount * i / 180;
        return i == 0 ? "0" : i == 1 ? "\u03c0" : i == -1 ? "-\u03c0" : i + "\u03c0";
    }

    public GraphSettings getSettings() {
        return settings2;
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

    public void updatePoints(GraphData data) {
        if (data == null) return;

        List<GraphData.GraphCurve> curves = data.curves;

        // One set of sample bounds is shared by all curves. Curves without a loader keep their
        // current pages.
        long[] sb = computeSampleBounds(5, 5);
        int m = curves.size();
        for (int i = 0; i < m; i++) {
            GraphData.GraphCurve curve = curves.get(i);
            Graph2DLoader loader = curve.loader;
            if (loader != null) {
                long[] b = getSampleRange(curve.task, sb);
                curve.pages = loader.load(b[0], b[1]);
            }
        }
    }
}
