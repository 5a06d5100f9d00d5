package us.evveno.android.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import us.evveno.android.calc.base.R;
import us.evveno.android.math.FormulaLayout;
import us.evveno.android.util.NumberFormatter;
import us.evveno.expr.CalcContext;
import us.evveno.expr.EmptyExpression;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.Expression;
import us.evveno.core.number.RealNumber;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.GraphBranch;
import us.evveno.graph.Page2D;
import us.evveno.graph.Page2DSet;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.graph.PointType;

/**
 * Graph view that labels root values on the plot and builds a dialog listing the roots, critical
 * points and intersections of each curve.
 */
public class Graph2DView extends GraphView {

    private static final int[] ANGLE_STEPS = {1, 2, 3, 5, 10, 15, 30, 45, 90, 180, 360};

    private GraphData graphModel;
    private BigDecimal stepX;
    private BigDecimal stepY;
    private int scaleFactor;
    private boolean polarMode;
    private int centerY;
    private GraphSettings settings2 = new GraphSettings();

    private float pointRadius;
    private TextPaint textPaint;
    private Paint labelPaint;
    private float scaleX2;
    private int colorBackground;

    /**
     * Labels each Root point of every active page with a dot and its value, with the text offset 4
     * px right and 4 px up. Only the horizontal position is checked against the view; a label may
     * fall above or below it.
     */
    protected void drawRootValueLabels(Canvas canvas, GraphData.GraphCurve graph,
                                     long centerX, long centerY, double scaleX, double scaleY) {
        final float width = getWidth();
        final GraphScale scaleModeX = settings2.getXMode(polarMode);
        final GraphScale scaleModeY = settings2.getYMode(polarMode);
        final boolean degreesX = scaleModeX.isDegrees();
        final boolean degreesY = scaleModeY.isDegrees();
        final boolean logX = scaleModeX.isLogarithmic();
        final boolean logY = scaleModeY.isLogarithmic();
        final CalcContext calcContext = new CalcContext();
        float lastX = 0f;

        for (final Page2D page : graph.pages) {
            if (page.active) {
                int k = 0;
                for (final Path2D path : page) {
                    List<PathPoint> specialPoints = path.specialPoints;
                    if (specialPoints != null) {
                        // k advances only after a path whose task has branches. Until then, every
                        // path is matched to rightBranch.
                        final Graph2DTask task = ((k == 0) ? graph.task.rightBranch : graph.task);
                        if (task != null && task.branches != null && task.branches.size() != 0) {
                            final GraphBranch branch = task.branches.get(0);
                            for (final PathPoint point : specialPoints) {
                                if (point.type == PointType.Root) {
                                    // The root's x goes into the task variable, so the branch
                                    // expression yields the coordinate to print.
                                    calcContext.setVariable(task.variable, new RealNumber(point.x));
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

    protected BigDecimal getRoundedStepX() {
        return halveStep(stepX, settings2.getXMode(polarMode));
    }

    protected BigDecimal getRoundedStepYValue() {
        return halveStep(stepY, settings2.getYMode(polarMode));
    }

    /**
     * Shows one block per curve: an image of its formula, then tables of roots, critical points
     * and intersections. Nothing is shown when there is no model or it has no curves.
     */
    public void showSpecialPoints() {

        final Context context = this.getContext();

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.special_points_menu);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.ok_button, null);

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View infoView = inflater.inflate(R.layout.graph_info, null);
        final ViewGroup infoLayout = (ViewGroup)infoView.findViewById(R.id.infoLayout);

        final GraphData model = this.graphModel;
        if (model == null || model.curves.size() == 0) {
            return;
        }

        final long[] boundsXY = this.computeSampleBounds(5, 5);

        // The sample bounds are multiplied by these per-unit values below. Indexes 0 and 1 are
        // used for x, and 2 and 3 for y.
        final double unitX = this.getMajorStepXD() / this.scaleFactor;
        final double unitY = this.getMajorStepYD() / this.scaleFactor;

        final List<GraphData.GraphCurve> curves = model.curves;
        final int l = curves.size();

        // Render the labels.
        final int lineHeight = model.getVerticalMargin();
        final int marginWidth = model.getHorizontalMargin();
        for (int i = 0; i < l; ++i) {
            final GraphData.GraphCurve graph = curves.get(i);

            final Page2DSet pages = graph.pages;

            final FormulaLayout formulaLayout = graph.layout;
            final Graph2DTask task = graph.task;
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

            final GraphScale modeX = this.settings2.getXMode(this.polarMode);
            final GraphScale modeY = this.settings2.getYMode(this.polarMode);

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

                    final Graph2DTask tXTask = graph.task;
                    final List<GraphBranch> tXBranches = (tXTask == null) ? null : tXTask.branches;
                    final Graph2DTask tYTask = (tXTask == null) ? null : tXTask.rightBranch;
                    final List<GraphBranch> tYBranches = (tYTask == null) ? null : tYTask.branches;

                    final CalcContext calcContext = new CalcContext();
                    final ConstantDefinition tXPlotVar = (tXTask == null) ? null : tXTask.variable;
                    // Without branches an empty expression is used, so evaluation still has an
                    // expression to run.
                    final Expression tXPlotExpr = (tXTask == null || tXBranches == null || tXBranches.size() <= 0) ? new EmptyExpression() : tXBranches.get(0).expr;
                    final ConstantDefinition tYPlotVar = (tYTask == null) ? null : tYTask.variable;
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

}
