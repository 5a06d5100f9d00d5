package us.evveno.parser;

/**
 * Location of a limit such as lim[x=0+] f: the approach x=a in the subscript and, for a one-sided
 * limit, the sign that picks the side.
 */
public class IndexInfo extends FunctionToken {
    public Span approach;
    public Span side;

    public IndexInfo(Token name, int end) {
        super(name, end);
    }
}
