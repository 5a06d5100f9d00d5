package us.evveno.parser;

/**
 * Location of a function call: the name token, its bracketed argument and base (as in log[2]),
 * and an exponent written between name and argument (sin^2 x, or sin^-1 x for the inverse).
 */
public class FunctionToken extends Execution {
    public GroupInfo argumentBracket;
    public GroupInfo baseBracket;
    public Execution exponentLocation;
    public Execution exponentGroup;
    public boolean inverse;

    public FunctionToken(Token name, int end) {
        super(name, end);
    }
}
