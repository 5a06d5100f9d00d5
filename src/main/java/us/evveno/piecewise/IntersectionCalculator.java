/*
 * Builds graph branches from an equation or inequality, samples them across a page and finds
 * roots, extrema, discontinuities and crossings in the samples. parseEquation classifies the
 * variables and fills task.branches, using computeInequality for quadratics. computePoints then
 * builds page.paths, one linked list of PathPoint per branch, where x is the input, y the value
 * and slope the derivative value. computeSpecialPoints, computeIntercepts and the intersection
 * methods walk those lists and pair path k with branch k, so computePoints must run first on the
 * same task. findRootSecant refines crossings, and evaluateSubstituted leaves its variable set in
 * the shared CalcContext.
 */
package us.evveno.piecewise;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import us.evveno.context.ChildContext;
import us.evveno.parser.ExpressionList;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Equality;
import us.evveno.expr.Node;
import us.evveno.expr.RelationalOperator;
import us.evveno.expr.UndefinedVariableException;
import us.evveno.expr.Variable;
import us.evveno.complex.Arg;
import us.evveno.expr.function.AbsoluteValue;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.Difference;
import us.evveno.expr.function.Expression;
import us.evveno.expr.function.GroupedExpression;
import us.evveno.function.PowerOpNode;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.function.ComposedFunction;
import us.evveno.expr.limit.LimitExpr;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.a.function.Determinant;
import us.evveno.a.function.Matrix2;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.a.function.Power;
import us.evveno.a.function.ScalarExpression;
import us.evveno.a.function.Transpose;
import us.evveno.a.function.VectorExpression;
import us.evveno.a.function.VectorProduct;
import us.evveno.measure.AngleMeasure;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.algebra.roots.Expressions;
import us.evveno.algebra.roots.WrappedExpression;
import us.evveno.expr.algebra.Algebraic;
import us.evveno.expr.algebra.ExpressionUtil;
import us.evveno.expr.algebra.Monomial;
import us.evveno.expr.algebra.Sum;
import us.evveno.graph.ArrowDirection;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.DoubleSparseMap;
import us.evveno.graph.Graph2DOptions;
import us.evveno.graph.Graph2DTask;
import us.evveno.graph.GraphBranch;
import us.evveno.graph.Intersection;
import us.evveno.graph.LineStyle;
import us.evveno.graph.Mapping;
import us.evveno.graph.Page2D;
import us.evveno.graph.Path2D;
import us.evveno.graph.PathPoint;
import us.evveno.graph.PointType;
import us.evveno.graph.Relation;
import us.evveno.parser.Parser;

/**
 * Instances keep no per-task state besides engine; everything else flows through the task, page,
 * paths and CalcContext passed in, and the methods change those objects in place.
 */
public class IntersectionCalculator {

    /**
     * Used only by computeSlope, which logs failed derivatives at FINE level, so those failures do
     * not show under the default java.util.logging level of INFO.
     */
    private static final Logger LOG = Logger.getLogger("Graph2DServiceBean");

    /**
     * 15 significant digits with half-up rounding; computeSampledPoints passes it to
     * NumberUtil.roundTo for every sampled value before storing it.
     */
    public static final MathContext MATH_CONTEXT = new MathContext(15, RoundingMode.HALF_UP);

    /**
     * Symbolic helper used for parsing (parseWith), picking a variable (pickVariable) and solving
     * (solveLinearEquation, solveParametric); each calculator builds its own, with fresh
     * DisplayOptions.
     */
    private MathService engine = new MathService(new DisplayOptions());

    /**
     * Returns the operator rewritten so its first character says which side of the curve satisfies
     * eq: '>' when the side above holds, '<' when the side below holds, with any '=' suffix kept.
     * Example for y < 2x with p1 = (1, 2) and p2 = (1.1, 2.2): p1.y is below p2.y, so y = 2.01, x
     * = 1 is tested; 2.01 < 2 is false, so nothing flips and '<' comes back, meaning below.
     * Operators not starting with '<' or '>', or with another second character such as "<>", come
     * back unchanged.
     */
    protected String flipInequality(RelationalOperator eq, ConstantDefinition var1, ConstantDefinition var2, PathPoint p1, PathPoint p2, CalcContext ctx) {
        String use = eq.getOperator();
        if ((use.charAt(0) == '<' || use.charAt(0) == '>') && (use.length() == 1 || use.charAt(1) == '=')) {
            ChildContext ctx2 = new ChildContext(ctx);
            try {
                RealNumber2 rn1 = new RealNumber(p1.y);
                RealNumber2 rn2 = new RealNumber(p2.y);
                int compare = rn1.compare(rn2);
                // The test value is 0.01 above p1.y when p1 is not above p2; otherwise it is p2.y,
                // which lies below the curve at p1.x.
                RealNumber2 val1 = (compare <= 0) ? rn1.add3(new RealNumber(.01)) : rn2;
                RealNumber val2 = new RealNumber(p1.x);
                ctx2.setVariable(var1, val1);
                ctx2.setVariable(var2, val2);
                // compare > 0 means the test point lies below the curve, so a true check there
                // means the lower side holds; the XOR makes flip true exactly when the upper side
                // satisfies eq, in both cases.
                boolean flip = ((compare > 0) ^ eq.check(ctx2).getValue());
                if (flip) {
                    if (use.charAt(0) == '<') {
                        use = ">" + use.substring(1);
                    }
                } else {
                    if (use.charAt(0) == '>') {
                        use = "<" + use.substring(1);
                    }
                }
            } catch (Exception ignore) {
            }
        }
        return use;
    }

    /**
     * Converts a bound for GraphBranch. A DecimalNumber keeps its exact BigDecimal; other reals go
     * through a double and BigDecimal.valueOf, which uses Double.toString, so 0.1 becomes 0.1
     * rather than its full binary expansion. Null input, NaN and infinities give null, which
     * computeInequality passes on as a missing bound.
     */
    protected BigDecimal toDecimal(RealNumber2 value) {
        BigDecimal decimal = null;
        if (value != null) {
            if (value instanceof DecimalNumber) {
                decimal = ((DecimalNumber) value).getValue();
            } else {
                double dbl = NumberUtil.toDouble(value);
                if (!Double.isInfinite(dbl) && !Double.isNaN(dbl)) {
                    decimal = BigDecimal.valueOf(dbl);
                }
            }
        }
        return decimal;
    }

    /**
     * Differentiates expr in var and simplifies the result with asNode. A CalcException or runtime
     * failure gives null; computeSampledPoints then stores no slope values, and the crossing
     * methods skip their touching-point checks when slope is null.
     */
    protected Expression computeSlope(Expression expr, Variable var) {
        Expression slopeExpr = null;
        try {
            Expression deriv = expr.derivative(var);
            slopeExpr = deriv.asNode();
        } catch (CalcException ex) {
            LOG.log(Level.FINE, "Slope failed: ", ex);
        } catch (RuntimeException ex) {
            LOG.log(Level.FINE, "Slope failed: ", ex);
        }
        return slopeExpr;
    }

    /**
     * Picks the independent variable. With no free variable left it pairs with the dependent one:
     * x gives t for X_fT and y otherwise, r gives θ, θ gives r, and any other name gives t for
     * Y_fT and x otherwise; names match by lowercase prefix, so "X1" counts as x. One free
     * variable is used as is. With several, engine.pickVariable decides, falling back to the set's
     * first element, which follows the set's iteration order.
     */
    protected ConstantDefinition chooseIndependentVariable(Set<ConstantDefinition> vars, Variable defaultVar, Graph2DTask.PlotType plotType) {
        ConstantDefinition var = null;
        if (vars.size() == 0) {
            String varName = defaultVar.getName().toLowerCase();
            if (varName.startsWith("x")) {
                var = plotType == Graph2DTask.PlotType.X_fT ? new ConstantDefinition("t", null) : new ConstantDefinition("y", null);
            } else if (varName.startsWith("r")) {
                var = new ConstantDefinition("θ", null);
            } else if (varName.startsWith("θ")) {
                var = new ConstantDefinition("r", null);
            } else {
                var = plotType == Graph2DTask.PlotType.Y_fT ? new ConstantDefinition("t", null) : new ConstantDefinition("x", null);
            }
        } else if (vars.size() == 1) {
            var = vars.iterator().next();
        } else {
            Variable var2 = engine.pickVariable(null, vars);
            var = var2 == null ? vars.iterator().next() : var2.asNumberVariable();
        }
        return var;
    }

    /**
     * Chooses the dependent variable when the equation did not name one. Only the first element of
     * vars is inspected: y gives x, t gives x for X_fT and y otherwise, θ gives r, and any other
     * name gives y. With no variables, X_fT and X_fY give x, R_fA gives r and every other plot
     * type gives y. Example: "x^2 + 1" has the single free variable x, so y is returned.
     */
    protected ConstantDefinition defaultVariable(Set<ConstantDefinition> vars, Graph2DTask.PlotType plotType) {
        ConstantDefinition var0 = null;
        if (vars == null || vars.size() == 0) {
            if (plotType == Graph2DTask.PlotType.X_fT || plotType == Graph2DTask.PlotType.X_fY) {
                var0 = new ConstantDefinition("x", null);
            } else if (plotType == Graph2DTask.PlotType.R_fA) {
                var0 = new ConstantDefinition("r", null);
            } else {
                var0 = new ConstantDefinition("y", null);
            }
        } else {
            var0 = vars.iterator().next();
            if (var0.getName().toLowerCase().startsWith("y")) {
                var0 = new ConstantDefinition("x", null);
            } else if (var0.getName().toLowerCase().startsWith("t")) {
                var0 = plotType == Graph2DTask.PlotType.X_fT ? new ConstantDefinition("x", null) : new ConstantDefinition("y", null);
            } else if (var0.getName().toLowerCase().startsWith("θ")) {
                var0 = new ConstantDefinition("r", null);
            } else {
                var0 = new ConstantDefinition("y", null);
            }
        }
        return var0;
    }

    public AbstractNumber evaluate(Expression expr, CalcContext ctx) {
        // Returns null when evaluation fails. A Fraction result becomes a RealNumber through
        // RealNumber.ZERO.coerce, and a complex result is reduced.
        AbstractNumber num2 = null;
        // Variables are read from ctx, including values that earlier evaluateSubstituted calls
        // left there. Runtime failures are printed, checked ones are dropped silently, and both
        // leave num2 null.
        try {
            num2 = expr.evaluateNumeric(ctx);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        }
        if (num2 instanceof Fraction) {
            num2 = RealNumber.ZERO.coerce((RealNumber2) num2);
        } else if (num2 instanceof ComplexNumber) {
            num2 = ((ComplexNumber) num2).reduce();
        }
        return num2;
    }

    /**
     * Same as evaluateSubstituted with a double position; var stays bound in ctx after the call.
     */
    protected AbstractNumber evaluateAt(Expression expr, CalcContext ctx, Variable var, double slopeX) {
        ctx.setVariable(var, new RealNumber(slopeX));
        return evaluate(expr, ctx);
    }

    /**
     * Binds var in ctx and evaluates; the binding is not removed, so a later evaluation that
     * mentions var without rebinding it sees this value. evaluateWithVariable is the variant that
     * removes its binding.
     */
    public AbstractNumber evaluateSubstituted(Expression branch, CalcContext ctx, Variable var, AbstractNumber slopeX) {
        ctx.setVariable(var, slopeX);
        return evaluate(branch, ctx);
    }

    /**
     * Returns the limit of expr as var approaches x, with the LimitPoint flag false (evaluateLeft
     * passes true). A NaN limit, or one that is not a RealNumber2, gives null; addSamplePoints
     * places this limit just below x.
     */
    protected AbstractNumber evaluateAtPoint(Expression expr, Variable var, CalcContext ctx, double x1, double y1, double x, double y) throws CalcException {
        AbstractNumber num = null;
        LimitPoint pt = new LimitPoint(var, new RealNumber(x), false);
        LimitValue lv = expr.limitAt(pt);
        if (!lv.isNaN()) {
            AbstractNumber val = lv.getValue();
            if (val instanceof RealNumber2) {
                num = val;
            }
        }
        return num;
    }

    /**
     * Parses and evaluates text as a real number. defaultValue is returned for null text, a parse
     * result that is not an Expression, a value that is not real, or a RealNumber that is NaN or
     * infinite. A Fraction is coerced to a DecimalNumber. An exception raised after the value was
     * obtained returns the value held in result; an earlier one returns defaultValue.
     */
    protected RealNumber2 parseNumber(String text, CalcContext ctx, RealNumber2 defaultValue) {
        if (text != null) {
            RealNumber2 result = defaultValue;
            try {
                Node node = new Parser().parse(text);
                if (!(node instanceof Expression)) {
                    return defaultValue;
                }
                AbstractNumber value = ((Expression) node).evaluateNumeric(ctx);
                if (!(value instanceof RealNumber2)) {
                    return defaultValue;
                }
                RealNumber2 number = (RealNumber2) value;
                result = number;
                if (number instanceof Fraction) {
                    number = DecimalNumber.ZERO.coerce(number);
                }
                result = number;
                if (number instanceof RealNumber) {
                    double dbl = ((RealNumber) number).getValue();
                    if (Double.isNaN(dbl)) {
                        return defaultValue;
                    }
                    if (Double.isInfinite(dbl)) {
                        return defaultValue;
                    }
                }
                return number;
            } catch (CalcException ex) {
                return result;
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                return result;
            }
        }
        return defaultValue;
    }

    /**
     * Walks forward from a looking for a point where expr is zero or within 1e-9 of it, trying a +
     * b/2 first. A finite non-zero value moves the base to the tested point; a value that is not
     * real or not finite keeps the base. Either way the step halves, so every test stays below a +
     * b. Positions are held as BigDecimal, so they can sit closer to a than one ulp of a. The body
     * runs at most 81 times, then null is returned. Example: a = 2, b = 1e-13 tests 2 + 5e-14,
     * then 2.5e-14 past the last accepted point.
     */
    protected RealNumber2 bisectForward(Expression expr, Variable var, CalcContext ctx, double a, double b) {
        BigDecimal valA = BigDecimal.valueOf(a);
        double delta = b / 2;
        int steps = 0;
        do {
            BigDecimal test = valA.add(BigDecimal.valueOf(delta));
            AbstractNumber value = evaluateSubstituted(expr, ctx, var, new DecimalNumber(test));
            if (!(value instanceof RealNumber2)) {
                delta /= 2;
            } else {
                RealNumber2 valRN = (RealNumber2) value;
                if (valRN.sign() == 0) {
                    return new DecimalNumber(test);
                }
                double valDbl = NumberUtil.toDouble(valRN);
                if (Double.isNaN(valDbl) || Double.isInfinite(valDbl)) {
                    delta /= 2;
                } else if (Math.abs(valDbl) < 1e-9) {
                    return new DecimalNumber(test);
                } else {
                    delta /= 2;
                    valA = test;
                }
            }
        } while (++steps <= 80);
        return null;
    }

    /**
     * Parses options.start; an absent, empty or unparseable start gives null, which leaves the
     * branch start unclamped.
     */
    protected RealNumber2 evaluateXMin(Graph2DOptions options, CalcContext ctx) {
        RealNumber2 xmin = options.start != null && options.start.length() > 0 ? parseNumber(options.start, ctx, null) : null;
        return xmin;
    }

    /**
     * Parses expression with a Parser bound to ctx and collects, as free variables, every variable
     * the parser met that ctx does not define, converted with asNumberVariable. Example: with a
     * defined in ctx, "y = a*x" gives the free set {y, x}.
     */
    protected Graph2DTask parseTask(String expression, CalcContext ctx) {
        Parser parser = new Parser(ctx);
        Graph2DTask result = new Graph2DTask();
        result.expression = engine.parseWith(expression, parser);
        result.vars = new HashSet<>();
        for (Variable v : parser.getVariables()) {
            if (!ctx.hasVariable(v)) {
                result.vars.add(v.asNumberVariable());
            }
        }
        return result;
    }

    /**
     * Normalizes the input before parsing: surrounding spaces and one leading '=' are removed, and
     * for P_xy a '[' is prepended when missing. Empty input gives an EmptyExpression task with the
     * given plot type. With more than two free variables classifyVariables is skipped, so no
     * variables or branches are assigned here. The raw input, not the normalized text, is stored
     * in task.input.
     */
    public Graph2DTask parseEquation(String input, CalcContext ctx, Graph2DTask.PlotType plotType) {
        String js = input == null ? "" : input.trim();
        if (js.length() > 0 && js.charAt(0) == '=') {
            js = js.substring(1).trim();
        }
        if (plotType == Graph2DTask.PlotType.P_xy && js.length() > 0 && !js.startsWith("[")) {
            js = "[" + js;
        }
        Graph2DTask task;
        if (js.length() == 0) {
            task = new Graph2DTask();
            task.expression = new EmptyExpression();
            task.plotType = plotType;
        } else {
            task = parseTask(js, ctx);
            if (task.vars.size() > 2) {
                task.plotType = plotType;
            } else {
                classifyVariables(task, ctx, plotType);
            }
        }
        task.input = input;
        return task;
    }

