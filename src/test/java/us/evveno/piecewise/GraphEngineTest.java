/*
 * Checks the graph engine and result formatting on typed equations. IntersectionCalculator parses
 * text into a Graph2DTask, and computePoints fills a Page2D with sampled paths.
 * computeSpecialPoints then adds roots, extrema and discontinuities, which Page2DSet looks up by x
 * range. computeIntersection compares two pages sampled the same way. 3D surfaces go through
 * MathParser.parse and then evaluate onto a Page3D from PageCache. The last tests run text through
 * Parser, MathService and ExpressionSimplifier on copies of the shared context to check number
 * formats, rounding ties and step-by-step simplification.
 */
package us.evveno.piecewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import us.evveno.context.ExecutorContext;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.graph.ArrowDirection;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.Graph2DTask.PlotType;
import us.evveno.graph.Graph3DTask;
import us.evveno.graph.GraphBranch;
import us.evveno.graph.GraphParams;
import us.evveno.graph.LineStyle;
import us.evveno.graph.Page2D;
import us.evveno.graph.Page2DSet;
import us.evveno.graph.Page3D;
import us.evveno.graph.PageCache;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.graph.PointType;
import us.evveno.graph.TileGrid;
import us.evveno.parser.Parser;

/**
 * Curves typed as the graph screen reads them: parsed by IntersectionCalculator, sampled page by
 * page with step 0.1 over x in [-5, 5], then scanned for special points and crossings.
 */
public class GraphEngineTest {
    /**
     * One calculator and one context serve every call within a test; result and the simplify test
     * parse on copies of context.
     */
    private final IntersectionCalculator calculator = new IntersectionCalculator();
    private final CalcContext context = new ExecutorContext();

    private Graph2DOptions options() {
        // x runs from -5 to 5 in steps of 0.1, and printSpecials is set so special points are
        // computed.
        Graph2DOptions options = new Graph2DOptions("-5", "5", "0.1", DisplayOptions.OutputFormat.NONE);
        options.printSpecials = true;
        return options;
    }

    /** Samples the task on the pages that hold x in [-5, 5] and scans them. */
    private Page2DSet plot(Graph2DTask task) {
        Page2DSet pages = new TileGrid(100).tilesBetween(-50, 51);
        for (Page2D page : pages) {
            page.active = true;
            // Each page's points are sampled before its special points are computed.
            calculator.computePoints(page, options(), task, context);
            calculator.computeSpecialPoints(page, options(), task, context);
        }
        return pages;
    }

    private Graph2DTask parse(String text, PlotType type) {
        return calculator.parseEquation(text, context, type);
    }

    /**
     * Keeps only points of the given type, in the set's iteration order.
     */
    private static List<PathPoint> points(Set<PathPoint> set, PointType type) {
        List<PathPoint> result = new ArrayList<PathPoint>();
        for (PathPoint p : set) {
            if (p.type == type) {
                result.add(p);
            }
        }
        return result;
    }

    @Test
    public void parabolaHasItsRootsAndMinimum() {
        Graph2DTask task = parse("y=x^2-4", PlotType.Y_fX);
        assertEquals(PlotType.Y_fX, task.plotType);
        Page2DSet pages = plot(task);
        // Walking 15 steps of 0.1 from the head of page 0 reaches x = 1.5, where y = 1.5² - 4 =
        // -1.75 and the slope 2x = 3.
        Path2D path = pages.pageAt(0).paths.get(0);
        PathPoint p = path.head;
        for (int i = 0; i < 15; i++) {
            p = p.next;
        }
        assertEquals(1.5, p.x, 1e-9);
        assertEquals(-1.75, p.y, 1e-9);
        assertEquals(3, p.slope, 1e-9);
        // The roots of x²-4 come back in ascending x, -2 then 2, and the only minimum is the
        // vertex (0, -4).
        List<PathPoint> roots = new ArrayList<PathPoint>(pages.rootsBetween(-10, 10));
        assertEquals(2, roots.size());
        assertEquals(-2, roots.get(0).x, 1e-9);
        assertEquals(2, roots.get(1).x, 1e-9);
        List<PathPoint> minima = points(pages.extremaBetween(-10, 10), PointType.Min);
        assertEquals(1, minima.size());
        assertEquals(0, minima.get(0).x, 1e-9);
        assertEquals(-4, minima.get(0).y, 1e-9);
    }

