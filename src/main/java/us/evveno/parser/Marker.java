package us.evveno.parser;

/**
 * Location of a unary operator such as -x, x% or n!. prefix tells whether the operator was written
 * before its operand; baseLocation is the location of the operand when it is known.
 */
public class Marker extends Execution {
    public boolean prefix;
    public Execution baseLocation;

    public Marker(Token operator, int end) {
        super(operator, end);
        this.prefix = true;
    }

    /**
     * An operator without a token of its own, such as the T of a transpose.
     */
    public Marker(int start, int end) {
        super(start, end);
    }

    public Marker(Token operator, boolean prefix, int start, int end) {
        super(start, end);
        this.text = operator.getText();
        this.prefix = prefix;
    }
}
