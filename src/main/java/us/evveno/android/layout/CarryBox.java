/*
 * Lays out and draws a row of carry marks, one Carry per column. setColumns stores the carries and
 * fills their missing direction or strikes from this row's style; applyScope and layout size them,
 * with layout measuring them packed edge to edge. layoutColumns then places each carry inside
 * supplied column widths and sets the offsets that draw uses. setBaseColumn must precede
 * setColumnAlignment or alignAtDecimal, whose columnIndex inheritCarries uses to pair carries with
 * a parent row's.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.List;

public class CarryBox extends Node {

	protected Bracket style;

	/**
	 * Shared by all instances; created lazily in draw only while debugDraw is true.
	 */
	protected static Paint debugPaint;

	protected static boolean debugDraw = false;

	protected List<Carry> columns;
	protected float spacing;
	protected List<Float> values;

	private int columnIndex;
	private int baseColumn;

	public CarryBox(Bracket style) {
		super(style);
		this.style = style;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		if (debugDraw && debugPaint == null) {
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(1);
			debugPaint.setColor(0xff80ff80);
		}
		for (int k = 0; k < columns.size(); k++) {
			Carry carry = columns.get(k);
			c.translate(carry.offsetX, carry.offsetY);
			carry.draw(c);
			c.translate(-carry.offsetX, -carry.offsetY);
		}
	}

	@Override
	public void collect(List<LayoutNode> list) {
		for (Carry carry : columns) {
			carry.collect(list);
		}
	}

	@Override
	public void layoutColumns(List<Float> values, float spacing, StackAttrs.HorizontalAlign kk) {
		this.values = values;
		this.spacing = spacing;

		box = new RectF();
		float offset = 0;

		for (int k = 0; k < columns.size(); k++) {

			Carry carry = columns.get(k);

			RectF carryBox = carry.getBox();

			float rr = carryBox.right;

			// values needs one width per carry, indexed in step with columns; the carry box's
			// right edge is used as the carry's width.
			float width = values.get(k);

			// Moves to the carry's start in its column: N centres it, NE right-aligns it, and
			// other directions stay at the column's left edge. Width 10 and right edge 4 give N +3
			// and NE +6.
			switch (carry.style.direction) {
			case N:
				offset += (width - rr) / 2;
				break;
			case NE:
				offset += width - rr;
				break;
			}

			carry.offsetX = offset;
			carry.offsetY = 0;

			// Then advances to the column's end. For example, width 10 and carry width 4 give N +3
			// then +7, which totals 10. Other placements advance by the full column width.
			switch (carry.style.direction) {
			case N:
				offset += (width + rr) / 2;
				break;
			case NW:
			default:
				offset += width;
				break;
			case NE:
				offset += rr;
				break;
			}
			// Spacing follows every column, the last included, but the box covers only the
			// carries.
			offset += spacing;

			carryBox = new RectF(carryBox);
			carryBox.offset(carry.offsetX, 0);

			box.union(carryBox);
		}

	}

	@Override
	public void setColumnAlignment(StackAttrs.ColumnAlign columnalign) {
		switch (columnalign) {
		case left:
			// With 3 columns and baseColumn 1: left gives 2, right and decimalpoint give -1, and
			// center gives -1 + 4 / 2 = 1. Unlisted values keep the old index.
			columnIndex = -baseColumn + columns.size();
			break;
		case decimalpoint:
		case right:
			columnIndex = -baseColumn;
			break;
		case center:
			columnIndex = -baseColumn + (columns.size() + 1) / 2;
			break;
		}
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#alignAtDecimal(us.evveno.android.layout.StackAttrs.ColumnAlign, int, int)
	 */
	@Override
	public void alignAtDecimal(StackAttrs.ColumnAlign align, int decimalPos, int lastPos) {
		if (align == StackAttrs.ColumnAlign.decimalpoint) {
			columnIndex = -baseColumn + lastPos;
		}
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#applyScope(us.evveno.android.layout.TextStyle)
	 */
	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope.copy());

		// The row style's scaleFactor replaces the scope's before the carries' script scope is
		// derived from it.
		this.scope.scaleFactor = style.scaleFactor;

		TextStyle scriptScope = this.scope.derive(false, 1);

		for (Carry carry : columns) {
			carry.applyScope(scriptScope);
		}
	}

	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		super.layout(context, parent);
		paint = new Paint(context.getPaint());

        for (Carry carry : columns) {
        	carry.layout(context, this);
		}

		// Measures the carries packed edge to edge with no spacing; their offsets are set later by
		// layoutColumns.
		box = new RectF();

		for (Carry carry : columns) {
			RectF carryBox = new RectF(carry.getBox());
			carryBox.offset(box.right - carryBox.left, 0);
			box.union(carryBox);
		}

		padBox(context, box, scope.bold);
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#inheritCarries(us.evveno.android.layout.CarryBox)
	 */
	@Override
	public void inheritCarries(CarryBox parent) {
		if (parent != null) {
			// Example: 4 columns with columnIndex 1 give insert 3; a 2-column parent with index 0
			// gives offset 1, so carries 1 and 2 take parent carries 0 and 1. The loop bounds keep
			// k and k - offset inside both lists.
			int insert = columns.size() - columnIndex;
			int offset = insert -
					(parent.getColumnCount() -
					 parent.getColumnIndex());

			List<Carry> parentCarries = parent.getColumns();
			for (int k = Math.max(0, offset); k < Math.min(columns.size(), parent.getColumnCount() + offset); k++) {
				Carry parentCarry = parentCarries.get(k - offset);
				Carry carry = columns.get(k);
				carry.getData().setCarry(parentCarry, 0);
			}
		}
	}

	/**
	 * @return the style
	 */
	public Style getStyle() {
		return style;
	}

	@Override
	public void setBaseColumn(int base) {
		// columnIndex is not refreshed here; call setColumnAlignment or alignAtDecimal afterwards.
		baseColumn = style.columnOffset + base;
	}

	/**
	 * @param columns the columns to set
	 */
	public void setColumns(List<Carry> columns) {
		this.columns = columns;

		inheritDefaults();
	}

	/**
	 * @return the columns
	 */
	public List<Carry> getColumns() {
		return columns;
	}

	/**
	 * Null direction or strikes on a carry fall back to this row's value; the carry styles are
	 * modified in place.
	 */
	protected void inheritDefaults() {
		// inherit defaults from MSCarries
		for (int k = 0; k < columns.size(); k++) {
			Style cr = columns.get(k).style;
			if (cr.direction == null) {
				cr.direction = style.direction;
			}
			if (cr.strikes == null) {
				cr.strikes = style.strikes;
			}
		}
	}

	/**
	 * @return the columnIndex
	 */
	@Override
	public int getColumnIndex() {
		return columnIndex;
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	/*
	 * (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#getOffsets()
	 */
	@Override
	public List<Float> getOffsets() {
		return Collections.nCopies(columns.size(), 0f);
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#getAtom()
	 */
	@Override
	public Attributes getAtom() {
		return getStyle();
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#toString()
	 */
	@Override
	public String toString() {
		return "MSCarries [columns=" + columns + "]";
	}
}
