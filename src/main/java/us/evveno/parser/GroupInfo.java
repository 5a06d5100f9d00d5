package us.evveno.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Location of a bracketed group, with its bracket texts and how the brackets were typed and shown.
 */
public class GroupInfo extends Execution {
    public String prefix;
    public String suffix;
    public List<Execution> separators = new ArrayList<Execution>();
    public boolean separated;
    public boolean nested;
    public boolean invisible;
    public boolean boxed;
    public boolean missingOpen;
    public boolean missingClose;
    public boolean openVisible = true;
    public boolean closeVisible = true;
    public boolean hasContent;
    public Execution emptySpan;
    public int priority;
    /** The group's extent is set by its syntax (a function's argument), not by typed brackets. */
    public boolean fixed;
    /** How many arguments the group takes, 0 for a plain group. */
    public int arity;
    /** An argument may be typed without the group's brackets. */
    public boolean allowsImplicit;
    /** The group is written with ( ) or [ ]. */
    public boolean bracketed;
    /** The editor marked the opening or the close for deletion. */
    public boolean leftHighlighted;
    public boolean rightHighlighted;

    public GroupInfo(int start, int end) {
        super(start, end);
    }

    public GroupInfo(int start, int end, Token open, Token close) {
        super(start, end);
        this.prefix = open.getText();
        this.suffix = close.getText();
    }

    /**
     * The position lies in the group, its ends included.
     */
    public boolean covers(int position) {
        return start <= position && position <= end;
    }
}
