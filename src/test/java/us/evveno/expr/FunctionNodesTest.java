/*
 * Evaluates typed function calls straight through Parser and Node.evaluate on a fresh CalcContext
 * with a chosen angle unit. The checks compare either the exact printed value or a double. The
 * helpers radians and exact both work in radians, while degree cases call evaluate directly.
 * Covers trigonometry in both units, inverse trig, hyperbolic functions, logarithms, list
 * statistics, and complex arg and conj.
 */
package us.evveno.expr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import us.evveno.core.number.NumberUtil;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.DisplayOptions.AngleUnit;
import us.evveno.parser.Parser;

/**
 * Function nodes on typed text, evaluated as MathService.formatResult does: trigonometry in both
 * angle modes, hyperbolic functions, logarithms, statistics of a list, complex arg and conj.
 */
public class FunctionNodesTest {

    /**
     * A new DisplayOptions and context for each call, so no setting or variable carries between
     * checks.
     */
    private static Evaluated evaluate(String text, AngleUnit unit) throws CalcException {
        DisplayOptions options = new DisplayOptions();
        options.setAngleUnit(unit);
        CalcContext context = new CalcContext();
        return new Parser(context, options).parse(text).evaluate(context);
    }

    private static double radians(String text) throws CalcException {
        // Converts the evaluated number to a double for results that are not exact.
        return NumberUtil.toDouble(evaluate(text, AngleUnit.RADIANS).getNumber());
    }

    private static String exact(String text) throws CalcException {
        return evaluate(text, AngleUnit.RADIANS).toString();
    }

    @Test
    public void trigonometryReadsTheAngleMode() throws CalcException {
        // Known angles in degrees give exact values: sin 30° = 1/2 and csc 150° = 1/sin 150° = 2.
        assertEquals("1/2", evaluate("sin 30", AngleUnit.DEGREES).toString());
        assertEquals("1/2", evaluate("cos(60)", AngleUnit.DEGREES).toString());
        assertEquals("-1", evaluate("cos 180", AngleUnit.DEGREES).toString());
        assertEquals("2", evaluate("csc 150", AngleUnit.DEGREES).toString());
        // sin 1 in degrees equals sin(π/180) up to a tolerance of 1e-16.
        assertEquals(Math.sin(Math.PI / 180), NumberUtil.toDouble(evaluate("sin 1", AngleUnit.DEGREES).getNumber()), 1e-16);
        // A zero delta means the radians result must equal Math.sin exactly.
        assertEquals(Math.sin(1), radians("sin 1"), 0);
        assertEquals(Math.tan(0.5), radians("tan(0.5)"), 0);
        // sin π must be exactly 0, whereas the double Math.sin(Math.PI) is about 1.2e-16.
        assertEquals(0, radians("sin π"), 0);
    }

    @Test
    public void inverseGivesAnAngleInRadians() throws CalcException {
        // Inverse functions return radians even in degrees mode, and deg gives the exact 90 deg
        // checked below.
        assertEquals(Math.PI / 2, NumberUtil.toDouble(evaluate("arcsin(1)", AngleUnit.DEGREES).getNumber()), 0);
        assertEquals(Math.PI / 2, radians("sin^-1 1"), 0);
        assertEquals("90 deg", exact("deg(arcsin(1))"));
        assertEquals(0.5, NumberUtil.toDouble(evaluate("sin(arcsin(0.5))", AngleUnit.DEGREES).getNumber()), 1e-15);
        assertEquals(Math.PI / 4, radians("arctan 1"), 0);
    }

    @Test
    public void hyperbolicAndLogarithms() throws CalcException {
        assertEquals(Math.sinh(1), radians("sinh 1"), 0);
        // artanh(0.5) = ½·ln 3 ≈ 0.5493.
        assertEquals(0.5493061443340549, radians("artanh(0.5)"), 1e-15);
        assertEquals(1, radians("ln(e)"), 0);
        assertEquals(2, radians("lg(100)"), 0);
        assertEquals(3, radians("lb 8"), 1e-15);
        // log[2] takes its base in brackets, so it matches lb 8 = 3.
        assertEquals(3, radians("log[2] 8"), 1e-15);
    }

    @Test
    public void statisticsOfAList() throws CalcException {
        assertEquals("3", exact("mean(1,2,3,6)"));
        assertEquals("2", exact("median(3,1,2)"));
        assertEquals("1", exact("mode(1,1,2)"));
        assertEquals("2", exact("min(4,2,8)"));
        assertEquals("8", exact("max(4,2,8)"));
        assertEquals("24", exact("prod(2,3,4)"));
        // For 2,4,4,4,5,5,7,9 the mean is 5, the squared deviations sum to 32, and 32/8 = 4, whose
        // root is 2.
        assertEquals("2", exact("stdevp(2,4,4,4,5,5,7,9)"));
        // For 1,2,3 the deviations from the mean 2 are 1, 0 and 1, and madp gives their average,
        // 2/3.
        assertEquals("2/3", exact("madp(1,2,3)"));
        assertEquals("1", exact("mad(1,2,3)"));
        // The 0.5 quantile of four values falls between 2 and 3, at 2.5.
        assertEquals(2.5, radians("quantile([1,2,3,4],0.5)"), 0);
        // cov of x and 2x is 2·var(x), and with the n-1 divisor var(1,2,3) = 1, which gives 2.
        // corr is 1 for points on a rising line.
        assertEquals("2", exact("cov([1,2,3],[2,4,6])"));
        assertEquals("1", exact("corr([1,2,3],[2,4,6])"));
    }

    @Test
    public void complexArgumentAndConjugate() throws CalcException {
        assertEquals(Math.PI, radians("arg(-1)"), 0);
        assertEquals("(3-4i)", exact("conj(3+4i)"));
    }
}
