package us.evveno.piecewise;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.analysis.solvers.LaguerreSolver;
import org.apache.commons.math3.complex.Complex;

import us.evveno.complex.Arg;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.ComplexNumber2;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.core.sets.SolutionSet;
import us.evveno.context.FunctionCall;
import us.evveno.expr.Annotated;
import us.evveno.expr.ApproxEquals;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equation;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.algebra.Monomial;
import us.evveno.expr.algebra.Sum;
import us.evveno.expr.function.AbsoluteValue;
import us.evveno.expr.function.Expression;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.function.ComposedFunction;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.Difference;
import us.evveno.function.PowerOpNode;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.function.Reciprocal;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.DisplayOptions.AngleUnit;
import us.evveno.graph.DisplayOptions.ComplexFormat;
import us.evveno.graph.DisplayOptions.NumberFormat2;
import us.evveno.graph.DisplayOptions.Rounding;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Quantity;
import us.evveno.parser.Execution;
import us.evveno.parser.Parser;

/**
 * Parses input, evaluates it, rounds and formats results in the chosen number format, and solves
 * the polynomial equations the graph and simplification code ask for. The display settings may be
 * null; numbers are then shown in the automatic format without rounding.
 */
public class MathService {
    /**
     * Significant digits of displayed results; an integer with more digits is shown with an
     * exponent. Fifteen, as a double holds no more exactly: tan 45° shows as 1, not as
     * 0.9999999999999999.
     */
    public static final MathContext CONTEXT = new MathContext(15);
    /**
     * Precision that computed values are compared and approximate roots are shown with.
     */
    public static final MathContext shortContext = MathContext.DECIMAL32;

    private final DisplayOptions options;

    public MathService(DisplayOptions options) {
        this.options = options;
    }

