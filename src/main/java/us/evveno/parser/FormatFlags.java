package us.evveno.parser;

/**
 * Location of a typed complex number. Each part is set only when it was typed, and then it is
 * printed as typed: real part, the separator between the parts, the imaginary unit (whose left
 * is the coefficient written before it), and the magnitude and angle sign of the polar form.
 */
public class FormatFlags extends Execution {
    public Execution real;
    public String separator;
    public Span imaginary;
    public Execution magnitudeToken;
    public Execution angleToken;

    public FormatFlags(int start) {
        super(start);
    }
}
