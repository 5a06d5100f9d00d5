/*
 * Holds per-cell table settings: vertical and column alignment, plus row and column spans that
 * default to 1.
 */
package us.evveno.android.layout;

/**
 * Attributes for MathML mtd element
 */
public class CellAttributes extends Attributes {

	public TableAttributes.VerticalAlignment verticalAlign;

	public TableAttributes.ColumnAlignment columnAlign;

	public int rowSpan = 1;

	public int colSpan = 1;

}
