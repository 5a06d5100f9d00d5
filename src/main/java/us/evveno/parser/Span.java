package us.evveno.parser;

/**
 * Location of a binary operator and its operands. left and right are the locations of the operand
 * groups when the parser knows them; the flags record how the operator was written.
 */
public class Span extends Execution {
    public Execution left;
    public Execution right;
    /** Multiplication written by juxtaposition, as in 2x. */
    public boolean implicit;
    /** An implicit operator that is not shown at all. */
    public boolean hidden;
    /** A division written as a stacked fraction. */
    public boolean stacked;
    /** A product written with a dot. */
    public boolean dot;
    public boolean complex;
    public boolean complexMode;
    public boolean conjugate;
    public boolean elementwise;
    public boolean inverted;

    public Span(int position) {
        super(position);
    }

    public Span(Token operator, int end) {
        super(operator, end);
    }

    public Span(int rank, int start, int end) {
        super(start, end);
    }

    /**
     * The operator token ends at operatorEnd; the whole operation runs from start to end.
     */
    public Span(Token operator, int start, int operatorEnd, int end) {
        super(start, end);
        this.text = operator.getText();
        this.left = new Execution(start, operatorEnd - operator.getLength());
        this.right = new Execution(operatorEnd, end);
    }
}
