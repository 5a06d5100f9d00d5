package us.evveno.android.layout.decor;

/**
 * Holder for layout entry and selection information.
 */
public class EditInfo {

    /**
     * Determines the location in a linear presentation where this layout item starts.
     */
    public int start;

    /**
     * Determines the location in a linear presentation where this layout item ends.
     */
    public int end;

    public boolean field;
    public boolean range;
    public boolean group;
    public int anchor;
    public int caret;
    public boolean dirty;
    public boolean composing;
    public boolean enabled;
    public boolean readOnly;
    public boolean wrapped;

    public boolean visible;
    public boolean focused;
    public boolean modified;
    public boolean multiline;
    public int innerStart;
    public int columnCount;
    public char separator;

    /**
     * All fields start at zero, false or '\0'.
     */
    public EditInfo() {
    }

    public EditInfo(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        // Only start, end, field, range and group are printed, and the other flags are left out.
        return "EditInfo [start=" + start + ", end=" + end + ", field=" + field
                + ", range=" + range + ", group=" + group + "]";
    }
}