    /**
     * Checks every unordered pair of paths on one page, path k against each later path, and
     * gathers all crossings into one Intersection. Path k is matched with task.branches[k], and
     * task.formatted supplies the relation for the crossing flags; classifyVariables sets it when
     * both sides of a one-variable relation became separate branches. Fewer than two paths give an
     * empty result.
     */
    public Intersection computeSelfIntersection(Page2D page, Graph2DTask task, Graph2DOptions options, CalcContext ctx) {
        Intersection result = new Intersection();
        result.points = new ArrayList<>();
        result.flags = new ArrayList<>();
        if (page.paths != null) {
            List<Path2D> paths = page.paths;
            int size = paths.size();
            for (int p1 = 0; p1 < size - 1; ++p1) {
                Path2D path1 = paths.get(p1);
                Expression expr1 = task.branches.get(p1).expr;
                for (int p2 = p1 + 1; p2 < size; ++p2) {
                    computeInequalityRegion(path1, page.paths.get(p2), options, expr1, task.branches.get(p2).expr, task.var1, ctx, result, task.formatted);
                }
            }
        }
        return result;
    }

    /**
     * Crosses every path of page1 with every path of page2 into one Intersection, and only when
     * both tasks share a plot type. When the tasks use different independent variables, task2's
     * branch is rewritten in task1's variable; if that substitution throws, the pair is skipped.
     * The relation passed on is null.
     */
    public Intersection computeIntersection(Page2D page1, Page2D page2, Graph2DTask task1, Graph2DTask task2, Graph2DOptions options, CalcContext ctx) {
        Intersection result = new Intersection();
        result.points = new ArrayList<>();
        result.flags = new ArrayList<>();
        if (page1.paths != null && page2.paths != null && task1.plotType == task2.plotType) {
            List<Path2D> paths = page1.paths;
            int size = paths.size();
            for (int p1 = 0; p1 < size; ++p1) {
                Path2D path1 = paths.get(p1);
                Expression expr1 = task1.branches.get(p1).expr;
                for (int p2 = 0; p2 < page2.paths.size(); ++p2) {
                    Path2D path2 = page2.paths.get(p2);
                    Expression expr2 = task2.branches.get(p2).expr;
                    if (!task1.var1.matches((Node) task2.var1)) {
                        try {
                            expr2 = expr2.substitute(task2.var1, task1.var1);
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                            continue;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            continue;
                        }
                    }
                    computeInequalityRegion(path1, path2, options, expr1, expr2, task1.var1, ctx, result, null);
                }
            }
        }
        return result;
    }

    /**
     * Adds samples between v1 and v2, which sit at mapper indices lx − width and lx. The midpoint
     * index is added when shouldAdd is already true, when the end slopes differ by more than 2, or
     * when the midpoint value is above both end values or below v2 without being above v1. With
     * depth left, the quarter points are also tested. An added point first recurses into its left
     * half, is then appended, then recurses into its right half, so the map receives points in
     * increasing x.
     */
    protected void subdivideRange(CalcContext ctx, Variable independentVar, Expression expr1, Expression expr2, Mapping mapper, DoubleSparseMap<PathPoint> map, PathPoint v1, PathPoint v2, int depth, boolean shouldAdd, AbstractNumber nvLeft, double lx, double width) {
        // Example: computeCurvePoints starts with width 1 and lx = p.index, so the first midpoint
        // is p.index − 0.5; with printTails 3 the depth is 2, allowing at most 1 + 2 + 4 = 7 new
        // points per interval.
        width = width / 2;
        double x = lx - width;
        RealNumber2 num = mapper.valueAt(x);
        // nvLeft is the value a parent call already computed at this midpoint as its quarter
        // point, which saves one evaluation.
        AbstractNumber value = nvLeft == null ? evaluateSubstituted(expr1, ctx, independentVar, num) : nvLeft;
        double y = NumberUtil.toDouble(value);
        AbstractNumber nvQQ2 = null;
        AbstractNumber nvQQ3 = null;
        if (!shouldAdd) {
            if (Math.abs(v2.slope - v1.slope) > 2) {
                shouldAdd = true;
            } else {
                if (y > v1.y) {
                    if (y > v2.y) {
                        shouldAdd = true;
                    }
                } else if (y < v2.y) {
                    shouldAdd = true;
                }
                if (!shouldAdd && depth > 0) {
                    // Quarter point between v1 and the midpoint; it counts as a turn when it lies
                    // outside the span of v1.y and y, and its value is handed down as nvLeft for
                    // the left half.
                    nvQQ2 = evaluateSubstituted(expr1, ctx, independentVar, mapper.valueAt(x - width / 2));
                    double yQQ2 = NumberUtil.toDouble(nvQQ2);
                    if (yQQ2 > v1.y) {
                        if (yQQ2 > y) {
                            shouldAdd = true;
                        }
                    } else if (yQQ2 < y) {
                        shouldAdd = true;
                    }
                }
                if (!shouldAdd && depth > 0) {
                    // Same test for the three-quarter point against v2.y and y; its value is
                    // reused by the right half.
                    nvQQ3 = evaluateSubstituted(expr1, ctx, independentVar, mapper.valueAt(lx - width / 2));
                    double yQQ3 = NumberUtil.toDouble(nvQQ3);
                    if (yQQ3 > v2.y) {
                        if (yQQ3 > y) {
                            shouldAdd = true;
                        }
                    } else if (yQQ3 < y) {
                        shouldAdd = true;
                    }
                }
            }
        }
        if (shouldAdd) {
            PathPoint v3 = new PathPoint(num, y);
            if (depth > 0) {
                // The slope expression at the new point is stored in v3.slope; a value that is not
                // real stops refinement of the left half.
                AbstractNumber ay = evaluateSubstituted(expr2, ctx, independentVar, num);
                if (ay instanceof RealNumber2) {
                    v3.slope = NumberUtil.toDouble(ay);
                    subdivideRange(ctx, independentVar, expr1, expr2, mapper, map, v1, v3, depth - 1, false, nvQQ2, x, width);
                }
            }
            // v3 is appended only when a function value was obtained, but it still serves as an
            // end for both halves.
            if (value != null) {
                map.append(NumberUtil.toDouble(num), v3);
            }
            // The right half is refined only when v3.slope is not NaN.
            if (depth > 0 && !Double.isNaN(v3.slope)) {
                subdivideRange(ctx, independentVar, expr1, expr2, mapper, map, v3, v2, depth - 1, false, nvQQ3, lx, width);
            }
        }
    }

    /**
     * Fills the gap after a branch start: samples leftX + width/2, leftX + width/4 and so on, ten
     * halvings in all. A defined value is appended and the base stays; an undefined one moves the
     * base up to that point. Samples are appended in decreasing x. Example: leftX = 0, width = 1
     * and every value defined gives 0.5, 0.25, … down to 1/1024.
     */
    protected void sampleRange(Expression expr1, CalcContext ctx, Variable independentVar, double leftX, double width, DoubleSparseMap<PathPoint> results2) {
        double height = width / 2;
        for (int k = 0; k < 10; ++k) {
            RealNumber num = new RealNumber(leftX + height);
            AbstractNumber value = evaluateSubstituted(expr1, ctx, independentVar, num);
            if (value instanceof RealNumber2) {
                PathPoint newP = new PathPoint(num, value, null, null);
                results2.append(newP.x, newP);
            } else {
                leftX += height;
            }
            height /= 2;
        }
    }

    /**
     * Searches in index units, from half a step past leftX, for where expr becomes defined after
     * leftX. A defined sample is appended and the position steps back; an undefined one keeps the
     * advance; the step halves for ten samples. If every value is defined the tries are leftX +
     * 0.5, + 0.25, … + 1/1024; if every one fails, the last try is leftX + 1023/1024.
     */
    protected void sampleForward(Expression expr1, CalcContext ctx, Variable independentVar, double leftX, Mapping mapper, DoubleSparseMap<PathPoint> results2) {
        double height = 0.5;
        for (int k = 0; k < 10; ++k) {
            leftX += height;
            RealNumber2 num = mapper.valueAt(leftX);
            AbstractNumber value = evaluateSubstituted(expr1, ctx, independentVar, num);
            if (value instanceof RealNumber2) {
                PathPoint newP = new PathPoint(num, value, null, null);
                results2.append(newP.x, newP);
                leftX -= height;
            }
            height /= 2;
        }
    }

    /**
     * Adds up to three points around position x inside (lastX, lx): just below x the limit from
     * evaluateAtPoint, at x the value lastYQQ when x lies strictly inside, and just above x the
     * limit from evaluateLeft, each only when it fits. The offset is the ulp of x as a float, at
     * least 1e-12; for x = 1 that is 2^−23, about 1.19e-7. computeCurvePoints passes x equal to
     * lastX or to lx, so only one side fits per call.
     */
    protected void addSamplePoints(Graph2DOptions options, Expression expr1, Variable independentVar, CalcContext ctx, DoubleSparseMap<PathPoint> map, double lastX, double lx, double lastY, double y, double x, double lastYQQ) throws CalcException {
        double delta = Math.max(Math.ulp((float) x), 1e-12);
        if (x - delta > lastX) {
            AbstractNumber yql = evaluateAtPoint(expr1, independentVar, ctx, lastX, lastY, x, lastYQQ);
            if (yql != null) {
                PathPoint ql = new PathPoint(Double.valueOf(x - delta), yql, null, null);
                map.append(ql.x, ql);
            }
        }
        if (x > lastX && x < lx) {
            map.append(x, new PathPoint(x, lastYQQ, null));
        }
        if (x + delta < lx) {
            AbstractNumber yqr = evaluateLeft(expr1, independentVar, ctx, lx, y, x, lastYQQ);
            if (yqr != null) {
                PathPoint qr = new PathPoint(Double.valueOf(x + delta), yqr, null, null);
                map.append(qr.x, qr);
            }
        }
    }

