package us.evveno.parser;

/**
 * Location of a derivative operator; reduced marks its short form.
 */
public class SumInfo extends Marker {
    public boolean reduced;

    public SumInfo(Token operator, int end) {
        super(operator, end);
    }
}
