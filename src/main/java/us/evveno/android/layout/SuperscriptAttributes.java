/*
 * Optional minShift length, which SuperscriptBox uses to limit the superscript's vertical offset.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.Length;

public class SuperscriptAttributes extends Attributes {

    public Length minShift;

}
