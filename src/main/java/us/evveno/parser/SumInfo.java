package us.evveno.parser;

import java.util.List;

/**
 * Location of a derivative operator ∂^n/∂x^k f: bounds holds the operator sign and the total
 * order, variableSpans each ∂x item, bodyStart where the differentiated expression starts and
 * hasBody whether it was written before the slash, as in ∂f/∂x. reduced marks its short form.
 */
public class SumInfo extends Marker {
    public boolean reduced;
    public Span bounds;
    public int bodyStart;
    public List<Span> variableSpans;
    public boolean hasBody;

    public SumInfo(Token operator, int end) {
        super(operator, end);
    }
}
