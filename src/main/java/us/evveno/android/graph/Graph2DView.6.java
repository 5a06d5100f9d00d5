package us.evveno.android.graph;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import us.evveno.graph.Intersection;
import us.evveno.graph.LineStyle;
import us.evveno.graph.Page2D;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.plot.PlotTask.PlotType;
import us.evveno.graph.PointType;

/**
 * View that draws a graph. Takes model as an input and draws it inside the
 * bounds of the current view.
 */
public class Graph2DView extends GraphView {
    private static final int[] DEGREE_STEPS = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};
    // index of the curve drawn last, on top of the others
    private int displayMode;
    private boolean collectXIntercepts;
    private boolean collectYIntercepts;
    private boolean autoScaleDirty;
    private boolean scaling;
    private float lineWidth;
    private float selectedLineWidth;
    private boolean touched;
    private float pinchDistance;
    private GraphData graphModel;
    private float dashLength;
    private float pointRadius;
    private boolean polarMode;
    private Paint backgroundPaint;
    private int tickCount;
    private float tickSize;
    private int scaleFactor;
    private float scaleX3;
    private float scaleY3;
    private BigDecimal stepX;
    private BigDecimal stepY;
    private int[] colors;
    private Paint labelPaint;
    private Paint fillPaint;
    private GraphSettings settings2 = new GraphSettings();
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;

    private final class HideControlsTask implements Runnable {
        @Override
        public void run() {
            // Either view may be null. The error view stays visible only while errorInfo is set.
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            if (errorView != null)
                errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
            invalidate();
        }
    }

    protected void drawTangents(Canvas canvas, Rect bounds, GraphData.GraphCurve curve, long zeroX, long zeroY, double scaleX, double scaleY) {
        float width = getWidth();
        GraphScale modeX = settings2.getXMode(polarMode);
        GraphScale modeY = settings2.getYMode(polarMode);
        boolean logX = modeX.isLogarithmic();
        boolean logY = modeY.isLogarithmic();
        double startX = (0.0F - zeroX) / scaleX;
        double endX = (width - zeroX) / scaleX;
        for (Page2D page : curve.pages) {
            if (page.active) {
                for (Path2D path : page) {
                    List<PathPoint> points = path.specialPoints;
                    if (points == null || points.size() == 0) continue;
                    // lineHeight holds the paint's descent, which is positive, and lineDescent
                    // holds its ascent, which is negative. So -lineDescent is the text height
                    // above the baseline.
                    float lineHeight = labelPaint.descent();
                    float lineDescent = labelPaint.ascent();
                    if (path.head.link == null) {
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

    protected void drawRootMarksY(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double scaleX) {
        // Root marks sit on the y = 0 axis, which has no position on a logarithmic Y axis. In that
        // case roots are drawn by drawPointsY instead.
        if (!settings2.isLogarithmicY(polarMode)) {
            int width = getWidth();
            GraphScale modeX = settings2.getXMode(polarMode);
            boolean degX = modeX.isDegrees();
            boolean logX = modeX.isLogarithmic();
            float lastPointX = 0;
            for (Page2D page : curve.pages) {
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

    protected void drawPointsY(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double scaleX, double scaleY) {
        int width = getWidth();
        int height = getHeight();
        GraphScale modeX = settings2.getXMode(polarMode);
        GraphScale modeY = settings2.getYMode(polarMode);
        boolean degX = modeX.isDegrees();
        boolean degY = modeY.isDegrees();
        boolean logX = modeX.isLogarithmic();
        boolean logY = modeY.isLogarithmic();
        // The dash phase is tied to zeroY, so vertical dashes line up with the origin whenever the
        // view pans.
        DashPathEffect eff = new DashPathEffect(new float []{ dashLength * 0.5f, dashLength * 0.5f }, -zeroY - dashLength / 2);
        for (Page2D page : curve.pages) {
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

    protected void drawIntersections(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double scaleX, double scaleY, boolean dashedOnly) {
        int width = getWidth();
        int height = getHeight();
        GraphScale modeX = settings2.getXMode(polarMode);
        GraphScale modeY = settings2.getYMode(polarMode);
        boolean degX = modeX.isDegrees();
        boolean degY = modeY.isDegrees();
        boolean logX = modeX.isLogarithmic();
        boolean logY = modeY.isLogarithmic();
    	PathEffect dashEffect = null;
        for (Page2D series : curve.pages) {
        	if(series.intersections == null) continue;
            for (Map.Entry<Integer, Intersection> entry : series.intersections.entrySet()) {
            	Intersection crossing = entry.getValue();
            	if(crossing == null || crossing.hidden) continue;
            	boolean selected = (entry.getKey().equals(curve.selectedId));
            	boolean discontinuous = !crossing.closed;
            	// In dashedOnly mode, only the selected intersection's lines and bands are drawn,
            	// with no points or labels.
            	if(dashedOnly && !selected) continue;
            	// x0 is the left edge of the current shaded band, starting at the page start. Each
            	// boundary right of the screen's left edge closes a band and becomes the next
            	// band's start.
            	float x0 = zeroX + series.getStart() * scaleX3;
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
                	float x2 = zeroX + series.getEnd() * scaleX3;
                	if(crossing.flags.get(points.size()).booleanValue())
                		canvas.drawRect(x0, 0, x2, height, fillPaint);
                }
            }
        }
    	// labelPaint is shared by all drawing, so the dash effect must not leak into later
    	// strokes.
    	labelPaint.setPathEffect(null);
    }

    protected void drawByType(Canvas canvas, GraphData.GraphCurve curve, long zeroX, long zeroY, double scaleX, double scaleY, Rect bounds) {
    	PlotType type = curve.task.plotType;
    	// When hidden is false, only the dashed overlay is drawn, and only for dashed tasks. The
    	// full set of annotations below runs only when hidden is true.
    	if(!curve.hidden){
    		if(!curve.task.dashed) return;
        	if(type == PlotType.Y_fX){
    			drawIntersections(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
        	} else if(type == PlotType.X_fY){
    			drawDiscontinuityCircles(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
    		}
        	return;
    	}
        if (type == PlotType.Y_fX) {
            if (settings2.isShowAxes())
                drawRootMarksY(canvas, curve, zeroX, zeroY, scaleX);
            if (settings2.isShowGrid())
            	drawPointsY(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            if (settings2.isShowTicks())
                drawIntersections(canvas, curve, zeroX, zeroY, scaleX, scaleY, false);
            else if(curve.task.dashed)
                drawIntersections(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
        } else if (type == PlotType.X_fY) {
            if (settings2.isShowAxes())
                drawRootMarks(canvas, curve, zeroX, zeroY, scaleY);
            if (settings2.isShowGrid()){
                drawRootPoints(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            }
            if (settings2.isShowTicks())
            	drawDiscontinuityCircles(canvas, curve, zeroX, zeroY, scaleX, scaleY, false);
            else if(curve.task.dashed)
            	drawDiscontinuityCircles(canvas, curve, zeroX, zeroY, scaleX, scaleY, true);
        } else if (type == PlotType.R_fA) {
        	if(settings2.isShowGrid()){
        		drawRootLabels(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            }
            if (settings2.isShowTicks())
                drawPolarPoints(canvas, curve, zeroX, zeroY, scaleX, scaleY);
        } else if (type == PlotType.X_fT || type == PlotType.Y_fT) {
            if (settings2.isShowAxes()) {
                drawTableRows(canvas, curve, zeroX, zeroY, scaleX, scaleY);
            }
        } else if (type == PlotType.P_xy) {
            drawTangents(canvas, bounds, curve, zeroX, zeroY, scaleX, scaleY);
        }
    }

    protected void drawGraph(Canvas canvas, GraphData model) {
        if (model == null || model.curves.size() == 0)
            return;
        int width = getWidth();
        int height = getHeight();
        long zeroX = getZeroX();
        long zeroY = getZeroY();
        Rect bounds = new Rect(0, 0, width, height);
        double stepX = getMajorStepXD();
        double stepY = getMajorStepYD();
        // Pixels per world unit: scaleX3 pixels per major step divided by the step. For example,
        // 100 px per step of 0.5 with scaleFactor 1 gives 200 px per unit. The Y scale is negated
        // because screen y grows downward.
        double xScale1 = scaleX3 / stepX;
        double xScale = scaleFactor * xScale1;
        double yScale1 = -scaleY3 / stepY;
        double yScale = scaleFactor * yScale1;
        // In logarithmic mode, one major step spans a factor of stepX, so the scale is pixels per
        // natural-log unit. For example, a step of 10 gives scaleX3 / ln 10.
        if (settings2.isLogarithmicX(polarMode))
            xScale = scaleX3 * scaleFactor / Math.log(this.stepX.doubleValue());
        if (settings2.isLogarithmicY(polarMode))
            yScale = -scaleY3 * scaleFactor / Math.log(this.stepY.doubleValue());
        // These maps are filled while the curves draw and read only after every curve is done, so
        // the axis labels and markers for all curves are drawn once, on top.
        TreeMap<Double, Integer> xIntercepts = new TreeMap<Double, Integer>();
        TreeMap<Double, Integer> yIntercepts = new TreeMap<Double, Integer>();
        SparseArray<Double> xLabels = new SparseArray<Double>();
        SparseArray<Double> yLabels = new SparseArray<Double>();
        TreeMap<Double, Pair<Integer, Double>> markers = new TreeMap<Double, Pair<Integer, Double>>();
        labelPaint.setStrokeWidth(lineWidth);
        List<GraphData.GraphCurve> curves = model.curves;
        int count = curves.size();
        // Pass one draws every curve except the selected one, and pass two adds their annotations.
        // The selected curve is drawn last, with a wider stroke and stronger fill, so it stays on
        // top.
        for(int i = 0; i < count; i++){
        	if(i == displayMode) continue;
        	GraphData.GraphCurve curve = curves.get(i);
            if (curve == null || curve.pages == null) continue;
            // The colours cycle by curve index, so colors must not be empty.
            int color = colors[i % colors.length];
            labelPaint.setColor(color);
            fillPaint.setColor(color);
            fillPaint.setAlpha(48);
            drawCurveSeries(canvas, bounds, zeroX, zeroY, xScale, yScale, xIntercepts, yIntercepts, markers, xLabels, yLabels, count, i, curve);
        }
        for(int i = 0; i < curves.size(); i++){
        	GraphData.GraphCurve curve = curves.get(i);
            if (curve == null || curve.pages == null) continue;
            if(i == displayMode) continue;
            int color = colors[i % colors.length];
            labelPaint.setColor(color);
            fillPaint.setColor(color);
            fillPaint.setAlpha(48);
            drawByType(canvas, curve, zeroX, zeroY, xScale, yScale, bounds);
        }
        if(displayMode >= 0 && displayMode < curves.size()){
            GraphData.GraphCurve curve = curves.get(displayMode);
            if (curve != null && curve.pages != null){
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

    protected void handlePinch(MotionEvent event) {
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
        float newScaleX = scaling ? scaleX * ratio : scaleX;
    	float newScaleY = touched ? scaleY * ratio : scaleY;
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
}
