package us.evveno.parser;

/**
 * Location of a function definition such as f(x)=x^2: the bracketed parameters and the assignment
 * sign.
 */
public class FunctionDefinition extends Execution {
    public GroupInfo argumentBracket;
    public Execution assignment;

    public FunctionDefinition(Token name, int end) {
        super(name, end);
    }
}
