package us.evveno.parser;

/**
 * Location of a variable name, and of its subscript when one was typed.
 */
public class ResultInfo extends Execution {
    public Execution subscript;

    public ResultInfo(Token name, int end) {
        super(name, end);
    }
}
