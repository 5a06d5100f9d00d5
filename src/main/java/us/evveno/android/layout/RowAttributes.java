package us.evveno.android.layout;

import java.util.List;

/**
 * Attributes for MathML mtr element
 */
public class RowAttributes extends Attributes {

	/**
	 * Null until filled from the table in TableBox.inheritRowAttributes.
	 */
	public List<TableAttributes.ColumnAlignment> columnAligns;

	public TableAttributes.VerticalAlignment verticalAlign;

}
