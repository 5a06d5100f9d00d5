/*
 * Contract for nodes that first take an inherited text style and are then laid out within a
 * parent.
 */
package us.evveno.android.layout;

public interface Layoutable {
	void applyScope(final TextStyle style);
	void layout(final LayoutContext context, final LayoutNode parent);
}