    @Test
    public void poleAndCurveWithoutRealRoot() {
        Page2DSet hyperbola = plot(parse("y=1/x", PlotType.Y_fX));
        assertTrue(hyperbola.rootsBetween(-10, 10).isEmpty());
        // 1/x has no root, but the query over the whole x range finds a vertical discontinuity.
        assertFalse(points(hyperbola.extremaBetween(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY),
                PointType.DiscontinuityV).isEmpty());
        // x²+1 stays above zero, so it has no root and one minimum.
        Page2DSet lifted = plot(parse("y=x^2+1", PlotType.Y_fX));
        assertTrue(lifted.rootsBetween(-10, 10).isEmpty());
        assertEquals(1, points(lifted.extremaBetween(-10, 10), PointType.Min).size());
    }

    @Test
    public void lineMeetsParabolaAtZeroAndOne() {
        Graph2DTask line = parse("y=x", PlotType.Y_fX);
        Graph2DTask parabola = parse("y=x^2", PlotType.Y_fX);
        List<Double> xs = new ArrayList<Double>();
        // Pages -1 and 0 are sampled for both curves and compared pair by pair. Points on y = x
        // have equal coordinates, and the contains check keeps an x found on both pages only once.
        for (long key = -1; key <= 0; key++) {
            Page2D a = new Page2D(key, 100);
            Page2D b = new Page2D(key, 100);
            calculator.computePoints(a, options(), line, context);
            calculator.computePoints(b, options(), parabola, context);
            for (PathPoint p : calculator.computeIntersection(a, b, line, parabola, options(), context).points) {
                assertEquals(p.x, p.y, 1e-9);
                if (!xs.contains(p.x)) {
                    xs.add(p.x);
                }
            }
        }
        assertEquals(2, xs.size());
        assertTrue(xs.contains(0.0) && xs.contains(1.0));
    }

    @Test
    public void polarAndParametricCurvesSample() {
        // r=1 is read as polar with θ as the variable, and each sample's y holds r, which is 1
        // everywhere.
        Graph2DTask circle = parse("r=1", PlotType.R_fA);
        assertEquals(PlotType.R_fA, circle.plotType);
        assertEquals("θ", circle.var1.getName());
        for (PathPoint p = plot(circle).pageAt(0).paths.get(0).head; p != null; p = p.next) {
            assertEquals(1, p.y, 0);
        }
        Graph2DTask x = parse("x=cos(t)", PlotType.X_fT);
        Graph2DTask y = parse("y=sin(t)", PlotType.Y_fT);
        assertEquals(PlotType.X_fT, x.plotType);
        // Linking y's task as rightBranch makes computePoints sample both parts into one page,
        // x(t) as path 0 and y(t) as path 1.
        x.rightBranch = y;
        Page2D page = new Page2D(0, 100);
        calculator.computePoints(page, options(), x, context);
        PathPoint px = page.paths.get(0).head;
        PathPoint py = page.paths.get(1).head;
        // Along each path, x holds t and y holds cos t or sin t.
        for (int i = 0; i < 10; i++, px = px.next, py = py.next) {
            assertEquals(Math.cos(px.x), px.y, 1e-9);
            assertEquals(Math.sin(py.x), py.y, 1e-9);
        }
    }

    @Test
    public void quadraticInYIsDrawnWhereItIsReal() {
        // y = -x ± sqrt(x) exists for x >= 0 only
        for (GraphBranch branch : parse("x^2+2xy+y^2=x", PlotType.Y_fX).branches) {
            assertEquals(0, NumberUtil.toDouble(branch.startX), 0);
            assertNull(branch.endX);
        }
    }

    @Test
    public void inequalityShadesBelowItsLine() {
        Graph2DTask below = parse("y<x", PlotType.Y_fX);
        Path2D path = plot(below).pageAt(0).paths.get(0);
        // y<x is shaded below and drawn dashed, while y>=-x, checked on page -1, is shaded above.
        assertEquals(ArrowDirection.Down, path.shadeType);
        assertEquals(LineStyle.Dash, path.lineStyle);
        assertEquals(ArrowDirection.Up, plot(parse("y>=-x", PlotType.Y_fX)).pageAt(-1).paths.get(0).shadeType);
    }

