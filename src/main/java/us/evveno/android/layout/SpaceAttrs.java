/*
 * Length attributes for a MathSpace: leftLabel sets the width, topLabel the height above the
 * baseline, and bottomLabel the depth below it. A null length leaves that side at zero.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.Length;

public class SpaceAttrs extends TextAttributes {
	public OperatorStyle.LineBreak align = OperatorStyle.LineBreak.Auto;
	public Length defaultLabel = Length.ZERO;
	public Length leftLabel;
	public Length topLabel;
	public Length bottomLabel;
}
