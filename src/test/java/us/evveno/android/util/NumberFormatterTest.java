package us.evveno.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** The graph's point labels: numbers fitted into a few characters. */
public class NumberFormatterTest {
    @BeforeClass
    public static void useUsLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void significantDigitsFitTheWidth() {
        assertEquals("1.5", NumberFormatter.formatSignificant(1.5, 5));
        assertEquals("12346", NumberFormatter.formatSignificant(12345.678, 6));
        assertEquals("-12346", NumberFormatter.formatSignificant(-12345.678, 6));
        // the exponent's minus counts in the width
        assertEquals("1.23E-10", NumberFormatter.formatSignificant(1.2345678E-10, 8));
    }

    @Test
    public void degreesKeepTheirPlaces() {
        assertEquals("12.50\u00b0", NumberFormatter.formatDegrees(12.5, 2));
    }
}