    /**
     * Parses text with the given parser. A parse error is thrown as an IllegalArgumentException
     * carrying the CalcException.
     */
    public Node parseWith(String text, Parser parser) {
        try {
            return parser.parse(text);
        } catch (CalcException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The value of a constant expression such as "2π", read with the display settings; null when
     * text has no numeric value.
     */
    public AbstractNumber parseDefault(String text) {
        try {
            Node node = (options != null ? new Parser(new CalcContext(), options) : new Parser()).parse(text);
            return node instanceof Expression ? ((Expression) node).evaluateNumeric(new CalcContext()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A library function: its parameters are the comma-separated names in params, and the lines of
     * expression are its body, parsed when the function is first used.
     */
    public FunctionCall buildFunction(String name, String params, String expression) {
        List<Variable> arguments = new ArrayList<Variable>();
        for (String param : params == null ? new String[0] : params.split(",")) {
            if (param.trim().length() > 0) {
                arguments.add(new Variable(param.trim(), null));
            }
        }
        FunctionCall function = new FunctionCall(name, arguments);
        function.getArgumentStrings().addAll(Arrays.asList(expression.split("\\n")));
        return function;
    }

    /**
     * The input as it is shown: the node in the primary display style, ending at location.
     */
    public Node wrapInput(Node node, Execution location) {
        return new Annotated(node, options != null ? options.getPrimaryStyle() : null, location);
    }

    /**
     * A result as it is shown, in the secondary display style. A number not yet in the chosen
     * angle unit or complex form is put in it and rounded for display.
     */
    public Node wrapWithSettings(Node node) {
        if (node instanceof AbstractNumber && inChosenForm((AbstractNumber) node) != node) {
            node = roundResult(roundForDisplay((AbstractNumber) node, true, true));
        }
        return new Annotated(node, options != null ? options.getSecondaryStyle() : null);
    }

    /**
     * The value in the form the settings choose: an angle in radians is shown in degrees when
     * degrees are chosen, and a complex number in the polar form when that is chosen, its
     * argument in the chosen angle unit.
     */
    public AbstractNumber inChosenForm(AbstractNumber value) {
        boolean degrees = options != null && options.getAngleUnit() == AngleUnit.DEGREES;
        if (degrees && value instanceof Quantity && ((Quantity) value).getMeasure() == AngleMeasure.RADIAN) {
            return AngleMeasure.DEGREE.convert((Quantity) value);
        }
        if (options != null && options.getComplexFormat() == ComplexFormat.POLAR && value instanceof ComplexNumber
                && !(value instanceof ComplexNumber2)) {
            return new ComplexNumber2(AbsoluteValue.computeAbs(value), Arg.computeArg(value, degrees ? AngleMeasure.DEGREE : null));
        }
        return value;
    }

    /**
     * Evaluates the parsed input in context, which receives the value as its result, and returns
     * "input = result", or "input ≈ result" when rounding for display changed the value. A value
     * that is no number is shown as it is; an input without a value, and a function definition,
     * whose body is only evaluated when it is called, are shown alone. Evaluation errors are thrown
     * as IllegalArgumentException.
     */
    public Node formatResult(Node expr, Parser parser, CalcContext context) {
        Node input = wrapInput(expr, parser.endLocation());
        if (expr instanceof FunctionCall) {
            return input;
        }
        try {
            Evaluated value = expr.evaluate(context);
            if (value instanceof AbstractNumber) {
                AbstractNumber number = (AbstractNumber) value;
                // a fraction that another number format shows as a decimal is rounded as one
                boolean exact = options == null || options.getNumberFormat() == NumberFormat2.AUTO;
                AbstractNumber rounded = roundForDisplay(number, exact, true);
                return formatApproximation(input, number, rounded, roundResult(rounded), context);
            }
            context.setResult(value);
            return value == null ? input : new Equation(input, wrapWithSettings(value));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The display form of a numeric value: result alone when there is no left side, else "left =
     * result", or "left ≈ result" when result differs from value. The context receives value as
     * its result.
     */
    public Node formatApproximation(Node left, AbstractNumber value, AbstractNumber rounded, AbstractNumber result,
            CalcContext context) {
        context.setResult(value);
        if (left == null) {
            return result;
        }
        Node shown = wrapWithSettings(result);
        return result.isEqualTo(value) ? new Equation(left, shown) : new ApproxEquals(left, shown);
    }

    /**
     * Parses and evaluates one line in context, so that what it assigns or defines stays there.
     */
    public void evaluateWithSettings(String text, CalcContext context) {
        Parser parser = options != null ? new Parser(context, options) : new Parser(context);
        formatResult(parseWith(text, parser), parser, context);
    }

    /**
     * The numeric value of an expression in context.
     */
    public AbstractNumber evaluateExpression(Expression expr, CalcContext context) throws CalcException {
        AbstractNumber value = expr.evaluateNumeric(context);
        if (value == null) {
            throw new CalcException("No value: " + expr);
        }
        return value;
    }

    /**
     * Rounds to the display precision and applies the chosen number format. In the automatic
     * format integers and fractions stay exact.
     */
    public AbstractNumber roundResult(AbstractNumber value) {
        NumberFormat2 format = options != null ? options.getNumberFormat() : NumberFormat2.AUTO;
        if (format != NumberFormat2.AUTO) {
            value = NumberUtil.withFormat(value, format);
        }
        return NumberUtil.roundTo(value, CONTEXT);
    }

    /**
     * Rounds a solver's root to clear noise from its last digits: approximate roots to the short
     * precision, others to the display precision.
     */
    public AbstractNumber roundWithPrecision(AbstractNumber value, boolean approximate) {
        return NumberUtil.roundTo(value, approximate ? shortContext : CONTEXT);
    }

    /**
     * Applies the rounding setting: first to the chosen number of significant digits, then to the
     * chosen digits after the point, each in the chosen rounding mode. Unless keepExact, a fraction
     * is first turned into its decimal; with keepExact, integers and fractions are left exact.
     * Without round only that conversion is made. The value is first put in the chosen form
     * (inChosenForm).
     */
    public AbstractNumber roundForDisplay(AbstractNumber value, boolean keepExact, boolean round) {
        value = inChosenForm(value);
        if (!keepExact && value instanceof Fraction) {
            value = NumberUtil.rationalToReal((Fraction) value);
        }
        if (!round || options == null || options.getRounding() == Rounding.OFF
                || value instanceof IntegerNumber || value instanceof Fraction) {
            return value;
        }
        if (value instanceof ComplexNumber2) {
            ComplexNumber2 c = (ComplexNumber2) value;
            return new ComplexNumber2(roundReal(c.getMagnitude()), roundReal(c.getArgument()));
        }
        if (value instanceof ComplexNumber) {
            ComplexNumber c = (ComplexNumber) value;
            return new ComplexNumber(roundReal(c.getReal()), roundReal(c.getImag()));
        }
        return value instanceof RealNumber2 ? roundReal((RealNumber2) value) : value;
    }

    protected RealNumber2 roundReal(RealNumber2 value) {
        if (value instanceof Quantity) {
            return ((Quantity) value).withValue(roundReal(((Quantity) value).getValue()));
        }
        double d = NumberUtil.toDouble(value);
        if (Double.isNaN(d) || Double.isInfinite(d) || value instanceof IntegerNumber || value instanceof Fraction) {
            return value;
        }
        BigDecimal decimal = value instanceof DecimalNumber ? ((DecimalNumber) value).getValue() : BigDecimal.valueOf(d);
        if (options.getRoundingPrecision() > 0 && decimal.signum() != 0) {
            decimal = round(decimal, options.getRoundingPrecision() - decimal.precision() + decimal.scale());
        }
        if (options.getRoundingDigits() > 0) {
            decimal = round(decimal, options.getRoundingDigits());
        }
        return new DecimalNumber(decimal);
    }

    /**
     * Rounds to scale digits after the point. HALFUP takes ties toward positive infinity,
     * HALFTOINFINITY away from zero, HALFTOZERO toward zero and HALFTOODD to the odd neighbour.
     */
    protected BigDecimal round(BigDecimal d, int scale) {
        if (d.scale() <= scale) {
            return d;
        }
        boolean tie = d.setScale(scale, RoundingMode.HALF_UP).compareTo(d.setScale(scale, RoundingMode.HALF_DOWN)) != 0;
        switch (options.getRounding()) {
            case CEILING:
                return d.setScale(scale, RoundingMode.CEILING);
            case FLOOR:
                return d.setScale(scale, RoundingMode.FLOOR);
            case TRUNCATE:
                return d.setScale(scale, RoundingMode.DOWN);
            case HALFDOWN:
                return d.setScale(scale, tie ? RoundingMode.FLOOR : RoundingMode.HALF_UP);
            case HALFTOEVEN:
                return d.setScale(scale, RoundingMode.HALF_EVEN);
            case HALFTOZERO:
                return d.setScale(scale, RoundingMode.HALF_DOWN);
            case HALFTOODD:
                BigDecimal up = d.setScale(scale, RoundingMode.UP);
                return !tie || up.unscaledValue().testBit(0) ? d.setScale(scale, RoundingMode.HALF_UP) : d.setScale(scale, RoundingMode.DOWN);
            case HALFUP:
                return d.setScale(scale, tie ? RoundingMode.CEILING : RoundingMode.HALF_UP);
            default:
                return d.setScale(scale, RoundingMode.HALF_UP);
        }
    }

    /**
     * The variable to plot against: preferred when it is among vars, else x, t or θ, else the one
     * that sorts first. Null for no variables.
     */
    public Variable pickVariable(Variable preferred, Collection<? extends Variable> vars) {
        Variable first = null;
        for (Variable v : vars) {
            if (v.equals(preferred)) {
                return v;
            }
            if (first == null || rank(v) < rank(first) || rank(v) == rank(first) && v.compareToVariable(first) < 0) {
                first = v;
            }
        }
        return first;
    }

    private static int rank(Variable v) {
        int index = Arrays.asList("x", "t", "θ").indexOf(v.getName());
        return index < 0 ? 3 : index;
    }

    /**
     * Solves a polynomial that is linear in v: a·v + b = 0 gives v = -b/a.
     */
    public Expression solveLinearEquation(Sum polynomial, ConstantDefinition v) throws CalcException {
        Expression[] c = coefficients(polynomial, v, 1);
        if (c.length > 2) {
            throw new CalcException("Not linear in " + v);
        }
        return new Quotient(new Reciprocal(c[0]), c[1]).asNode();
    }

    /**
     * Solves a polynomial that is quadratic in v for v, as expressions in the other variables:
     * (-b - √(b² - 4ac))/(2a) first, then (-b + √(b² - 4ac))/(2a).
     */
    public Expression[] solveParametric(Sum polynomial, ConstantDefinition v) throws CalcException {
        Expression[] c = coefficients(polynomial, v, 2);
        if (c.length > 3) {
            throw new CalcException("Not quadratic in " + v);
        }
        return quadraticRoots(c[2], c[1], c[0]);
    }

    protected Expression[] quadraticRoots(Expression a, Expression b, Expression c) {
        Expression root = new AbsoluteValueNode(new Difference(new PowerOpNode(b, IntegerNumber.TWO),
                new ComposedFunction(new ComposedFunction(new IntegerNumber(4L), a), c)));
        Expression twoA = new ComposedFunction(IntegerNumber.TWO, a);
        return new Expression[] {new Quotient(new Difference(new Reciprocal(b), root), twoA),
                new Quotient(new Product(new Reciprocal(b), root), twoA)};
    }

    /**
     * The coefficients of v^0 up to v^degree, or up to the highest power of v when that is
     * higher, each the sum of its terms with their other factors kept.
     */
    protected Expression[] coefficients(Sum p, Variable v, int degree) throws CalcException {
        List<Monomial> terms = p.terms();
        for (Monomial m : terms) {
            degree = Math.max(degree, powerOf(m, v));
        }
        Expression[] c = new Expression[degree + 1];
        Arrays.fill(c, IntegerNumber.ZERO);
        for (Monomial m : terms) {
            Expression part = m.coefficient();
            for (Map.Entry<ConstantDefinition, RealNumber2> factor : m.factors().entrySet()) {
                if (!factor.getKey().equals(v)) {
                    part = new ComposedFunction(part, NumberUtil.isOne(factor.getValue()) ? factor.getKey()
                            : new PowerOpNode(factor.getKey(), factor.getValue()));
                }
            }
            int k = powerOf(m, v);
            c[k] = NumberUtil.isZero(c[k]) ? part : new Product(c[k], part);
        }
        return c;
    }

    private static int powerOf(Monomial m, Variable v) throws CalcException {
        RealNumber2 power = m.degreeOf(v.asNumberVariable());
        if (!NumberUtil.isInteger(power) || power.sign() < 0) {
            throw new CalcException("Not a polynomial in " + v);
        }
        return (int) NumberUtil.toDouble(power);
    }

    /**
     * Solves p = 0 for v. Degrees one and two are solved exactly; higher degrees numerically, and
     * the set is then marked approximate.
     */
    public SolutionSet solveSymbolic(Sum p, ConstantDefinition v, CalcContext context) throws CalcException {
        Expression[] c = coefficients(p, v, 0);
        List<Expression> solutions = new ArrayList<Expression>();
        if (c.length == 2) {
            solutions.add(new Quotient(new Reciprocal(c[0]), c[1]).asNode());
        } else if (c.length == 3) {
            for (Expression root : quadraticRoots(c[2], c[1], c[0])) {
                solutions.add(root.asNode());
            }
        } else if (c.length > 3) {
            solutions.addAll(Arrays.<Expression>asList(solveNumericRoots(p, v, c.length - 1)));
        }
        return new SolutionSet(solutions, c.length > 3);
    }

    /**
     * The count complex roots of p in v, found numerically; a root whose imaginary part is noise
     * is real, and one whose real part is noise is imaginary. The coefficients must be real
     * numbers. The search starts at 1: at 0, where x^3 - 1 has no slope and no curvature,
     * Laguerre's step is undefined.
     */
    public AbstractNumber[] solveNumericRoots(Sum p, Variable v, int count) throws CalcException {
        Expression[] c = coefficients(p, v, 0);
        double[] coefficients = new double[c.length];
        for (int i = 0; i < c.length; i++) {
            coefficients[i] = NumberUtil.toDouble(c[i].evaluateNumeric(new CalcContext()));
            if (Double.isNaN(coefficients[i])) {
                throw new CalcException("Not a real coefficient: " + c[i]);
            }
        }
        Complex[] roots = new LaguerreSolver().solveAllComplex(coefficients, 1);
        AbstractNumber[] result = new AbstractNumber[count];
        for (int i = 0; i < count && i < roots.length; i++) {
            double im = roots[i].getImaginary();
            double re = Math.abs(roots[i].getReal()) <= 1e-12 * Math.abs(im) ? 0 : roots[i].getReal();
            result[i] = Math.abs(im) <= 1e-12 * Math.max(1, Math.abs(re)) ? new RealNumber(re)
                    : new ComplexNumber(new RealNumber(re), new RealNumber(im));
        }
        return result;
    }
}
