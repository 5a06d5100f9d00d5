/*
 * Abstract node that takes part in a stack's column grid. It reports its column index, column
 * count and natural column widths, and it receives its base column, alignment and carry link.
 * layoutColumns then places it using the final widths of its columns.
 */
package us.evveno.android.layout;

import java.util.List;

import us.evveno.android.layout.StackAttrs.ColumnAlign;
import us.evveno.android.layout.StackAttrs.HorizontalAlign;

public abstract class Node extends LayoutNode {

	public Node(Attributes attributes) {
		super(attributes);
	}
	
    public abstract void layoutColumns(List<Float> offsets, float spacing, HorizontalAlign alignment);

    public abstract void setColumnAlignment(ColumnAlign columnalign);

    public abstract void alignAtDecimal(ColumnAlign columnalign, int scheme,
            int position);

    public abstract void inheritCarries(CarryBox parent);

    public abstract void setBaseColumn(int column);

    public abstract int getColumnIndex();

    public abstract int getColumnCount();

    public abstract List<Float> getOffsets();
}
