/*
 * Draws 3D surface plots on an Android view. Points go from world coordinates to the screen
 * through a camera set by longitude and latitude, an eye point and a focal length. Each frame
 * draws the box edges in five passes by facing, with the selected plot's cached mesh pages drawn
 * between the back passes and the front ones. setFunction copies the expression items and starts a
 * PlotLoadTask in the background; that task builds a new legend model and reuses or creates one
 * MeshLoaderController per item, and its result is applied only if no newer task has started
 * since. Step sizes, zoom factors and centre values are shared state: after changing them, call
 * setZoom, updateCamera and updateRanges before anything is projected, then refreshCurrent or
 * refreshPlots to regenerate pages. Touch input pans the centre, pinches to zoom while switching
 * tick steps, and double-tap resets the view; LegendScroller drives the legend overlay's scrolling
 * and selection.
 */
package us.evveno.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Placeholder;
import us.evveno.core.number.RealNumber;
import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.DrawableNode;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.MathBoxBuilder;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.RowStyle;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.calc.base.R;
import us.evveno.android.math.DrawableStates;
import us.evveno.android.concurrent.BoundedCache;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.NumberFormatter;
import us.evveno.android.util.ScreenUtils;
import us.evveno.graph.Vertex3D;
import us.evveno.graph.MeshData;
import us.evveno.graph.PointFlags;
import us.evveno.mathml.MathMLFormatter;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathParser;

public class Graph3DView extends GraphView {
    /**
     * Message 1 hides the legend overlay. showLegend posts it 4000 ms after the legend slides in,
     * and any touch, selection or readiness callback removes it first, so the overlay collapses
     * only after a quiet period.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (legendScroller.isVisible()) {
                        legendScroller.setOverlayShown(false);
                        legendScroller.invalidateLegend();
                        invalidate();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The edit background's padding with its left and right sides doubled. Each load task hands it
     * to the LayoutContext that lays out the legend formulas.
     */
    private Rect editPadding;
    /**
     * The screen point, in pixels, that flipToScreen adds to every projected coordinate.
     * onSizeChanged sets it to the middle of the width.
     */
    private float centerX;
    /**
     * The vertical screen centre, taken from the height left above the bottom line; setRange moves
     * it when that line moves.
     */
    private float centerY;
    /**
     * World coordinate at the middle of the visible z range. Panning changes it, and updateRanges
     * places minZ and maxZ half a span on either side.
     */
    private float centerZValue;
    private TextPaint legendTextPaint;
    /**
     * Offsets subtracted from the perspective-divided coordinates in projectPoint, before they are
     * scaled to pixels.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Perspective distance used in projectPoint. updateCamera sets it to baseScale times zStep, so
     * with the defaults (20 and 1) it is 20 world units.
     */
    private float focalLength;
    /**
     * Eye position in world coordinates. updateCamera places it on an ellipsoid around the centre
     * values, scaled per axis by the step sizes.
     */
    private float eyeX;
    private float eyeY;
    private float eyeZ;
    private LegendScroller legendScroller;
    private float centerXValue;
    private float centerYValue;
    private float sizeX;
    private float sizeY;
    private float sizeZ;
    /**
     * Camera angles in degrees. Besides setting the eye and rotation, they pick the label sides
     * and the page drawing order.
     */
    private float cameraLong;
    private float cameraLat;
    /**
     * Ordinal of the selected surface type, which says which world axis holds the function value:
     * 0 puts value on z over columns on x and rows on y, 1 puts value on y over columns on z and
     * rows on x, and 2 puts value on x over columns on y and rows on z.
     */
    private int axisMode;
    /**
     * Screen pixels per mesh cell on each axis, from setZoom; multiplying by gridDivisions and
     * dividing by the step gives the projScale fields.
     */
    private float scaleX;
    private float scaleY;
    private float scaleZ;
    /**
     * Multiplier applied to the step sizes to place the eye and set the focal length; initDefaults
     * sets it to 20.
     */
    private float baseScale;
    /**
     * Per-axis zoom multipliers. zoomTo keeps them roughly between 0.75 and 2 by switching tick
     * steps once they leave that band.
     */
    private float zoomX = 1.0f;
    private float zoomY = 1.0f;
    private float zoomZ = 1.0f;
    /**
     * Incremented by each setFunction call. A load task remembers its value and installs its
     * result only while the counter still matches, so older tasks that finish late are dropped.
     */
    private int taskCounter;
    /**
     * Camera rotation angles in radians from updateCamera: phi is a quarter turn plus the
     * latitude, theta is the longitude minus a quarter turn.
     */
    private float phi;
    private float theta;
    private boolean colorize;
    private boolean pinching;
    private boolean readOnly;
    private Drawable editBackground;
    /**
     * Cached trigonometry for projectPoint. cosTheta and sinTheta come from tilt, while cosLong
     * and sinCamLong come from theta.
     */
    private float cosPhi;
    private float cosTheta;
    private float cosLong;
    private float sinPhi;
    private float sinTheta;
    private float tilt;
    private float sinCamLong;
    /**
     * Set by onSizeChanged once the view has a size. Load tasks wait on it in steps of 100 ms,
     * because the visible cell range they need depends on the view size.
     */
    private boolean ready;
    /**
     * Controllers keyed by the item's row id. A finished load task replaces the whole map, and
     * refreshPlots overwrites single entries when it rebuilds controllers.
     */
    private SparseArray<MeshLoaderController> plots = new SparseArray<MeshLoaderController>();
    private GraphItemsLayout model;
    private String xLabel;
    private String yLabel;
    private String zLabel;
    private Paint axisPaint;
    private Paint gridPaint;
    /**
     * Runs the PlotLoadTask instances started by setFunction.
     */
    private BoundedCache taskExecutor;
    /**
     * Page set generated for the selected item over the padded visible cell range; onDraw draws it
     * when it is not null.
     */
    private us.evveno.graph.Page3DSet currentPlot;
    /**
     * Pixel length of one tick step at zoom 1: 40 dp converted with the layout-scaled metrics, for
     * example 80 px at density 2.
     */
    private int defaultSize;
    private float baseSizeX;
    private float baseSizeY;
    private float baseSizeZ;
    /**
     * Last pointer position. ACTION_MOVE takes pan deltas from it and then moves it to the new
     * position.
     */
    private int touchX;
    private int touchY;
    private GestureDetector gestureDetector;
    /**
     * Distance between the two fingers at the previous pinch event; zoomTo divides the new
     * distance by it to get the scale for this step.
     */
    private float pinchDistance;

    private Graph3DSettings settings = new Graph3DSettings();
    private Graph3DSettings.SurfaceStyle surfaceStyle = Graph3DSettings.SurfaceStyle.mesh;
    private int axisColor;
    private int xAxisColor;
    private int yAxisColor;
    private int zAxisColor;
    private int gridColor;
    private int activeLegendColor;
    private int inactiveLegendColor;
    private Paint legendPaint;
    private int curveColor;
    private DisplayMetrics displayMetrics;
    private Drawable warningIcon;
    private Drawable addIcon;
    private float lineWidth;
    private float thickLineWidth;
    private float tickLength;
    private float dotRadius;
    /**
     * Seventeen colours with hues 0, 15, ..., 240 at the palette's saturation and brightness.
     * negativeGradient has the same hues at lowBrightness. Both become horizontal LinearGradients
     * in the mesh drawing code.
     */
    private int[] positiveGradient;
    private float saturation;
    private float brightness;
    private int[] negativeGradient;
    private float lowBrightness;
    private Paint surfacePaint;
    private int primaryColor;
    private int accentColor;
    /**
     * Tick spacing on x. BigDecimal keeps its multiples exact, so tick labels print without float
     * noise and the last-digit checks in halveTick and doubleTick work.
     */
    private BigDecimal xStep;
    private int selectedIndex;
    private String selectedName;
    private BigDecimal yStep;
    private BigDecimal zStep;
    /**
     * Mesh cells per tick step: 5 normally, 10 for the dots style. It sets the mesh step, for
     * example xStep 1 gives cells 0.2 wide.
     */
    private int gridDivisions;
    /**
     * Visible world range on each axis, recomputed by updateRanges as the centre value plus or
     * minus half the span.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    private float minZ;
    private float maxZ;
    /**
     * Text bounds of "-" and "0" in the axis paint. Label placement uses them to estimate label
     * width and height without measuring every string.
     */
    private Rect minLabelBounds;
    private Rect zeroLabelBounds;
    /**
     * Screen pixels per world unit on each axis. drawMesh scales value ranges by projScaleZ so the
     * gradient lines up with the segments.
     */
    private float projScaleX;
    private float projScaleY;
    private float projScaleZ;

    public Graph3DView(Context context) {
        super(context);
        // Each constructor ends in initDefaults, so the paints, steps and camera exist before the
        // first layout.
        initDefaults();
    }

