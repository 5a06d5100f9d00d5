/*
 * Feeds typed text through Parser and checks either the value evaluated in the current context or
 * the kind of node built. Each parse first replaces the context field by a copy of itself and
 * parses into that copy. That way a definition or variable from one line is seen by later lines,
 * and value evaluates in the same copy. Settings changed in a test apply to every later parse in
 * it. Covers precedence, sign and percent modes, literals, variables, calculus nodes, printed
 * forms that must read back, and prompts and errors for incomplete input.
 */
package us.evveno.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import us.evveno.context.ExecutorContext;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Equality;
import us.evveno.expr.LessThan;
import us.evveno.expr.Node;
import us.evveno.expr.Sum;
import us.evveno.expr.UndefinedVariableException;
import us.evveno.expr.limit.IntegralExpr;
import us.evveno.expr.limit.LimitExpr;
import us.evveno.function.ConstantDefinition;
import us.evveno.function.Product;
import us.evveno.function.SumFunction;
import us.evveno.graph.DisplayOptions;

/**
 * Typed text through Parser as the calculator reads it: each line is parsed on a copy of the
 * previous line's context, which the next line then starts from.
 */
public class ParserTest {
    /**
     * Replaced by a copy on each parse; a variable set directly on it is carried into the next
     * copy.
     */
    private CalcContext context = new ExecutorContext();
    private DisplayOptions settings = new DisplayOptions();

    private Node parse(String text) throws CalcException {
        context = context.copy();
        return new Parser(context, settings).parse(text);
    }

    private double value(String text) throws CalcException {
        return NumberUtil.toDouble(parse(text).evaluate(context).getNumber());
    }

    private void assertValue(double expected, String text) throws CalcException {
        // The text is the failure message, and the 1e-9 tolerance absorbs double rounding.
        assertEquals(text, expected, value(text), 1e-9);
    }

    @Test
    public void precedenceAndGrouping() throws CalcException {
        assertValue(14, "2+3*4");
        assertValue(14, "2(3+4)");
        assertValue(3, "10-4-3");
        // ÷ and · share a level and go left to right: (6÷2)·3 = 9.
        assertValue(9, "6÷2·3");
        // Powers group to the right: 2^(3^2) = 2^9 = 512.
        assertValue(512, "2^3^2");
        // An implied product binds looser than a power: 2·(2²) = 8.
        assertValue(8, "2(1+1)^2");
        // Unclosed brackets are closed at the end, so ((1+3)*5 reads as (1+3)*5 = 20.
        assertValue(20, "((1+3)*5");
        assertValue(5, "(2+3");
    }

    @Test
    public void unaryMinusFollowsTheSignSetting() throws CalcException {
        // By default the minus binds to the base, so (-2)^2 = 4. In NEG mode it applies after the
        // power, so -(2^2) = -4.
        assertValue(4, "-2^2");
        settings.setPowerMode(DisplayOptions.Sign.NEG);
        assertValue(-4, "-2^2");
        assertValue(-1, "-3+2");
    }

    @Test
    public void postfixAndModuloOperators() throws CalcException {
        assertValue(120, "5!");
        assertValue(1, "7 mod 3");
        // mod gives a non-negative result for a positive divisor: -7 mod 3 = 2, not -1.
        assertValue(2, "-7 mod 3");
        // Without percent mode, 10% is 0.1, so 200*10% = 20. With it on, a percent after + or - is
        // taken of the left operand: 200 ± 20.
        assertValue(20, "200*10%");
        settings.setPercentMode(DisplayOptions.Toggle.ON);
        assertValue(220, "200+10%");
        assertValue(180, "200-10%");
    }

    @Test
    public void functionsOfTypedArguments() throws CalcException {
        assertValue(4, "sqrt(16)");
        assertValue(3, "cbrt(27)");
        assertValue(2, "root[3](8)");
        assertValue(3, "log[2](8)");
        assertValue(3, "log10(1000)");
        assertValue(1, "ln(e)");
        assertValue(2, "floor(2.7)");
        assertValue(-3, "floor(-2.1)");
        assertValue(3, "ceil(2.1)");
        assertValue(3, "round(2.5)");
        assertValue(6, "gcd(12,18)");
        assertValue(12, "lcm(4,6)");
        assertValue(10, "nCr(5,2)");
    }

