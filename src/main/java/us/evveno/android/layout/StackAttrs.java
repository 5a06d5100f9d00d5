package us.evveno.android.layout;

import us.evveno.android.layout.style.Spacing;

public class StackAttrs extends Attributes {
	public enum ColumnAlign {
		left, center, right, decimalpoint
	}

	public enum HorizontalAlign {
		left, center, right
	}

	public TableAttributes.AlignmentSpec alignment = new TableAttributes.AlignmentSpec(TableAttributes.VerticalAlignment.baseline);
	/**
	 * Defaults: decimal point columns, right-aligned rows, baseline placement, medium spacing.
	 */
	public ColumnAlign columnAlign = ColumnAlign.decimalpoint;
	public HorizontalAlign horizontalAlign = HorizontalAlign.right;
	public Spacing spacing = Spacing.MEDIUM;
	/**
	 * Column step between the rows of the stack's own group (Stack2.gap); 0 keeps them aligned.
	 */
	public int gap;
}
