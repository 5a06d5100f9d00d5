/*
 * Checks algebra from typed text: simplification and factoring steps, equation solving, roots of
 * unity, interval constraints, limits, an integral and a sum. Each text goes through
 * MathService.parseWith with a new Parser and CalcContext. steps then passes the parsed node to
 * ExpressionSimplifier.simplifyEquation and compares the string form, where steps are joined by
 * "=" and a solved equation adds "->" and its solution set. The options are shared by the service
 * and the parsers, so a test that changes them affects its own results.
 */
package us.evveno.algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import us.evveno.algebra.roots.RootOfUnity;
import us.evveno.algebra.sets.IntervalSet;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.RelationalOperator;
import us.evveno.expr.function.Expression;
import us.evveno.function.ConstantDefinition;
import us.evveno.graph.DisplayOptions;
import us.evveno.parser.Parser;
import us.evveno.piecewise.ExpressionSimplifier;
import us.evveno.piecewise.MathService;

/**
 * Algebra, solving, limits, integrals and sums from typed text, parsed and simplified as the
 * calculator's MathLoader does.
 */
public class AlgebraTest {
    private final DisplayOptions options = new DisplayOptions();
    private final MathService service = new MathService(options);

    private Node parse(String text) {
        // A new CalcContext for each parse keeps definitions from leaking between texts.
        return service.parseWith(text, new Parser(new CalcContext(), options));
    }

    /** The steps of the calculator's simplification, joined by "=". */
    private String steps(String text) {
        Parser parser = new Parser(new CalcContext(), options);
        Node parsed = service.parseWith(text, parser);
        return new ExpressionSimplifier(options).simplifyEquation(parsed, parser, new CalcContext()).toString();
    }

    private String value(String text) {
        // The text must parse to an Expression. Its numeric value is compared as a string.
        return ((Expression) parse(text)).evaluateNumeric(new CalcContext()).toString();
    }

    @Test
    public void expandsSimplifiesAndFactors() {
        assertEquals("x+x=2·x", steps("x+x"));
        assertTrue(steps("(x+1)^2").contains("=x^2+2·x+1="));
        // x²−1 = (x−1)(x+1), so dividing by x−1 leaves x+1 in one step.
        assertEquals("(x^2-1)/(x-1)=x+1", steps("(x^2-1)/(x-1)"));
        // no exact divisor: the common factor x+1 is cancelled through the gcd
        assertTrue(steps("(x^2-1)/(x^2+2x+1)").endsWith("=(x-1)/(x+1)"));
        assertTrue(steps("1/x+1/x").endsWith("=2/x"));
        // The roots 2 and 3 give the factors (x−2)(x−3), since 2+3 = 5 and 2·3 = 6.
        assertEquals("x^2-5·x+6=(x-2)*(x-3)", steps("x^2-5x+6"));
    }

    @Test
    public void lastStepInThePolarFormAndDegrees() {
        options.setComplexFormat(DisplayOptions.ComplexFormat.POLAR);
        options.setAngleUnit(DisplayOptions.AngleUnit.DEGREES);
        // (1+i)² = 1+2i+i² = (1+2i)−1 = 2i, whose modulus is 2 and whose angle is 90 degrees.
        assertTrue(steps("(1+i)^2"), steps("(1+i)^2").endsWith("=(1+2i)-1=2∠90 deg"));
    }

    @Test
    public void solvesTypedEquations() {
        assertEquals("x^2-5·x+6=0->{2, 3}", steps("x^2-5x+6=0"));
        assertEquals("2·x+3=7->{2}", steps("2x+3=7"));
        // x² = −4 has no real root, so the pair ±2i is expected.
        assertEquals("x^2=-4->{-2i, 2i}", steps("x^2=-4"));
        // above degree two the roots are found numerically and shown rounded
        assertEquals("x^3-1=0->{1, (-0.5-0.8660254i), (-0.5+0.8660254i)}", steps("x^3-1=0"));
        // without a variable the relation is checked
        assertEquals("2=3=false", steps("2=3"));
    }

    @Test
    public void rootsOfUnity() throws Exception {
        RootOfUnity sixth = new RootOfUnity(1, 3);
        assertEquals("i^(2/3)", sixth.toString());
        // 1/2 + i√3/2 cubed is −1, which the next assertion checks through multiply.
        assertEquals("1/2isqrt(3)+1/2", sixth.asNode().toString());
        assertEquals("-1", sixth.multiply(sixth).multiply(sixth).asNode().toString());
        assertEquals("1/2sqrt(2)+1/2isqrt(2)", new RootOfUnity(1, 4).asNode().toString());
    }

    @Test
    public void inequalitiesGiveIntervals() throws Exception {
        IntervalSet set = new IntervalSet();
        RelationalOperator below = (RelationalOperator) parse("x<2");
        ConstantDefinition x = (ConstantDefinition) below.getLeft();
        // applyConstraint reports true for each accepted constraint. x<2 and then x>−2 leave the
        // single interval −2<x<2, which contains 1.
        assertTrue(set.applyConstraint(below, x));
        assertTrue(set.applyConstraint((RelationalOperator) parse("x>-2"), x));
        List<us.evveno.algebra.sets.Interval> intervals = set.getIntervals();
        assertEquals(1, intervals.size());
        assertEquals("-2<x<2", intervals.get(0).toCondition(x, false).toString());
        assertTrue(intervals.get(0).contains(IntegerNumber.ONE));
    }

    @Test
    public void limits() {
        assertEquals("1", value("lim[x=0](sin(x)/x)"));
        assertEquals("2", value("lim[x=∞]((2x+1)/x)"));
        assertEquals("Infinity", value("lim[x=0+](1/x)"));
        // the two sides differ: both are returned
        assertEquals("{-Infinity, Infinity}", value("lim[x=0](1/x)"));
        // a jump of round lies at a half, and a log with a base below one falls as x grows
        assertEquals("{0, 1}", value("lim[x=0.5](round(x))"));
        // log base 0.5 of x grows without bound as x falls to 0 from above.
        assertEquals("Infinity", value("lim[x=0+](log[0.5](x))"));
    }

    @Test
    public void integralAndSum() {
        // The integral of x² from 0 to 1 is 1/3, compared within 1e-12.
        assertEquals(1.0 / 3, NumberUtil.toDouble(((Expression) parse("int[0,1](x^2)dx")).evaluateNumeric(new CalcContext())), 1e-12);
        // 1+2+…+10 = 55.
        assertEquals("55", value("Σ[k=1,10](k)"));
    }
}
