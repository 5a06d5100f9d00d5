/*
 * Text style values used while laying out math: variant, bold, italic, color and a font size that
 * steps by scaleFactor. derive makes a copy for a nested level, such as a subscript, with the size
 * scaled. mergeStyle copies only when the incoming attributes carry a color. copy relies on
 * Object.clone, so the copy is shallow and shares the same color object.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.Color2;

public class TextStyle extends Attributes {

    public static final Color2 defaultColor = new Color2(0xFFA8A8A8);
    public static final Color2 defaultBackground = Color2.MAROON;

    public int variant;
    public boolean bold;
    public boolean italic = true;
    //attributes to control font size scaling
    public int sizeStep = 0;
    public float scaleFactor = 0.71f;
    public float minSize = 8;
    public float fontSize = 16;
    public int colorValue = defaultColor.getArgb();

    public Attributes getCopy() {

        return copy();
    }

    /**
     * When attrs.color is null, returns this same object, so callers may share one instance.
     */
    public TextStyle mergeStyle(Attributes attrs) {

        TextStyle textStyle = this;

        if (attrs.color != null) {
            textStyle = copy();
            textStyle.color = attrs.color;
        }

        return textStyle;
    }

    public TextStyle derive(boolean italic, int sizeDelta) {
        TextStyle style = copy();
        style.italic = italic;
        style.sizeStep += sizeDelta;
        // Scales from the receiver's fontSize, so chained calls compound. Example with 16 and
        // 0.71: +1 gives 11.36, +2 gives 8.07, +3 would give 5.73 but is clamped to minSize 8, and
        // -1 gives about 22.5.
        style.fontSize = (float) Math.max(minSize, fontSize * Math.pow(scaleFactor, sizeDelta));
        style.color = color;

        return style;
    }

    public TextStyle copy() {
        try {
            // Object.clone copies fields one by one without constructors.
            return (TextStyle) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return null;
    }

}
