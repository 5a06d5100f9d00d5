/*
 * Lists the four line styles that Path2D.lineStyle can hold.
 */
package us.evveno.graph;

public enum LineStyle {
	None,
	Solid,
	Dash,
	Dot;
}