    public Graph3DView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public Graph3DView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults();
    }


    /**
     * Returns the sign of the 2D cross product of p1→p2 and p2→p3: +1 or -1 depending on the turn
     * direction, 0 when collinear. For example (0,0), (1,0), (1,1) gives vectors (1,0) and (0,1)
     * and a cross product of 1, so 1. buildBox uses it to tell which way each projected box face
     * is wound.
     */
    private int orientation(float[] p1, float[] p2, float[] p3) {
        float v1x = p2[0] - p1[0];
        float v1y = p2[1] - p1[1];
        float v2x = p3[0] - p2[0];
        float v2y = p3[1] - p2[1];
        return (int)Math.signum(v1x * v2y - v1y * v2x);
    }

    /**
     * Draws only the box edges whose facing sum in edgeSide equals side (from -2 to 2). onDraw
     * calls it with -2, -1 and 0 before the plot and with 1 and 2 after it. The first loop draws
     * the plain grid edges; the second draws edges 0, 4 and 8, which start at the min corner, as
     * the z, y and x axes with arrowheads, tick dots and number labels.
     */
    private void drawBoxEdges(Canvas canvas, Box3D box, int side) {
        for (int j = 0; j < 12; j++) {
            if (box.edgeSide[j] == side) {
                // Edges 0, 4 and 8 are skipped here because the second loop draws them in axis
                // colours.
                if (j != 0 && j != 4 && j != 8) {
                    if (side == -2) {
                        float dx = box.edgeTo[j][0] - box.edgeFrom[j][0];
                        float dy = box.edgeTo[j][1] - box.edgeFrom[j][1];
                        // Dash period proportional to the edge's screen length. For example a 200
                        // px edge with tickLength 16 px and sizeX 400 gives 8, so 4 px dashes and
                        // 4 px gaps.
                        float length = (float)(Math.sqrt(dx * dx + dy * dy) * tickLength / sizeX);
                        DashPathEffect effect = new DashPathEffect(new float[] {length * 0.5f, length * 0.5f}, 0);
                        gridPaint.setPathEffect(effect);
                    }
                    canvas.drawLine(box.edgeFrom[j][0], box.edgeFrom[j][1], box.edgeTo[j][0], box.edgeTo[j][1], gridPaint);
                }
            }
        }
        // Clears the dash so the grid paint is solid again for later calls.
        gridPaint.setPathEffect(null);

        // Gap between an axis and its labels: a quarter of the axis text size.
        float space = axisPaint.getTextSize() / 4;
        Rect textRect = new Rect();
        for (int j = 0; j < 12; j += 4) {
            if (box.edgeSide[j] == side) {
                double length = Math.hypot(box.edgeTo[j][0] - box.edgeFrom[j][0], box.edgeTo[j][1] - box.edgeFrom[j][1]);
                // Pixels per world unit along this edge. It divides by the x range for every axis;
                // it turns label sizes into world distances for the overlap check.
                double scale = length / (maxX - minX);
                if (box.edgeSide[j] == -2) {
                    float dashLength = (float)(length * tickLength / sizeX);
                    DashPathEffect effect = new DashPathEffect(new float[] {dashLength * 0.5f, dashLength * 0.5f}, 0);
                    axisPaint.setPathEffect(effect);
                }
                if (j == 0) {
                    // The z axis is drawn from the min corner out to zTip beyond the box (dashed
                    // if this is a -2 edge), then the dash is cleared so the two arrowhead strokes
                    // are solid.
                    axisPaint.setColor(zAxisColor);
                    canvas.drawLine(box.edgeFrom[j][0], box.edgeFrom[j][1], box.zTip[0], box.zTip[1], axisPaint);
                    axisPaint.setPathEffect(null);
                    canvas.drawLine(box.zTip[0], box.zTip[1], box.zLeft[0], box.zLeft[1], axisPaint);
                    canvas.drawLine(box.zTip[0], box.zTip[1], box.zRight[0], box.zRight[1], axisPaint);
                    // Screen direction of the edge in degrees plus 90. Text rotated by this runs
                    // across the z axis, and the sign tests below pick which side of it the label
                    // sits on, depending also on whether the camera is above or below the horizon.
                    float angle = (float)(Math.atan2(box.edgeTo[j][1] - box.edgeFrom[j][1], box.edgeTo[j][0] - box.edgeFrom[j][0]) * 180 / Math.PI) + 90;
                    float lx = box.edgeTo[j][0];
                    float ly = box.edgeTo[j][1];
                    // Measures only the first character of the label for its offset.
                    axisPaint.getTextBounds(zLabel, 0, 1, textRect);
                    canvas.save();
                    if (angle >= 180 || angle <= 0) {
                        float tx = cameraLat >= 0 ? -space - textRect.right : space;
                        float ty = -space - axisPaint.descent();
                        canvas.rotate(angle, lx, ly);
                        canvas.translate(tx, ty);
                    } else {
                        float tx = cameraLat >= 0 ? space : -space - textRect.right;
                        float ty = -space - axisPaint.descent();
                        canvas.rotate(angle, lx, ly);
                        canvas.translate(tx, ty);
                    }
                    canvas.drawText(zLabel, lx, ly, axisPaint);
                    canvas.restore();

                    // First tick: the smallest multiple of zStep not below minZ. For example minZ
                    // -2.3 with zStep 0.5 gives -4.6, ceiling -4, so the tick is -2.0, whose scale
                    // of one prints as "-2.0".
                    BigDecimal t = BigDecimal.valueOf(minZ).divide(zStep, 0, RoundingMode.CEILING).multiply(zStep);
                    float last = minZ;
                    // Every tick gets a dot. A label is drawn only past last, which holds the
                    // world position where the previous label ends, so labels never overlap along
                    // the axis.
                    for (; t.floatValue() <= maxZ; t = t.add(zStep)) {
                        float[] xy = projectToScreen(minX, minY, t.floatValue());
                        canvas.drawCircle(xy[0], xy[1], dotRadius, axisPaint);
                        if (t.floatValue() > last) {
                            // zeroLabelBounds.top is negative, so this adds one text height plus
                            // the gap in world units. For example top -20, space 7 and scale 40 px
                            // per unit give t + 0.675.
                            float next = (float)(t.floatValue() - (zeroLabelBounds.top - space) / scale);
                            if (next < maxZ) {
                                last = next;
                                String s = formatNumber(t, 3);
                                canvas.save();
                                if (angle >= 180 || angle <= 0) {
                                    // The label width is estimated as the digit width times the
                                    // string length. The adjustments with the minus width move
                                    // signed labels so their digits line up with the dot.
                                    float tx = cameraLat >= 0 ? (-space - zeroLabelBounds.right * s.length() + (t.floatValue() < 0 ? zeroLabelBounds.right - minLabelBounds.right : 0)) : (space + (t.floatValue() >= 0 ? minLabelBounds.right : 0));
                                    canvas.rotate(angle, xy[0], xy[1]);
                                    canvas.translate(tx, 0);
                                } else {
                                    float tx = cameraLat >= 0 ? space + (t.floatValue() >= 0 ? minLabelBounds.right : 0) : (-space - zeroLabelBounds.right * s.length() + (t.floatValue() < 0 ? zeroLabelBounds.right - minLabelBounds.right : 0));
                                    canvas.rotate(angle, xy[0], xy[1]);
                                    canvas.translate(tx, 0);
                                }
                                canvas.drawText(s, xy[0], xy[1], axisPaint);
                                canvas.restore();
                            }
                        }
                    }
                } else if (j == 4) {
                    axisPaint.setColor(yAxisColor);
                    canvas.drawLine(box.edgeFrom[j][0], box.edgeFrom[j][1], box.yTip[0], box.yTip[1], axisPaint);
                    axisPaint.setPathEffect(null);
                    canvas.drawLine(box.yTip[0], box.yTip[1], box.yLeft[0], box.yLeft[1], axisPaint);
                    canvas.drawLine(box.yTip[0], box.yTip[1], box.yRight[0], box.yRight[1], axisPaint);
                    // For y the text runs along the edge. When the edge points left (|angle| ≥ 90)
                    // the canvas is turned a further 180 degrees so the text stays upright, and
                    // the label offset moves to the other side.
                    float angle = (float)(Math.atan2(box.edgeTo[j][1] - box.edgeFrom[j][1], box.edgeTo[j][0] - box.edgeFrom[j][0]) * 180 / Math.PI);
                    float lx = box.edgeTo[j][0];
                    float ly = box.edgeTo[j][1];
                    axisPaint.getTextBounds(yLabel, 0, 1, textRect);
                    canvas.save();
                    if (angle >= 90 || angle <= -90) {
                        float tx = -space - textRect.right;
                        float ty = cameraLat >= 0 ? (space - textRect.top) : -space - axisPaint.descent();
                        canvas.rotate(180 + angle, lx, ly);
                        canvas.translate(tx, ty);
                    } else {
                        float tx = space;
                        float ty = cameraLat >= 0 ? -space - axisPaint.descent() : space - textRect.top;
                        canvas.rotate(angle, lx, ly);
                        canvas.translate(tx, ty);
                    }
                    canvas.drawText(yLabel, lx, ly, axisPaint);
                    canvas.restore();

                    BigDecimal t = BigDecimal.valueOf(minY).divide(yStep, 0, RoundingMode.CEILING).multiply(yStep);
                    float last = minY;
                    for (; t.floatValue() <= maxY; t = t.add(yStep)) {
                        float[] xy = projectToScreen(minX, t.floatValue(), minZ);
                        canvas.drawCircle(xy[0], xy[1], dotRadius, axisPaint);
                        if (t.floatValue() > last) {
                            String s = formatNumber(t, 3);
                            axisPaint.getTextBounds(s, 0, s.length(), textRect);
                            // World position where this label would end: the measured width plus
                            // the gap divided by pixels per unit. A label whose end passes maxY is
                            // skipped.
                            float next = (float)(t.floatValue() + (textRect.right + space) / scale);
                            if (next < maxY) {
                                last = next;
                                canvas.save();
                                if (angle >= 90 || angle <= -90) {
                                    float tx = -textRect.right;
                                    float ty = cameraLat >= 0 ? (space - textRect.top) : -space - axisPaint.descent();
                                    canvas.rotate(180 + angle, xy[0], xy[1]);
                                    canvas.translate(tx, ty);
                                } else {
                                    // Negative labels are moved left by the minus sign's width so
                                    // the digits start at the dot.
                                    float tx = t.floatValue() < 0 ? -minLabelBounds.right : 0;
                                    float ty = cameraLat >= 0 ? -space - axisPaint.descent() : space - textRect.top;
                                    canvas.rotate(angle, xy[0], xy[1]);
                                    canvas.translate(tx, ty);
                                }
                                canvas.drawText(s, xy[0], xy[1], axisPaint);
                                canvas.restore();
                            }
                        }
                    }
                } else if (j == 8) {
                    // The x axis follows the same pattern as y, with the above and below cases
                    // swapped so labels land on the far side of the box.
                    axisPaint.setColor(xAxisColor);
                    canvas.drawLine(box.edgeFrom[j][0], box.edgeFrom[j][1], box.xTip[0], box.xTip[1], axisPaint);
                    axisPaint.setPathEffect(null);
                    canvas.drawLine(box.xTip[0], box.xTip[1], box.xLeft[0], box.xLeft[1], axisPaint);
                    canvas.drawLine(box.xTip[0], box.xTip[1], box.xRight[0], box.xRight[1], axisPaint);
                    float angle = (float)(Math.atan2(box.edgeTo[j][1] - box.edgeFrom[j][1], box.edgeTo[j][0] - box.edgeFrom[j][0]) * 180 / Math.PI);
                    float lx = box.edgeTo[j][0];
                    float ly = box.edgeTo[j][1];
                    axisPaint.getTextBounds(xLabel, 0, 1, textRect);
                    canvas.save();
                    if (angle >= 90 || angle <= -90) {
                        float tx = -space - textRect.right;
                        float ty = cameraLat >= 0 ? -space - axisPaint.descent() : space - textRect.top;
                        canvas.rotate(180 + angle, lx, ly);
                        canvas.translate(tx, ty);
                    } else {
                        float tx = space;
                        float ty = cameraLat >= 0 ? (space - textRect.top) : (-space - axisPaint.descent());
                        canvas.rotate(angle, lx, ly);
                        canvas.translate(tx, ty);
                    }
                    canvas.drawText(xLabel, lx, ly, axisPaint);
                    canvas.restore();

                    BigDecimal t = BigDecimal.valueOf(minX).divide(xStep, 0, RoundingMode.CEILING).multiply(xStep);
                    float last = minX;
                    for (; t.floatValue() <= maxX; t = t.add(xStep)) {
                        float[] xy = projectToScreen(t.floatValue(), minY, minZ);
                        canvas.drawCircle(xy[0], xy[1], dotRadius, axisPaint);
                        if (t.floatValue() > last) {
                            String s = formatNumber(t, 3);
                            axisPaint.getTextBounds(s, 0, s.length(), textRect);
                            float next = (float)(t.floatValue() + (textRect.right + space) / scale);
                            if (next < maxX) {
                                last = next;
                                canvas.save();
                                if (angle >= 90 || angle <= -90) {
                                    float tx = -textRect.right;
                                    float ty = cameraLat >= 0 ? -space - axisPaint.descent() : space - textRect.top;
                                    canvas.rotate(180 + angle, xy[0], xy[1]);
                                    canvas.translate(tx, ty);
                                } else {
                                    float tx = t.floatValue() < 0 ? -minLabelBounds.right : 0;
                                    float ty = cameraLat >= 0 ? space - textRect.top : -space - axisPaint.descent();
                                    canvas.rotate(angle, xy[0], xy[1]);
                                    canvas.translate(tx, ty);
                                }
                                canvas.drawText(s, xy[0], xy[1], axisPaint);
                                canvas.restore();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every evaluated page of the set that overlaps the visible cell range. First, per axis
     * mode, it derives the world size of a column cell and a row cell, the visible cell index
     * range, and three order flags from the camera angles; these decide the order in which layers,
     * columns and rows are visited, so overlapping parts of the surface are painted in an order
     * that depends on the view direction.
     */
    private void drawCachedPlot(Canvas canvas, us.evveno.graph.Page3DSet set) {
        int i;
        long endRow;
        long startCol;
        long startRow;
        long endCol;
        boolean reverseColumns;
        boolean reverseRows;
        float stepH;
        float stepR;
        switch (axisMode) {
            case 1:
                // World size of one column cell and one row cell; for example zStep 1 over 5
                // divisions gives 0.2.
                stepR = zStep.floatValue() / gridDivisions;
                stepH = xStep.floatValue() / gridDivisions;
                // Index of the first cell inside the range: minZ -2.3 with a 0.2 cell gives
                // ceil(-11.5) = -11. Floor is used for the end so that partial cells are excluded.
                startCol = (long)Math.ceil(minZ / stepR);
                endCol = (long)Math.floor(maxZ / stepR);
                startRow = (long)Math.ceil(minX / stepH);
                endRow = (long)Math.floor(maxX / stepH);
                reverseColumns = cameraLat < 0;
                reverseRows = cameraLong > 90 && cameraLong < 270;
                // When set, the layers of the set (countS) are visited from last to first.
                i = cameraLong > 180 ? 1 : 0;
                break;
            case 2:
                stepR = yStep.floatValue() / gridDivisions;
                stepH = zStep.floatValue() / gridDivisions;
                startCol = (long)Math.ceil(minY / stepR);
                endCol = (long)Math.floor(maxY / stepR);
                startRow = (long)Math.ceil(minZ / stepH);
                endRow = (long)Math.floor(maxZ / stepH);
                reverseColumns = cameraLong > 180;
                reverseRows = cameraLat < 0;
                i = cameraLong > 90 && cameraLong < 270 ? 1 : 0;
                break;
            default:
                stepR = xStep.floatValue() / gridDivisions;
                stepH = yStep.floatValue() / gridDivisions;
                startCol = (long)Math.ceil(minX / stepR);
                endCol = (long)Math.floor(maxX / stepR);
                startRow = (long)Math.ceil(minY / stepH);
                endRow = (long)Math.floor(maxY / stepH);
                reverseColumns = cameraLong > 90 && cameraLong < 270;
                reverseRows = cameraLong > 180;
                i = cameraLat < 0 ? 1 : 0;
                break;
        }

        int len = set.countS;
        for (int n = 0; n < len; n++) {
            for (us.evveno.graph.Page3D page : set.gridView(i != 0 ? len - n - 1 : n, reverseColumns, reverseRows)) {
                if (page != null && page.evaluated) {
                    long c0 = page.getStartX();
                    long r0 = page.getStartY();
                    // Pages that lie wholly before the end, or wholly after the start, of the
                    // visible cells are skipped.
                    if (c0 < endCol && r0 < endRow) {
                        long c1 = page.getEndX();
                        long r1 = page.getEndY();
                        if (c1 > startCol && r1 > startRow) {
                            // Cells to skip at the start of a page that begins before the visible
                            // range. For example page start -15 with startCol -11 skips 4.
                            int fn0 = (int)(c0 >= startCol ? 0 : startCol - c0);
                            int fm0 = (int)(r0 >= startRow ? 0 : startRow - r0);
                            boolean clipColumns = c1 >= endCol;
                            boolean clipRows = r1 >= endRow;
                            // Vertex count after trimming: page cells, minus the part past endCol
                            // when clipped, minus the skipped start, plus one. For example 10
                            // cells with 4 skipped and no end clip gives 7 vertices.
                            int cols = (int)(page.sizeX - (clipColumns ? c1 - endCol : 0) - fn0) + 1;
                            int rows = (int)(page.sizeY - (clipRows ? r1 - endRow : 0) - fm0) + 1;
                            drawPage(canvas, page, stepR, stepH, fn0, fm0, cols, rows, reverseColumns, reverseRows, clipColumns, clipRows);
                        }
                    }
                }
            }
        }

        // The dots style changes the paint colour per point, so it is restored here.
        surfacePaint.setColor(curveColor);
    }

    /**
     * Returns {startCol, endCol, startRow, endRow}: the visible world range in mesh cell indices,
     * widened by the extra counts. For example minX -5 with xStep 1, 5 divisions and 5 extra cells
     * gives round(-25 - 5) = -30. The axis mapping is the same as in drawCachedPlot.
     */
    private long[] computeVisibleRange(int extraCols, int extraRows) {
        long startCol;
        long endCol;
        long startRow;
        long endRow;
        switch (axisMode) {
            case 1:
                startCol = Math.round(minZ / zStep.floatValue() * gridDivisions - extraCols);
                endCol = Math.round(maxZ / zStep.floatValue() * gridDivisions + extraCols);
                startRow = Math.round(minX / xStep.floatValue() * gridDivisions - extraRows);
                endRow = Math.round(maxX / xStep.floatValue() * gridDivisions + extraRows);
                break;
            case 2:
                startCol = Math.round(minY / yStep.floatValue() * gridDivisions - extraCols);
                endCol = Math.round(maxY / yStep.floatValue() * gridDivisions + extraCols);
                startRow = Math.round(minZ / zStep.floatValue() * gridDivisions - extraRows);
                endRow = Math.round(maxZ / zStep.floatValue() * gridDivisions + extraRows);
                break;
            default:
                startCol = Math.round(minX / xStep.floatValue() * gridDivisions - extraCols);
                endCol = Math.round(maxX / xStep.floatValue() * gridDivisions + extraCols);
                startRow = Math.round(minY / yStep.floatValue() * gridDivisions - extraRows);
                endRow = Math.round(maxY / yStep.floatValue() * gridDivisions + extraRows);
                break;
        }
        return new long[] { startCol, endCol, startRow, endRow };
    }

    /**
     * Turns a range bound into inner MathML for the legend. An empty string becomes minus or plus
     * infinity depending on min; text that fails to parse is kept as a Placeholder showing the raw
     * text.
     */
    protected String formatInput(String defaultExpression, boolean min) {
        if (TextUtils.isEmpty(defaultExpression)) {
            return min ? toMathString(RealNumber.NEGATIVE_INFINITY) : toMathString(RealNumber.POSITIVE_INFINITY);
        } else {
            Parser parser = new Parser();
            Node expr;
            try {
                expr = parser.parse(defaultExpression);
            } catch (CalcException | RuntimeException e) {
                expr = new Placeholder(defaultExpression);
            }
            return toMathString(expr);
        }
    }

    /**
     * Formats a tick value. Too many decimals give an exponent form: 0.0001 (unscaled 1, scale 4)
     * becomes "1E-4". Scales down to -2 print plainly, so 1E+2 prints "100". From 1E+3 the
     * exponent form is used again. The result is then localized.
     */
    protected String formatNumber(BigDecimal number, int maxFractionDigits) {
        int scale = number.scale();
        return NumberFormatter.localizeDecimal(scale > maxFractionDigits ? number.unscaledValue() + "E-" + scale
                : scale > -3 ? number.toPlainString() : number.unscaledValue() + "E+" + -scale);
    }

    /**
     * Formats the node as MathML and keeps only what lies between the first '>' and the last seven
     * characters, so the pieces can be spliced into the range markup that the load task builds.
     */
    protected String toMathString(Node expr) {
        MathMLFormatter formatter = new MathMLFormatter(true);
        String s = formatter.format(expr);
        return s.substring(s.indexOf('>') + 1, s.length() - 7);
    }

    /**
     * Next smaller tick step, chosen by the last digit of the unscaled value: 1 or 2 are halved, 5
     * is divided by 2.5, giving the sequence 1, 0.5, 0.2, 0.1. It returns null for any other digit
     * and for fixed, degree or radian scales, and callers treat null as "cannot refine".
     */
    protected BigDecimal halveTick(BigDecimal currentStep, GraphScale scale) {
        BigDecimal newStep = null;
        if (!(scale.isFixed() || scale.isDegrees() || scale.isRadians())) {
            int t = currentStep.unscaledValue().remainder(BigInteger.TEN).intValue();
            if (t == 1 || t == 2) {
                newStep = currentStep.divide(BigDecimal.valueOf(2));
            } else if (t == 5) {
                newStep = currentStep.divide(BigDecimal.valueOf(2.5));
            }
        }
        return newStep;
    }

    /**
     * Packs the task's range strings with the mesh cell sizes (tick step divided by gridDivisions,
     * for example "0.2" for step 1) into loader parameters. Which steps are used follows the axis
     * mode's column and row axes.
     */
    protected us.evveno.graph.GraphParams buildPlotParams(us.evveno.graph.Graph3DTask task) {
        String start0 = task.range0 == null ? null : task.range0.start;
        String start1 = task.range1 == null ? null : task.range1.start;
        String end0 = task.range0 == null ? null : task.range0.end;
        String end1 = task.range1 == null ? null : task.range1.end;
        String stepX;
        String stepY;
        switch (axisMode) {
            case 1:
                stepX = zStep.divide(new BigDecimal(gridDivisions)).toPlainString();
                stepY = xStep.divide(new BigDecimal(gridDivisions)).toPlainString();
                break;
            case 2:
                stepX = yStep.divide(new BigDecimal(gridDivisions)).toPlainString();
                stepY = zStep.divide(new BigDecimal(gridDivisions)).toPlainString();
                break;
            default:
                stepX = xStep.divide(new BigDecimal(gridDivisions)).toPlainString();
                stepY = yStep.divide(new BigDecimal(gridDivisions)).toPlainString();
                break;
        }
        return new us.evveno.graph.GraphParams(start0, start1, end0, end1, stepX, stepY, us.evveno.graph.DisplayOptions.OutputFormat.NONE, true);
    }

    /**
     * Builds the default state. Sizes, camera, zoom and ranges are computed in that order because
     * each reads fields set by the ones before. Before layout the view width is zero, so
     * onSizeChanged recomputes sizes and ranges later.
     */
    protected void initDefaults() {
        Resources res = getResources();
        displayMetrics = new DisplayMetrics();
        displayMetrics.setTo(res.getDisplayMetrics());
        // A copy of the display metrics, rescaled for the layout, so every dp and sp value in this
        // view uses the same density.
        ScreenUtils.scaleDensityForLayout(displayMetrics, res.getConfiguration());

        tickLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, displayMetrics);
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, displayMetrics);
        initColors(res);

        baseScale = 20;
        cameraLong = 0;
        cameraLat = 0;
        eyeX = baseScale;
        eyeY = 0;
        eyeZ = 0;
        focalLength = baseScale;
        xStep = BigDecimal.ONE;
        yStep = BigDecimal.ONE;
        zStep = BigDecimal.ONE;
        zoomX = 1.0f;
        zoomY = 1.0f;
        zoomZ = 1.0f;
        gridDivisions = 5;
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        baseSizeX = defaultSize;
        baseSizeY = defaultSize;
        baseSizeZ = defaultSize;
        updateSizes();
        updateCamera();
        setZoom(zoomX, zoomY, zoomZ);
        updateRanges();

        xLabel = "x";
        yLabel = "y";
        zLabel = "z";
        axisMode = 0;
        Context context = getContext();
        primaryColor = android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary);
        accentColor = android.support.v4.content.ContextCompat.getColor(context, R.color.colorAccent);
        // The focused state takes the accent colour; every other state takes the second colour.
        ColorStateList colorStateList = new ColorStateList(new int[][] { DrawableStates.FOCUSED, DrawableStates.DEFAULT }, new int[] { accentColor, 0xFF808080 });
        editBackground = android.support.v4.graphics.drawable.DrawableCompat.wrap(android.support.v4.content.res.ResourcesCompat.getDrawable(res, R.drawable.abc_edit_text_material, null));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(editBackground, colorStateList);
        editPadding = new Rect();
        editBackground.getPadding(editPadding);
        // The horizontal padding is doubled to leave more room around the legend formulas.
        editPadding.left *= 2;
        editPadding.right *= 2;
        warningIcon = android.support.v4.content.res.ResourcesCompat.getDrawable(res, R.drawable.ic_warning, null);
        addIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(android.support.v4.content.res.ResourcesCompat.getDrawable(res, R.drawable.ic_add_small, null));
        android.support.v4.graphics.drawable.DrawableCompat.setTint(addIcon, accentColor);
        legendScroller = new LegendScroller(getContext());
        taskExecutor = new BoundedCache(20000, true);
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Handles one pinch move. The scale factor is the new distance over the previous one. When
     * growth would push x or y zoom above 2, it tries to halve all tick steps and divides the zoom
     * by the step ratio so the picture keeps its size; if a step cannot be halved, zoom is clamped
     * at 2. Shrinking below 0.75 doubles the steps or clamps in the same way. Example: zoom 1.8
     * times 1.2 gives 2.16; step 1 halves to 0.5 (ratio 2), so zoom becomes 1.08.
     */
    protected void zoomTo(float distance) {
        float scaleFactor = distance / pinchDistance;
        float zx = zoomX * scaleFactor;
        float zy = zoomY * scaleFactor;
        boolean needUpdate = true;
        boolean xFixed = settings.getXMode().isFixed();
        boolean yFixed = settings.getYMode().isFixed();
        // Current step of the axis that drives the ratio: x, or y when x is fixed.
        double xDiff = xFixed ? yStep.doubleValue() : xStep.doubleValue();
        if (scaleFactor > 1) {
            if (zx > 2 || zy > 2) {
                BigDecimal newStepX = halveTick(xStep, settings.getXMode());
                BigDecimal newStepY = halveTick(yStep, settings.getYMode());
                BigDecimal newStepZ = halveTick(zStep, settings.getZMode());
                BigDecimal newStep = xFixed ? newStepY : newStepX;
                float diffRatio = (float)(newStep == null ? 0.0 : xDiff / newStep.doubleValue());
                // Refinement happens only while isXStepWide still allows it and y can follow (or
                // is fixed). applyScaleSteps then adopts the steps and regenerates the plots, so
                // the plain update below is skipped.
                if (isXStepWide() && newStep != null && (yFixed || newStepY != null)) {
                    zx /= diffRatio;
                    scaleFactor /= diffRatio;
                    setZoom(zx, zoomY * scaleFactor, zoomZ * scaleFactor);
                    applyScaleSteps(newStepX, newStepY, newStepZ);
                    needUpdate = false;
                } else if (zx > zy) {
                    scaleFactor = 2 / zoomX;
                    zx = 2;
                } else {
                    scaleFactor = 2 / zoomY;
                    zx = zoomX * scaleFactor;
                }
            }
        } else if (zx < 0.75f || zy < 0.75f) {
            BigDecimal newStepX = doubleTick(xStep, settings.getXMode());
            BigDecimal newStepY = doubleTick(yStep, settings.getYMode());
            BigDecimal newStepZ = doubleTick(zStep, settings.getZMode());
            BigDecimal newStep = xFixed ? newStepY : newStepX;
            // Coarsening stops once isYStepWide is false, that is once xStep reaches 1000.
            if (isYStepWide() && newStep != null && (yFixed || newStepY != null)) {
                float diffRatio = (float)(newStep.doubleValue() / xDiff);
                zx *= diffRatio;
                scaleFactor *= diffRatio;
                setZoom(zx, zoomY * scaleFactor, zoomZ * scaleFactor);
                updateSteps(newStepX, newStepY, newStepZ);
                needUpdate = false;
            } else if (zx < zy) {
                zx = 0.75f;
                scaleFactor = 0.75f / zoomX;
            } else {
                scaleFactor = 0.75f / zoomY;
                zx = zoomX * scaleFactor;
            }
        }
        // Stored so the next move event measures relative to this one.
        pinchDistance = distance;
        if (needUpdate) {
            setZoom(zx, zoomY * scaleFactor, scaleFactor * zoomZ);
            refreshCurrent(model);
            invalidate();
        }
    }

    /**
     * Derives pixels per cell from the base size and the zoom; a disabled axis ignores its zoom
     * factor, but the factor is still stored. For example a base of 80 px with 5 divisions at zoom
     * 1 gives 16 px per cell and, with step 1, a projScale of 80 px per unit. The projScale fields
     * are refreshed here because they depend on the scale.
     */
    protected void setZoom(float x, float y, float z) {
        if (settings.isXAxisEnabled()) {
            scaleX = baseSizeX / gridDivisions * x;
        } else {
            scaleX = baseSizeX / gridDivisions;
        }
        if (settings.isYAxisEnabled()) {
            scaleY = baseSizeY / gridDivisions * y;
        } else {
            scaleY = baseSizeY / gridDivisions;
        }
        if (settings.isZAxisEnabled()) {
            scaleZ = baseSizeZ / gridDivisions * z;
        } else {
            scaleZ = baseSizeZ / gridDivisions;
        }
        zoomX = x;
        zoomY = y;
        zoomZ = z;
        projScaleX = scaleX * gridDivisions / xStep.floatValue();
        projScaleY = scaleY * gridDivisions / yStep.floatValue();
        projScaleZ = scaleZ * gridDivisions / zStep.floatValue();
    }

    /**
     * Perspective projection. The point is moved so the eye is the origin and rotated by the
     * camera angles; the horizontal and vertical components are then multiplied by focalLength
     * over depth and by the pixel scales. results[2] holds the depth. A depth of zero gives
     * infinite or NaN coordinates, since float division does not throw.
     */
    protected void projectPoint(float x0, float y0, float z0, float[] results) {
        x0 -= eyeX;
        y0 -= eyeY;
        z0 -= eyeZ;
        float sx = sinCamLong * x0;
        float sy = sinCamLong * y0;
        float cz = cosTheta * z0;
        float cx = x0 * cosLong;
        float cy = y0 * cosLong;
        float forward = cz + sinTheta * (sy + cx);
        float horizontal = (cx + sy) * cosTheta - z0 * sinTheta;
        float vertical = sinPhi * forward + cosPhi * (cy - sx);
        float depth = cosPhi * forward - (cy - sx) * sinPhi;
        results[0] = (horizontal * (focalLength / depth) - offsetX) * projScaleX;
        results[1] = (vertical * (focalLength / depth) - offsetY) * projScaleY;
        results[2] = depth;
    }

    /**
     * Locked on the view like the loader's result handling, so the selection and the model are not
     * changed while a load result is being installed.
     */
    @Override
    public void setLabel(int index, String label) {
        synchronized (this) {
            selectedIndex = index;
            selectedName = label;
            model.setSelectedKey(selectedName);
            legendScroller.invalidateLegend();
            legendScroller.updateLegendScroll(model);
            invalidate();
        }
    }

    /**
     * Copies the preferences into the settings. The light-background choice is kept in the
     * settings' legend flag, and only when that flag changes are the background, palette and
     * legend colours rebuilt. An unknown style name leaves the current style in place. The dots
     * style doubles gridDivisions to 10, so setZoom is run again because the pixel scales depend
     * on it.
     */
    @Override
    public void loadPreferences(SharedPreferences prefs) {
        settings.setShowAxes(prefs.getBoolean("showRoots", true));
        settings.setShowGrid(prefs.getBoolean("showCriticals", true));
        settings.setShowTicks(prefs.getBoolean("showIntersections", false));
        boolean lightTheme = prefs.getBoolean("graphLightBackground", false);
        if (lightTheme != settings.isShowLegend()) {
            settings.setShowLegend(lightTheme);
            setBackgroundResource(lightTheme ? R.color.backgroundLight : R.color.background);
            initColors(getResources());
            legendScroller.applyColors();
        }

        try {
            surfaceStyle = Graph3DSettings.SurfaceStyle.valueOf(prefs.getString("graph3DStyle", Graph3DSettings.SurfaceStyle.mesh.name()));
        } catch (IllegalArgumentException e) {
            // ignored
        }
        // Read after initColors, which forces colorize on, so the preference decides the final
        // value.
        colorize = prefs.getBoolean("graph3DColorize", true);

        if (surfaceStyle == Graph3DSettings.SurfaceStyle.dots) {
            gridDivisions = 10;
        } else {
            gridDivisions = 5;
        }
        setZoom(zoomX, zoomY, zoomZ);
        if (settings.consumeModified()) {
        }
    }

    /**
     * Chooses one of two palettes by the settings' legend flag and recreates every paint. Because
     * the paints are new objects, any shader, dash or colour set on the old ones is lost. The
     * label bounds are measured again here because the axis text size is set here.
     */
    public void initColors(Resources res) {
        int textColor = 0xFFC0C0C0;
        if (settings.isShowLegend()) {
            textColor = 0xFF404040;
            axisColor = 0xFF989898;
            zAxisColor = 0xFFA07070;
            yAxisColor = 0xFF70A070;
            xAxisColor = 0xFF7070A0;
            gridColor = 0xFFA0A0A0;
            activeLegendColor = 0xE4E8E8EC;
            inactiveLegendColor = 0x60FBFBF9;
            curveColor = 0xFF202020;
            saturation = 0.95f;
            brightness = 0.35f;
            lowBrightness = 0.15f;
            lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics);
            thickLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, displayMetrics);
        } else {
            axisColor = 0xFF989898;
            zAxisColor = 0xFFB84848;
            yAxisColor = 0xFF409C40;
            xAxisColor = 0xFF5050C0;
            gridColor = 0xFF505050;
            activeLegendColor = 0xB8181820;
            inactiveLegendColor = 0x60000000;
            curveColor = 0xFFE8E8E8;
            saturation = 0.95f;
            brightness = 0.8f;
            lowBrightness = 0.4f;
            lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.2f, displayMetrics);
            thickLineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics);
        }
        float[] hsv = new float[] {0, saturation, brightness};
        positiveGradient = new int[17];
        for (int i = 0; i < positiveGradient.length; i++) {
            hsv[0] = i * 15;
            positiveGradient[i] = Color.HSVToColor(0xFF, hsv);
        }
        hsv[2] = lowBrightness;
        negativeGradient = new int[17];
        for (int i = 0; i < negativeGradient.length; i++) {
            hsv[0] = i * 15;
            negativeGradient[i] = Color.HSVToColor(0xFF, hsv);
        }
        // Colouring is forced on whenever the palette changes; loadPreferences reads the stored
        // choice afterwards.
        colorize = true;

        axisPaint = new Paint();
        axisPaint.setColor(axisColor);
        axisPaint.setStrokeWidth(lineWidth * 1.5f);
        axisPaint.setAntiAlias(true);
        axisPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, displayMetrics));
        minLabelBounds = new Rect();
        axisPaint.getTextBounds("-", 0, 1, minLabelBounds);
        zeroLabelBounds = new Rect();
        axisPaint.getTextBounds("0", 0, 1, zeroLabelBounds);

        legendTextPaint = new TextPaint();
        legendTextPaint.setColor(textColor);
        legendTextPaint.setStrokeWidth(lineWidth);
        legendTextPaint.setAntiAlias(true);
        legendTextPaint.setTextSize(res.getDimension(R.dimen.legend_text_size));

        gridPaint = new Paint();
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics));

        surfacePaint = new Paint();
        surfacePaint.setColor(curveColor);
        surfacePaint.setStrokeWidth(lineWidth);
        surfacePaint.setAntiAlias(true);
        surfacePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, displayMetrics));

        legendPaint = new Paint();
        legendPaint.setColor(textColor);
        legendPaint.setStrokeWidth(lineWidth);
        legendPaint.setAntiAlias(true);
        legendPaint.setTextSize(res.getDimension(R.dimen.legend_text_size) * 0.7f);
    }

    /**
     * Filled style. For each pair of adjacent rows it builds a triangle strip with two vertices
     * per column (one from each row) and draws them with per-vertex colours. With colouring on,
     * the hue runs over 0..240 along the value range: for example range -1..1 and value 0 give hue
     * 120. startRow moves down one row per strip.
     */
    protected void drawSurfaceStrip(Canvas canvas, us.evveno.graph.Page3D page, float stepR, float stepH, int startCol, int startRow, int columns, int rows) {
        float[] hsv = new float[] {0, saturation, brightness};
        float rangeMin = axisMode == 1 ? minY : axisMode == 2 ? minX : minZ;
        float rangeMax = axisMode == 1 ? maxY : axisMode == 2 ? maxX : maxZ;
        for (int m = 1; m < rows; m++) {
            // Room for two vertices with two floats each per page column. The colour array has the
            // same length, more than the vertices use.
            float[] verts = new float[2 * (page.sizeX + 1) * 2];
            int[] colors = new int[2 * (page.sizeX + 1) * 2];
            int vi = 0;
            for (int n = 0; n < columns; n++) {
                Vertex3D pt1 = page.pointAt(startCol + n, startRow);
                Vertex3D pt2 = page.pointAt(startCol + n, startRow + 1);
                float z = (float)pt1.value;
                float[] p = projectVertex(pt1, stepR, stepH);
                if (colorize) {
                    hsv[0] = (z - rangeMin) * 240 / (rangeMax - rangeMin);
                    colors[vi] = Color.HSVToColor(0xFF, hsv);
                } else {
                    colors[vi] = curveColor;
                }
                verts[vi * 2] = p[0];
                verts[vi * 2 + 1] = p[1];
                vi += 1;

                z = (float)pt2.value;
                p = projectVertex(pt2, stepR, stepH);
                if (colorize) {
                    hsv[0] = (z - rangeMin) * 240 / (rangeMax - rangeMin);
                    colors[vi] = Color.HSVToColor(0xFF, hsv);
                } else {
                    colors[vi] = curveColor;
                }
                verts[vi * 2] = p[0];
                verts[vi * 2 + 1] = p[1];
                vi += 1;
            }
            // The count passed is the number of floats, two per vertex.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, vi * 2, verts, 0, null, 0, colors, 0, null, 0, 0, surfacePaint);
            startRow++;
        }
    }

    /**
     * Maps a grid vertex (column index x, row index y, value) to world coordinates for the current
     * axis mode and projects it to screen pixels.
     */
    private float[] projectVertex(Vertex3D p0, float stepR, float stepH) {
        switch (axisMode) {
            case 1:
                return projectToScreen(p0.y * stepH, (float)p0.value, p0.x * stepR);
            case 2:
                return projectToScreen((float)p0.value, p0.x * stepR, p0.y * stepH);
            default:
                return projectToScreen(p0.x * stepR, p0.y * stepH, (float)p0.value);
        }
    }

    /**
     * Draws the visible window of one page in the current style. The page's clipped lines are
     * rebuilt whenever the value-axis range differs from the one they were built for; for mesh
     * style every stored point is then projected again with the current camera before the lines
     * are drawn.
     */
    protected void drawPage(Canvas canvas, us.evveno.graph.Page3D page, float stepR, float stepH, int startCol, int startRow,
                            int columns, int rows, boolean reverseColumns, boolean reverseRows, boolean clipColumns,
                            boolean clipRows) {
        System.nanoTime();
        // Flat screen-coordinate buffers for fillVertices, one slot per visible vertex, stored row
        // by row.
        float[] xs = new float[columns * rows];
        float[] ys = new float[columns * rows];
        float[] zs = new float[columns * rows];
        float[] ds = new float[columns * rows];
        float rangeMin;
        float rangeMax;
        switch (axisMode) {
            case 1:
                rangeMin = minY;
                rangeMax = maxY;
                break;
            case 2:
                rangeMin = minX;
                rangeMax = maxX;
                break;
            default:
                rangeMin = minZ;
                rangeMax = maxZ;
                break;
        }

        // The page caches the value bounds its lines were built for, so a pan or zoom along the
        // value axis triggers a rebuild here.
        if (page.lowerBound != rangeMin || page.upperBound != rangeMax) {
            page.buildLines(rangeMin, rangeMax, stepR, stepH);
        }
        switch (surfaceStyle) {
            case dots:
                fillVertices(page.windowIterator(startCol, startRow, columns, rows), stepR, stepH, columns, rows, reverseColumns, reverseRows, xs, ys, zs, ds);
                drawDotPoints(canvas, page, columns, rows, reverseColumns, reverseRows, clipColumns, clipRows, xs, ys, zs, rangeMin, rangeMax);
                break;
            case mesh:
                if (Boolean.FALSE) {
                    fillVertices(page.windowIterator(startCol, startRow, columns, rows), stepR, stepH, columns, rows, reverseColumns, reverseRows, xs, ys, zs, ds);
                    drawMeshLines(canvas, page, columns, rows, reverseColumns, reverseRows, clipColumns, clipRows, xs, ys, zs, ds, rangeMin, rangeMax);
                    break;
                }
                updatePageVertices(page);
                drawMesh(canvas, page, startCol, startRow, columns, rows, reverseColumns, reverseRows, clipColumns, clipRows, rangeMin, rangeMax);
                break;
            case surface:
                drawSurfaceStrip(canvas, page, stepR, stepH, startCol, startRow, columns, rows);
                break;
            default:
                break;
        }
    }

    /**
     * Mesh style from the page's prebuilt lines. Entries 0..sizeX of page.lines hold the lines of
     * constant column and the entries after them the lines of constant row; row lines are drawn
     * first, then column lines, each in the order given by the reverse flags. Each segment is
     * clipped to the value range, and when colouring is on it takes the dark gradient with a thick
     * stroke if the start point's shade is positive (negated for flipped pages), otherwise the
     * bright gradient with a thin stroke.
     */
    protected void drawMesh(Canvas canvas, us.evveno.graph.Page3D page, int startCol, int startRow, int columns,
                            int rows, boolean reverseColumns, boolean reverseRows, boolean clipColumns, boolean clipRows,
                            float minZ, float maxZ) {
        Shader darkShader;
        Shader brightShader;
        if (colorize) {
            // Horizontal gradients spanning the value range in pixels. Each segment gets a local
            // matrix that maps this axis onto the segment, so colour follows the value along the
            // line.
            brightShader = new LinearGradient(projScaleZ * minZ, 0, projScaleZ * maxZ, 0, positiveGradient, null, Shader.TileMode.CLAMP);
            darkShader = new LinearGradient(projScaleZ * minZ, 0, projScaleZ * maxZ, 0, negativeGradient, null, Shader.TileMode.CLAMP);
            surfacePaint.setShader(brightShader);
        } else {
            darkShader = null;
            brightShader = null;
        }
        Matrix matrix = new Matrix();
        float[] poly0 = new float[4];
        float[] zPoly0 = new float[] {0, -10, 0, 10};
        // Row lines come after the sizeX + 1 column lines in page.lines. In reverse the walk
        // starts at the last visible row, one further in when rows are not clipped.
        int r0 = page.sizeX + startRow + 1;
        if (reverseRows) {
            r0 += rows - 1;
            if (!clipRows) {
                r0--;
            }
        }
        boolean flipped = page.flipped;
        MeshData[] mesh = page.lines;
        // Without row clipping the loop starts at 1, so one line fewer is drawn.
        for (int m = clipRows ? 0 : 1; m < rows; m++) {
            MeshData row = mesh[r0];
            // pointIndex turns the first and last visible grid positions into indices in the
            // line's point list, which can hold extra points between grid nodes; every segment
            // between those indices is drawn.
            int c0 = row.pointIndex[startCol];
            int c1 = row.pointIndex[startCol + columns - 1];
            int len = c1 - c0;
            int col = reverseColumns ? c1 : c0;
            PointFlags last = row.points[col];
            for (int i = 0; i < len; i++) {
                col += reverseColumns ? -1 : 1;
                PointFlags point = row.points[col];
                float x0 = last.x;
                float y0 = last.y;
                float z0 = last.z;
                float d0 = last.shade;
                float g0 = flipped ? -d0 : d0;
                float x1 = point.x;
                float y1 = point.y;
                float z1 = point.z;
                if (colorize) {
                    poly0[0] = x0;
                    poly0[1] = y0;
                    poly0[2] = x1;
                    poly0[3] = y1;
                    zPoly0[0] = projScaleZ * z0;
                    zPoly0[2] = projScaleZ * z1;
                    matrix.reset();
                    // With two point pairs, setPolyToPoly maps the gradient points (projScaleZ·z0,
                    // -10) and (projScaleZ·z1, 10) onto the segment's ends, so the gradient colour
                    // at each end matches its value.
                    matrix.setPolyToPoly(zPoly0, 0, poly0, 0, 2);
                    if (g0 > 0) {
                        darkShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(darkShader);
                        surfacePaint.setStrokeWidth(thickLineWidth);
                    } else {
                        brightShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(brightShader);
                        surfacePaint.setStrokeWidth(lineWidth);
                    }
                }
                // The labelled block lets a fully out-of-range segment skip drawing while still
                // moving last to the current point.
                segment:
                {
                    if (z0 < minZ) {
                        if (z1 <= minZ) {
                            break segment;
                        }
                        // Endpoint below the range: move it along the screen segment to where the
                        // value equals minZ. For example z0 -2, z1 2 and minZ -1 give power 0.75,
                        // so the new start is three quarters of the way back from the far end.
                        float power = (z1 - minZ) / (z1 - z0);
                        x0 = x1 - (x1 - x0) * power;
                        y0 = y1 - power * (y1 - y0);
                        z0 = minZ;
                    } else if (z0 > maxZ) {
                        if (z1 >= maxZ) {
                            break segment;
                        }
                        float power = (z1 - maxZ) / (z1 - z0);
                        x0 = x1 - (x1 - x0) * power;
                        y0 = y1 - power * (y1 - y0);
                        z0 = maxZ;
                    }
                    if (z1 < minZ) {
                        float power = (z0 - minZ) / (z0 - z1);
                        x1 = x0 - (x0 - x1) * power;
                        y1 = y0 - power * (y0 - y1);
                    } else if (z1 > maxZ) {
                        float power = (z0 - maxZ) / (z0 - z1);
                        x1 = x0 - (x0 - x1) * power;
                        y1 = y0 - power * (y0 - y1);
                    }
                    canvas.drawLine(x0, y0, x1, y1, surfacePaint);
                }
                last = point;
            }
            r0 = reverseRows ? (r0 - 1) : (r0 + 1);
        }
        // Column lines are walked in reverse from the last visible column in the same way as rows,
        // with the same clipping adjustment.
        if (reverseColumns) {
            startCol += columns - 1;
            if (!clipColumns) {
                startCol--;
            }
        }
        for (int n = clipColumns ? 0 : 1; n < columns; n++) {
            MeshData line = mesh[startCol];
            int m0 = line.pointIndex[startRow];
            int m1 = line.pointIndex[startRow + rows - 1];
            int len = m1 - m0;
            int index = reverseRows ? m1 : m0;
            PointFlags last = line.points[index];
            for (int i = 0; i < len; i++) {
                index += reverseRows ? -1 : 1;
                PointFlags point = line.points[index];
                float x0 = last.x;
                float y0 = last.y;
                float z0 = last.z;
                float d0 = last.shade;
                float g0 = flipped ? -d0 : d0;
                float x1 = point.x;
                float y1 = point.y;
                float z1 = point.z;
                if (colorize) {
                    poly0[0] = x0;
                    poly0[1] = y0;
                    poly0[2] = x1;
                    poly0[3] = y1;
                    zPoly0[0] = projScaleZ * z0;
                    zPoly0[2] = projScaleZ * z1;
                    matrix.reset();
                    matrix.setPolyToPoly(zPoly0, 0, poly0, 0, 2);
                    if (g0 > 0) {
                        darkShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(darkShader);
                        surfacePaint.setStrokeWidth(thickLineWidth);
                    } else {
                        brightShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(brightShader);
                        surfacePaint.setStrokeWidth(lineWidth);
                    }
                }

                segment:
                {
                    if (z0 < minZ) {
                        if (z1 <= minZ) {
                            break segment;
                        }
                        float power = (z1 - minZ) / (z1 - z0);
                        x0 = x1 - (x1 - x0) * power;
                        y0 = y1 - power * (y1 - y0);
                        z0 = minZ;
                    } else if (z0 > maxZ) {
                        if (z1 >= maxZ) {
                            break segment;
                        }
                        float power = (z1 - maxZ) / (z1 - z0);
                        x0 = x1 - (x1 - x0) * power;
                        y0 = y1 - power * (y1 - y0);
                        z0 = maxZ;
                    }

                    if (z1 < minZ) {
                        float power = (z0 - minZ) / (z0 - z1);
                        x1 = x0 - (x0 - x1) * power;
                        y1 = y0 - power * (y0 - y1);
                    } else if (z1 > maxZ) {
                        float power = (z0 - maxZ) / (z0 - z1);
                        x1 = x0 - (x0 - x1) * power;
                        y1 = y0 - power * (y0 - y1);
                    }

                    canvas.drawLine(x0, y0, x1, y1, surfacePaint);
                }
                last = point;
            }
            startCol = reverseColumns ? (startCol - 1) : (startCol + 1);
        }
        // Leaves the paint without a shader and with the normal stroke for other drawing.
        surfacePaint.setShader(null);
        surfacePaint.setStrokeWidth(lineWidth);
    }

    /**
     * Dots style: one point per buffered vertex whose value lies inside the range, coloured by hue
     * over the value range when colouring is on. The start offset and the extra step at the end of
     * each row skip the first row and column of the buffers when they are not clipped, reading the
     * same vertices that fillVertices placed.
     */
    protected void drawDotPoints(Canvas canvas, us.evveno.graph.Page3D page, int columns, int rows, boolean reverseColumns, boolean reverseRows, boolean clipColumns, boolean clipRows, float[] xs, float[] ys, float[] zs, float minZ, float maxZ) {
        int n0 = 0;
        if (!clipColumns && reverseColumns) {
            n0 = 1;
        }
        int p0 = !clipRows && reverseRows ? n0 + columns : n0;
        float[] hsv = new float[] {0, saturation, brightness};
        for (int m = clipRows ? 0 : 1; m < rows; m++) {
            for (int n = clipColumns ? 0 : 1; n < columns; n++) {
                float x = xs[p0];
                float y = ys[p0];
                float z = zs[p0];
                p0++;
                if (z >= minZ && z <= maxZ) {
                    if (colorize) {
                        hsv[0] = (z - minZ) * 240 / (maxZ - minZ);
                        int color = Color.HSVToColor(0xFF, hsv);
                        surfacePaint.setColor(color);
                    }
                    canvas.drawPoint(x, y, surfacePaint);
                }
            }
            if (!clipColumns) {
                p0++;
            }
        }
    }

    /**
     * Mesh drawing from the flat buffers of fillVertices rather than the page's lines. Horizontal
     * segments join slot p0 to p0 + 1, vertical ones join p0 to p0 + columns. Shading, gradient
     * mapping and clipping to the value range work as in drawMesh.
     */
    protected void drawMeshLines(Canvas canvas, us.evveno.graph.Page3D page, int columns, int rows, boolean reverseColumns, boolean reverseRows, boolean clipColumns, boolean clipRows, float[] xs, float[] ys, float[] zs, float[] ds, float minZ, float maxZ) {
        Shader darkShader;
        Shader brightShader;
        if (colorize) {
            brightShader = new LinearGradient(projScaleZ * minZ, 0, projScaleZ * maxZ, 0, positiveGradient, null, Shader.TileMode.CLAMP);
            darkShader = new LinearGradient(projScaleZ * minZ, 0, projScaleZ * maxZ, 0, negativeGradient, null, Shader.TileMode.CLAMP);
            surfacePaint.setShader(brightShader);
        } else {
            darkShader = null;
            brightShader = null;
        }
        Matrix matrix = new Matrix();
        float[] poly0 = new float[4];
        float[] zPoly0 = new float[] {0, -10, 0, 10};

        int p0 = !clipRows && reverseRows ? columns : 0;
        boolean flipped = page.flipped;
        for (int m = clipRows ? 0 : 1; m < rows; m++) {
            for (int n = 1; n < columns; n++) {
                float x0 = xs[p0];
                float y0 = ys[p0];
                float z0 = zs[p0];
                float d0 = ds[p0];
                float g0 = flipped ? -d0 : d0;
                p0++;
                float x1 = xs[p0];
                float y1 = ys[p0];
                float z1 = zs[p0];

                if (colorize) {
                    poly0[0] = x0;
                    poly0[1] = y0;
                    poly0[2] = x1;
                    poly0[3] = y1;
                    zPoly0[0] = projScaleZ * z0;
                    zPoly0[2] = projScaleZ * z1;
                    matrix.reset();
                    matrix.setPolyToPoly(zPoly0, 0, poly0, 0, 2);
                    if (g0 > 0) {
                        darkShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(darkShader);
                        surfacePaint.setStrokeWidth(thickLineWidth);
                    } else {
                        brightShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(brightShader);
                        surfacePaint.setStrokeWidth(lineWidth);
                    }
                }

                if (z0 < minZ) {
                    if (z1 <= minZ) {
                        continue;
                    }
                    float power = (z1 - minZ) / (z1 - z0);
                    x0 = x1 - (x1 - x0) * power;
                    y0 = y1 - power * (y1 - y0);
                    z0 = minZ;
                } else if (z0 > maxZ) {
                    if (z1 >= maxZ) {
                        continue;
                    }
                    float power = (z1 - maxZ) / (z1 - z0);
                    x0 = x1 - (x1 - x0) * power;
                    y0 = y1 - power * (y1 - y0);
                    z0 = maxZ;
                }

                if (z1 < minZ) {
                    float power = (z0 - minZ) / (z0 - z1);
                    x1 = x0 - (x0 - x1) * power;
                    y1 = y0 - power * (y0 - y1);
                } else if (z1 > maxZ) {
                    float power = (z0 - maxZ) / (z0 - z1);
                    x1 = x0 - (x0 - x1) * power;
                    y1 = y0 - power * (y0 - y1);
                }
                canvas.drawLine(x0, y0, x1, y1, surfacePaint);
            }
            p0++;
        }
        p0 = !clipColumns && reverseColumns ? 1 : 0;
        for (int m = 1; m < rows; m++) {
            for (int n = clipColumns ? 0 : 1; n < columns; n++) {
                float x0 = xs[p0];
                float y0 = ys[p0];
                float z0 = zs[p0];
                float d0 = ds[p0];
                float g0 = flipped ? -d0 : d0;
                float x1 = xs[p0 + columns];
                float y1 = ys[p0 + columns];
                float z1 = zs[p0 + columns];
                p0++;
                if (colorize) {
                    poly0[0] = x0;
                    poly0[1] = y0;
                    poly0[2] = x1;
                    poly0[3] = y1;
                    zPoly0[0] = projScaleZ * z0;
                    zPoly0[2] = projScaleZ * z1;
                    matrix.reset();
                    matrix.setPolyToPoly(zPoly0, 0, poly0, 0, 2);
                    if (g0 > 0) {
                        darkShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(darkShader);
                        surfacePaint.setStrokeWidth(thickLineWidth);
                    } else {
                        brightShader.setLocalMatrix(matrix);
                        surfacePaint.setShader(brightShader);
                        surfacePaint.setStrokeWidth(lineWidth);
                    }
                }
                if (z0 < minZ) {
                    if (z1 <= minZ) {
                        continue;
                    }
                    float power = (z1 - minZ) / (z1 - z0);
                    x0 = x1 - (x1 - x0) * power;
                    y0 = y1 - power * (y1 - y0);
                } else if (z0 > maxZ) {
                    if (z1 >= maxZ) {
                        continue;
                    }
                    float power = (z1 - maxZ) / (z1 - z0);
                    x0 = x1 - (x1 - x0) * power;
                    y0 = y1 - power * (y1 - y0);
                }
                if (z1 < minZ) {
                    float power = (z0 - minZ) / (z0 - z1);
                    x1 = x0 - (x0 - x1) * power;
                    y1 = y0 - power * (y0 - y1);
                } else if (z1 > maxZ) {
                    float power = (z0 - maxZ) / (z0 - z1);
                    x1 = x0 - (x0 - x1) * power;
                    y1 = y0 - power * (y0 - y1);
                }
                canvas.drawLine(x0, y0, x1, y1, surfacePaint);
            }
            p0 = !clipColumns ? p0 + 1 : p0;
        }
        surfacePaint.setShader(null);
        surfacePaint.setStrokeWidth(lineWidth);
    }

    /**
     * Adopts halved tick steps after a zoom-in. dx is old x step over new: for 1 to 0.5 it is 2.
     * If x zoom is already below 0.7 the step is kept and the zoom is multiplied instead. y and z
     * follow x: when their ratio differs, their zoom is rescaled, a step that would push zoom
     * under 0.7 is not taken, and one that pushes it over 2 is halved once more. Camera, ranges
     * and every plot are then rebuilt, since the mesh cell size changed.
     */
    protected void applyScaleSteps(BigDecimal xStep, BigDecimal yStep, BigDecimal zStep) {
        if (xStep != null) {
            if (yStep == null && !settings.getYMode().isFixed()) {
                return;
            }
            // Computed before this.xStep is replaced, so it compares the old step with the new
            // one.
            float dx = (float)(this.xStep.doubleValue() / xStep.doubleValue());
            if (zoomX < 0.7f) {
                setZoom(zoomX * dx, zoomY, zoomZ);
            } else {
                this.xStep = xStep;
            }

            if (yStep != null) {
                float dy = (float)(this.yStep.doubleValue() / yStep.doubleValue());
                if (dx != dy) {
                    float sy = zoomY * dx / dy;
                    if (sy < 0.7f) {
                        yStep = this.yStep;
                        sy = zoomY * dx;
                    } else if (sy > 2) {
                        this.yStep = yStep;
                        BigDecimal newStep = halveTick(this.yStep, settings.getYMode());
                        if (newStep != null) {
                            float ratio = (float) (this.yStep.doubleValue() / newStep.doubleValue());
                            float adjusted = dy * ratio;
                            sy /= ratio;
                            yStep = newStep;
                        }
                    }
                    setZoom(zoomX, sy, zoomZ);
                }
                this.yStep = yStep;
            }

            if (zStep != null) {
                float dz = (float)(this.zStep.doubleValue() / zStep.doubleValue());
                if (dx != dz) {
                    float sz = zoomZ * dx / dz;
                    if (sz < 0.7f) {
                        zStep = this.zStep;
                        sz = zoomZ * dx;
                    } else if (sz > 2) {
                        this.zStep = zStep;
                        BigDecimal newStep = halveTick(this.zStep, settings.getZMode());
                        if (newStep != null) {
                            sz /= (float) (this.zStep.doubleValue() / newStep.doubleValue());
                            zStep = newStep;
                        }
                    }
                    setZoom(zoomX, zoomY, sz);
                }
                this.zStep = zStep;
            }
        } else {
            // With no new x step, this goes on only when x is fixed; the y step is then taken as
            // given.
            if (!settings.getXMode().isFixed()) {
                return;
            }
            float dy = (float)(this.yStep.doubleValue() / yStep.doubleValue());
            this.yStep = yStep;
        }
        if (!isXStepWide()) {
        }
        updateCamera();
        updateRanges();
        refreshPlots(model);
        invalidate();
    }

    /**
     * Projects the vertices of a page window into the flat buffers in row-major order, writing
     * from the far end when columns or rows are reversed, so that later index arithmetic can
     * ignore direction. It also stores each vertex's value and a shade term: the dot product of
     * (i, j, k), taken from the camera angles, with the normal (-slopeX, -slopeY, 1). An unknown
     * axis mode returns and leaves the rest of the buffers as they were.
     */
    protected void fillVertices(Iterator<Vertex3D> vertices, float stepR, float stepH, int columns, int rows, boolean reverseColumns, boolean reverseRows, float[] vXs, float[] vYs, float[] vZs, float[] vDs) {
        float[] pt = new float[3];
        float i = sinCamLong * sinPhi;
        float j = -cosLong * sinPhi;
        float k = cosPhi;
        int idx = 0;
        // The first write goes to the last column and/or last row when reversed.
        if (reverseColumns) {
            idx += columns - 1;
        }
        if (reverseRows) {
            idx += (rows - 1) * columns;
        }
        for (int d = 0; d < rows; d++) {
            int c = 0;
            while (c < columns) {
                Vertex3D p0 = vertices.next();
                float x;
                float y;
                float z;
                switch (axisMode) {
                    case 0:
                        x = p0.x * stepR;
                        y = p0.y * stepH;
                        z = (float)p0.value;
                        break;
                    case 1:
                        x = p0.y * stepH;
                        y = (float)p0.value;
                        z = p0.x * stepR;
                        break;
                    case 2:
                        x = (float)p0.value;
                        y = p0.x * stepR;
                        z = p0.y * stepH;
                        break;
                    default:
                        return;
                }
                projectPoint(x, y, z, pt);
                flipToScreen(pt);
                vXs[idx] = pt[0];
                vYs[idx] = pt[1];
                vZs[idx] = (float)p0.value;
                vDs[idx] = (float)(k - i * p0.slopeX - p0.slopeY * j);
                c++;
                idx = reverseColumns ? (idx - 1) : (idx + 1);
            }
            // After a row, idx has moved one row-length in the column direction; this moves it to
            // the start of the next row. For example with 3 columns, reversed columns and forward
            // rows, idx ends at -1 and jumps to 5, the last column of row 1.
            idx = reverseRows ? (reverseColumns ? idx : idx - 2 * columns) : (reverseColumns ? idx + 2 * columns : idx);
        }
    }

    /**
     * Starts a rebuild of the legend model and plot loaders from a copy of the items. If the
     * executor throws, the task is finished at once with the error recorded; because its id is
     * still current, an empty model replaces the old one and the old loaders are shut down.
     */
    @Override
    public synchronized void setFunction(ExpressionList graph, String name) {
        int taskId = ++taskCounter;
        ArrayList<GraphItem> list = new ArrayList<GraphItem>(graph.getItems());
        selectedIndex = graph.getCurrentIndex();
        selectedName = name;

        PlotLoadTask loader = new PlotLoadTask(list, taskId, selectedIndex);
        try {
            taskExecutor.execute(loader);
        } catch (RuntimeException e) {
            loader.error = new LogMessage(list.toString(), e);
            loader.publishResult(null);
        }
    }

    /**
     * Makes the given item the plotted one: generates its pages over the visible range padded by 5
     * cells, takes axis labels from the task's variables (defaulting to x, y and z), and sets the
     * axis mode. Modes 1 and 2 rotate the labels so the value variable lands on the value axis:
     * with variables a, b and value c, mode 1 gives z = a, x = b, y = c, and mode 2 gives x = c, y
     * = a, z = b.
     */
    public synchronized void updateCurve(GraphItemsLayout.Item selectedCurve) {
        long[] ranges = computeVisibleRange(5, 5);
        if (selectedCurve.graphic == null) {
            currentPlot = null;
        } else {
            currentPlot = selectedCurve.graphic.generate(ranges[0], ranges[1], ranges[2], ranges[3]);
        }
        selectedCurve.tag = currentPlot;
        us.evveno.graph.Graph3DTask graph = selectedCurve.kind;
        if (graph.var0 != null) {
            xLabel = graph.var0.toString();
        } else {
            xLabel = "x";
        }
        if (graph.var1 != null) {
            yLabel = graph.var1.toString();
        } else {
            yLabel = "y";
        }
        if (graph.leftVar != null) {
            zLabel = graph.leftVar.toString();
        } else {
            zLabel = "z";
        }

        if (graph.type != null) {
            axisMode = graph.type.ordinal();
            if (axisMode == 1) {
                String s = zLabel;
                zLabel = xLabel;
                xLabel = yLabel;
                yLabel = s;
            } else if (axisMode == 2) {
                String s = zLabel;
                zLabel = yLabel;
                yLabel = xLabel;
                xLabel = s;
            }
        } else {
            axisMode = 0;
        }
    }

    /**
     * Replaces every item's loader with a new one, because the loader parameters hold the mesh
     * cell size, which changes with the tick steps. Each cache is sized to half the padded visible
     * range in cells. The selected item's pages are generated again at once.
     */
    public synchronized void refreshPlots(GraphItemsLayout model) {
        if (model != null) {
            List<GraphItemsLayout.Item> items = model.items;
            long[] ranges = computeVisibleRange(5, 5);
            int n = items.size();
            for (int i = 0; i < n; i++) {
                GraphItemsLayout.Item item = items.get(i);
                MeshLoaderController controller = item.graphic;
                if (controller != null) {
                    controller.shutdown();
                    us.evveno.graph.Graph3DTask graph = controller.getSettings();
                    us.evveno.graph.GraphParams params = buildPlotParams(graph);
                    us.evveno.graph.PageCache cache = new us.evveno.graph.PageCache((int)(ranges[1] - ranges[0]) / 2, (int)(ranges[3] - ranges[2]) / 2, graph.branchCount());
                    controller = new MeshLoaderController(cache, graph, params, new CurveLoadListener(item));
                    item.graphic = controller;
                    plots.put(item.row, controller);
                    if (i == selectedIndex) {
                        currentPlot = controller.generate(ranges[0], ranges[1], ranges[2], ranges[3]);
                        item.tag = currentPlot;
                    }
                }
            }
        }
    }

    /**
     * Projects every stored line point of the page with the current camera and writes its screen
     * position, value and shade into the point. Constant-column lines are done first; in the
     * constant-row lines, points flagged primary are skipped. The world coordinates and the normal
     * components are permuted by axis mode, as in projectVertex.
     */
    protected void updatePageVertices(us.evveno.graph.Page3D page) {
        float[] pt = new float[3];
        float i = sinCamLong * sinPhi;
        float j = -cosLong * sinPhi;
        float k = cosPhi;
        MeshData[] mesh = page.lines;
        for (int u = 0; u <= page.sizeX; u++) {
            MeshData row = mesh[u];
            for (int v = 0; v < row.pointCount; v++) {
                PointFlags p0 = row.points[v];
                float x;
                float y;
                float z;
                float d;
                switch (axisMode) {
                    case 0:
                        x = row.position;
                        y = row.coords[v];
                        z = row.values[v];
                        d = k - row.normalsX[v] * i - row.normalsY[v] * j;
                        break;
                    case 1:
                        x = row.coords[v];
                        y = row.values[v];
                        z = row.position;
                        d = -k * row.normalsX[v] - row.normalsY[v] * i + j;
                        break;
                    case 2:
                        x = row.values[v];
                        y = row.position;
                        z = row.coords[v];
                        d = -k * row.normalsY[v] + i - row.normalsX[v] * j;
                        break;
                    default:
                        return;
                }
                projectPoint(x, y, z, pt);
                flipToScreen(pt);
                p0.x = pt[0];
                p0.y = pt[1];
                p0.z = row.values[v];
                p0.shade = d;
            }
        }
        for (int w = 0; w <= page.sizeY; w++) {
            MeshData row = mesh[page.sizeX + w + 1];
            for (int v = 0; v < row.pointCount; v++) {
                PointFlags p0 = row.points[v];
                if (!p0.primary) {
                    float x;
                    float y;
                    float z;
                    float d;
                    switch (axisMode) {
                        case 0:
                            x = row.coords[v];
                            y = row.position;
                            z = row.values[v];
                            d = k - row.normalsX[v] * i - row.normalsY[v] * j;
                            break;
                        case 1:
                            x = row.position;
                            y = row.values[v];
                            z = row.coords[v];
                            d = -k * row.normalsX[v] - row.normalsY[v] * i + j;
                            break;
                        case 2:
                            x = row.values[v];
                            y = row.coords[v];
                            z = row.position;
                            d = -k * row.normalsY[v] + i - row.normalsX[v] * j;
                            break;
                        default:
                            return;
                    }
                    projectPoint(x, y, z, pt);
                    flipToScreen(pt);
                    p0.x = pt[0];
                    p0.y = pt[1];
                    p0.z = row.values[v];
                    p0.shade = d;
                }
            }
        }
    }

    /**
     * Slides the legend in or out with the animation state and tells the listener that loading
     * started or stopped.
     */
    @Override
    public void setAnimating(boolean animating) {
        legendScroller.showLegend(model, animating);
        if (graphViewListener != null) {
            graphViewListener.onLoadingChanged(animating);
        }
    }

    /**
     * Turns projected coordinates into screen pixels by negating them around the view centre: (10,
     * 5) with centre (300, 400) becomes (290, 395).
     */
    protected void flipToScreen(float[] p) {
        p[0] = -p[0] + centerX;
        p[1] = -p[1] + centerY;
    }

    /**
     * Next larger tick step by the last digit of the unscaled value: 1 or 5 are doubled, 2 is
     * multiplied by 2.5, giving 1, 2, 5, 10. updateSteps strips trailing zeros, so 10 is then seen
     * as 1E+1 and can double again. Returns null for other digits and for fixed, degree or radian
     * scales.
     */
    protected BigDecimal doubleTick(BigDecimal currentStep, GraphScale scale) {
        BigDecimal newStep = null;
        if (!(scale.isFixed() || scale.isDegrees() || scale.isRadians())) {
            int t = currentStep.unscaledValue().remainder(BigInteger.TEN).intValue();
            if (t == 1 || t == 5) {
                newStep = currentStep.multiply(BigDecimal.valueOf(2));
            } else if (t == 2) {
                newStep = currentStep.multiply(BigDecimal.valueOf(2.5));
            }
        }
        return newStep;
    }

    /**
     * Called when the bottom line moves. The vertical centre, sizes and ranges follow it. Pages
     * are regenerated only when the line's value drops, which gives the plot more height and needs
     * cells beyond what is already cached.
     */
    @Override
    public void setRange(int lineY, int lineHeight) {
        bottomLineHeight = lineHeight;
        int diffY = lineY - bottomLine;
        if (diffY != 0) {
            bottomLine = lineY;
            centerY = (getHeight() - lineY - lineHeight) / 2;
            updateSizes();
            updateRanges();
            if (diffY < 0) {
                refreshCurrent(model);
            }
            invalidate();
        }
    }

    @Override
    public void savePreferences(SharedPreferences prefs) {
    }

    /**
     * Mirror of applyScaleSteps for doubled steps after a zoom-out. Ratios are new over old, zoom
     * is divided instead of multiplied, the bounds on y and z zoom are swapped (above 2 keeps the
     * old step, below 0.7 doubles once more), and stored steps have trailing zeros stripped so
     * doubleTick sees a significant last digit.
     */
    protected void updateSteps(BigDecimal xStep, BigDecimal yStep, BigDecimal zStep) {
        if (xStep != null) {
            if (yStep == null && !settings.getYMode().isFixed()) {
                return;
            }
            float dx = (float)(xStep.doubleValue() / this.xStep.doubleValue());
            if (zoomX > 2) {
                setZoom(zoomX / dx, zoomY, zoomZ);
            } else {
                this.xStep = xStep.stripTrailingZeros();
            }

            if (yStep != null) {
                float dy = (float)(yStep.doubleValue() / this.yStep.doubleValue());
                if (dx != dy) {
                    float sy = zoomY / dx * dy;
                    if (sy > 2) {
                        yStep = this.yStep;
                        sy = zoomY / dx;
                    } else if (sy < 0.7) {
                        this.yStep = yStep;
                        BigDecimal newStep = doubleTick(this.yStep, settings.getYMode());
                        if (newStep != null) {
                            float ratio = (float) (newStep.doubleValue() / this.yStep.doubleValue());
                            float adjusted = dy * ratio;
                            sy *= ratio;
                            yStep = newStep;
                        }
                    }
                    setZoom(zoomX, sy, zoomZ);
                }
                this.yStep = yStep.stripTrailingZeros();
            }

            if (zStep != null) {
                float dz = (float)(zStep.doubleValue() / this.zStep.doubleValue());
                if (dx != dz) {
                    float sz = dz * (zoomZ / dx);
                    if (sz > 2) {
                        zStep = this.zStep;
                        sz = zoomZ / dx;
                    } else if (sz < 0.7) {
                        this.zStep = zStep;
                        BigDecimal newStep = doubleTick(this.zStep, settings.getZMode());
                        if (newStep != null) {
                            sz *= (float)(newStep.doubleValue() / this.zStep.doubleValue());
                            zStep = newStep;
                        }
                    }
                    setZoom(zoomX, zoomY, sz);
                }
                this.zStep = zStep.stripTrailingZeros();
            }
        } else {
            if (!settings.getXMode().isFixed()) {
                return;
            }
            float dy = (float)(yStep.doubleValue() / this.yStep.doubleValue());
            this.yStep = yStep.stripTrailingZeros();
        }
        if (!isYStepWide()) {
        }
        updateCamera();
        updateRanges();
        refreshPlots(model);
        invalidate();
    }

    /**
     * Generates pages for the selected item only, reusing its current loader; this is enough when
     * the visible range moves but the tick steps do not change.
     */
    public synchronized void refreshCurrent(GraphItemsLayout model) {
        if (model != null) {
            List<GraphItemsLayout.Item> items = model.items;
            long[] ranges = computeVisibleRange(5, 5);
            int n = items.size();
            for (int i = 0; i < n; i++) {
                GraphItemsLayout.Item item = items.get(i);
                MeshLoaderController controller = item.graphic;
                if (controller != null && i == selectedIndex) {
                    currentPlot = controller.generate(ranges[0], ranges[1], ranges[2], ranges[3]);
                    item.tag = currentPlot;
                }
            }
        }
    }

    /**
     * Allows further halving while xStep has fewer than three decimals or does not end in 1. For
     * example 0.002 halves to 0.001, which has scale 3 and ends in "1", so refinement stops there.
     */
    protected boolean isXStepWide() {
        return xStep.scale() < 3 || !xStep.toPlainString().endsWith("1");
    }

    /**
     * Allocates a new array on each call; fine for box corners and ticks, while the mesh paths
     * reuse one buffer instead.
     */
    protected float[] projectToScreen(float x, float y, float z) {
        float[] pt = new float[3];
        projectPoint(x, y, z, pt);
        flipToScreen(pt);
        return pt;
    }

    /**
     * Allows further doubling while xStep is below 1000: 500 may become 1000, and 1000 is then
     * final.
     */
    protected boolean isYStepWide() {
        return xStep.intValue() < 1000;
    }

    /**
     * Drives the legend slide animation: each frame lets the scroller advance and asks for another
     * frame while it is still moving.
     */
    @Override
    public void computeScroll() {
        if (model != null && false | legendScroller.computeScrollOffset()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * The box side in pixels is 59% of the smaller of the width and the height above the bottom
     * line. For example 1080 by 1500 with a 300 px bottom line gives min(1080, 1200) × 0.59 ≈ 637.
     */
    protected void updateSizes() {
        int l = (int) (Math.min(getWidth(), getHeight() - bottomLine) * 0.59f);
        sizeX = l;
        sizeY = l;
        sizeZ = l;
    }

    /**
     * The visible span per axis in world units is the box size over the base size, divided by zoom
     * and multiplied by the step. For example 637 / 80 / 1 × 1 ≈ 7.96, so minX is the centre minus
     * about 3.98. The projection scales are refreshed too, because the steps may have changed.
     */
    protected void updateRanges() {
        float x = sizeX / baseSizeX / zoomX * xStep.floatValue();
        float y = sizeY / baseSizeY / zoomY * yStep.floatValue();
        float z = sizeZ / baseSizeZ / zoomZ * zStep.floatValue();

        minX = centerXValue - x / 2;
        maxX = x + minX;
        minY = centerYValue - y / 2;
        maxY = minY + y;
        minZ = centerZValue - z / 2;
        maxZ = minZ + z;
        projScaleX = scaleX * gridDivisions / xStep.floatValue();
        projScaleY = scaleY * gridDivisions / yStep.floatValue();
        projScaleZ = scaleZ * gridDivisions / zStep.floatValue();
    }

    /**
     * Places the eye around the centre: the longitude turns it in the x-y plane and the latitude
     * raises it, at a distance of baseScale times each axis's step. At longitude 0 and latitude 0
     * the eye is 20·xStep along +x from the centre. It then caches the sines and cosines that
     * projectPoint uses.
     */
    protected void updateCamera() {
        double longitude = cameraLong * Math.PI / 180;
        double latitude = cameraLat * Math.PI / 180;
        phi = (float)(Math.PI / 2 + latitude);
        theta = (float)(-Math.PI / 2 + longitude);
        eyeX = (float)(baseScale * xStep.floatValue() * Math.cos(longitude) * Math.cos(latitude)) + centerXValue;
        double distanceY = baseScale * yStep.floatValue();
        eyeY = (float)(Math.sin(longitude) * distanceY * Math.cos(latitude)) + centerYValue;
        eyeZ = (float)(baseScale * zStep.floatValue() * Math.sin(latitude)) + centerZValue;
        focalLength = baseScale * zStep.floatValue();
        cosPhi = (float)Math.cos(phi);
        cosTheta = (float)Math.cos(tilt);
        cosLong = (float)Math.cos(theta);
        sinPhi = (float)Math.sin(phi);
        sinTheta = (float)Math.sin(tilt);
        sinCamLong = (float)Math.sin(theta);
    }

    /**
     * Projects the eight corners of the visible box and works out, for each pair of opposite
     * faces, the winding of each face on screen. Each edge's side value is the sum of the two
     * faces that meet on it, -2 to 2, which drawBoxEdges uses to order and dash edges. Edges 0–3
     * run along z, 4–7 along y and 8–11 along x, and 0, 4 and 8 start at the min corner. The axis
     * arrows reach a seventh of the x range beyond the box.
     */
    protected Box3D buildBox() {
        float[] pt000 = projectToScreen(minX, minY, minZ);
        float[] pt001 = projectToScreen(minX, minY, maxZ);
        float[] pt010 = projectToScreen(minX, maxY, minZ);
        float[] pt011 = projectToScreen(minX, maxY, maxZ);
        float[] pt100 = projectToScreen(maxX, minY, minZ);
        float[] pt101 = projectToScreen(maxX, minY, maxZ);
        float[] pt110 = projectToScreen(maxX, maxY, minZ);
        float[] pt111 = projectToScreen(maxX, maxY, maxZ);
        int xSide0 = orientation(pt000, pt010, pt011);
        int xSide1 = orientation(pt100, pt101, pt111);
        int ySide0 = orientation(pt000, pt001, pt101);
        int ySide1 = orientation(pt010, pt110, pt111);
        int zSide0 = orientation(pt000, pt100, pt110);
        int zSide1 = orientation(pt001, pt011, pt111);

        Box3D box = new Box3D();
        box.edgeFrom[0] = pt000;
        box.edgeTo[0] = pt001;
        box.edgeSide[0] = xSide0 + ySide0;

        box.edgeFrom[1] = pt010;
        box.edgeTo[1] = pt011;
        box.edgeSide[1] = xSide0 + ySide1;

        box.edgeFrom[2] = pt100;
        box.edgeTo[2] = pt101;
        box.edgeSide[2] = xSide1 + ySide0;

        box.edgeFrom[3] = pt110;
        box.edgeTo[3] = pt111;
        box.edgeSide[3] = xSide1 + ySide1;

        box.edgeFrom[4] = pt000;
        box.edgeTo[4] = pt010;
        box.edgeSide[4] = xSide0 + zSide0;

        box.edgeFrom[5] = pt001;
        box.edgeTo[5] = pt011;
        box.edgeSide[5] = xSide0 + zSide1;

        box.edgeFrom[6] = pt100;
        box.edgeTo[6] = pt110;
        box.edgeSide[6] = xSide1 + zSide0;

        box.edgeFrom[7] = pt101;
        box.edgeTo[7] = pt111;
        box.edgeSide[7] = xSide1 + zSide1;

        box.edgeFrom[8] = pt000;
        box.edgeTo[8] = pt100;
        box.edgeSide[8] = ySide0 + zSide0;

        box.edgeFrom[9] = pt001;
        box.edgeTo[9] = pt101;
        box.edgeSide[9] = ySide0 + zSide1;

        box.edgeFrom[10] = pt010;
        box.edgeTo[10] = pt110;
        box.edgeSide[10] = ySide1 + zSide0;

        box.edgeFrom[11] = pt011;
        box.edgeTo[11] = pt111;
        box.edgeSide[11] = ySide1 + zSide1;

        // Arrow sizes follow the x range: a range of 8 gives an arrow about 1.14 long, with heads
        // set back 0.57 and spread 0.23 to each side.
        float axisLength = (maxX - minX) / 7;
        float textLength = axisLength / 2;
        float arrowLength = axisLength / 5;
        box.xTip = projectToScreen(maxX + axisLength, minY, minZ);
        box.xLeft = projectToScreen(maxX + axisLength - textLength, minY + arrowLength, minZ);
        box.xRight = projectToScreen(maxX + axisLength - textLength, minY - arrowLength, minZ);

        box.yTip = projectToScreen(minX, maxY + axisLength, minZ);
        box.yLeft = projectToScreen(minX + arrowLength, maxY + axisLength - textLength, minZ);
        box.yRight = projectToScreen(minX - arrowLength, maxY + axisLength - textLength, minZ);

        box.zTip = projectToScreen(minX, minY, maxZ + axisLength);
        box.zLeft = projectToScreen(minX, minY + arrowLength, maxZ + axisLength - textLength);
        box.zRight = projectToScreen(minX, minY - arrowLength, axisLength + maxZ - textLength);

        return box;
    }

    public float getCameraLat() {
        return cameraLat;
    }

    public float getCameraLong() {
        return cameraLong;
    }

    public Graph3DSettings getSettings() {
        return settings;
    }

    @Override
    public Paint getTextPaint() {
        return axisPaint;
    }

    /**
     * The change is posted so it runs on the view's thread; load callbacks reach this method
     * through CurveLoadListener.
     */
    protected void showLoading() {
        if (progressBar != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(VISIBLE);
                }
            });
        }
    }

    /**
     * Shuts down every loader in the map and empties it. Used on refresh and on detach so
     * background loading stops with the view.
     */
    protected void clearPlots() {
        for (int i = 0; i < plots.size(); i++) {
            plots.valueAt(i).shutdown();
        }
        plots.clear();
    }

    /**
     * Double-tap target: centres on the origin, sets steps and zoom to 1, sets the camera to 15
     * degrees longitude and latitude, rebuilds all plots, and reports the camera angles to the
     * listener.
     */
    protected void resetView() {
        centerXValue = 0;
        centerYValue = 0;
        centerZValue = 0;
        xStep = BigDecimal.ONE;
        yStep = BigDecimal.ONE;
        zStep = BigDecimal.ONE;
        cameraLong = 15;
        cameraLat = 15;
        setZoom(1f, 1f, 1f);
        updateCamera();
        updateRanges();
        refreshPlots(model);
        invalidate();
        if (graphViewListener != null) {
            graphViewListener.onZoomed(cameraLong, cameraLat);
        }
    }

    /**
     * Drops all loaders and resets the labels and axis mode; the model and current plot are
     * replaced by the next load.
     */
    @Override
    public void refresh() {
        clearPlots();
        xLabel = "x";
        yLabel = "y";
        zLabel = "z";
        axisMode = 0;
        legendScroller.resetScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearPlots();
        super.onDetachedFromWindow();
    }

    /**
     * Paints in depth order: the back edge groups (-2, -1, 0) first, then the surface, then the
     * front groups (1, 2), so the surface covers the back edges and is covered by the front ones.
     * The elapsed time is logged in seconds.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long t0 = System.currentTimeMillis();
        if (!legendScroller.isOverlayShown()) {
        }
        Box3D box = buildBox();
        drawBoxEdges(canvas, box, -2);
        drawBoxEdges(canvas, box, -1);
        drawBoxEdges(canvas, box, 0);
        us.evveno.graph.Page3DSet set = currentPlot;
        if (set != null) {
            drawCachedPlot(canvas, set);
        }
        drawBoxEdges(canvas, box, 1);
        drawBoxEdges(canvas, box, 2);
        if (legendScroller.isOverlayShown()) {
        }
        Log.i("Graph3D", "onDraw: " + (System.currentTimeMillis() - t0) / 1000.0);
    }

    /**
     * Looks up the legend view in the parent on every layout and hands it to the scroller; the
     * parent is cast to ViewGroup.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewGroup parent = (ViewGroup)getParent();
        legendScroller.attachLegend((LegendView)parent.findViewById(R.id.legend));
    }

    /**
     * Restores the steps, camera, centre, zoom, selection and legend scroll, then recomputes the
     * derived scales, camera terms and ranges from them. Plots are not regenerated here.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Graph3DSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Graph3DSavedState savedState = (Graph3DSavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        xStep = savedState.xStep;
        yStep = savedState.yStep;
        zStep = savedState.zStep;
        cameraLong = savedState.cameraLong;
        cameraLat = savedState.cameraLat;
        centerXValue = savedState.centerX;
        centerYValue = savedState.centerY;
        centerZValue = savedState.centerZ;
        zoomX = savedState.zoomX;
        zoomY = savedState.zoomY;
        zoomZ = savedState.zoomZ;
        selectedIndex = savedState.selectedIndex;
        selectedName = savedState.selectedName;
        legendScroller.setScrollY(savedState.legendScroll);
        setZoom(zoomX, zoomY, zoomZ);
        updateCamera();
        updateRanges();
    }

    /**
     * Saves the same fields that onRestoreInstanceState reads back.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();
        Graph3DSavedState savedState = new Graph3DSavedState(state);
        savedState.xStep = xStep;
        savedState.yStep = yStep;
        savedState.zStep = zStep;
        savedState.cameraLong = cameraLong;
        savedState.cameraLat = cameraLat;
        savedState.centerX = centerXValue;
        savedState.centerY = centerYValue;
        savedState.centerZ = centerZValue;
        savedState.zoomX = zoomX;
        savedState.zoomY = zoomY;
        savedState.zoomZ = zoomZ;
        savedState.selectedIndex = selectedIndex;
        savedState.selectedName = selectedName;
        savedState.legendScroll = legendScroller.getScrollY();
        return savedState;
    }

    /**
     * Recomputes sizes and ranges for the new size, then sets ready, which lets waiting load tasks
     * go on. The centre values use integer division.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateSizes();
        updateRanges();
        centerX = w / 2;
        centerY = (h - bottomLine - bottomLineHeight) / 2;
        ready = true;
    }

    /**
     * The gesture detector sees each event first; when it consumes one (a double tap), nothing
     * else runs. Otherwise one finger pans the centre, a second finger starts a pinch, and lifting
     * a pinch finger or ending the gesture recomputes ranges and regenerates the selected plot.
     * Every event is reported as handled.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int x = (int)ev.getX();
        int y = (int)ev.getY();

        if (!gestureDetector.onTouchEvent(ev)) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchX = x;
                    touchY = y;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (!pinching && settings.isAnyAxisEnabled()) {
                        float x0 = ev.getX(0);
                        float x1 = ev.getX(1);
                        float y0 = ev.getY(0);
                        // A pinch starts only if at least one axis can zoom and the fingers are
                        // apart; a zero distance would make zoomTo divide by zero.
                        pinchDistance = (float) Math.hypot(x1 - x0, ev.getY(1) - y0);
                        if (pinchDistance != 0) {
                            pinching = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (pinching) {
                        updateRanges();
                        refreshCurrent(model);
                        invalidate();
                        pinching = false;
                    }
                    if (ev.getPointerCount() == 2) {
                        // When one of two pointers lifts, the other index is (actionIndex + 1) %
                        // 2; panning goes on from that finger without a jump.
                        int pointerIndex = (ev.getActionIndex() + 1) % 2;
                        touchX = (int)ev.getX(pointerIndex);
                        touchY = (int)ev.getY(pointerIndex);
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    int diffX = touchX - x;
                    int diffY = touchY - y;
                    if (!pinching && !Boolean.FALSE) {
                        // Touches that began in the bottom area below the plot do not pan.
                        if (touchY < getHeight() - bottomLine - bottomLineHeight && (diffX != 0 || diffY != 0)) {
                            touchX = x;
                            touchY = y;
                            // snap the pan direction to the nearest axis when the camera is close to it
                            float horzAngle = cameraLong % 90;
                            // Example: longitude 95 leaves 5 and snaps to 90; longitude 80 leaves
                            // 80, which is at least 79, so it also snaps to 90. Latitudes within
                            // 16 degrees of 0 snap to 0, and beyond 74 to ±90.
                            float longitude = horzAngle <= 11 ? cameraLong - horzAngle
                                    : horzAngle >= 79 ? cameraLong - horzAngle + 90 : cameraLong;
                            float vertAngle = cameraLat >= 74 ? 90
                                    : cameraLat <= 16 && cameraLat >= -16 ? 0 : cameraLat <= -74 ? -90 : cameraLat;
                            double longRadians = longitude * Math.PI / 180;
                            double latRadians = vertAngle * Math.PI / 180;
                            // Screen deltas become world deltas by dividing by the base pixel size
                            // and multiplying by the step, so one drag of 80 px moves one step at
                            // density 2.
                            centerXValue = (float) (centerXValue
                                    + (-diffX * Math.sin(longRadians) + diffY * Math.sin(latRadians) * Math.cos(longRadians)) / baseSizeX * xStep.floatValue());
                            double oldY = centerYValue;
                            double shiftX = diffX * Math.cos(longRadians);
                            double shiftY = diffY * Math.sin(latRadians);
                            centerYValue = (float) ((shiftX + Math.sin(longRadians) * shiftY) / baseSizeY * yStep.floatValue() + oldY);
                            double oldZ = centerZValue;
                            centerZValue = (float) (Math.cos(latRadians) * -diffY / baseSizeZ * zStep.floatValue() + oldZ);
                            updateCamera();
                            updateRanges();
                            refreshCurrent(model);
                            invalidate();
                        }
                        break;
                    }
                    // Reached only while pinching, when the event has two pointers.
                    float x0 = ev.getX(0);
                    float x1 = ev.getX(1);
                    float y0 = ev.getY(0);
                    zoomTo((float) Math.hypot(x1 - x0, ev.getY(1) - y0));
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (!pinching && !Boolean.FALSE) {
                        break;
                    }
                    updateRanges();
                    refreshCurrent(model);
                    invalidate();
                    pinching = false;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public void setCameraLat(float value) {
        cameraLat = value;
        updateCamera();
    }

    public void setCameraLong(float value) {
        cameraLong = value;
        updateCamera();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (model != null) {
            model.setDivider(readOnly ? null : editBackground);
        }
    }

    public void setSettings(Graph3DSettings settings) {
        this.settings = settings;
    }

    /**
     * Screen geometry of the box from buildBox: the 12 edge end points with their facing sums,
     * plus the tip and two arrowhead points of each axis.
     */
    private static class Box3D {
        float[] xTip;
        float[] xLeft;
        float[] xRight;
        float[] yTip;
        float[] yLeft;
        float[] yRight;
        float[] zTip;
        float[] zLeft;
        float[] zRight;
        private final float[][] edgeFrom = new float[12][];
        private final float[][] edgeTo = new float[12][];
        private final int[] edgeSide = new int[12];
    }

    /**
     * Controls the legend overlay. Vertical scroll offsets are zero or negative and the legend
     * view is scrolled to their negation; horizontal offsets are stored on the selected item's
     * model. It also turns legend taps into selection changes for the view and its listener.
     */
    class LegendScroller implements GraphControls {
        int scrollX;
        int scrollY;
        int startScrollX;
        int startScrollY;
        boolean visibleLegend;
        boolean overlayShown;
        boolean dirty;
        LegendView legendView;
        OverScroller scroller;

        LegendScroller(Context context) {
            scroller = new OverScroller(context);
        }

        @Override
        public void reset() {
            updateLegendScroll(model);
        }

        /**
         * The legend view is scrolled by the negated offset, so an offset of -200 shows content
         * 200 px further down.
         */
        void setScrollY(int dy) {
            scrollY = dy;
            if (legendView != null) {
                legendView.scrollTo(0, -dy);
            }
        }

        /**
         * Applies a drag measured from where it started. Horizontal offsets stay between 0 and
         * minus the overflow of the selected item past the view width. For example start 0, item
         * 1500 px, view 1080 and drag 600 gives max(-420, -600) = -420. Vertical offsets stay
         * between 0 and minus the legend's height above its minimum.
         */
        @Override
        public void setSize(int w, int h) {
            int newScrollX = getScrollX();
            int newScrollY = getScrollY();
            if (w < 0) {
                newScrollX = Math.min(0, startScrollX - w);
            } else if (w > 0) {
                int c = legendView.getChildAt(selectedIndex).getWidth();
                int viewWidth = Graph3DView.this.getWidth();
                if (c > viewWidth) {
                    newScrollX = Math.max(-c + viewWidth, startScrollX - w);
                }
            }
            if (h < 0) {
                newScrollY = Math.min(0, startScrollY - h);
            } else if (h > 0) {
                newScrollY = Math.max(-(legendView.getHeight() - legendView.getMinHeight()), startScrollY - h);
            }

            if (getScrollY() != newScrollY) {
                setScrollY(newScrollY);
            }
            if (getScrollX() != newScrollX) {
                setScrollX(model.getSelectedItem(), newScrollX);
            }
        }

        /**
         * The view may be attached after visibility was decided, so the stored flag and colours
         * are applied to it here.
         */
        void attachLegend(LegendView legendView) {
            this.legendView = legendView;
            legendView.setVisibility(visibleLegend ? View.VISIBLE : View.GONE);
            legendView.setController(this);
            applyColors();
        }

        void setScrollX(GraphItemsLayout.Item curve, int x) {
            scrollX = x;
            curve.setModelIndex(x);
            if (legendView != null) {
                legendView.refreshItems();
                legendView.invalidate();
            }
        }

        /**
         * Keeps the selected item in view. If the item ends before the right edge at the current
         * horizontal offset, it is pulled back as far as its width allows. If its top lies above
         * the current vertical offset, the legend scrolls up to it; for example top 200 with
         * offset -500 gives -200. Unmeasured items are measured first.
         */
        protected void updateLegendScroll(GraphItemsLayout model) {
            if (legendView != null && model != null) {
                int dy = getScrollY();
                View item = legendView.getChildAt(selectedIndex);
                if (item != null) {
                    int dx = getScrollX();
                    int c = item.getWidth();
                    if (c == 0) {
                        item.measure(0, 0);
                        c = item.getMeasuredWidth();
                    }
                    if (c < Graph3DView.this.getWidth() - dx) {
                        int min = Math.min(0, -c + Graph3DView.this.getWidth());
                        setScrollX(((LegendItemView)item).getItem(), min);
                    }
                    int sumHeight = item.getTop();
                    if (sumHeight == 0 && item.getHeight() == 0) {
                        legendView.measure(0, 0);
                        for (int i = 0; i < selectedIndex; i++) {
                            sumHeight += legendView.getChildAt(i).getMeasuredHeight();
                        }
                    }
                    dy = sumHeight < -dy ? -sumHeight : dy;
                } else {
                    dy = 0;
                }
                setScrollY(dy);
            }
        }

        /**
         * Animates the legend sliding in from minus its height to the current offset, or out from
         * the offset to minus its height. Showing also expands the overlay and schedules the
         * auto-hide message. Any running animation is cut short and its start offset restored.
         * Without a model only the visibility flag changes.
         */
        void showLegend(GraphItemsLayout model, boolean show) {
            if (model != null) {
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    setScrollY(startScrollY);
                }
                startScrollY = getScrollY();
                if (show) {
                    setVisible(true);
                    setOverlayShown(true);
                    invalidateLegend();
                    updateLegendScroll(model);
                    int contentHeight = legendView.getHeight();
                    scroller.startScroll(0, -contentHeight, 0, contentHeight + getScrollY());
                    messageHandler.sendEmptyMessageDelayed(1, 4000);
                } else {
                    int contentHeight = legendView.getHeight();
                    scroller.startScroll(0, getScrollY(), 0, -contentHeight - getScrollY());
                    messageHandler.removeMessages(1);
                }
                ViewCompat.postInvalidateOnAnimation(Graph3DView.this);
            } else {
                setVisible(show);
            }
        }

        void setVisible(boolean show) {
            visibleLegend = show;
            if (legendView != null) {
                legendView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Handles a tap on a legend entry. A different item moves the selected flag, updates the
         * model and listener, and makes that item the plotted one. The same item with a new label
         * only changes the selected key, and the label "line0" clears the key. Either way the drag
         * start is reset and auto-hide is cancelled.
         */
        @Override
        public boolean applyLabel(GraphItemsLayout.Item curve, String label) {
            if (curve.index != selectedIndex) {
                if (selectedIndex >= 0 && selectedIndex < model.items.size()) {
                    model.items.get(selectedIndex).selected = false;
                }
                curve.selected = true;
                selectedIndex = curve.index;
                model.setSelectedIndex(selectedIndex);
                selectedName = "line0".equals(label) ? null : label;
                model.setSelectedKey(selectedName);
                if (graphViewListener != null) {
                    graphViewListener.onItemSelected(selectedIndex, selectedName);
                }
                invalidateLegend();
                updateCurve(curve);
            } else if (label != null && !label.equals(model.getSelectedKey())) {
                selectedName = "line0".equals(label) ? null : label;
                model.setSelectedIndex(selectedIndex);
                model.setSelectedKey(selectedName);
                if (graphViewListener != null) {
                    graphViewListener.onItemSelected(selectedIndex, selectedName);
                }
                invalidateLegend();
            }
            if (dirty) {
                setOverlayShown(true);
                invalidateLegend();
                invalidate();
            }
            scrollX = startScrollX = curve.getModelIndex();
            startScrollY = getScrollY();
            messageHandler.removeMessages(1);
            return true;
        }

        @Override
        public boolean applyFlag(GraphItemsLayout.Item curve, boolean value) {
            // Turning the flag on for an unselected item selects it as if its label had been
            // tapped with no key.
            if (value && curve.index != selectedIndex) {
                return applyLabel(curve, null);
            }
            return true;
        }

        @Override
        public void applyValue(GraphItemsLayout.Item curve, int newValue) {
        }

        /**
         * Marks the legend dirty and makes the new model's expanded state match the overlay before
         * handing it to the view.
         */
        void setModel(GraphItemsLayout model) {
            dirty = true;
            model.setExpanded(overlayShown);
            if (legendView != null) {
                legendView.setModel(model);
            }
        }

        /**
         * Only a real change expands or collapses the model and refreshes the view, which must
         * already be attached.
         */
        void setOverlayShown(boolean overlay) {
            if (overlayShown != overlay) {
                overlayShown = overlay;
                model.setExpanded(overlay);
                legendView.refreshItems();
                legendView.invalidate();
            }
        }

        /**
         * Called when the legend is touched: shows the full overlay, resets the drag start and
         * cancels auto-hide.
         */
        @Override
        public boolean isReady() {
            if (!isOverlayShown()) {
                setOverlayShown(true);
                invalidateLegend();
                invalidate();
            }
            startScrollX = 0;
            startScrollY = getScrollY();
            messageHandler.removeMessages(1);
            return true;
        }

        void resetScroll() {
            setScrollY(0);
        }

        /**
         * Advances the slide. When a slide-out ends at or beyond minus the legend's height, the
         * legend is hidden and the earlier offset restored, so the next show starts from it.
         */
        boolean computeScrollOffset() {
            boolean moreScroll;
            if (scroller.computeScrollOffset()) {
                setScrollY(scroller.getCurrY());
                moreScroll = true;
                if (scroller.isFinished() && getScrollY() <= -legendView.getHeight()) {
                    if (isVisible()) {
                        setVisible(false);
                    }
                    setScrollY(startScrollY);
                }
            } else {
                moreScroll = false;
            }
            return moreScroll;
        }

        void invalidateLegend() {
            dirty = true;
            if (legendView != null) {
                legendView.refreshItems();
                legendView.invalidate();
            }
        }

        int getScrollX() {
            return scrollX;
        }

        int getScrollY() {
            return scrollY;
        }

        boolean isVisible() {
            return visibleLegend;
        }

        boolean isOverlayShown() {
            return overlayShown;
        }

        protected void applyColors() {
            if (legendView != null) {
                legendView.setActiveBackgroundColor(activeLegendColor);
                legendView.setInactiveBackgroundColor(inactiveLegendColor);
            }
        }
    }

    /**
     * Builds a fresh GraphItemsLayout and loaders off the UI thread. Loaders are taken from a snapshot of
     * the current plots when the text and ranges still match.
     */
    private final class PlotLoadTask extends AsyncTask {
        /**
         * Exception details recorded during the build; the result handling hands it on as the
         * view's error.
         */
        private LogMessage error;
        private final List<GraphItem> items;
        private final int taskId;
        private final int selectedIndex;
        private final GraphItemsLayout model;
        private final SparseArray<MeshLoaderController> newPlots;
        /**
         * Copy of the view's loaders taken when the task is created. Reused loaders are removed
         * from it, so releaseOldPlots shuts down only those the new model no longer uses.
         */
        private final SparseArray<MeshLoaderController> oldPlots;

        /**
         * Loaders this task created; they are shut down if a newer task has started by the time
         * this one finishes.
         */
        private final List<MeshLoaderController> createdPlots = new ArrayList<>();

        /**
         * Runs on the calling thread, so the loader map is copied before any background work can
         * replace it.
         */
        private PlotLoadTask(List<GraphItem> args, int taskId, int selectedIndex) {
            this.items = args;
            this.taskId = taskId;
            this.selectedIndex = selectedIndex;
            this.model = new GraphItemsLayout();
            this.newPlots = new SparseArray<MeshLoaderController>();
            oldPlots = new SparseArray<MeshLoaderController>();

            SparseArray<MeshLoaderController> plots = Graph3DView.this.plots;
            for (int i = 0; i < plots.size(); i++) {
                oldPlots.put(plots.keyAt(i), plots.valueAt(i));
            }
        }

        /**
         * Waits until the view has a size, then builds one legend entry per item. An existing
         * loader is reused only when its input text still matches and the range starts (and, for
         * the three explicit surface types, the range ends) match the item; otherwise the text is
         * parsed again and a new loader is created. Errors are recorded instead of thrown, and
         * errors after cancellation are ignored.
         */
        protected Void loadInBackground(Void... unused) {
            while (!ready && !isCancelled()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                try {
                    model.setDivider(readOnly ? null : editBackground);
                    model.setLabelIcon(warningIcon);
                    model.setPaint(legendPaint);

                    TextStyle ts = new TextStyle();
                    ts.fontSize = legendTextPaint.getTextSize();
                    ts.color = new Color2(curveColor);
                    ts.italic = false;
                    ts.bold = true;
                    LayoutContext context = new LayoutContext(displayMetrics, Integer.MAX_VALUE, 1.0f);
                    context.setPadding(editPadding);
                    MathParser parser = new MathParser();
                    long[] range = computeVisibleRange(5, 5);
                    for (int i = 0; i < items.size(); i++) {
                        GraphItem item = items.get(i);
                        GraphItemsLayout.Item curve = new GraphItemsLayout.Item(model);
                        int itemId = item.getIndex();
                        String text = item.getLabel();
                        MeshLoaderController controller = oldPlots.get(itemId);
                        us.evveno.graph.Graph3DTask graph = null;
                        if (controller != null) {
                            graph = controller.getSettings();
                            // Changed text invalidates both the parsed task and its loader;
                            // changed ranges invalidate only the loader.
                            if (!graph.input.equals(text)) {
                                graph = null;
                                controller = null;
                            } else if (graph.range0 != null) {
                                if (graph.range0.start != null && !graph.range0.start.equals(item.getRangeStart())) {
                                    controller = null;
                                } else if ((graph.type == us.evveno.graph.Graph3DTask.SurfaceType.Y_fZX || graph.type == us.evveno.graph.Graph3DTask.SurfaceType.X_fYZ || graph.type == us.evveno.graph.Graph3DTask.SurfaceType.Z_fXY) && graph.range0.end != null && !graph.range0.end.equals(item.getRangeEnd())) {
                                    controller = null;
                                }
                                if (graph.range1.start != null && !graph.range1.start.equals(item.getRangeStart1())) {
                                    controller = null;
                                } else if ((graph.type == us.evveno.graph.Graph3DTask.SurfaceType.Y_fZX || graph.type == us.evveno.graph.Graph3DTask.SurfaceType.X_fYZ || graph.type == us.evveno.graph.Graph3DTask.SurfaceType.Z_fXY) && graph.range1.end != null && !graph.range1.end.equals(item.getRangeEnd1())) {
                                    controller = null;
                                }
                            }
                        }
                        if (graph == null) {
                            graph = parser.parse(text, AppEnvironment.createCalculatorBackend(), us.evveno.graph.DisplayOptions.OutputFormat.MATHML);
                        }
                        curve.row = itemId;
                        curve.kind = graph;
                        String formula = graph.formatted;
                        String rangeF = null;
                        // Explicit surfaces get range rows in the legend. Missing bounds default
                        // to empty strings, which are written back to the item and shown as
                        // infinities, and each bound's row gets an id so it can be edited. Other
                        // types have their ranges cleared.
                        if ((graph.type == us.evveno.graph.Graph3DTask.SurfaceType.X_fYZ || graph.type == us.evveno.graph.Graph3DTask.SurfaceType.Y_fZX || graph.type == us.evveno.graph.Graph3DTask.SurfaceType.Z_fXY) && graph.var0 != null && graph.var1 != null) {
                            String start = item.getRangeStart();
                            if (start == null) {
                                start = "";
                                item.setRangeStart(start);
                            }
                            String end = item.getRangeEnd();
                            if (end == null) {
                                end = "";
                                item.setRangeEnd(end);
                            }
                            String startY = item.getRangeStart1();
                            if (startY == null) {
                                startY = "";
                                item.setRangeStart1(startY);
                            }
                            String endY = item.getRangeEnd1();
                            if (endY == null) {
                                endY = "";
                                item.setRangeEnd1(endY);
                            }
                            us.evveno.graph.GraphRange intervalX = new us.evveno.graph.GraphRange();
                            intervalX.start = start;
                            intervalX.end = end;
                            graph.range0 = intervalX;
                            us.evveno.graph.GraphRange intervalY = new us.evveno.graph.GraphRange();
                            intervalY.start = startY;
                            intervalY.end = endY;
                            graph.range1 = intervalY;
                            start = formatInput(start, true);
                            end = formatInput(end, false);
                            startY = formatInput(startY, true);
                            endY = formatInput(endY, false);
                            rangeF = "<math><mrow><mrow id='rangeStart0' m:pi='t:e'>" + start + "</mrow>" +
                                    "<mo>\u2264</mo><mi>" + graph.var0.getName() + "</mi><mo>\u2264</mo>" +
                                    "<mrow id='rangeEnd0' m:pi='t:e'>" + end + "</mrow>";
                            rangeF += "<mo>,</mo>";
                            rangeF += "<mrow id='rangeStart1' m:pi='t:e'>" + startY + "</mrow>" +
                                    "<mo>\u2264</mo><mi>" + graph.var1.getName() + "</mi><mo>\u2264</mo>" +
                                    "<mrow id='rangeEnd1' m:pi='t:e'>" + endY + "</mrow>";
                            rangeF += "</mrow></math>";
                        } else {
                            graph.range0 = null;
                            graph.range1 = null;
                        }

                        // Reused loaders are taken out of the old set so they survive
                        // releaseOldPlots.
                        if (controller == null) {
                            us.evveno.graph.GraphParams params = buildPlotParams(graph);
                            us.evveno.graph.PageCache cache = new us.evveno.graph.PageCache((int) (range[1] - range[0]) / 2, (int) (range[3] - range[2]) / 2, graph.branchCount());
                            controller = new MeshLoaderController(cache, graph, params, new CurveLoadListener(curve));
                            createdPlots.add(controller);
                        } else {
                            oldPlots.remove(itemId);
                        }
                        newPlots.put(itemId, controller);
                        curve.graphic = controller;
                        RowBox formulaBox = new MathBoxBuilder(formula, dictionary, null).build();
                        if (formulaBox != null) {
                            formulaBox.applyScope(ts);
                            formulaBox.layout(context, null);
                        }
                        curve.mainNodeView = formulaBox;
                        if (rangeF != null) {
                            RowBox rangeBox = new MathBoxBuilder(rangeF, dictionary, null).build();
                            if (rangeBox != null) {
                                rangeBox.applyScope(ts);
                                rangeBox.layout(context, null);
                                curve.secondaryNodeView = rangeBox;
                            }
                        }
                        curve.model = item;
                        curve.width = R.layout.legend_item_graph3d;
                        curve.wrapped = true;
                        if (selectedIndex == i) {
                            curve.selected = true;
                        }
                        model.items.add(curve);
                    }
                    // Adds an entry with the add icon while the history limit allows. If the last
                    // entry already has an empty label, it gets the icon instead, so there is only
                    // one blank entry.
                    if (maxHistorySize == 0 || maxHistorySize > items.size()) {
                        DrawableNode drawableNode = new DrawableNode(new Attributes());
                        drawableNode.setDrawable(addIcon);
                        RowBox formulaBox = new RowBox(new RowStyle());
                        formulaBox.setSingleChild(drawableNode);
                        formulaBox.applyScope(ts);
                        formulaBox.layout(context, null);
                        int count = model.items.size();
                        GraphItemsLayout.Item last = count != 0 ? model.items.get(count - 1) : null;
                        if (count == 0 || last.model.getLabel().length() > 0) {
                            GraphItem item = new GraphItem("", -1);
                            GraphItemsLayout.Item curve = new GraphItemsLayout.Item(model);
                            curve.model = item;
                            curve.mainNodeView = formulaBox;
                            curve.kind = parser.parse("", new CalcContext(), us.evveno.graph.DisplayOptions.OutputFormat.MATHML);
                            curve.fixed = true;
                            model.items.add(curve);
                        } else {
                            last.mainNodeView = formulaBox;
                            last.fixed = true;
                        }
                    }
                    model.applyScope(ts);
                    model.layout(context, null);
                    model.setSelectedIndex(selectedIndex);
                    model.setSelectedKey(selectedName);
                } catch (Exception e) {
                    if (!isCancelled()) {
                        e.printStackTrace();
                        error = new LogMessage(items.toString(), e);
                    }
                } catch (StackOverflowError e) {
                    e.printStackTrace();
                    error = new LogMessage(items.toString(), e);
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                    error = new LogMessage(items.toString(), e);
                }
            }
            return null;
        }

        public void releaseNewPlots() {
            for (int i = 0; i < createdPlots.size(); i++) {
                createdPlots.get(i).shutdown();
            }
        }

        /**
         * Installs the result only if no newer setFunction call has happened; otherwise it shuts
         * down the loaders it created. Locking on the view keeps this apart from the synchronized
         * setters.
         */
        protected void publishResult(Void result) {
            if (!isCancelled()) {
                synchronized (Graph3DView.this) {
                    if (taskId == taskCounter) {
                        errorInfo = error;
                        Graph3DView.this.model = model;
                        plots = newPlots;
                        releaseOldPlots();
                        finishLoad();
                    } else {
                        releaseNewPlots();
                    }
                }
            } else {
                onCancelled();
            }
        }

        public void releaseOldPlots() {
            for (int i = 0; i < oldPlots.size(); i++) {
                oldPlots.valueAt(i).shutdown();
            }
        }

        /**
         * Shows or hides the error view, gives the new model to the legend, and when this is still
         * the latest task makes the selected entry the plotted one.
         */
        protected void finishLoad() {
            if (errorView != null) {
                errorView.setVisibility((errorInfo == null) ? View.GONE : View.VISIBLE);
            }
            if (model != null) {
                legendScroller.setModel(model);
                legendScroller.updateLegendScroll(model);
            }
            invalidate();
            if (taskId == taskCounter && selectedIndex >= 0 && selectedIndex < model.items.size()) {
                GraphItemsLayout.Item curve = model.items.get(selectedIndex);
                updateCurve(curve);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground();
        }

        /**
         * A cancelled task that is still the latest installs whatever it built, with a timeout
         * error, so the view never keeps loaders that the new map no longer lists.
         */
        @Override
        protected void onCancelled() {
            synchronized (Graph3DView.this) {
                if (taskId == taskCounter) {
                    errorInfo = new LogMessage("Timeout");
                    Graph3DView.this.model = model;
                    plots = newPlots;
                    releaseOldPlots();
                    finishLoad();
                } else {
                    releaseNewPlots();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            publishResult((Void) result);
        }
    }

    /**
     * Runs on the view's thread after a loader finishes: hides the progress bar and shows the
     * error view only when an error is set.
     */
    private final class HideProgressRunnable implements Runnable {
        @Override
        public void run() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility((errorInfo != null) ? View.VISIBLE : View.GONE);
            }
            invalidate();
        }
    }

    /**
     * onDown collapses an open legend overlay and stops the parent from intercepting the gesture.
     * It returns false so onTouchEvent still handles panning. A double tap resets the view.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        boolean pressShown;

        @Override
        public boolean onDown(MotionEvent e) {
            touchX = (int) e.getX();
            touchY = (int) e.getY();
            pressShown = false;
            if (legendScroller.isOverlayShown()) {
                legendScroller.setOverlayShown(false);
                legendScroller.invalidateLegend();
                messageHandler.removeMessages(1);
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            pressShown = true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!pressShown) {
                onShowPress(e);
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            resetView();
            return true;
        }
    }

    /**
     * Connects one legend entry's loader to the view: a started load shows progress, each loaded
     * page asks for a redraw, and a finished load stores the loader's error and posts the
     * progress-hiding runnable.
     */
    private final class CurveLoadListener implements LoadListener {
        GraphItemsLayout.Item curve;

        CurveLoadListener(GraphItemsLayout.Item curve) {
            this.curve = curve;
        }

        @Override
        public void onLoadStarted() {
            showLoading();
        }

        @Override
        public void onMeshLoaded(us.evveno.graph.Page3D page) {
            postInvalidate();
        }

        @Override
        public void onLoadFinished() {
            errorInfo = curve.graphic.getError();
            post(new HideProgressRunnable());
        }
    }
}
