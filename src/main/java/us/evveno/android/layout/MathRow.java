/*
 * Lays out a row of cells side by side, measured in columns, for a stacked calculation. setColumns
 * adds up the cells' column counts and finds the column of the first decimal separator.
 * setBaseColumn and then setColumnAlignment turn those values into alignOffset, and inheritCarries
 * uses alignOffset to give each column its carry. layout sizes the cells and collects their
 * per-column widths. layoutColumns then places each cell on the shared column grid, and draw and
 * collect walk that grid in cell order.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.layout.StackAttrs.ColumnAlign;
import us.evveno.android.layout.StackAttrs.HorizontalAlign;
import us.evveno.android.util.NumberFormatter;

public class MathRow extends Node {
	protected List<Data> columns;

	protected int length = 0;
	/**
	 * Column of the first decimal separator, counted from the row's first column. It stays -1
	 * until setColumns runs.
	 */
	protected int decimalIndex = -1;

	protected int baseOffset;
	protected MathRowContext context;
	protected int alignOffset;

	protected static boolean debugEnabled = false;
	protected static Paint debugPaint;
	protected List<Float> columnWidths;
	protected float fontSize;
	protected HorizontalAlign alignment;

	public MathRow(MathRowContext context) {
		super(context);
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (debugEnabled && debugPaint == null) {
			debugPaint = new Paint();
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setStrokeWidth(1);
			debugPaint.setColor(-8323200);
		}

		for (int i = 0; i < columns.size(); i++) {
			Data column = columns.get(i);
			canvas.translate(column.offsetX, column.offsetY);
			column.draw(canvas);
			canvas.translate(-column.offsetX, -column.offsetY);
		}
	}

	@Override
	public void collect(List<LayoutNode> searchNodes) {
		for (Data column : columns) {
			column.collect(searchNodes);
		}
	}

	@Override
	public void layoutColumns(List<Float> pivots, float colSpace,
			HorizontalAlign alignment) {

		this.fontSize = colSpace;
		this.alignment = alignment;
		box = new RectF();

		float columnX = 0;
		// pivot walks through pivots, one entry per column position. Each cell takes getColumnCount()
		// entries: cells of length 2 and 3 get [0,2) and [2,5).
		for (int i = 0, pivot = 0, nextPivot; i < columns.size(); i++, pivot = nextPivot) {
			Data column = columns.get(i);
			int length = column.getColumnCount();

			// pivots must hold at least as many entries as the row has columns, or subList throws
			// IndexOutOfBoundsException.
			column.layoutColumns(pivots.subList(pivot, pivot + length), colSpace, alignment);

			RectF columnBounds = column.getBox();

			column.offsetX = columnX;
			column.offsetY = 0;

			nextPivot = pivot + length;
			// x advances by the cell's column count times colSpace plus the widths it consumed.
			// For example, a two-column cell with widths 10 and 12 and colSpace 4 moves the next
			// cell from 0 to 30.
			columnX += length * colSpace;

			for (int j = pivot; j < nextPivot; j++) {
				columnX += pivots.get(j);
			}

			RectF bounds = new RectF(columnBounds);
			bounds.offset(column.offsetX, 0);
			box.union(bounds);
		}
	}

	@Override
	public void setColumnAlignment(ColumnAlign alignment) {
		switch (alignment) {
		case center:
			// With baseOffset 0, length 4 and decimalIndex 2: center gives (4+1)/2 = 2,
			// decimalpoint gives 4-2 = 2, left gives 4 and right gives 0.
			alignOffset = -baseOffset + (length + 1) / 2;
			break;
		case decimalpoint:
			alignOffset = -baseOffset + length - decimalIndex;
			break;
		case left:
			alignOffset = -baseOffset + length;
			break;
		case right:
			alignOffset = -baseOffset;
			break;
		}
	}

	@Override
	public void alignAtDecimal(ColumnAlign alignment, int totalLength, int totalOffset) {

	}

	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);

		for (Data column : columns) {
			column.applyScope(scope);
		}
	}

	@Override
	public void layout(LayoutContext parentContext, LayoutNode parent) {

		super.layout(parentContext, parent);
		paint = new Paint(parentContext.getPaint());

		LayoutContext mathRowContext = parentContext;
		for (Data column : columns) {
			column.layout(mathRowContext, this);
		}

		box = new RectF();
		columnWidths = new ArrayList<Float>();

		for (Data column : columns) {
			RectF bounds = new RectF(column.getBox());
			// Each cell's box is shifted to the row's current right edge so cells sit end to end.
			// columnWidths joins the cells' offsets in the same order layoutColumns reads them.
			bounds.offset(box.right, 0);
			box.union(bounds);
			columnWidths.addAll(column.getOffsets());
		}

		padBox(parentContext, box, scope.bold);

	}

	@Override
	public void inheritCarries(CarryBox carryBox) {
		if (carryBox != null) {
			List<Carry> carrys = carryBox.getColumns();
			// Example: length 4, alignOffset 0, a carry box of 6 columns with index 2 gives
			// -(4-0-(6-2)) = 0, so the first column takes carry 0. Each later column takes the
			// next carry.
			int carryIndex = -(length - alignOffset - (carryBox.getColumnCount() - carryBox
					.getColumnIndex()));

			for (int i = 0; i < columns.size(); i++) {
				Data column = columns.get(i);

				for (int j = 0; j < column.getColumnCount(); j++) {
					Carry carry = null;
					// An index outside the carry list passes null for that column.
					if (carryIndex >= 0 && carryIndex < carrys.size()) {
						carry = carrys.get(carryIndex);
					}
					column.setCarry(carry, j);
					carryIndex++;
				}
			}
		}
	}

	public MathRowContext getContext() {
		return context;
	}

	@Override
	public int getColumnIndex() {
		return alignOffset;
	}

	@Override
	public void setBaseColumn(int baseOffset) {
		// Adds the context's base offset to the argument. It must run before setColumnAlignment,
		// which reads baseOffset.
		this.baseOffset = context.baseOffset + baseOffset;
	}

	/**
	 * length and decimalIndex are not reset, so a second call keeps counting from the previous
	 * totals.
	 */
	public void setColumns(List<Data> columns) {
		this.columns = columns;
		for (Data column : columns) {

			if (column instanceof Number) {
				String string = ((Number) column).textNode.getValue();
				int n = string.length();
				for (int i = 0; i < n; i++) {
					char ch = string.charAt(i);
					// Only the first separator counts. In "12.5" starting at column 0, '.' at i=2
					// sets decimalIndex to 2.
					if (decimalIndex == -1
							&& (NumberFormatter.decimalSeparator == ch || '.' == ch)) {
						decimalIndex = length + i;
					}
				}
				// A number without a separator puts the decimal point after its last digit, and
				// later numbers no longer change it.
				if (decimalIndex == -1) {
					decimalIndex = length + n;
				}
			}

			length += column.getColumnCount();

		}
		// A row with no numbers aligns its decimal point after its last column.
		if (decimalIndex == -1) {
			decimalIndex = length;
		}
	}

	public List<Data> getColumns() {
		return columns;
	}

	@Override
	public int getColumnCount() {
		return length;
	}

	@Override
	public List<Float> getOffsets() {
		return columnWidths;
	}

	@Override
	public Attributes getAtom() {
		return getContext();
	}

	@Override
	public boolean isAtomic() {
		// An empty row counts as atomic.
		for (Data column : columns) {
			if (!column.isAtomic()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "MSRow [columns=" + columns + "]";
	}
}
