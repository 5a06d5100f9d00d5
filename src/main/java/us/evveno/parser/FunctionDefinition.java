package us.evveno.parser;

/**
 * Location of a function definition such as f(x)=x^2: the name, the bracketed parameters and the
 * assignment sign.
 */
public class FunctionDefinition extends FunctionToken {
    public Execution assignment;

    public FunctionDefinition(Token name, int end) {
        super(name, end);
    }
}
