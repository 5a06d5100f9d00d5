package us.evveno.parser;

/**
 * Location of a typed fraction: its numerator, its denominator and, for a mixed number, its whole
 * part.
 */
public class FractionNotation extends Execution {
    public Execution whole;
    public Execution numerator;
    public Execution denominator;

    public FractionNotation(int start, int end) {
        super(start, end);
    }

    /**
     * The fraction sign that ends at end.
     */
    public FractionNotation(Token sign, int end) {
        super(sign, end);
    }
}