    @Test
    public void paraboloidMeshHasItsVertexValues() throws Exception {
        MathParser parser = new MathParser();
        Graph3DTask task = parser.parse("z=x^2+y^2", context, DisplayOptions.OutputFormat.TEXT);
        assertEquals(Graph3DTask.SurfaceType.Z_fXY, task.type);
        assertEquals("x", task.var0.getName());
        Page3D page = new PageCache(4, 4, 1).getPageSet(0, 4, 0, 4).startPage;
        parser.evaluate(page, new GraphParams(null, null, null, null, "0.5", "0.5",
                DisplayOptions.OutputFormat.NONE, true), new ExecutorContext(), task);
        // Grid index i maps to 0.5·i. Point (1,2) is at x = 0.5, y = 1, so z = 0.25 + 1 = 1.25.
        // Point (4,4) is at x = y = 2, so z = 8 and ∂z/∂x = 2x = 4.
        assertEquals(1.25, page.pointAt(1, 2).value, 1e-9);
        assertEquals(8, page.pointAt(4, 4).value, 1e-9);
        assertEquals(4, page.pointAt(4, 4).slopeX, 1e-9);
        assertNotNull(page.lines);
    }

    private String result(String text, DisplayOptions settings) {
        // Parsing on a copy keeps definitions and the stored result out of the shared context.
        CalcContext start = context.copy();
        Parser parser = new Parser(start, settings);
        MathService service = new MathService(settings);
        return service.formatResult(service.parseWith(text, parser), parser, start).toString();
    }

    @Test
    public void resultIsShownInTheChosenNumberFormat() {
        DisplayOptions settings = new DisplayOptions();
        // By default 1/4 stays a fraction; scientific gives 2.5E-1, and decimal shows 1/3 to 15
        // digits with ≈.
        assertEquals("1/4=1/4", result("1/4", settings));
        settings.setNumberFormat(DisplayOptions.NumberFormat2.SCIENTIFIC);
        assertEquals("1/4=2.5E-1", result("1/4", settings));
        settings.setNumberFormat(DisplayOptions.NumberFormat2.DECIMAL);
        assertEquals("1/3≈0.333333333333333", result("1/3", settings));
    }

    @Test
    public void roundingSettingBreaksTiesByItsMode() {
        DisplayOptions settings = new DisplayOptions();
        settings.setRoundingDigits(1);
        settings.setRounding(DisplayOptions.Rounding.HALFTOODD);
        // HALFTOODD sends a tie to the odd last digit, so both 2.25 and 2.35 become 2.3. HALFUP
        // turns -2.25 into -2.2, toward positive infinity, and 1/3 stays an exact fraction.
        assertEquals("2.25≈2.3", result("2.25", settings));
        assertEquals("2.35≈2.3", result("2.35", settings));
        settings.setRounding(DisplayOptions.Rounding.HALFUP);
        assertEquals("-2.25≈-2.2", result("-2.25", settings));
        assertEquals("1/3=1/3", result("1/3", settings));
    }

    @Test
    public void equationIsSimplifiedStepByStep() throws Exception {
        DisplayOptions settings = new DisplayOptions();
        CalcContext start = context.copy();
        Parser parser = new Parser(start, settings);
        Node parsed = new MathService(settings).parseWith("1/2+1/3", parser);
        // The returned chain brings the sum over the common denominator 6, adds the numerators
        // 3+2, and ends with 5/6 and its decimal. The result is stored in start, which the next
        // line reads back.
        Node steps = new ExpressionSimplifier(settings).simplifyEquation(parsed, parser, start);
        assertEquals("1/2+1/3=(1*3+2*1)/(2*3)=(3+2)/6=5/6≈0.833333333333333", steps.toString());
        assertEquals(5 / 6.0, NumberUtil.toDouble(((Evaluated) start.getResult()).getNumber()), 1e-15);
    }
}