    @Test
    public void trigonometryInBothAngleModes() throws CalcException {
        assertValue(1, "sin(pi/2)");
        assertValue(Math.PI / 2, "arcsin(1)");
        assertValue(Math.sinh(1), "sinh(1)");
        assertValue(0.5 * Math.log(3), "artanh(0.5)");
        settings.setAngleUnit(DisplayOptions.AngleUnit.DEGREES);
        assertValue(0.5, "sin 30");
        assertValue(-1, "cos(180)");
    }

    @Test
    public void numberLiterals() throws CalcException {
        assertValue(31, "0x1F");
        assertValue(5, "0b101");
        assertValue(150, "1.5E2");
        // A mixed number "3 1/2" reads as 7/2.
        assertTrue(new Fraction(7, 2).isEqualTo(parse("3 1/2").evaluate(context).getNumber()));
        assertTrue(parse("1/2") instanceof Fraction);
    }

    @Test
    public void variablesAnswerAndDefinedFunctions() throws CalcException {
        // x is set on the current copy, and the next parse copies it along.
        context.setVariable(new ConstantDefinition("x", null), new IntegerNumber(3L));
        assertValue(7, "2x+1");
        context.setResult(new IntegerNumber(5L));
        assertValue(10, "ans*2");
        // Parsing the definition stores f in the context copy, and f(3) then gives 3²+1 = 10.
        parse("f(x)=x^2+1");
        assertValue(10, "f(3)");
    }

    @Test
    public void calculusAndRelationsKeepTheirForm() throws CalcException {
        assertTrue(parse("Σ[k=1,10](k)") instanceof SumFunction);
        assertValue(55, "Σ[k=1,10](k)");
        assertTrue(parse("lim[x=0](sin(x)/x)") instanceof LimitExpr);
        assertTrue(parse("int[0,1](x^2)dx") instanceof IntegralExpr);
        assertTrue(parse("x<3") instanceof LessThan);
        assertTrue(parse("x=2") instanceof Equality);
        // A chain 1<x<3 becomes a Sum node holding two relations.
        assertEquals(2, ((Sum) parse("1<x<3")).relations().size());
    }

    /** What the nodes print is what the input line is replaced by, so it must read back alike. */
    @Test
    public void printedFormReadsBack() throws CalcException {
        // Each text is parsed, printed with appendTo and parsed again, and the two nodes must be
        // equivalent. This includes mixed numbers, negative mixed numbers and one-sided limits.
        for (String text : new String[] {"7 mod 3", "2(3+4)", "sqrt(2)+cbrt(3)", "root[4](5)", "log[2](8)",
                "trunc(2.5)+frac(2.5)", "abs(-2)", "5!", "10%", "Σ[k=1,10](k^2)", "int[0,1](x^2)dx",
                "lim[x=0+](1/x)", "1<x<3", "3 1/2", "-2 1/3"}) {
            StringBuilder printed = new StringBuilder();
            Node node = parse(text);
            node.appendTo(printed, 0);
            assertTrue(text + " printed as " + printed, node.equivalent(parse(printed.toString())));
        }
    }

    @Test
    public void missingPartsGetPromptsAndErrors() throws CalcException {
        Parser parser = new Parser(context, settings);
        // The missing right operand of "2+" is an EmptyExpression at position 2, just after the
        // plus.
        assertEquals(2, ((EmptyExpression) ((Product) parser.parse("2+")).getRight()).getPosition().start);
        parser.parse("gcd(4)");
        Position prompt = null;
        // The last Position among the parser's spans is the prompt. For gcd(4) it asks for a comma
        // at index 5, just after the 4.
        for (Execution span : parser.getSpans()) {
            if (span instanceof Position) {
                prompt = (Position) span;
            }
        }
        assertEquals(",", prompt.prompt);
        assertEquals(5, prompt.start);
        try {
            // An empty line fails on evaluation with its own message, and an unknown name fails
            // with an exception naming the variable.
            value("");
            fail();
        } catch (CalcException e) {
            assertEquals("Empty expression", e.getMessage());
        }
        try {
            value("q+1");
            fail();
        } catch (UndefinedVariableException e) {
            assertEquals("q", e.getVariable().getName());
        }
    }
}
