/*
 * Checks the line shown for a typed calculation, built by result from a fresh ExecutorContext, a
 * Parser over the shared DisplayOptions and a MathService. A test changes settings before calling
 * result. JUnit makes a new instance for each test method, so those changes stay inside one test.
 * Covers exact fractions and powers, division by zero, complex numbers, rounding modes, polar form
 * and number formats.
 */
package us.evveno.core.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import us.evveno.context.ExecutorContext;
import us.evveno.expr.CalcContext;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.DisplayOptions.NumberFormat2;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathService;

/**
 * Numbers typed as the calculator's MathLoader reads them: parsed, evaluated and shown by
 * MathService.formatResult as "input=result", or "input≈result" when the shown value is rounded.
 */
public class NumbersTest {
    /**
     * Read by every call to result in a test, so a setter affects all later calls in that test.
     */
    private final DisplayOptions settings = new DisplayOptions();

    /**
     * A fresh context on each call keeps variables and results of an earlier call out of the next
     * one.
     */
    private String result(String text) {
        CalcContext context = new ExecutorContext();
        Parser parser = new Parser(context, settings);
        MathService service = new MathService(settings);
        return service.formatResult(service.parseWith(text, parser), parser, context).toString();
    }

    @Test
    public void integersFractionsAndDecimalsStayExact() {
        assertEquals("1/3+1/6=1/2", result("1/3+1/6"));
        assertEquals("2^10=1024", result("2^10"));
        // A negative base with a negative integer exponent stays exact: (-2)^-3 = 1/(-8) = -1/8.
        assertEquals("(-2)^-3=-1/8", result("(-2)^-3"));
        // The cube root of -8 comes out as the real root -2.
        assertEquals("(-8)^(1/3)=-2", result("(-8)^(1/3)"));
        assertEquals("0.1+0.2=0.3", result("0.1+0.2"));
        // Decimals are read exactly: 2/3 × 3/2 = 1, shown with = rather than ≈.
        assertEquals("2/3*1.5=1", result("2/3*1.5"));
        assertEquals("2^0.5≈1.4142135623731", result("2^0.5"));
        assertEquals("gamma(5)=24", result("gamma(5)"));
        // results show 15 digits, so a double's last-digit noise is not shown
        settings.setAngleUnit(DisplayOptions.AngleUnit.DEGREES);
        assertEquals("tan(45 deg)≈1", result("tan 45"));
    }

    @Test
    public void divisionByZeroIsInfiniteUnlessBothAreZero() {
        assertEquals("1÷0=Infinity", result("1÷0"));
        assertEquals("0^-1=Infinity", result("0^-1"));
        // 0/0 throws, while a nonzero number over zero gives Infinity.
        try {
            result("0/0");
            fail();
        } catch (ArithmeticException e) {
            assertEquals("Division by zero", e.getMessage());
        }
    }

    @Test
    public void complexNumbers() {
        assertEquals("sqrt(-4)=2i", result("sqrt(-4)"));
        assertEquals("(1+i)^2=2i", result("(1+i)^2"));
        // 1/(1+i) = (1-i)/((1+i)(1-i)) = (1-i)/2, shown in brackets as its fraction parts.
        assertEquals("1/(1+i)=(1/2-1/2i)", result("1/(1+i)"));
        // the polar form r·e^(iθ)
        assertEquals("2·exp((i·π/2))=2i", result("2e^(iπ/2)"));
    }

    @Test
    public void significantDigitsThenDigitsAfterThePoint() {
        // With 3 significant digits and 2 after the point, truncation turns 2.789 into 2.78 and
        // 123456.7 into 123000.
        settings.setRoundingPrecision(3);
        settings.setRoundingDigits(2);
        settings.setRounding(DisplayOptions.Rounding.TRUNCATE);
        assertEquals("2.789≈2.78", result("2.789"));
        assertEquals("123456.7≈123000", result("123456.7"));
        // Ceiling rounds toward positive infinity, so -2.341 goes up to -2.34.
        settings.setRounding(DisplayOptions.Rounding.CEILING);
        assertEquals("-2.341≈-2.34", result("-2.341"));
        // An exact fraction is not rounded.
        assertEquals("2/3=2/3", result("2/3"));
    }

    @Test
    public void polarFormAndAnglesAreRoundedInTheirUnits() {
        settings.setComplexFormat(DisplayOptions.ComplexFormat.POLAR);
        settings.setRounding(DisplayOptions.Rounding.HALFUP);
        settings.setRoundingPrecision(3);
        // (1+2i)(3-i) = 3 - i + 6i - 2i² = 5+5i. Its magnitude 5√2 ≈ 7.07 and its angle π/4 ≈
        // 0.785 rad are each rounded to 3 significant digits.
        assertEquals("(1+2*i)·(3-i)≈7.07∠0.785", result("(1+2i)(3-i)"));
        settings.setAngleUnit(DisplayOptions.AngleUnit.DEGREES);
        // In degrees mode, arcsin(0.1) ≈ 5.739° is shown rounded and with its unit.
        assertEquals("arcsin(0.1)≈5.74 deg", result("arcsin(0.1)"));
    }

    @Test
    public void numberFormats() {
        settings.setNumberFormat(NumberFormat2.ENGINEERING);
        // Engineering form keeps exponents at multiples of 3: 12345 = 12.345×10^3 and 0.00012 =
        // 120×10^-6.
        assertEquals("12345=12.345E3", result("12345"));
        assertEquals("0.00012=120E-6", result("0.00012"));
        settings.setNumberFormat(NumberFormat2.HEXADECIMAL);
        assertEquals("-255=-0xFF", result("-255"));
        // Fraction digits carry into other bases: 0.5 is one half, so 255.5 is 0xFF.8 in hex, and
        // 10/4 = 2.5 is 0b10.1 in binary.
        assertEquals("255.5=0xFF.8", result("255.5"));
        settings.setNumberFormat(NumberFormat2.BINARY);
        assertEquals("10/4=0b10.1", result("10/4"));
        settings.setNumberFormat(NumberFormat2.DECIMAL);
        assertEquals("1/8=0.125", result("1/8"));
    }
}
