/*
 * Holds a copied text value and whether that text can be selected.
 */
package us.evveno.android.layout.decor;

public class CopyInfo {

    public String text;
    public boolean selectable;

    public CopyInfo() {
    }

    @Override
    public String toString() {
        return "CopyInfo [text=" + text + ", selectable=" + selectable + "]";
    }
}