    /**
     * Decides the dependent variable var0, the independent var1, the plot type and the branches of
     * a parsed task with at most two free variables. A single-item list is unwrapped, and a bare
     * expression in two variables is read as expression = 0. A relation whose left side is a lone
     * variable is solved for it; otherwise a two-variable polynomial relation goes to
     * computeInequality or is solved linearly. What is left becomes one branch, or two dotted
     * branches for a remaining one-variable relation. fv is task.vars itself, so removals change
     * the task.
     */
    protected void classifyVariables(Graph2DTask task, CalcContext ctx, Graph2DTask.PlotType plot) {
        Set<ConstantDefinition> fv = task.vars;
        Node expr = task.expression;
        if (expr instanceof ExpressionList) {
            List<Node> exprs = ((ExpressionList) expr).items();
            if (exprs.size() == 1) {
                expr = exprs.get(0);
            }
        }
        if (task.vars.size() == 2 && expr instanceof Expression) {
            expr = new Equality((Expression) expr, IntegerNumber.ZERO);
        }
        String symbol = null;
        ConstantDefinition var0;
        if (expr instanceof RelationalOperator) {
            RelationalOperator eq = (RelationalOperator) expr;
            Expression exprLeft = eq.getLeft();
            Expression exprRight = eq.getRight();
            symbol = eq.getOperator();
            if (exprLeft instanceof ConstantDefinition) {
                if (fv.size() == 1) {
                    // One free variable: "y = 3" qualifies because 3 evaluates without y, so y
                    // becomes var0, fv empties and the branch is 3; chooseIndependentVariable then
                    // gives x.
                    if (evaluate(exprRight, ctx) != null) {
                        var0 = (ConstantDefinition) exprLeft;
                        fv.remove(var0);
                        expr = exprRight;
                    } else {
                        var0 = null;
                    }
                } else if (fv.size() == 2) {
                    // Two free variables: the left variable is removed and the right side is tried
                    // with the other variable bound to 0 through evaluateWithVariable. If that
                    // fails, as for "y = x + y" where y has no value, the variable is put back
                    // into fv and the whole relation goes on to the polynomial step below; var0
                    // keeps the left variable.
                    var0 = (ConstantDefinition) exprLeft;
                    fv.remove(var0);
                    if (evaluateWithVariable(exprRight, ctx, fv.iterator().next(), IntegerNumber.ZERO) == null) {
                        fv.add(var0);
                    } else {
                        expr = exprRight;
                    }
                } else {
                    var0 = null;
                }
            } else {
                var0 = null;
            }
            // Two free variables remain: left minus right is turned into one polynomial, directly
            // or through the algebraic form when its difference is a polynomial. smooth is set
            // before knowing whether this succeeds.
            if (fv.size() == 2) {
                task.smooth = true;
                try {
                    Expression left = exprLeft.asNode();
                    Expression right = exprRight.asNode();
                    Sum poly = null;
                    if (Expressions.isPolynomial(left) && Expressions.isPolynomial(right)) {
                        poly = Expressions.toPolynomial(Expressions.toPolynomial(left).subtract(Expressions.toPolynomial(right)).asNode());
                    } else if (ExpressionUtil.isAlgebraic(left) && ExpressionUtil.isAlgebraic(right)) {
                        Algebraic<?> result = ExpressionUtil.asAlgebraic(left).subtract(ExpressionUtil.asAlgebraic(right));
                        if (Expressions.isPolynomial(result)) {
                            poly = Expressions.toPolynomial(result.asNode());
                        }
                    }
                    if (poly != null) {
                        ConstantDefinition[] vars = fv.toArray(new ConstantDefinition[2]);
                        boolean dependent = false;
                        boolean dependsOnFirst = false;
                        boolean dependsOnSecond = false;
                        // find out which variable the dependent terms need to be evaluated
                        for (ConstantDefinition cd : poly.variables()) {
                            // Each WrappedExpression term is evaluated once with only vars[0]
                            // bound to 0 and once with only vars[1]; a failure marks the missing
                            // variable as needed. The solved variable must then be one these terms
                            // do not need; when they need both, nothing is solved.
                            if (cd instanceof WrappedExpression) {
                                dependent = true;
                                CalcContext ctx0 = new CalcContext();
                                ctx0.setVariable(vars[0], IntegerNumber.ZERO);
                                try {
                                    cd.evaluate(ctx0);
                                } catch (Exception ex) {
                                    dependsOnSecond = true;
                                }
                                ctx0.removeVariable(vars[0]);
                                ctx0.setVariable(vars[1], IntegerNumber.ZERO);
                                try {
                                    cd.evaluate(ctx0);
                                } catch (Exception ex) {
                                    dependsOnFirst = true;
                                }
                            }
                        }
                        ConstantDefinition solved;
                        ConstantDefinition other;
                        if (dependsOnFirst) {
                            if (dependsOnSecond) {
                                solved = null;
                                other = null;
                            } else {
                                solved = vars[1];
                                other = vars[0];
                            }
                        } else if (dependsOnSecond) {
                            solved = vars[0];
                            other = vars[1];
                        } else {
                            // Without dependent terms, the variable with the smaller degreeOf
                            // value is solved for. A tie goes by compareToVariable.
                            RealNumber2 coeff0 = poly.degreeOf(vars[0]);
                            RealNumber2 coeff1 = poly.degreeOf(vars[1]);
                            if (coeff0.compare(coeff1) == 0) {
                                if (vars[0].compareToVariable(vars[1]) > 0) {
                                    solved = vars[0];
                                    other = vars[1];
                                } else {
                                    solved = vars[1];
                                    other = vars[0];
                                }
                            } else if (coeff0.compare(coeff1) < 0) {
                                solved = vars[0];
                                other = vars[1];
                            } else {
                                solved = vars[1];
                                other = vars[0];
                            }
                        }
                        if (solved != null) {
                            // Quadratic or separable in the solved variable: computeInequality
                            // builds the branches and this method returns at once, whatever
                            // computeInequality returns, skipping the single-branch code below.
                            if (Expressions.isQuadraticIn(poly, solved) || Expressions.isSeparable(poly, solved, other)) {
                                fv.remove(solved);
                                task.var0 = solved;
                                task.var1 = other;
                                task.plotType = Graph2DTask.PlotType.detect(task.var0, task.var1, true);
                                computeInequality(ctx, poly, task.var0, task.var1, task, dependent, symbol);
                                return;
                            }
                            // Linear in it: the explicit solution replaces expr, so the relation
                            // is drawn as one ordinary branch.
                            if (Expressions.isLinearIn(poly, solved)) {
                                Expression solution = engine.solveLinearEquation(poly, solved);
                                var0 = solved;
                                fv.remove(solved);
                                expr = solution;
                            }
                        }
                    }
                } catch (CalcException ex) {
                    ex.printStackTrace();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            var0 = null;
        }
        // However var0 was found, var1 and the plot type follow from it; detect gets false here
        // and true on the quadratic path.
        if (var0 == null) {
            var0 = defaultVariable(fv, plot);
        }
        task.var0 = var0;
        task.var1 = chooseIndependentVariable(fv, var0, plot);
        task.plotType = Graph2DTask.PlotType.detect(var0, task.var1, false);
        if (expr instanceof Expression) {
            Expression branch = (Expression) expr;
            Expression slope = computeSlope(branch, task.var1);
            GraphBranch gb = new GraphBranch(branch, slope);
            // Only the '=' in the operator matters here: a strict relation such as y < x + 1 draws
            // its boundary dashed, and setArrowHints later picks the shading side from the sampled
            // points.
            if (symbol != null) {
                if (symbol.equals("<>")) {
                } else if (symbol.contains(">")) {
                } else if (symbol.contains("<")) {
                }
                if (!symbol.contains("=")) {
                    gb.style = LineStyle.Dash;
                }
            }
            task.branches = Collections.singletonList(gb);
        } else if (expr instanceof RelationalOperator && fv.size() == 1) {
            RelationalOperator eq = (RelationalOperator) expr;
            Expression left = eq.getLeft();
            Expression right = eq.getRight();
            Expression slope0 = computeSlope(left, task.var1);
            Expression slope1 = computeSlope(right, task.var1);
            GraphBranch gb0 = new GraphBranch(left, slope0);
            GraphBranch gb1 = new GraphBranch(right, slope1);
            if (symbol.equals("<>")) {
            } else if (symbol.contains(">")) {
            } else if (symbol.contains("<")) {
            }
            gb0.style = LineStyle.Dot;
            gb1.style = LineStyle.Dot;
            task.var0 = null;
            task.branches = Arrays.asList(gb0, gb1);
            task.dirty = true;
            task.formatted = symbol;
        } else {
            // Anything else, such as a list of several items or a two-variable relation that could
            // not be solved, goes through MatrixUtils.toExpression and becomes one branch.
            Expression branch = MatrixUtils.toExpression(expr);
            Expression slope = computeSlope(branch, task.var1);
            task.branches = Collections.singletonList(new GraphBranch(branch, slope));
        }
    }

    /**
     * Sets the shading arrow and dash for an inequality drawn as one solved branch, unless the
     * path already has a shade direction, which computeInequality assigns through gb.variable. The
     * first two finite, untyped points feed flipInequality; a result starting '>' shades up, '<'
     * shades down, "<>" sets no arrow, and any operator without '=' dashes the line. Fewer than
     * two such points leave the path untouched.
     */
    protected void setArrowHints(Graph2DTask task, Path2D path2, CalcContext ctx) {
        if (task.expression instanceof RelationalOperator && !(task.expression instanceof Equality) && task.var0 != null && path2.shadeType == null) {
            RelationalOperator eq = (RelationalOperator) task.expression;
            Iterator<PathPoint> iter = path2.iterator();
            PathPoint p1 = null;
            PathPoint p2;
            // take the first two points with a finite value
            while (true) {
                if (!iter.hasNext()) {
                    p2 = null;
                    break;
                }
                p2 = iter.next();
                if (p2.type != null || Double.isNaN(p2.y)) {
                    continue;
                }
                double y = p2.y;
                if (Double.isInfinite(y) || Double.isNaN(y)) {
                    continue;
                }
                if (p1 != null) {
                    break;
                }
                p1 = p2;
            }
            if (p1 == null || p2 == null) {
                return;
            }
            String symbol = flipInequality(eq, task.var0, task.var1, p1, p2, ctx);
            if (symbol != null) {
                if (!symbol.equals("<>")) {
                    if (symbol.contains(">")) {
                        path2.shadeType = ArrowDirection.Up;
                    } else if (symbol.contains("<")) {
                        path2.shadeType = ArrowDirection.Down;
                    }
                }
                if (!symbol.contains("=")) {
                    path2.lineStyle = LineStyle.Dash;
                }
            }
        }
    }

    /**
     * For each path finds where it meets the level x, the value compared against p.y, and caches
     * the result in the path's intersectionMap under x, so several levels can be kept per path.
     * Path k is paired with task.branches[k] and its expression in task.var1.
     */
    public void computeIntercepts(Page2D page, double x, Graph2DTask task, Graph2DOptions options, CalcContext ctx) {
        if (page.paths != null) {
            List<Path2D> paths = page.paths;
            int size = paths.size();
            for (int k = 0; k < size; ++k) {
                Path2D path = paths.get(k);
                Intersection p = new Intersection();
                p.points = new ArrayList<>();
                if (path.intersectionMap == null) {
                    path.intersectionMap = new DoubleSparseMap<>();
                }
                computeLinePoints(path, x, options, task.branches.get(k).expr, task.var1, ctx, p);
                path.intersectionMap.put(x, p);
            }
        }
    }

    /**
     * Summarizes a P_xy point series. A single point becomes its polar form: the modulus and the
     * argument in radians of p.x + i·p.y. Otherwise every point with both coordinates defined is
     * fitted by least squares to y = m0 + m1·x, and (m0, m1) becomes the one special point.
     * Example: (0, 1), (1, 3), (2, 5) give m0 = 1, m1 = 2. A singular AᵀA, as for (2, 1) and (2,
     * 5), gives (head.x, +∞). Fewer than two usable points set nothing; an exception is printed.
     */
    protected void computeMatrixPoints(Page2D page, Graph2DOptions options, GraphBranch gb, Path2D path, ConstantDefinition t, CalcContext ctx) {
        List<VectorExpression> mat1s = new ArrayList<>();
        List<Expression> values = new ArrayList<>();
        PathPoint p = path.head;
        if (p != null) {
            try {
                if (p.next == null) {
                    ComplexNumber c = new ComplexNumber(new RealNumber(p.x), new RealNumber(p.y));
                    AbstractNumber r = AbsoluteValue.EVALUATOR.apply(c);
                    RealNumber2 th = Arg.computeArg(c, AngleMeasure.RADIAN);
                    path.specialPoints = Collections.singletonList(new PathPoint(r, th, null, null));
                    return;
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            for (; p != null; p = p.next) {
                double b = p.x;
                double c = p.y;
                if (!Double.isNaN(b) && !Double.isNaN(c)) {
                    mat1s.add(new VectorExpression(Arrays.asList(new Expression[]{IntegerNumber.ONE, new RealNumber(b)})));
                    values.add(new RealNumber(c));
                }
            }
            if (values.size() >= 2) {
                // least squares fit: (A^T A)^-1 A^T y
                Matrix2 m1 = new Matrix2(mat1s);
                VectorExpression m2 = new VectorExpression(values);
                MatrixExpression m1t = new Transpose(m1).evaluate2(ctx);
                MatrixExpression m1tm1 = new VectorProduct(m1t, m1).evaluate2(ctx);
                if (!NumberUtil.isZero((Expression) new Determinant(m1tm1).evaluateNumeric(ctx))) {
                    MatrixExpression inv = new VectorProduct(new VectorProduct(new Power(m1tm1, new ScalarExpression(IntegerNumber.ONE.negatedInteger())), m1t), new Transpose(m2)).evaluate2(ctx);
                    double m0 = NumberUtil.toDouble(inv.elementAt(0, 0).evaluateNumeric(ctx));
                    double m1Value = NumberUtil.toDouble(inv.elementAt(1, 0).evaluateNumeric(ctx));
                    System.out.println("m0=" + m0 + " m1=" + m1Value);
                    path.specialPoints = Collections.singletonList(new PathPoint(m0, m1Value, null));
                    return;
                }
                double m = path.head.x;
                System.out.println("m0=" + m + " m1=" + Double.POSITIVE_INFINITY);
                path.specialPoints = Collections.singletonList(new PathPoint(m, Double.POSITIVE_INFINITY, null));
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the path for a P_xy series whose expression is a Piecewise; any other expression
     * leaves path.head unchanged. Terms are read in order until ctx reports done, and the points
     * gathered by then are kept. Each point's index is its term number k, not a page index.
     */
    protected void computeSeriesPoints(Page2D page, Graph2DOptions options, GraphBranch gb, Path2D path, Variable y0, CalcContext ctx) {
        if (gb.expr instanceof Piecewise) {
            Piecewise sum = (Piecewise) gb.expr;
            // root is a placeholder head, and path.head becomes its successor. Term k takes its
            // position from getCondition(k) and its value from getValue(k) with y0 set to that position; a
            // term whose position is not real adds no point.
            PathPoint root = new PathPoint(0L);
            int size = sum.conditionCount();
            int k = 0;
            PathPoint p = root;
            while (k < size) {
                AbstractNumber start = evaluate(sum.getCondition(k), ctx);
                PathPoint nextP;
                if (start instanceof RealNumber2) {
                    AbstractNumber value = evaluateSubstituted(sum.getValue(k), ctx, y0, start);
                    nextP = new PathPoint(Double.valueOf(NumberUtil.toDouble(start)), value, null, null);
                    nextP.index = k;
                    p.next = nextP;
                } else {
                    nextP = p;
                }
                if (ctx.isDone()) {
                    break;
                }
                k++;
                p = nextP;
            }
            path.head = root.next;
        }
    }

    /**
     * Finds the special points of one sampled branch: roots, minima, maxima, inflections and
     * discontinuities, and with printTails > 0 adds extra samples near them to each point's
     * samples map. It handles a branch that starts inside the page, walks consecutive points
     * comparing values, limits and slope values, then handles a branch that ends inside the page.
     * prevY and p.x hold positions, while prevX and p_x hold values. Roots come first in
     * specialPoints, then the other points.
     */
    protected void computeCurvePoints(Page2D page, Graph2DOptions options, GraphBranch gb, Path2D path, Variable y0, CalcContext ctx, Graph2DTask.PlotType tt) throws CalcException {
        Expression expr = gb.expr;
        Expression slope = gb.slope;
        RealNumber2 xStart = gb.startX;
        RealNumber2 xEnd = gb.endX;
        boolean polar = tt == Graph2DTask.PlotType.R_fA;
        RealNumber2 xMin = evaluateXMin(options, ctx);
        RealNumber2 xMax = evaluateXMax(options, ctx);
        Mapping mapper = createMapper(options, ctx);
        RealNumber2 section = mapper.valueAt(page.getStart());
        RealNumber2 section2 = mapper.valueAt(page.getEnd());
        // With shifted options the visible range is measured from xMin and the mapper is offset by
        // it; otherwise xMin and xMax only narrow the branch's own start and end.
        if (options.shifted) {
            if (xMin != null) {
                section = section.subtract3(xMin);
                section2 = section2.subtract3(xMin);
                mapper.setOffset(xMin);
            }
        } else {
            if (xMin != null && (xStart == null || xStart.compare(xMin) < 0)) {
                xStart = xMin;
            }
            if (xMax != null && (xEnd == null || xEnd.compare(xMax) > 0)) {
                xEnd = xMax;
            }
        }
        List<RealNumber2> zeroes = new ArrayList<>();
        List<PathPoint> yy = new ArrayList<>();
        PathPoint p = path.head;
        PathPoint p_prev = null;
        DoubleSparseMap<PathPoint> results2 = new DoubleSparseMap<>();
        // The branch starts inside the page. Points before xStart were linked by
        // computeSampledPoints without values, so they are skipped, and p_prev ends as the last of
        // them.
        if (xStart != null && xStart.compare(section) > 0) {
            double dbl1 = NumberUtil.toDouble(xStart);
            boolean sectionChanged = false;
            p_prev = null;
            while (p != null && p.x < dbl1) {
                sectionChanged = true;
                PathPoint p_next = p.next;
                p_prev = p;
                p = p_next;
            }
            // Only when points were skipped and none falls exactly on xStart, the value at xStart
            // itself is checked for a root and, with tails, anchors extra samples.
            if (sectionChanged && p != null && p.x != dbl1) {
                AbstractNumber priorLimit = evaluateSubstituted(expr, ctx, y0, xStart);
                if (options.printSpecials && priorLimit != null) {
                    if (priorLimit.sign() == 0) {
                        zeroes.add(xStart);
                    } else {
                        double dbl;
                        if (priorLimit instanceof RealNumber2) {
                            dbl = Math.abs(NumberUtil.toDouble(priorLimit));
                        } else {
                            dbl = NumberUtil.toDouble(AbsoluteValue.computeAbs((ComplexNumber) priorLimit));
                        }
                        // A value below 1e-5 in size counts as near zero: below 1e-8 xStart itself
                        // is the root, otherwise bisectBackward searches within 100 ulps of
                        // xStart. Example: xStart = 2 gives delta2 = 100·2^−51, about 4.44e-14.
                        // For a complex value the search starts delta2 above xStart.
                        if (dbl < 1e-5) {
                            RealNumber2 limX;
                            if (dbl < 1e-8) {
                                limX = xStart;
                            } else {
                                double delta2 = 100 * Math.ulp(dbl1);
                                limX = bisectBackward(expr, y0, ctx, dbl1 + (priorLimit instanceof RealNumber2 ? 0.0 : delta2), delta2);
                            }
                            if (limX != null) {
                                zeroes.add(limX);
                                priorLimit = IntegerNumber.ZERO;
                            }
                        }
                    }
                }
                // The start point takes the real part of a complex value; sampleRange then fills
                // the gap up to the first sampled point.
                if (options.printTails > 0 && priorLimit != null) {
                    AbstractNumber startY = priorLimit instanceof ComplexNumber ? ((ComplexNumber) priorLimit).getReal() : priorLimit;
                    PathPoint ybRight = new PathPoint(xStart, startY, null, null);
                    results2.append(ybRight.x, ybRight);
                    sampleRange(expr, ctx, y0, ybRight.x, p.x - ybRight.x, results2);
                }
            }
        }
        // Previous position, value and slope value; all NaN when the walk starts at the list head.
        double prevY = Double.NaN;
        double prevX = Double.NaN;
        double prevYQQ = Double.NaN;
        if (p_prev != null) {
            prevY = p_prev.x;
            prevX = p_prev.y;
            prevYQQ = p_prev.slope;
        }
        // A slope that is identically zero means a constant branch; then exact zeros and zero
        // slopes are not reported as roots or extrema.
        boolean firstHori = NumberUtil.isZero(slope);
        boolean firstStep = true;
        while (p != null) {
            double p_x = p.y;
            double p_xQQ = p.slope;
            // The limits at the previous and current positions, with opposite LimitPoint flags,
            // are compared with the sampled values; a finite limit more than 1e-10 away marks a
            // DiscontinuityS and inserts a NaN sample one ulp inside the interval so the drawn
            // line breaks there.
            LimitValue lv = expr.limitAt(new LimitPoint(y0, new RealNumber(prevY), true));
            LimitValue lv2 = expr.limitAt(new LimitPoint(y0, new RealNumber(p.x), false));
            double lvDbl = NumberUtil.toDouble(lv.getValue());
            double lvDbl2 = NumberUtil.toDouble(lv2.getValue());
            boolean left_disc = lv.isFinite() && Math.abs(prevX - lvDbl) > 1e-10;
            boolean right_disc = lv2.isFinite() && Math.abs(p_x - lvDbl2) > 1e-10;
            if (left_disc) {
                yy.add(new PathPoint(prevY, lvDbl, PointType.DiscontinuityS));
                PathPoint result = new PathPoint(Math.ulp(prevY) + prevY, Double.NaN, null);
                results2.append(result.x, result);
            }
            if (right_disc) {
                yy.add(new PathPoint(p.x, lvDbl2, PointType.DiscontinuityS));
                PathPoint result = new PathPoint(p.x - Math.ulp(p.x), Double.NaN, null);
                results2.append(result.x, result);
            }
            if (!Double.isNaN(p_x) && !Double.isInfinite(p_x)) {
                // Coming out of an undefined or infinite stretch: with tails, sampleForward finds
                // where values start; addSamplePoints adds the evaluateLeft limit just past the
                // previous position; if any samples were collected, the previous position is
                // marked DiscontinuityS at a finite limit, DiscontinuityV otherwise.
                if (!firstStep && (Double.isNaN(prevX) || Double.isInfinite(prevX))) {
                    if (options.printTails > 0) {
                        sampleForward(expr, ctx, y0, p_prev.index, mapper, results2);
                    }
                    addSamplePoints(options, expr, y0, ctx, results2, prevY, p.x, prevX, p_x, prevY, prevX);
                    if (results2.size() > 0) {
                        yy.add(lv.isFinite() ? new PathPoint(prevY, lvDbl, PointType.DiscontinuityS)
                                : new PathPoint(prevY, prevX, PointType.DiscontinuityV));
                    }
                }
                int ps = (int) Math.signum(p_x);
                int prevS = (int) Math.signum(prevX);
                // A sign change counts only from a defined, non-zero previous value; Math.signum
                // keeps 0 for exact zeros, which the ps == 0 case handles instead.
                boolean changedSign = !Double.isNaN(prevX) && ps != prevS && prevS != 0;
                boolean added = false;
                if (ps == 0) {
                    // An exact zero is a root unless it lies inside a flat zero stretch: when the
                    // previous point or its limit and the half-step before are zero, and the next
                    // point or its limit and the half-step after are zero too, nothing is
                    // recorded.
                    if (!firstHori) {
                        boolean isHori = true;
                        if (p_prev != null && (p_prev.y == 0d || lvDbl == 0d) && NumberUtil.isZero((Expression) evaluateSubstituted(expr, ctx, y0, mapper.valueAt(p.index - .5d)))) {
                            PathPoint p_next = p.next;
                            if (p_next != null && (p_next.y == 0d
                                    || NumberUtil.toDouble(expr.limitAt(new LimitPoint(y0, new RealNumber(p_next.x), false)).getValue()) == 0d)
                                    && NumberUtil.isZero((Expression) evaluateSubstituted(expr, ctx, y0, mapper.valueAt(p.index + .5d)))) {
                                isHori = false;
                            }
                        }
                        if (isHori) {
                            zeroes.add(new RealNumber(p.x));
                        }
                    }
                } else if (changedSign) {
                    double dbl2 = p.x;
                    // findRootSecant returns a real root or, for a pole, a complex number whose
                    // real part is the position. A pole becomes a DiscontinuityV with limit
                    // samples on both sides, and added keeps the slope search below from marking
                    // the same pole again.
                    AbstractNumber zero = findRootSecant(expr, y0, ctx, prevY, dbl2, prevX, p_x);
                    if (zero != null) {
                        if (zero instanceof ComplexNumber) {
                            ComplexNumber cc = (ComplexNumber) zero;
                            double cc1 = NumberUtil.toDouble(cc.getReal());
                            double cc2 = NumberUtil.toDouble(cc.getImag());
                            yy.add(new PathPoint(cc1, cc2, PointType.DiscontinuityV));
                            addLimitPoints(options, expr, y0, ctx, results2, prevY, dbl2, prevX, p_x, cc1, cc2);
                            added = true;
                        } else {
                            zeroes.add((RealNumber2) zero);
                            // For a polar plot the exact root is also added as a sample with value
                            // 0.
                            if (polar) {
                                PathPoint spacer = new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), IntegerNumber.ZERO, null, null);
                                results2.append(spacer.x, spacer);
                            }
                        }
                    }
                }
                if (!Double.isNaN(p_xQQ)) {
                    int qs = (int) Math.signum(p_xQQ);
                    // A slope of exactly 0 is classified by the values a tenth of a step either
                    // side: both higher gives Min, both lower Max, one of each Inflection; equal
                    // values give nothing.
                    if (qs == 0) {
                        if (!firstHori) {
                            RealNumber2 xVal1 = mapper.valueAt(p.index - .1);
                            RealNumber2 xVal2 = mapper.valueAt(p.index + .1);
                            AbstractNumber yVal1 = evaluateSubstituted(expr, ctx, y0, xVal1);
                            AbstractNumber yVal2 = evaluateSubstituted(expr, ctx, y0, xVal2);
                            int q1 = 0;
                            int q2 = 0;
                            if (yVal1 instanceof RealNumber2) {
                                q1 = Double.compare(NumberUtil.toDouble(yVal1), p_x);
                            }
                            if (yVal2 instanceof RealNumber2) {
                                q2 = Double.compare(NumberUtil.toDouble(yVal2), p_x);
                            }
                            PointType curveType = null;
                            if (q1 > 0 && q2 > 0) {
                                curveType = PointType.Min;
                            } else if (q1 < 0 && q2 < 0) {
                                curveType = PointType.Max;
                            } else if (q1 < 0 && q2 > 0 || q1 > 0 && q2 < 0) {
                                curveType = PointType.Inflection;
                            }
                            if (curveType != null) {
                                yy.add(new PathPoint(p.x, p_x, curveType));
                            }
                        }
                    } else {
                        double dbl2 = p.x;
                        // A slope sign change between samples means a turning point:
                        // findRootSecant runs on the slope expression, a positive previous slope
                        // gives Max and a negative one Min, and a turning point whose value is
                        // zero is also a root.
                        if (!Double.isNaN(prevYQQ) && qs != Math.signum(prevYQQ) && Math.signum(prevYQQ) != 0.0) {
                            AbstractNumber zero = findRootSecant(slope, y0, ctx, prevY, dbl2, prevYQQ, p_xQQ);
                            if (zero != null) {
                                if (zero instanceof ComplexNumber) {
                                    if (!added) {
                                        double cc1 = NumberUtil.toDouble(((ComplexNumber) zero).getReal());
                                        yy.add(new PathPoint(cc1, Double.NaN, PointType.DiscontinuityV));
                                        addLimitPoints(options, expr, y0, ctx, results2, prevY, dbl2, prevX, p_x, cc1, Double.NaN);
                                    }
                                } else {
                                    AbstractNumber zy = evaluateSubstituted(expr, ctx, y0, zero);
                                    if (zy instanceof RealNumber2) {
                                        RealNumber2 zyr = (RealNumber2) zy;
                                        yy.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), zyr, null,
                                                prevYQQ > 0 ? PointType.Max : PointType.Min));
                                        if (NumberUtil.isZero((Expression) zyr)) {
                                            zeroes.add((RealNumber2) zero);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (!Double.isNaN(p_x) && !Double.isInfinite(p_x)) {
                    RealNumber2 xVal1 = mapper.valueAt(p.index - .1);
                    RealNumber2 xVal2 = mapper.valueAt(p.index + .1);
                    AbstractNumber yVal1 = evaluateSubstituted(expr, ctx, y0, xVal1);
                    AbstractNumber yVal2 = evaluateSubstituted(expr, ctx, y0, xVal2);
                    int q1 = 0;
                    int q2 = 0;
                    if (yVal1 instanceof RealNumber2) {
                        q1 = Double.compare(NumberUtil.toDouble(yVal1), p_x);
                    }
                    if (yVal2 instanceof RealNumber2) {
                        q2 = Double.compare(NumberUtil.toDouble(yVal2), p_x);
                    }
                    PointType curveType = null;
                    if (q1 > 0 && q2 > 0) {
                        curveType = PointType.Min;
                    } else if (q1 < 0 && q2 < 0) {
                        curveType = PointType.Max;
                    }
                    if (curveType != null) {
                        yy.add(new PathPoint(p.x, p_x, curveType));
                    }
                }
                // Tail sampling between the previous and current point: subdivideRange when both
                // slopes are known, otherwise sampleForward or sampleStep toward the edge of the
                // defined region.
                if (options.printTails > 0) {
                    if (!Double.isNaN(p_xQQ)) {
                        if (!Double.isNaN(prevYQQ)) {
                            subdivideRange(ctx, y0, expr, slope, mapper, results2, p_prev, p, options.printTails - 1, true, null, p.index, 1.0);
                        } else if (!firstStep && !Double.isNaN(prevX)) {
                            sampleForward(expr, ctx, y0, p_prev.index, mapper, results2);
                        }
                    } else if (!Double.isNaN(p_x) && !Double.isNaN(prevX) && options.printTails > 0 && p_prev != null) {
                        sampleStep(expr, ctx, y0, p_prev.index, mapper, results2);
                    }
                }
            } else if (!Double.isNaN(prevX)) {
                if (options.printTails > 0 && p_prev != null) {
                    sampleStep(expr, ctx, y0, p_prev.index, mapper, results2);
                }
                if (p.next == null) {
                    yy.add(lv2.isFinite() ? new PathPoint(p.x, lvDbl2, PointType.DiscontinuityS)
                            : new PathPoint(p.x, p_x, PointType.DiscontinuityV));
                }
                if (p_prev != null) {
                    addSamplePoints(options, expr, y0, ctx, results2, prevY, p.x, prevX, p_x, p.x, p_x);
                }
            }
            // Samples found between two points belong to the earlier point, and the map is then
            // renewed; before any previous point exists there is no owner, so samples collected
            // then are dropped by the reset.
            if (results2.size() > 0) {
                if (p_prev != null) {
                    p_prev.samples = results2;
                }
                results2 = new DoubleSparseMap<>();
            }
            prevY = p.x;
            PathPoint p_next = p.next;
            // Stopping here returns before specialPoints is written, so none of this run's points
            // are stored.
            if (ctx.isDone()) {
                return;
            }
            firstStep = false;
            prevYQQ = p_xQQ;
            prevX = p_x;
            p_prev = p;
            p = p_next;
        }
        double dbl2 = NumberUtil.toDouble(xEnd);
        // Mirror of the start handling at xEnd when the branch ends inside the page and the last
        // walked point lies before xEnd: a near-zero value is refined with bisectForward, starting
        // delta2 below xEnd for a complex value, and with tails sampleBackward fills the gap
        // toward the last point before xEnd is appended to its samples.
        if (!firstStep && xEnd != null && section2.compare(xEnd) > 0 && p_prev.x < dbl2) {
            AbstractNumber priorLimit = evaluateSubstituted(expr, ctx, y0, xEnd);
            if (options.printSpecials && priorLimit != null) {
                if (priorLimit.sign() == 0) {
                    zeroes.add(xEnd);
                } else {
                    double dbl;
                    if (priorLimit instanceof RealNumber2) {
                        dbl = Math.abs(NumberUtil.toDouble(priorLimit));
                    } else {
                        dbl = NumberUtil.toDouble(AbsoluteValue.computeAbs((ComplexNumber) priorLimit));
                    }
                    if (dbl < 1e-5) {
                        RealNumber2 limX;
                        if (dbl < 1e-8) {
                            limX = xEnd;
                        } else {
                            double delta2 = 100 * Math.ulp(dbl2);
                            limX = bisectForward(expr, y0, ctx, dbl2 - (priorLimit instanceof RealNumber2 ? 0.0 : delta2), delta2);
                        }
                        if (limX != null) {
                            zeroes.add(limX);
                            priorLimit = IntegerNumber.ZERO;
                        }
                    }
                }
            }
            if (options.printTails > 0 && priorLimit != null) {
                if (priorLimit instanceof ComplexNumber) {
                    priorLimit = ((ComplexNumber) priorLimit).getReal();
                }
                if (p_prev.samples == null) {
                    p_prev.samples = new DoubleSparseMap<>();
                }
                PathPoint yb = new PathPoint(xEnd, priorLimit, null, null);
                double sx = yb.x - p_prev.x;
                sampleBackward(expr, ctx, y0, yb.x, sx, p_prev.samples);
                p_prev.samples.append(yb.x, yb);
            }
        }
        // Root points come first with value 0, then the other special points in the order found,
        // then a Perpendicular mark for each real number in gb.operations, which computeInequality
        // fills when its conic matrix is singular.
        if (options.printSpecials) {
            path.specialPoints = new ArrayList<>();
            for (RealNumber2 zero : zeroes) {
                PathPoint p_zero = new PathPoint(zero, IntegerNumber.ZERO, null, PointType.Root);
                path.specialPoints.add(p_zero);
            }
            path.specialPoints.addAll(yy);
            if (gb.operations != null) {
                for (AbstractNumber o : gb.operations) {
                    if (o instanceof RealNumber2) {
                        PathPoint p_op = new PathPoint(o, null, null, PointType.Perpendicular);
                        path.specialPoints.add(p_op);
                    }
                }
            }
        }
    }

    /**
     * Does nothing, so a task without var1 or branches leaves page.paths as it was.
     */
    protected void handleEmptyTask(Page2D page, Graph2DOptions options, Graph2DTask task) {
    }

    /**
     * Samples every branch of task onto page and replaces page.paths with one path per branch, in
     * branch order, which the special-point and intersection methods rely on. For X_fT, a Y_fT
     * rightBranch supplies the second branch, and without a rightBranch a second branch is
     * dropped. A P_xy task gets one path from computeSeriesPoints; any other task gets one path
     * per branch from computeSampledPoints, carrying the branch's style and shade direction and
     * the task's selected and dashed flags as filled and visible.
     */
    public void computePoints(Page2D page, Graph2DOptions options, Graph2DTask task, CalcContext ctx) {
        if (task.var1 != null && task.branches != null && task.branches.size() != 0) {
            if (task.plotType == Graph2DTask.PlotType.X_fT) {
                int size = task.branches.size();
                if (task.rightBranch != null) {
                    Graph2DTask yTask = task.rightBranch;
                    if (yTask.plotType == Graph2DTask.PlotType.Y_fT) {
                        if (size == 1) {
                            if (yTask.branches != null) {
                                task.branches = Arrays.asList(task.branches.get(0), yTask.branches.get(0));
                            }
                        } else if (size == 2) {
                            if (yTask.branches != null) {
                                task.branches.set(1, yTask.branches.get(0));
                            } else {
                                task.branches = Arrays.asList(task.branches.get(0));
                            }
                        }
                    }
                } else if (size == 2) {
                    task.branches = Arrays.asList(task.branches.get(0));
                }
            }
            List<GraphBranch> branches = task.branches;
            List<Path2D> paths = new ArrayList<>();
            if (task.plotType == Graph2DTask.PlotType.P_xy) {
                GraphBranch gb = branches.get(0);
                Path2D path = new Path2D();
                path.lineStyle = gb.style;
                path.shadeType = gb.variable;
                computeSeriesPoints(page, options, gb, path, (Variable) task.var1, ctx);
                setArrowHints(task, path, ctx);
                paths.add(path);
            } else {
                int size = branches.size();
                for (int k = 0; k < size; ++k) {
                    GraphBranch gb = branches.get(k);
                    Path2D path = new Path2D();
                    path.lineStyle = gb.style;
                    path.shadeType = gb.variable;
                    path.filled = task.selected;
                    path.visible = task.dashed;
                    // An exception is printed and the path is added anyway, so path k still
                    // matches branch k, possibly with no points.
                    try {
                        computeSampledPoints(page, options, gb, path, task.var1, ctx);
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    setArrowHints(task, path, ctx);
                    paths.add(path);
                }
            }
            page.paths = paths;
        } else {
            handleEmptyTask(page, options, task);
        }
    }

    /**
     * Finds where the sampled branch meets the level x, the roots of expr − x. A sign change
     * between consecutive defined points is refined by the secant search; a sign change of the
     * slope where expr − x is exactly zero counts as a touching point; at the edges of undefined
     * stretches the first or last sample of the neighbouring point's samples is used. Each hit is
     * (position, x, slope there). Double.compare puts NaN above every number.
     */
    protected void computeLinePoints(Path2D path, double x, Graph2DOptions options, Expression expr, Variable y0, CalcContext ctx, Intersection p2o) {
        Difference diff = new Difference(expr, new RealNumber(x));
        Expression slope = computeSlope(expr, y0);
        List<PathPoint> pd = new ArrayList<>();
        double p_prevxQQ = Double.NaN;
        PathPoint p = path.head;
        int k = 0;
        double p_prevX = Double.NaN;
        double prevB = Double.NaN;
        PathPoint p_prev = null;
        while (p != null) {
            double p_x = p.y;
            double p_xQQ = p.slope;
            if (Double.isNaN(p_x)) {
                if (!Double.isNaN(p_prevX) && p_prev != null && p_prev.samples != null) {
                    PathPoint p_last = p_prev.samples.valueAt(p_prev.samples.size() - 1);
                    double b_last = p_last.x;
                    double d_prev = p_prevX - x;
                    double d0 = p_last.y - x;
                    if (Math.signum(d0) != Math.signum(d_prev)) {
                        AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, b_last, d_prev, d0);
                        if (zero instanceof RealNumber2) {
                            AbstractNumber yx = evaluateSubstituted(slope, ctx, y0, zero);
                            pd.add(new PathPoint(NumberUtil.toDouble(zero), x, NumberUtil.toDouble(yx), PointType.Intersection));
                        }
                    }
                }
            } else {
                int s = Double.compare(p_x, x);
                int pos = Double.compare(p_prevX, x);
                // ipt: the value moved to the other side of the level; a previous value exactly on
                // the level was already recorded as a hit, so it is excluded.
                boolean ipt = s != pos && pos != 0;
                if (s == 0) {
                    pd.add(new PathPoint(p.x, p.y, p.slope, PointType.Intersection));
                } else if (Double.isNaN(p_prevX)) {
                    if (p_prev != null && p_prev.samples != null) {
                        PathPoint p_first = p_prev.samples.valueAt(0);
                        double b_first = p_first.x;
                        double b_curr = p.x;
                        double d0 = p_first.y - x;
                        double d1 = p_x - x;
                        if (d0 == 0.0) {
                            pd.add(new PathPoint(p_first.x, x, p_first.slope, PointType.Intersection));
                        } else if (Math.signum(d0) != s) {
                            AbstractNumber zero = findRootSecant(diff, y0, ctx, b_first, b_curr, d0, d1);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yx = evaluateSubstituted(slope, ctx, y0, zero);
                                pd.add(new PathPoint(NumberUtil.toDouble(zero), x, NumberUtil.toDouble(yx), PointType.Intersection));
                            }
                        }
                    }
                } else if (ipt) {
                    AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, p.x, p_prevX - x, p_x - x);
                    if (zero instanceof RealNumber2) {
                        AbstractNumber yx = evaluateSubstituted(slope, ctx, y0, zero);
                        pd.add(new PathPoint(NumberUtil.toDouble(zero), x, NumberUtil.toDouble(yx), PointType.Intersection));
                    }
                } else if (slope != null && !Double.isNaN(p_xQQ) && !Double.isNaN(p_prevxQQ)) {
                    int ss = Double.compare(p_xQQ, 0.0);
                    int ssPrev = Double.compare(p_prevxQQ, 0.0);
                    if (ss != 0 && ss != ssPrev && ssPrev != 0) {
                        AbstractNumber zero = findRootSecant(slope, y0, ctx, prevB, p.x, p_prevxQQ - 0.0, p_xQQ - 0.0);
                        if (zero instanceof RealNumber2) {
                            AbstractNumber yPrime = evaluateSubstituted(diff, ctx, y0, zero);
                            if (yPrime instanceof RealNumber2 && NumberUtil.isZero((Expression) (RealNumber2) yPrime)) {
                                AbstractNumber yx = evaluateSubstituted(slope, ctx, y0, zero);
                                pd.add(new PathPoint(NumberUtil.toDouble(zero), x, NumberUtil.toDouble(yx), PointType.Intersection));
                            }
                        }
                    }
                }
                // k counts points with a defined value.
                ++k;
            }
            prevB = p.x;
            PathPoint p_next = p.next;
            if (ctx.isDone()) {
                return;
            }
            p_prevX = p_x;
            p_prev = p;
            p = p_next;
            p_prevxQQ = p_xQQ;
        }
        // After the walk, the last point's own samples may reach closer to the end of the defined
        // region, so they are checked for a final crossing.
        if (p_prev != null && p_prev.samples != null && !Double.isNaN(p_prevX)) {
            PathPoint p_last = p_prev.samples.valueAt(p_prev.samples.size() - 1);
            double b_last = p_last.x;
            double d_prev = p_prevX - x;
            double d0 = p_last.y - x;
            if (d0 == 0.0) {
                pd.add(new PathPoint(p_last.x, x, p_last.slope, PointType.Intersection));
            } else if (Math.signum(d0) != Math.signum(d_prev)) {
                AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, b_last, d_prev, d0);
                if (zero instanceof RealNumber2) {
                    AbstractNumber yx = evaluateSubstituted(slope, ctx, y0, zero);
                    pd.add(new PathPoint(NumberUtil.toDouble(zero), x, NumberUtil.toDouble(yx), PointType.Intersection));
                }
            }
        }
        // The result is kept only when there are fewer hits than defined points. Example: y = 3
        // sampled at 201 points against level 3 hits at every point, 201 is not below 201, so
        // p2o.points keeps the empty list the caller made.
        if (pd.size() < k) {
            p2o.points = pd;
        }
    }

    /**
     * Walks two paths sampled at the same parameter positions in step. Crossings of path2, from
     * expr2, with the level x are found as in computeLinePoints, but each hit is reported at
     * (expr's value, x) and tagged with the sample's index; an exact hit uses path1's value at
     * that position. An undefined previous value stops any search for that step, and results are
     * kept only when hits are fewer than defined samples.
     */
    protected void computeIntersectionPoints(Path2D path1, Path2D path2, double x, Graph2DOptions options, Expression expr, Expression expr2, Variable y0, CalcContext ctx, Intersection p2o) {
        Difference diff = new Difference(expr2, new RealNumber(x));
        Expression slope = computeSlope(expr2, y0);
        List<PathPoint> pd = new ArrayList<>();
        double p_prevxQQ = Double.NaN;
        PathPoint p1 = path1.head;
        PathPoint p2 = path2.head;
        int k = 0;
        double p_prevX = Double.NaN;
        double prevB = Double.NaN;
        while (p2 != null && p1 != null) {
            double p2_x = p2.y;
            double p2_xQQ = p2.slope;
            if (!Double.isNaN(p2_x)) {
                int s = Double.compare(p2_x, x);
                int pos = Double.compare(p_prevX, x);
                boolean ipt = s != pos && pos != 0;
                if (s == 0) {
                    PathPoint intersect = new PathPoint(p1.y, x, PointType.Intersection);
                    intersect.index = p2.index;
                    pd.add(intersect);
                } else if (!Double.isNaN(p_prevX)) {
                    if (ipt) {
                        AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, p2.x, p_prevX - x, p2_x - x);
                        if (zero instanceof RealNumber2) {
                            AbstractNumber yx = evaluateSubstituted(expr, ctx, y0, zero);
                            if (yx instanceof RealNumber2) {
                                PathPoint intersect = new PathPoint(NumberUtil.toDouble(yx), x, PointType.Intersection);
                                intersect.index = p2.index;
                                pd.add(intersect);
                            }
                        }
                    } else if (slope != null && !Double.isNaN(p2_xQQ) && !Double.isNaN(p_prevxQQ)) {
                        int ss = Double.compare(p2_xQQ, 0.0);
                        int ssPrev = Double.compare(p_prevxQQ, 0.0);
                        if (ss != 0 && ss != ssPrev && ssPrev != 0) {
                            AbstractNumber zero = findRootSecant(slope, y0, ctx, prevB, p2.x, p_prevxQQ - 0.0, p2_xQQ - 0.0);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yPrime = evaluateSubstituted(diff, ctx, y0, zero);
                                if (yPrime instanceof RealNumber2 && NumberUtil.isZero((Expression) (RealNumber2) yPrime)) {
                                    AbstractNumber yx = evaluateSubstituted(expr, ctx, y0, zero);
                                    if (yx instanceof RealNumber2) {
                                        PathPoint intersect = new PathPoint(NumberUtil.toDouble(yx), x, PointType.Intersection);
                                        intersect.index = p2.index;
                                        pd.add(intersect);
                                    }
                                }
                            }
                        }
                    }
                }
                ++k;
            }
            prevB = p2.x;
            p2 = p2.next;
            p1 = p1.next;
            if (ctx.isDone()) {
                return;
            }
            p_prevX = p2_x;
            p_prevxQQ = p2_xQQ;
        }
        if (pd.size() < k) {
            p2o.points = pd;
        }
    }

    /**
     * Finds where two branches sampled at the same positions cross, the roots of expr1 − expr2,
     * walking both lists in step. Each crossing is stored at (position, expr1's value) with a flag
     * from rel.accepts given the sign of expr1 − expr2 just before it. When both end values are
     * defined, one more flag records the sign after the last crossing. Points and flags are
     * appended to p2o, so several pairs can share one Intersection, and nothing is appended unless
     * crossings are fewer than defined sample pairs.
     */
    protected void computeInequalityRegion(Path2D path1, Path2D path2, Graph2DOptions options, Expression expr1, Expression expr2, ConstantDefinition y0, CalcContext ctx, Intersection p2o, String inequality) {
        Difference diff = new Difference(expr1, expr2);
        Expression slope = computeSlope(diff, y0);
        List<PathPoint> pd = new ArrayList<>();
        List<Boolean> closures = new ArrayList<>();
        double p_prev1X = Double.NaN;
        double p_prev2X = Double.NaN;
        PathPoint p1 = path1.head;
        PathPoint p2 = path2.head;
        Relation rel = Relation.parse(inequality);
        int k = 0;
        double p_prev2xQQ = Double.NaN;
        double p_prev1xQQ = Double.NaN;
        double prevB = Double.NaN;
        PathPoint p2_prev = null;
        PathPoint p1_prev = null;
        while (p1 != null && p2 != null) {
            double p1_x = p1.y;
            double p2_x = p2.y;
            double p1_xQQ = p1.slope;
            double p2_xQQ = p2.slope;
            // Non-finite samples are replaced by limits for this step's comparison only; both
            // limits are taken at p1.x because the lists share positions. The values kept as
            // previous are the raw samples.
            if (Double.isNaN(p1_x) || Double.isInfinite(p1_x)) {
                try {
                    p1_x = NumberUtil.toDouble(expr1.limitAt(new LimitPoint(y0, new RealNumber(p1.x), true)).getValue());
                } catch (CalcException ex) {
                    ex.printStackTrace();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            if (Double.isNaN(p2_x) || Double.isInfinite(p2_x)) {
                try {
                    p2_x = NumberUtil.toDouble(expr2.limitAt(new LimitPoint(y0, new RealNumber(p1.x), true)).getValue());
                } catch (CalcException ex) {
                    ex.printStackTrace();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            if (!Double.isNaN(p1_x) && !Double.isNaN(p2_x)) {
                int s = Double.compare(p1_x, p2_x);
                int spr = Double.compare(p_prev1X, p_prev2X);
                boolean ipt = s != spr && spr != 0;
                // Exact equality: the crossing is the sample itself and its flag uses the previous
                // order spr.
                if (s == 0) {
                    pd.add(new PathPoint(p1.x, p1.y, PointType.Intersection));
                    closures.add(rel.accepts(spr));
                } else if (!Double.isNaN(p_prev1X) && !Double.isNaN(p_prev2X)) {
                    // A complex secant result marks a pole; its real part is still taken as the
                    // crossing position.
                    if (ipt) {
                        AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, p1.x, p_prev1X - p_prev2X, p1_x - p2_x);
                        if (zero instanceof RealNumber2) {
                            AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                            if (yx instanceof RealNumber2) {
                                pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                closures.add(rel.accepts(spr));
                            }
                        } else if (zero instanceof ComplexNumber) {
                            ComplexNumber cc = (ComplexNumber) zero;
                            AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, cc.getReal());
                            if (yx instanceof RealNumber2) {
                                pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(cc.getReal())), yx, null, PointType.Intersection));
                                closures.add(rel.accepts(spr));
                            }
                        }
                    } else if (slope != null && !Double.isNaN(p1_xQQ) && !Double.isNaN(p2_xQQ) && !Double.isNaN(p_prev1xQQ)
                            && !Double.isNaN(p_prev2xQQ)) {
                        // Touching without crossing: the order of the two slope values flips, so
                        // the root of the slope of the difference is found and accepted only where
                        // the difference is exactly zero. The side before has the opposite sign of
                        // dPrev, since a difference rising to zero was negative. Example: dPrev =
                        // 0.5 gives rel.accepts(−1).
                        int ss = Double.compare(p1_xQQ, p2_xQQ);
                        int ssPrev = Double.compare(p_prev1xQQ, p_prev2xQQ);
                        if (ss != 0 && ss != ssPrev && ssPrev != 0) {
                            double dPrev = p_prev1xQQ - p_prev2xQQ;
                            AbstractNumber zero = findRootSecant(slope, y0, ctx, prevB, p1.x, dPrev, p1_xQQ - p2_xQQ);
                            if (zero != null && !(zero instanceof ComplexNumber)) {
                                AbstractNumber yPrime = evaluateSubstituted(diff, ctx, y0, zero);
                                if (yPrime instanceof RealNumber2 && NumberUtil.isZero((Expression) (RealNumber2) yPrime)) {
                                    AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                                    if (yx instanceof RealNumber2) {
                                        pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                        closures.add(rel.accepts((int) -Math.signum(dPrev)));
                                    }
                                }
                            }
                        }
                    }
                } else if (!Double.isNaN(p_prev2X)) {
                    if (Double.isNaN(p_prev1X) && p1_prev != null && p1_prev.samples != null) {
                        PathPoint hps = p1_prev.samples.valueAt(0);
                        AbstractNumber yOther = evaluateAt(expr2, ctx, y0, hps.x);
                        if (yOther instanceof RealNumber2) {
                            double x0 = hps.x;
                            double x2 = p1.x;
                            double d0 = hps.y - NumberUtil.toDouble(yOther);
                            double d1 = p1_x - p2_x;
                            double s0 = Math.signum(d0);
                            if (s0 != s) {
                                AbstractNumber zero = findRootSecant(diff, y0, ctx, x0, x2, d0, d1);
                                if (zero instanceof RealNumber2) {
                                    AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                                    if (yx instanceof RealNumber2) {
                                        pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                        closures.add(rel.accepts((int) s0));
                                    }
                                }
                            }
                        }
                    }
                } else if (!Double.isNaN(p_prev1X) && Double.isNaN(p_prev2X) && p2_prev != null && p2_prev.samples != null) {
                    PathPoint hps = p2_prev.samples.valueAt(0);
                    AbstractNumber yOther = evaluateAt(expr1, ctx, y0, hps.x);
                    if (yOther instanceof RealNumber2) {
                        double x0 = hps.x;
                        double x2 = p1.x;
                        double d0 = NumberUtil.toDouble(yOther) - hps.y;
                        double d1 = p1_x - p2_x;
                        double s0 = Math.signum(d0);
                        if (s0 != s) {
                            AbstractNumber zero = findRootSecant(diff, y0, ctx, x0, x2, d0, d1);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                                if (yx instanceof RealNumber2) {
                                    pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                    closures.add(rel.accepts((int) s0));
                                }
                            }
                        }
                    }
                }
                ++k;
            } else if (!Double.isNaN(p_prev1X) && !Double.isNaN(p_prev2X)) {
                if (p1_prev != null && p1_prev.samples != null) {
                    PathPoint hps = p1_prev.samples.valueAt(p1_prev.samples.size() - 1);
                    AbstractNumber yOther = evaluateAt(expr2, ctx, y0, hps.x);
                    if (yOther instanceof RealNumber2) {
                        double x0 = hps.x;
                        double d0 = p_prev1X - p_prev2X;
                        double d1 = hps.y - NumberUtil.toDouble(yOther);
                        double s0 = Math.signum(d0);
                        if (Math.signum(d1) != s0) {
                            AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, x0, d0, d1);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                                if (yx instanceof RealNumber2) {
                                    pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                    closures.add(rel.accepts((int) s0));
                                }
                            }
                        }
                    }
                } else if (p2_prev != null && p2_prev.samples != null) {
                    PathPoint hps = p2_prev.samples.valueAt(p2_prev.samples.size() - 1);
                    AbstractNumber yOther = evaluateAt(expr1, ctx, y0, hps.x);
                    if (yOther instanceof RealNumber2) {
                        double x0 = hps.x;
                        double d0 = p_prev1X - p_prev2X;
                        double d1 = NumberUtil.toDouble(yOther) - hps.y;
                        double s0 = Math.signum(d0);
                        if (Math.signum(d1) != s0) {
                            AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, x0, d0, d1);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                                if (yx instanceof RealNumber2) {
                                    pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                    closures.add(rel.accepts((int) s0));
                                }
                            }
                        }
                    }
                }
            }
            prevB = p1.x;
            p_prev1X = p1.y;
            p_prev2X = p2.y;
            PathPoint p1_next = p1.next;
            PathPoint p2_next = p2.next;
            if (ctx.isDone()) {
                return;
            }
            p_prev2xQQ = p2_xQQ;
            p_prev1xQQ = p1_xQQ;
            p1_prev = p1;
            p2_prev = p2;
            p1 = p1_next;
            p2 = p2_next;
        }
        // Lists of different lengths leave one walker non-null, and the tail is checked like a
        // region end. When both lists ended together, the last sign of expr1 − expr2, with
        // infinite values replaced by LimitExpr values at prevB in direction −1, gives the closing
        // flag.
        if (p1 != p2) {
            if (!Double.isNaN(p_prev1X) && !Double.isNaN(p_prev2X)) {
                if (p1_prev != null && p1_prev.samples != null) {
                    PathPoint hps = p1_prev.samples.valueAt(p1_prev.samples.size() - 1);
                    AbstractNumber yOther = evaluateAt(expr2, ctx, y0, hps.x);
                    if (yOther instanceof RealNumber2) {
                        double x0 = hps.x;
                        double d0 = p_prev1X - p_prev2X;
                        double d1 = hps.y - NumberUtil.toDouble(yOther);
                        double s0 = Math.signum(d0);
                        if (Math.signum(d1) != s0) {
                            AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, x0, d0, d1);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                                if (yx instanceof RealNumber2) {
                                    pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                    closures.add(rel.accepts((int) s0));
                                }
                            }
                        }
                    }
                } else if (p2_prev != null && p2_prev.samples != null) {
                    PathPoint hps = p2_prev.samples.valueAt(p2_prev.samples.size() - 1);
                    AbstractNumber yOther = evaluateAt(expr1, ctx, y0, hps.x);
                    if (yOther instanceof RealNumber2) {
                        double x0 = hps.x;
                        double d0 = p_prev1X - p_prev2X;
                        double d1 = NumberUtil.toDouble(yOther) - hps.y;
                        double s0 = Math.signum(d0);
                        if (Math.signum(d1) != s0) {
                            AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, x0, d0, d1);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yx = evaluateSubstituted(expr1, ctx, y0, zero);
                                if (yx instanceof RealNumber2) {
                                    pd.add(new PathPoint(Double.valueOf(NumberUtil.toDouble(zero)), yx, null, PointType.Intersection));
                                    closures.add(rel.accepts((int) s0));
                                }
                            }
                        }
                    }
                }
            }
        } else if (!Double.isNaN(p_prev1X) && !Double.isNaN(p_prev2X)) {
            if (Double.isInfinite(p_prev1X)) {
                LimitExpr lim1 = new LimitExpr(expr1, y0, new RealNumber(prevB), -1);
                try {
                    p_prev1X = NumberUtil.toDouble(lim1.evaluateNumeric(ctx));
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (Double.isInfinite(p_prev2X)) {
                LimitExpr lim2 = new LimitExpr(expr2, y0, new RealNumber(prevB), -1);
                try {
                    p_prev2X = NumberUtil.toDouble(lim2.evaluateNumeric(ctx));
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (p_prev1X != p_prev2X && !Double.isNaN(p_prev1X) && !Double.isNaN(p_prev2X)) {
                closures.add(rel.accepts((int) Math.signum(p_prev1X - p_prev2X)));
            }
        }
        if (pd.size() < k) {
            p2o.points.addAll(pd);
            p2o.flags.addAll(closures);
            // closed is rel.accepts(0), the answer for a zero difference at the crossing points
            // themselves.
            p2o.closed = rel.accepts(0);
        }
    }

    /**
     * Builds branches for a relation polynomial of degree two in v1 and v2, A·v1² + B·v1·v2 +
     * C·v2² + D·v1 + E·v2 + F, from the two solutions for v1 given by solveParametric. The sign of
     * B² − 4AC and the roots of the discriminant in v2 decide each branch's v2 range: one range,
     * two outer ranges, a half line, or none. compValue, from the operator, sets the shade arrows
     * and, with the sign of A, the task's dashed or selected flag.
     */
    protected boolean computeInequality(CalcContext ctx, Sum polynomial, ConstantDefinition v1, ConstantDefinition v2, Graph2DTask task, boolean dependent, String symbol) throws CalcException {
        // coefficients of A*v1^2 + B*v1*v2 + C*v2^2 + D*v1 + E*v2 + F
        Expression A = IntegerNumber.ZERO;
        Expression B = IntegerNumber.ZERO;
        Expression C = IntegerNumber.ZERO;
        Expression D = IntegerNumber.ZERO;
        Expression E = IntegerNumber.ZERO;
        Expression F = IntegerNumber.ZERO;
        // Terms are sorted by their degree in v1 first: degree 2 goes to A whatever its v2 degree;
        // degree 1 goes to B when the v2 degree is 1 and to D otherwise; the rest go to C, E or F
        // for a v2 degree of 2, 1 or anything else.
        for (Monomial term : polynomial.terms()) {
            RealNumber2 coeff1 = term.degreeOf(v1);
            RealNumber2 coeff2 = term.degreeOf(v2);
            if (coeff1.isEqualTo(IntegerNumber.TWO)) {
                A = new Product(A, term.coefficient());
            } else if (coeff1.isEqualTo(IntegerNumber.ONE)) {
                if (coeff2.isEqualTo(IntegerNumber.ONE)) {
                    B = new Product(B, term.coefficient());
                } else {
                    D = new Product(D, term.coefficient());
                }
            } else if (coeff2.isEqualTo(IntegerNumber.TWO)) {
                C = new Product(C, term.coefficient());
            } else if (coeff2.isEqualTo(IntegerNumber.ONE)) {
                E = new Product(E, term.coefficient());
            } else {
                F = new Product(F, term.coefficient());
            }
        }
        A = A.asNode();
        B = B.asNode();
        C = C.asNode();
        D = D.asNode();
        E = E.asNode();
        F = F.asNode();
        // sols holds the two solutions for v1 in terms of v2; each becomes a branch drawn over v2.
        Expression[] sols = engine.solveParametric(polynomial, v1);
        sols[0] = sols[0].asNode();
        sols[1] = sols[1].asNode();
        Sum aPolynomial;
        // The discriminant in v2 is built only without dependent terms and when v2 appears at most
        // squared; it is dropped unless it is a polynomial of degree at most two in v2.
        if (!dependent && polynomial.degreeOf(v2).compare(IntegerNumber.TWO) <= 0) {
            // discriminant in v2: (B*v2 + D)^2 - 4*A*((C*v2 + E)*v2 + F)
            Product fA = new Product(new ComposedFunction(B, v2), D);
            Product fC = new Product(new ComposedFunction(new Product(new ComposedFunction(C, v2), E), v2), F);
            Expression fF = new Difference(new PowerOpNode(fA, IntegerNumber.TWO), new ComposedFunction(new ComposedFunction(new IntegerNumber(4L), A), fC)).asNode();
            if (Expressions.isPolynomial(fF)) {
                aPolynomial = Expressions.toPolynomial(fF);
                if (aPolynomial.degreeOf(v2).compare(IntegerNumber.TWO) > 0) {
                    aPolynomial = null;
                }
            } else {
                aPolynomial = null;
            }
        } else {
            aPolynomial = null;
        }
        // sA is the sign of A, 0 when A cannot be evaluated; compValue is −1 for < and <=, 1 for >
        // and >=, 0 otherwise.
        AbstractNumber a = evaluate(A, ctx);
        int sA;
        if (a != null) {
            sA = a.sign();
        } else {
            sA = 0;
        }
        int compValue;
        if ("<".equals(symbol) || "<=".equals(symbol)) {
            compValue = -1;
        } else if (">".equals(symbol) || ">=".equals(symbol)) {
            compValue = 1;
        } else {
            compValue = 0;
        }
        LineStyle style = !symbol.contains("=") ? LineStyle.Dash : null;
        boolean done = false;
        if (aPolynomial == null) {
            GraphBranch gb1 = new GraphBranch(sols[0], computeSlope(sols[0], v2));
            GraphBranch gb2 = new GraphBranch(sols[1], computeSlope(sols[1], v2));
            gb1.style = style;
            gb2.style = style;
            // A positive product of compValue and sA sets task.dashed, a negative one
            // task.selected; computePoints copies them into path.visible and path.filled. Arrows
            // point gb1 down and gb2 up for > and the reverse for <.
            int test = compValue * sA;
            if (test > 0) {
                task.dashed = true;
            } else if (test < 0) {
                task.selected = true;
            } else if ("<>".equals(symbol)) {
            }
            if (compValue > 0) {
                gb1.variable = ArrowDirection.Down;
                gb2.variable = ArrowDirection.Up;
            } else if (compValue < 0) {
                gb1.variable = ArrowDirection.Up;
                gb2.variable = ArrowDirection.Down;
            }
            task.branches = new ArrayList<>(2);
            task.branches.add(gb1);
            task.branches.add(gb2);
            done = true;
        } else {
            // B² − 4AC classifies the conic: negative gives one bounded v2 range, zero the
            // parabola cases, positive two outer ranges.
            AbstractNumber A2B2AC = new Difference(new ComposedFunction(B, B), new ComposedFunction(new ComposedFunction(new IntegerNumber(4L), A), C)).evaluateNumeric(ctx);
            if (A2B2AC instanceof RealNumber2) {
                RealNumber2 number = (RealNumber2) A2B2AC;
                if (number.sign() < 0) {
                    Expression[] zeroes = engine.solveParametric(aPolynomial, v2);
                    AbstractNumber zl = zeroes[0].evaluateNumeric(ctx);
                    AbstractNumber zr = zeroes[1].evaluateNumeric(ctx);
                    if (zl instanceof RealNumber2 && zr instanceof RealNumber2) {
                        RealNumber2 zld = (RealNumber2) zl;
                        RealNumber2 zrd = (RealNumber2) zr;
                        // The two roots of the v2 discriminant are put in increasing order and
                        // bound both branches. Example: roots 1 and −1 are swapped to give the
                        // range −1 to 1. Roots that are not real leave no branches.
                        int compareZero = zld.compare(zrd);
                        if (compareZero != 0 && compareZero > 0) {
                            RealNumber2 temp = zld;
                            zld = zrd;
                            zrd = temp;
                        }
                        BigDecimal bdL = toDecimal(zld);
                        BigDecimal bdU = toDecimal(zrd);
                        GraphBranch gb1 = new GraphBranch(sols[0], computeSlope(sols[0], v2), bdL, bdU);
                        GraphBranch gb2 = new GraphBranch(sols[1], computeSlope(sols[1], v2), bdL, bdU);
                        gb1.style = style;
                        gb2.style = style;
                        int test = compValue * sA;
                        if (test > 0) {
                            task.dashed = true;
                        } else if (test < 0) {
                            task.selected = true;
                        } else if ("<>".equals(symbol)) {
                        }
                        if (compValue > 0) {
                            gb1.variable = ArrowDirection.Down;
                            gb2.variable = ArrowDirection.Up;
                        } else if (compValue < 0) {
                            gb1.variable = ArrowDirection.Up;
                            gb2.variable = ArrowDirection.Down;
                        }
                        task.branches = new ArrayList<>(2);
                        task.branches.add(gb1);
                        task.branches.add(gb2);
                    } else {
                        task.branches = new ArrayList<>(0);
                    }
                    done = true;
                } else if (number.sign() == 0) {
                    // With B² − 4AC zero and a linear discriminant, its single root is a bound,
                    // and the discriminant one below the root picks the side: positive there keeps
                    // v2 up to the root, otherwise from the root on. Example: root 2 with a
                    // positive value at 1 sets only the upper bound 2.
                    if (Expressions.isLinearIn(aPolynomial, v2)) {
                        AbstractNumber range0 = engine.solveLinearEquation(aPolynomial, v2).evaluateNumeric(ctx);
                        if (range0 instanceof RealNumber2) {
                            RealNumber2 range = (RealNumber2) range0;
                            AbstractNumber aRanged = evaluateWithVariable(aPolynomial, ctx, v2, range.subtract3(IntegerNumber.ONE));
                            if (aRanged instanceof RealNumber2) {
                                BigDecimal bdL;
                                BigDecimal bdU;
                                if (((RealNumber2) aRanged).sign() > 0) {
                                    bdL = null;
                                    bdU = toDecimal(range);
                                } else {
                                    bdL = toDecimal(range);
                                    bdU = null;
                                }
                                GraphBranch gb1 = new GraphBranch(sols[0], computeSlope(sols[0], v2), bdL, bdU);
                                GraphBranch gb2 = new GraphBranch(sols[1], computeSlope(sols[1], v2), bdL, bdU);
                                gb1.style = style;
                                gb2.style = style;
                                int test = compValue * sA;
                                if (test > 0) {
                                    task.dashed = true;
                                } else if (test < 0) {
                                    task.selected = true;
                                } else if ("<>".equals(symbol)) {
                                }
                                if (compValue > 0) {
                                    gb1.variable = ArrowDirection.Down;
                                    gb2.variable = ArrowDirection.Up;
                                } else if (compValue < 0) {
                                    gb1.variable = ArrowDirection.Up;
                                    gb2.variable = ArrowDirection.Down;
                                }
                                task.branches = new ArrayList<>(2);
                                task.branches.add(gb1);
                                task.branches.add(gb2);
                                done = true;
                            } else {
                                done = false;
                            }
                        } else {
                            task.branches = new ArrayList<>(0);
                            done = true;
                        }
                    } else if (NumberUtil.isZero(A)) {
                        Expression expr = engine.solveLinearEquation(polynomial, v1).asNode();
                        GraphBranch gb1 = new GraphBranch(expr, computeSlope(expr, v2), null, null);
                        task.branches = new ArrayList<>(1);
                        task.branches.add(gb1);
                    } else {
                        // The discriminant is a constant here: positive gives two unbounded
                        // branches, zero gives one branch for an equality or two copies of the
                        // same solution with opposite arrows otherwise, negative gives no
                        // branches.
                        AbstractNumber value = aPolynomial.evaluateNumeric(ctx);
                        if (value instanceof RealNumber2) {
                            RealNumber2 rn = (RealNumber2) value;
                            if (rn.sign() > 0) {
                                GraphBranch gb1 = new GraphBranch(sols[0], computeSlope(sols[0], v2), null, null);
                                GraphBranch gb2 = new GraphBranch(sols[1], computeSlope(sols[1], v2), null, null);
                                gb1.style = style;
                                gb2.style = style;
                                int test = compValue * sA;
                                if (test > 0) {
                                    task.dashed = true;
                                } else if (test < 0) {
                                    task.selected = true;
                                } else if ("<>".equals(symbol)) {
                                }
                                if (compValue > 0) {
                                    gb1.variable = ArrowDirection.Down;
                                    gb2.variable = ArrowDirection.Up;
                                } else if (compValue < 0) {
                                    gb1.variable = ArrowDirection.Up;
                                    gb2.variable = ArrowDirection.Down;
                                }
                                task.branches = new ArrayList<>(2);
                                task.branches.add(gb1);
                                task.branches.add(gb2);
                                done = true;
                            } else if (rn.sign() == 0) {
                                if (compValue == 0 && !"<>".equals(symbol)) {
                                    task.branches = Collections.singletonList(new GraphBranch(sols[0], computeSlope(sols[0], v2), null, null));
                                } else {
                                    GraphBranch gb1 = new GraphBranch(sols[0], computeSlope(sols[0], v2), null, null);
                                    GraphBranch gb2 = new GraphBranch(sols[0], computeSlope(sols[0], v2), null, null);
                                    gb1.style = style;
                                    gb2.style = style;
                                    int test = compValue * sA;
                                    if (test > 0) {
                                        task.dashed = true;
                                    } else if (test < 0) {
                                        task.selected = true;
                                    } else if ("<>".equals(symbol)) {
                                        task.dashed = true;
                                    }
                                    if (compValue > 0) {
                                        gb1.variable = ArrowDirection.Down;
                                        gb2.variable = ArrowDirection.Up;
                                    } else if (compValue < 0) {
                                        gb1.variable = ArrowDirection.Up;
                                        gb2.variable = ArrowDirection.Down;
                                    }
                                    task.branches = new ArrayList<>(2);
                                    task.branches.add(gb1);
                                    task.branches.add(gb2);
                                }
                                done = true;
                            } else {
                                task.branches = new ArrayList<>(0);
                                done = true;
                            }
                        }
                    }
                } else {
                    // B² − 4AC positive: the discriminant's roots, ordered into lower and zrd,
                    // split v2 into a range below lower and one above zrd.
                    Expression[] zeroes = engine.solveParametric(aPolynomial, v2);
                    AbstractNumber zl = zeroes[0].evaluateNumeric(ctx);
                    AbstractNumber zr = zeroes[1].evaluateNumeric(ctx);
                    if (zl instanceof RealNumber2 && zr instanceof RealNumber2) {
                        RealNumber2 zld = (RealNumber2) zl;
                        RealNumber2 zrd = (RealNumber2) zr;
                        int compareZero = zld.compare(zrd);
                        RealNumber2 lower;
                        if (compareZero == 0) {
                            lower = zld;
                        } else if (compareZero > 0) {
                            lower = zrd;
                            zrd = zld;
                        } else {
                            lower = zld;
                        }
                        boolean singular = false;
                        // Equal roots: the symmetric matrix [[A, B/2, D/2], [B/2, C, E/2], [D/2,
                        // E/2, F]] is tested, and a zero determinant marks a degenerate conic such
                        // as a pair of lines.
                        if (compareZero == 0) {
                            Expression M = new Quotient(B, IntegerNumber.TWO);
                            Expression G = new Quotient(D, IntegerNumber.TWO);
                            Expression H = new Quotient(E, IntegerNumber.TWO);
                            Matrix2 matrix = new Matrix2(Arrays.asList(new VectorExpression[]{new VectorExpression(A, M, G),
                                    new VectorExpression(M, C, H), new VectorExpression(G, H, F)}));
                            if (NumberUtil.isZero((Expression) new Determinant(matrix).evaluate(ctx))) {
                                singular = true;
                            }
                        }
                        // Equal roots with A zero: the linear solution is split at the root into a
                        // branch ending there and one starting there, and a singular case marks
                        // the root with a Perpendicular point through gb1.operations. With C also
                        // zero, the linear solution is evaluated one below the root and that
                        // constant serves both branches.
                        if (compareZero == 0 && NumberUtil.isZero(A)) {
                            if (singular && NumberUtil.isZero(C)) {
                                AbstractNumber aRanged = evaluateWithVariable(engine.solveLinearEquation(polynomial, v1).asNode(), ctx, v2, lower.subtract3(IntegerNumber.ONE));
                                BigDecimal bdU = toDecimal(lower);
                                GraphBranch gb1 = new GraphBranch(aRanged, IntegerNumber.ZERO, null, bdU);
                                GraphBranch gb2 = new GraphBranch(aRanged, IntegerNumber.ZERO, bdU, null);
                                gb1.operations = Collections.singletonList(lower);
                                gb1.style = style;
                                gb2.style = style;
                                if (compValue > 0) {
                                    gb1.variable = ArrowDirection.Down;
                                    gb2.variable = ArrowDirection.Up;
                                } else if (compValue < 0) {
                                    gb1.variable = ArrowDirection.Up;
                                    gb2.variable = ArrowDirection.Down;
                                }
                                task.branches = new ArrayList<>(1);
                                task.branches.add(gb1);
                                task.branches.add(gb2);
                            } else {
                                Expression linear = engine.solveLinearEquation(polynomial, v1).asNode();
                                BigDecimal bdU = toDecimal(lower);
                                GraphBranch gb1 = new GraphBranch(linear, computeSlope(linear, v2), null, bdU);
                                GraphBranch gb2 = new GraphBranch(linear, computeSlope(linear, v2), bdU, null);
                                if (singular && NumberUtil.isZero(F)) {
                                    gb1.operations = Collections.singletonList(lower);
                                }
                                gb1.style = style;
                                gb2.style = style;
                                if (compValue > 0) {
                                    gb1.variable = ArrowDirection.Down;
                                    gb2.variable = ArrowDirection.Up;
                                } else if (compValue < 0) {
                                    gb1.variable = ArrowDirection.Up;
                                    gb2.variable = ArrowDirection.Down;
                                }
                                task.branches = new ArrayList<>(1);
                                task.branches.add(gb1);
                                task.branches.add(gb2);
                            }
                        } else {
                            // Otherwise each solution gets a branch ending at the lower root and
                            // one starting at the upper root. Example: roots 3 and −1 give
                            // branches ending at −1 and starting at 3.
                            BigDecimal bdL = toDecimal(lower);
                            BigDecimal bdU = toDecimal(zrd);
                            Expression aL = computeSlope(sols[0], v2);
                            Expression aU = computeSlope(sols[1], v2);
                            GraphBranch gb1 = new GraphBranch(sols[0], aL, null, bdL);
                            GraphBranch gb2 = new GraphBranch(sols[1], aU, null, bdL);
                            GraphBranch gb3 = new GraphBranch(sols[0], aL, bdU, null);
                            GraphBranch gb4 = new GraphBranch(sols[1], aU, bdU, null);
                            gb1.style = style;
                            gb2.style = style;
                            gb3.style = style;
                            gb4.style = style;
                            int test = compValue * sA;
                            if (test > 0) {
                                task.dashed = true;
                            } else if (test < 0) {
                                task.selected = true;
                            } else if ("<>".equals(symbol)) {
                            }
                            if (compValue > 0) {
                                gb1.variable = ArrowDirection.Down;
                                gb2.variable = ArrowDirection.Up;
                                gb3.variable = ArrowDirection.Down;
                                gb4.variable = ArrowDirection.Up;
                            } else if (compValue < 0) {
                                gb1.variable = ArrowDirection.Up;
                                gb2.variable = ArrowDirection.Down;
                                gb3.variable = ArrowDirection.Up;
                                gb4.variable = ArrowDirection.Down;
                            }
                            task.branches = new ArrayList<>(4);
                            task.branches.add(gb1);
                            task.branches.add(gb2);
                            task.branches.add(gb3);
                            task.branches.add(gb4);
                        }
                    } else {
                        // Roots that are not real leave both solutions unbounded.
                        GraphBranch gb1 = new GraphBranch(sols[0], computeSlope(sols[0], v2), null, null);
                        GraphBranch gb2 = new GraphBranch(sols[1], computeSlope(sols[1], v2), null, null);
                        gb1.style = style;
                        gb2.style = style;
                        int test = compValue * sA;
                        if (test > 0) {
                            task.dashed = true;
                        } else if (test < 0) {
                            task.selected = true;
                        } else if ("<>".equals(symbol)) {
                        }
                        if (compValue > 0) {
                            gb1.variable = ArrowDirection.Down;
                            gb2.variable = ArrowDirection.Up;
                        } else if (compValue < 0) {
                            gb1.variable = ArrowDirection.Up;
                            gb2.variable = ArrowDirection.Down;
                        }
                        task.branches = new ArrayList<>(2);
                        task.branches.add(gb1);
                        task.branches.add(gb2);
                    }
                    done = true;
                }
            }
        }
        // done stays false when B² − 4AC or a needed test value is not real, and in the A = 0
        // parabola case even though that case assigns a branch; classifyVariables does not read
        // the result.
        return done;
    }

    /**
     * Binds var only for this evaluation and removes it in finally, even on failure. The removal
     * also drops any value var had in ctx before the call, unlike evaluateSubstituted, which
     * leaves its binding.
     */
    protected AbstractNumber evaluateWithVariable(Expression expr, CalcContext ctx, Variable var, AbstractNumber value) {
        ctx.setVariable(var, value);
        try {
            return evaluate(expr, ctx);
        } finally {
            ctx.removeVariable(var);
        }
    }

    /**
     * Estimates the value of expr as the position approaches xi from below, starting at x1. Each
     * step quarters the distance and evaluates at xi − height; x2 starts as the known value and
     * then tracks the last one. It stops on a value that is not real, after 13 steps, or when
     * values settle within 1e-7 after more than 4 steps. A finite last value is returned, rounded
     * to an integer when within 1e-9, unless qrInv is infinite and values still moved; then the
     * last direction gives ±∞. Example: 1/(v − 1) from 0 toward 1 gives −4, −16, −64.
     */
    protected AbstractNumber findLimitLeft(Expression expr, Variable y0, CalcContext ctx, double x1, double x2, double xi, double qrInv) {
        double y = 0.0;
        int k = 0;
        RealNumber2 limit2 = null;
        int sign = 0;
        double height = xi - x1;
        while (true) {
            height /= 4;
            AbstractNumber value = evaluateSubstituted(expr, ctx, y0, new RealNumber(xi - height));
            if (!(value instanceof RealNumber2)) {
                break;
            }
            limit2 = (RealNumber2) value;
            y = NumberUtil.toDouble(limit2);
            if (!Double.isNaN(x2)) {
                if (Math.abs(x2 - y) < 1e-7) {
                    sign = 0;
                    if (k > 4) {
                        break;
                    }
                } else {
                    sign = Double.compare(y, x2);
                }
            }
            if (++k > 12) {
                break;
            }
            x2 = y;
        }
        if (limit2 != null && (!Double.isInfinite(qrInv) || sign == 0) && !Double.isNaN(y) && !Double.isInfinite(y)) {
            if (Math.abs(y - Math.round(y)) < 1e-9) {
                limit2 = new RealNumber(Math.round(y));
            }
        } else if (sign > 0) {
            limit2 = RealNumber.POSITIVE_INFINITY;
        } else if (sign < 0) {
            limit2 = RealNumber.NEGATIVE_INFINITY;
        } else {
            limit2 = null;
        }
        return limit2;
    }

    /**
     * Mirror of bisectForward: walks down from a, trying a − b/2 first, for a zero or a value
     * within 1e-9, with every test above a − b and at most 81 evaluations.
     */
    protected RealNumber2 bisectBackward(Expression expr, Variable y0, CalcContext ctx, double a, double b) {
        BigDecimal valA = BigDecimal.valueOf(a);
        double delta = b / 2;
        int steps = 0;
        do {
            BigDecimal test = valA.subtract(BigDecimal.valueOf(delta));
            AbstractNumber value = evaluateSubstituted(expr, ctx, y0, new DecimalNumber(test));
            if (!(value instanceof RealNumber2)) {
                delta /= 2;
            } else {
                RealNumber2 valRN = (RealNumber2) value;
                if (valRN.sign() == 0) {
                    return new DecimalNumber(test);
                }
                double valDbl = NumberUtil.toDouble(valRN);
                if (Double.isNaN(valDbl) || Double.isInfinite(valDbl)) {
                    delta /= 2;
                } else if (Math.abs(valDbl) < 1e-9) {
                    return new DecimalNumber(test);
                } else {
                    delta /= 2;
                    valA = test;
                }
            }
        } while (++steps <= 80);
        return null;
    }

    /**
     * Parses options.end like evaluateXMin; null leaves the branch end unclamped.
     */
    protected RealNumber2 evaluateXMax(Graph2DOptions options, CalcContext ctx) {
        RealNumber2 xmax = options.end != null && options.end.length() > 0 ? parseNumber(options.end, ctx, null) : null;
        return xmax;
    }

    /**
     * Fills the gap before a branch end: samples x1 − height/2, x1 − height/4, … for ten halvings,
     * appending defined values and moving x1 down to any undefined point, so samples are appended
     * in increasing x. Example: x1 = 5, height = 0.1 gives 4.95, 4.975 and so on toward 5.
     */
    protected void sampleBackward(Expression expr, CalcContext ctx, Variable y0, double x1, double height, DoubleSparseMap<PathPoint> results2) {
        double height2 = height / 2;
        for (int k = 0; k < 10; ++k) {
            RealNumber num = new RealNumber(x1 - height2);
            AbstractNumber value = evaluateSubstituted(expr, ctx, y0, num);
            if (value instanceof RealNumber2) {
                PathPoint result = new PathPoint(num, value, null, null);
                results2.append(result.x, result);
            } else {
                x1 -= height2;
            }
            height2 /= 2;
        }
    }

    /**
     * Searches in index units, from half a step past prevB, for where expr stops being defined: a
     * defined sample is appended and kept as the new base, an undefined one steps back, and the
     * step halves for ten samples. Example: with values up to prevB + 0.6, tries are 0.5, 0.75
     * (back), 0.625 (back), 0.5625, 0.59375, closing in on 0.6.
     */
    protected void sampleStep(Expression expr, CalcContext ctx, Variable y0, double prevB, Mapping mapper, DoubleSparseMap<PathPoint> results2) {
        double height = 0.5;
        for (int k = 0; k < 10; ++k) {
            prevB += height;
            RealNumber2 num = mapper.valueAt(prevB);
            AbstractNumber value = evaluateSubstituted(expr, ctx, y0, num);
            if (value instanceof RealNumber2) {
                PathPoint result = new PathPoint(num, value, null, null);
                results2.append(result.x, result);
            } else {
                prevB -= height;
            }
            height /= 2;
        }
    }

    /**
     * Adds samples around a pole at qqr inside (prevB, lb): the findLimitLeft value at qqr −
     * delta, the value qrInv at qqr, and the findLimitUp value at qqr + delta, each only when it
     * fits inside the interval. delta is the float ulp of qqr, at least 1e-12; for qqr = 1 it is
     * about 1.19e-7.
     */
    protected void addLimitPoints(Graph2DOptions options, Expression expr, Variable y0, CalcContext ctx, DoubleSparseMap<PathPoint> results2, double prevB, double lb, double prevY, double qlV, double qqr, double qrInv) {
        double delta = Math.max(Math.ulp((float) qqr), 1e-12);
        if (qqr - delta > prevB) {
            AbstractNumber qql1 = findLimitLeft(expr, y0, ctx, prevB, prevY, qqr, qrInv);
            if (qql1 != null) {
                PathPoint result = new PathPoint(Double.valueOf(qqr - delta), qql1, null, null);
                results2.append(result.x, result);
            }
        }
        if (qqr > prevB && qqr < lb) {
            results2.append(qqr, new PathPoint(qqr, qrInv, null));
        }
        if (qqr + delta < lb) {
            AbstractNumber qql1 = findLimitUp(expr, y0, ctx, lb, qlV, qqr, qrInv);
            if (qql1 != null) {
                PathPoint result = new PathPoint(Double.valueOf(qqr + delta), qql1, null, null);
                results2.append(result.x, result);
            }
        }
    }

    /**
     * Needs exactly two paths that have points. For X_fT, path1's branch is met with the level x
     * and the hits take their coordinate from rightBranch's expression, cached in path1's
     * intersectionMap; for Y_fT the roles swap through leftBranch and the result is cached in
     * path2's map. Other plot types compute nothing.
     */
    public void computeParametricIntercepts(Page2D page, double x, Graph2DTask task, Graph2DOptions options, CalcContext ctx) {
        if (page.paths != null && page.paths.size() == 2) {
            List<Path2D> paths = page.paths;
            Path2D path1 = paths.get(0);
            Path2D path2 = paths.get(1);
            if (path1.head != null && path2.head != null) {
                Intersection p = new Intersection();
                p.points = new ArrayList<>();
                if (task.plotType == Graph2DTask.PlotType.X_fT) {
                    if (path1.intersectionMap == null) {
                        path1.intersectionMap = new DoubleSparseMap<>();
                    }
                    computeSecondIntersections(path1, path2, x, options, task.branches.get(0).expr, task.rightBranch.branches.get(0).expr, task.var1, ctx, p);
                    path1.intersectionMap.put(x, p);
                } else if (task.plotType == Graph2DTask.PlotType.Y_fT) {
                    if (path2.intersectionMap == null) {
                        path2.intersectionMap = new DoubleSparseMap<>();
                    }
                    computeIntersectionPoints(path1, path2, x, options, task.leftBranch.branches.get(0).expr, task.branches.get(0).expr, task.var1, ctx, p);
                    path2.intersectionMap.put(x, p);
                }
            }
        }
    }

    /**
     * Fills path.head with a linked list of samples, one per page index from page.getStart() up to
     * start + page.size, where index i sits at mapper.valueAt(i). Positions before xStart are
     * linked without a value; sampling stops before the first position beyond xEnd or when ctx
     * reports done. Each value is rounded with MATH_CONTEXT, and the slope is evaluated only for
     * real values when a slope expression exists. A placeholder root node lets the first point be
     * linked like the rest.
     */
    protected void computeSampledPoints(Page2D page, Graph2DOptions options, GraphBranch gb, Path2D path, Variable y0, CalcContext ctx) {
        Expression expr = gb.expr;
        Expression slope = gb.slope;
        RealNumber2 xStart = gb.startX;
        RealNumber2 xEnd = gb.endX;
        RealNumber2 xMin = evaluateXMin(options, ctx);
        RealNumber2 xMax = evaluateXMax(options, ctx);
        Mapping mapper = createMapper(options, ctx);
        long sampleSize = page.size;
        long start = page.getStart();
        RealNumber2 A = mapper.valueAt(start);
        RealNumber2 A1 = mapper.valueAt(page.getEnd());
        if (options.shifted) {
            if (xMin != null) {
                A = A.subtract3(xMin);
                A1.subtract3(xMin);
                mapper.setOffset(xMin);
            }
        } else {
            if (xMin != null && (xStart == null || xStart.compare(xMin) < 0)) {
                xStart = xMin;
            }
            if (xMax != null && (xEnd == null || xEnd.compare(xMax) > 0)) {
                xEnd = xMax;
            }
        }
        PathPoint root = new PathPoint(0L);
        int Y = 0;
        PathPoint p = root;
        if (xStart != null) {
            // Y counts linked points in both loops against the same bound, so leading placeholders
            // use up part of the size + 1 slots. Example: start 0 and size 200 allow at most 201
            // points.
            while (A.compare(xStart) < 0 && Y <= sampleSize) {
                PathPoint p_next = new PathPoint(A, null, null, null);
                p_next.index = Y + start;
                p.next = p_next;
                ++Y;
                A = mapper.valueAt(Y + start);
                p = p_next;
            }
        }
        while (Y <= sampleSize) {
            AbstractNumber value2 = null;
            if (xEnd != null && xEnd.compare(A) < 0) {
                break;
            }
            AbstractNumber value = NumberUtil.roundTo(evaluateSubstituted(expr, ctx, y0, A), MATH_CONTEXT);
            if (value instanceof RealNumber2 && slope != null) {
                value2 = evaluateSubstituted(slope, ctx, y0, A);
            }
            PathPoint p_next = new PathPoint(A, value, value2, null);
            p_next.index = Y + start;
            p.next = p_next;
            // The next position is computed before the done check, and the point just linked stays
            // in the list when sampling stops.
            A = mapper.valueAt(Y + start + 1L);
            if (ctx.isDone()) {
                break;
            }
            ++Y;
            p = p_next;
        }
        path.head = root.next;
    }

    /**
     * Computes special points for every path: a P_xy task fits its first path with
     * computeMatrixPoints, and other tasks run computeCurvePoints on path k with branch k. An
     * exception is printed and the remaining paths are still processed.
     */
    public void computeSpecialPoints(Page2D page, Graph2DOptions options, Graph2DTask task, CalcContext ctx) {
        List<Path2D> paths = page.paths;
        if (paths != null && paths.size() != 0) {
            if (task.plotType == Graph2DTask.PlotType.P_xy) {
                computeMatrixPoints(page, options, task.branches.get(0), paths.get(0), task.var1, ctx);
            } else {
                int size = paths.size();
                for (int k = 0; k < size; ++k) {
                    GraphBranch gb = task.branches.get(k);
                    Path2D path = paths.get(k);
                    try {
                        computeCurvePoints(page, options, gb, path, task.var1, ctx, task.plotType);
                    } catch (CalcException ex) {
                        ex.printStackTrace();
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Counterpart of computeIntersectionPoints with the roles swapped: path1's values, from expr,
     * are compared with the level x, and each hit is reported at (expr2's value, or path2's sample
     * at that position, x) with path1's index. Touching points come from sign changes of expr's
     * slope where expr − x is exactly zero, and results are kept only when hits are fewer than
     * defined samples.
     */
    protected void computeSecondIntersections(Path2D path1, Path2D path2, double x, Graph2DOptions options, Expression expr, Expression expr2, Variable y0, CalcContext ctx, Intersection p2o) {
        Difference diff = new Difference(expr, new RealNumber(x));
        Expression slope = computeSlope(expr, y0);
        List<PathPoint> pd = new ArrayList<>();
        double p_prevxQQ = Double.NaN;
        PathPoint p1 = path1.head;
        PathPoint p2 = path2.head;
        int k = 0;
        double p_prevX = Double.NaN;
        double prevB = Double.NaN;
        while (p1 != null && p2 != null) {
            double p1_x = p1.y;
            double p1_xQQ = p1.slope;
            if (!Double.isNaN(p1_x)) {
                int s = Double.compare(p1_x, x);
                int pos = Double.compare(p_prevX, x);
                boolean ipt = s != pos && pos != 0;
                if (s == 0) {
                    PathPoint intersect = new PathPoint(p2.y, x, PointType.Intersection);
                    intersect.index = p1.index;
                    pd.add(intersect);
                } else if (!Double.isNaN(p_prevX)) {
                    if (ipt) {
                        AbstractNumber zero = findRootSecant(diff, y0, ctx, prevB, p1.x, p_prevX - x, p1_x - x);
                        if (zero instanceof RealNumber2) {
                            AbstractNumber yx = evaluateSubstituted(expr2, ctx, y0, zero);
                            if (yx instanceof RealNumber2) {
                                PathPoint intersect = new PathPoint(NumberUtil.toDouble(yx), x, PointType.Intersection);
                                intersect.index = p1.index;
                                pd.add(intersect);
                            }
                        }
                    } else if (slope != null && !Double.isNaN(p1_xQQ) && !Double.isNaN(p_prevxQQ)) {
                        int ss = Double.compare(p1_xQQ, 0.0);
                        int ssPrev = Double.compare(p_prevxQQ, 0.0);
                        if (ss != 0 && ss != ssPrev && ssPrev != 0) {
                            AbstractNumber zero = findRootSecant(slope, y0, ctx, prevB, p1.x, p_prevxQQ - 0.0, p1_xQQ - 0.0);
                            if (zero instanceof RealNumber2) {
                                AbstractNumber yPrime = evaluateSubstituted(diff, ctx, y0, zero);
                                if (yPrime instanceof RealNumber2 && NumberUtil.isZero((Expression) (RealNumber2) yPrime)) {
                                    AbstractNumber yx = evaluateSubstituted(expr2, ctx, y0, zero);
                                    if (yx instanceof RealNumber2) {
                                        PathPoint intersect = new PathPoint(NumberUtil.toDouble(yx), x, PointType.Intersection);
                                        intersect.index = p1.index;
                                        pd.add(intersect);
                                    }
                                }
                            }
                        }
                    }
                }
                ++k;
            }
            prevB = p1.x;
            p1 = p1.next;
            p2 = p2.next;
            if (ctx.isDone()) {
                return;
            }
            p_prevX = p1_x;
            p_prevxQQ = p1_xQQ;
        }
        if (pd.size() < k) {
            p2o.points = pd;
        }
    }

    /**
     * Returns the limit of expr as var approaches x with the LimitPoint flag true, or null when it
     * is NaN or not a RealNumber2; addSamplePoints places it just above x.
     */
    protected AbstractNumber evaluateLeft(Expression expr, Variable var, CalcContext ctx, double x2, double y2, double x, double y) throws CalcException {
        AbstractNumber num = null;
        LimitValue lv = expr.limitAt(new LimitPoint(var, new RealNumber(x), true));
        if (!lv.isNaN()) {
            AbstractNumber val = lv.getValue();
            if (val instanceof RealNumber2) {
                num = val;
            }
        }
        return num;
    }

    /**
     * Builds the Mapping that turns page indices into positions from options.step, with a default
     * step of 0.1. A power whose exponent is a ComposedFunction gives an ExponentialMapping from
     * its base and the exponent's left factor; both must be plain numbers, or the cast fails and
     * the default step is used. A step needing an undefined variable becomes an ExpressionMapping
     * in that variable. A NaN or infinite step, or any other failure, falls back to 0.1.
     */
    protected Mapping createMapper(Graph2DOptions options, CalcContext ctx) {
        String stepText = options.step;
        RealNumber defaultStep = new RealNumber(0.1);
        RealNumber2 step = defaultStep;
        if (stepText != null) {
            Node node = null;
            try {
                node = new Parser().parse(stepText);
                if (node instanceof Expression) {
                    // a step written as base^(k*...) gives a geometric mapping
                    if (node instanceof PowerOpNode) {
                        PowerOpNode power = (PowerOpNode) node;
                        Expression base = power.getLeft();
                        Expression exponent = power.getRight();
                        if (exponent instanceof GroupedExpression) {
                            exponent = ((GroupedExpression) exponent).getContent();
                        }
                        if (exponent instanceof ComposedFunction) {
                            Expression factor = ((ComposedFunction) exponent).getLeft();
                            return new Mapping.ExponentialMapping(NumberUtil.toDouble((AbstractNumber) base), NumberUtil.toDouble((AbstractNumber) factor));
                        }
                    }
                    AbstractNumber value = ((Expression) node).evaluateNumeric(ctx);
                    if (value instanceof RealNumber2) {
                        step = (RealNumber2) value;
                        if (step instanceof Fraction) {
                            step = DecimalNumber.ZERO.coerce(step);
                        }
                        if (step instanceof RealNumber) {
                            double dbl = ((RealNumber) step).getValue();
                            if (Double.isNaN(dbl) || Double.isInfinite(dbl)) {
                                step = defaultStep;
                            }
                        }
                    }
                }
            } catch (UndefinedVariableException ex) {
                return new Mapping.ExpressionMapping((Expression) node, ctx, ex.getVariable());
            } catch (CalcException ex) {
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        Mapping mapping;
        if (step instanceof DecimalNumber) {
            BigDecimal decimal = ((DecimalNumber) step).getValue();
            // Without tails, the exact BigDecimalMapping is used. With tails, steps of at most 9
            // significant digits use double arithmetic: whole steps directly, and steps with 1 to
            // 6 decimals as the unscaled value over 10^scale. Example: 0.25 gives
            // RatioMapping(25.0, 100).
            if (options.printTails == 0) {
                mapping = new Mapping.BigDecimalMapping(decimal);
            } else {
                int scale = decimal.scale();
                if (scale <= 0) {
                    if (decimal.precision() <= 9) {
                        return new Mapping.LinearMapping(decimal.doubleValue());
                    }
                } else if (scale <= 6 && decimal.precision() <= 9) {
                    long round = Math.round(Math.pow(10.0, scale));
                    return new Mapping.RatioMapping(decimal.unscaledValue().doubleValue(), round);
                }
                mapping = new Mapping.BigDecimalMapping(decimal);
            }
        } else {
            // Steps that are not DecimalNumber, including the 0.1 default, use LinearMapping with
            // their double value.
            mapping = new Mapping.LinearMapping(NumberUtil.toDouble(step));
        }
        return mapping;
    }

    /**
     * Mirror of findLimitLeft approaching xi from above: the distance starts at x1 − xi, quarters
     * each step, and positions are xi + height.
     */
    protected AbstractNumber findLimitUp(Expression expr, Variable y0, CalcContext ctx, double x1, double x2, double xi, double qrInv) {
        double y = 0.0;
        int k = 0;
        RealNumber2 limit2 = null;
        int sign = 0;
        double height = x1 - xi;
        while (true) {
            height /= 4;
            AbstractNumber value = evaluateSubstituted(expr, ctx, y0, new RealNumber(xi + height));
            if (!(value instanceof RealNumber2)) {
                break;
            }
            limit2 = (RealNumber2) value;
            y = NumberUtil.toDouble(limit2);
            if (!Double.isNaN(x2)) {
                if (Math.abs(x2 - y) < 1e-7) {
                    sign = 0;
                    if (k > 4) {
                        break;
                    }
                } else {
                    sign = Double.compare(y, x2);
                }
            }
            if (++k > 12) {
                break;
            }
            x2 = y;
        }
        if (limit2 != null && (!Double.isInfinite(qrInv) || sign == 0) && !Double.isNaN(y) && !Double.isInfinite(y)) {
            if (Math.abs(y - Math.round(y)) < 1e-9) {
                limit2 = new RealNumber(Math.round(y));
            }
        } else if (sign > 0) {
            limit2 = RealNumber.POSITIVE_INFINITY;
        } else if (sign < 0) {
            limit2 = RealNumber.NEGATIVE_INFINITY;
        } else {
            limit2 = null;
        }
        return limit2;
    }

    /**
     * Secant search for a sign change of expr between x1 and x2. A pole is returned
     * as a complex number whose real part is its position.
     */
    protected AbstractNumber findRootSecant(Expression expr, Variable var, CalcContext ctx, double x1, double x2, double y1, double y2) {
        AbstractNumber result;
        // A NaN or infinite y1 gives null.
        if (!Double.isNaN(y1) && !Double.isInfinite(y1)) {
            if (!Double.isNaN(y2) && !Double.isInfinite(y2)) {
                // sign1 fixes which end is replaced: a new value with y1's starting sign replaces
                // (x1, y1), any other replaces (x2, y2), so the two ends keep opposite signs.
                int sign1 = (int) Math.signum(y1);
                // stalled counts consecutive replacements whose value is farther from zero than
                // the end it replaced; sideCount counts consecutive moves of one end, positive for
                // the x1 end and negative for the x2 end.
                int stalled = 0;
                int sideCount = 0;
                int steps = 0;
                double y;
                double x;
                do {
                    // Secant point of the current ends. Example: (0, −1) and (2, 3) give x = (−1·2
                    // − 3·0)/(−1 − 3) = 0.5.
                    x = (y1 * x2 - y2 * x1) / (y1 - y2);
                    AbstractNumber value = evaluateSubstituted(expr, ctx, var, new RealNumber(x));
                    if (!(value instanceof RealNumber2)) {
                        return null;
                    }
                    RealNumber2 valueRN = (RealNumber2) value;
                    int sign = valueRN.sign();
                    if (sign == 0) {
                        return new RealNumber(x);
                    }
                    y = NumberUtil.toDouble(valueRN);
                    if (Double.isNaN(y) || Double.isInfinite(y)) {
                        // An infinite or NaN value means a pole was hit; its position is returned
                        // as the real part.
                        return new ComplexNumber(new RealNumber(x), valueRN);
                    }
                    if (sign == sign1) {
                        if (Double.compare(y, y1) == sign) {
                            stalled++;
                        } else {
                            stalled = 0;
                        }
                        if (sideCount < 0) {
                            sideCount = 0;
                        } else {
                            sideCount++;
                        }
                        y1 = y;
                        x1 = x;
                    } else {
                        if (Double.compare(y, y2) == sign) {
                            stalled++;
                        } else {
                            stalled = 0;
                        }
                        if (sideCount > 0) {
                            sideCount = 0;
                        } else {
                            sideCount--;
                        }
                        y2 = y;
                        x2 = x;
                    }
                    // the same end moved several times: take a bisection step instead
                    if (Math.abs(sideCount) > 2) {
                        // |sideCount| passes 2 after three same-end moves, counted from the last
                        // bisection or from the move that switched ends; the midpoint then
                        // replaces an end by the same sign rule and the count restarts.
                        x = (x1 + x2) / 2.0;
                        AbstractNumber midValue = evaluateSubstituted(expr, ctx, var, new RealNumber(x));
                        if (!(midValue instanceof RealNumber2)) {
                            return null;
                        }
                        RealNumber2 midRN = (RealNumber2) midValue;
                        int midSign = midRN.sign();
                        if (midSign == 0) {
                            return new RealNumber(x);
                        }
                        y = NumberUtil.toDouble(midRN);
                        if (Double.isNaN(y) || Double.isInfinite(y)) {
                            return new ComplexNumber(new RealNumber(x), midRN);
                        }
                        if (midSign == sign1) {
                            stalled = Double.compare(y, y1) == midSign ? stalled + 1 : 0;
                            y1 = y;
                            x1 = x;
                        } else {
                            stalled = Double.compare(y, y2) == midSign ? stalled + 1 : 0;
                            y2 = y;
                            x2 = x;
                        }
                        sideCount = 0;
                    }
                    // Values within 2e-10 of zero are accepted as a root at the last tested x.
                    if (Math.abs(y) < 2e-10) {
                        return new RealNumber(x);
                    }
                    // values keep growing: look for a root of the reciprocal, i.e. a pole
                    if (stalled >= 12) {
                        // Twelve growing steps in a row start a root search of 1/expr over the
                        // current ends, seeded with the reciprocal end values; a real root there
                        // is returned as a pole with a NaN imaginary part, anything else as null.
                        AbstractNumber pole = findRootSecant(new Quotient(IntegerNumber.ONE, expr), var, ctx, x1, x2, 1.0 / y1, 1.0 / y2);
                        if (pole != null && pole instanceof RealNumber2) {
                            return new ComplexNumber((RealNumber2) pole, RealNumber.NAN);
                        }
                        return null;
                    }
                    // The loop body runs at most 101 times.
                    steps++;
                } while (steps <= 100);
                // After the last step, a value above 1e9 in size starts the same pole search;
                // otherwise the last x is accepted only when the ends have closed to within one
                // ulp of x1, and every other case returns null.
                if (Math.abs(y) > 1E09) {
                    AbstractNumber pole = findRootSecant(new Quotient(IntegerNumber.ONE, expr), var, ctx, x1, x2, 1.0 / y1, 1.0 / y2);
                    if (pole != null && pole instanceof RealNumber2) {
                        return new ComplexNumber((RealNumber2) pole, RealNumber.NAN);
                    }
                } else if (Math.ulp(x1) + x1 >= x2) {
                    return new RealNumber(x);
                }
                return null;
            }
            // A finite y1 with a non-finite y2 is reported directly as a pole at x2, carrying y2
            // as the imaginary part.
            result = new ComplexNumber(new RealNumber(x2), new RealNumber(y2));
        } else {
            result = null;
        }
        return result;
    }
}
