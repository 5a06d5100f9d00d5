package us.evveno.android.editor;

/**
 * One text change as beforeTextChanged reports it: the old text, and count chars at start about
 * to be replaced by after new ones. after may grow while the edit is post-processed.
 */
public class EditSnapshot {
    public final String text;
    public final int start;
    public final int count;
    public int after;

    public EditSnapshot(String text, int start, int count, int after) {
        this.text = text;
        this.start = start;
        this.count = count;
        this.after = after;
    }
}
