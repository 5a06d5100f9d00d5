package us.evveno.parser;

/**
 * Location of an integral int[a,b] f dx: the d of the differential, and whether it was left out
 * (implicit), in which case its location is where it would be typed.
 */
public class BlockInfo extends FunctionToken {
    public Execution differential;
    public boolean implicit;

    public BlockInfo(Token name, int end) {
        super(name, end);
    }
}
