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

    public GroupInfo(int start, int end) {
        super(start, end);
    }

    public GroupInfo(int start, int end, Token open, Token close) {
        super(start, end);
        this.prefix = open.getText();
        this.suffix = close.getText();
    }
}
