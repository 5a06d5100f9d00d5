/*
 * Records one text replacement: text put in place of the range from start to end, with next
 * linking further changes; EMPTY is a shared instance inserting nothing at 0.
 */
package us.evveno.android.editor;

public class TextChange {
    public static final TextChange EMPTY = new TextChange("", 0, 0);
    public int end;
    public TextChange next;
    public int start;
    public String text;

    public TextChange(String text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "TextChange [text=" + this.text + ", start=" + this.start + ", end=" + this.end + "]";
    }
}
