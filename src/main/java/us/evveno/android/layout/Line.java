/*
 * Horizontal rule in a stack that spans lineStyle.length columns, or the stack's full width when
 * that length is 0. setBaseColumn stores the shift, and setColumnAlignment or alignAtDecimal turn
 * it into a column index and count. layout computes the stroke thickness and a one-pixel-wide box,
 * and layoutColumns widens that box over the spanned columns.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.List;

import us.evveno.android.layout.StackAttrs.ColumnAlign;
import us.evveno.android.layout.StackAttrs.HorizontalAlign;

import us.evveno.android.layout.style.Length;
import us.evveno.android.layout.style.Length.LengthUnit;

public class Line extends Node {
    
    public static final Length DEFAULT_THICKNESS = new Length(1.5f, LengthUnit.dp);

	protected LineStyle lineStyle;

	protected float thickness;

	protected int shift;

    protected int position;

    protected int length;

	public Line(LineStyle lineStyle) {
		super(lineStyle);
		this.lineStyle = lineStyle;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (thickness > 0) {
			float midY = box.centerY();
			paint.setColor(lineStyle.color.getArgb());
			canvas.drawLine(box.left, midY, box.right, midY, paint);
		}
	}

	@Override
	public void collect(List<LayoutNode> nodes) {
		// lines don't collect
	}

	@Override
	public void layoutColumns(List<Float> offsets, float spacing,
			HorizontalAlign alignment) {
		float totalWidth = 0f;
		for (float offset : offsets) {
			totalWidth += offset;
		}
		// Example: two columns of 10 with spacing 2 give 22. One pixel is taken off because layout
		// already set box.right to 1 plus the right space.
		totalWidth += (length - 1) * spacing;
		box.right += totalWidth - 1f;
	}

	@Override
	public void setColumnAlignment(ColumnAlign columnalign) {
		length = lineStyle.length;
		if (lineStyle.length == 0) {
			// position depends on the overall alignment
			position = 0;
		} else {
			// position depends on alignment
			switch (columnalign) {
			case center:
				// Example: length 3 and shift 1 give a center position of -1 + 2 = 1, a left
				// position of -1 + 3 = 2 and a right position of -1.
				position = -shift + (lineStyle.length + 1) / 2;
				break;
			case decimalpoint:
				position = -shift;
				break;
			case left:
				position = -shift + lineStyle.length;
				break;
			case right:
				position = -shift;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void alignAtDecimal(ColumnAlign columnalign, int scheme, int position) {
		if (lineStyle.length == 0) {
			// A full-width line takes the decimal column as both its index and its column count.
			this.position = this.length = position;
		} else {
			switch (columnalign) {
			case decimalpoint:
				this.position = -shift + position;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void inheritCarries(CarryBox parent) {
		// lines don't have carries
	}

	@Override
	public void setBaseColumn(int column) {
		// Column shift taken from the style offset; setColumnAlignment uses it, so call this
		// first.
		shift = lineStyle.offset + column;
	}

	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		super.layout(context, parent);
		paint = new Paint(context.getPaint());
		paint.setTextSize(scope.fontSize);
		baseline = context.getAxisOffset(paint);
		// Line thickness
		us.evveno.android.layout.style.LineStyle.LineWidth width = lineStyle.style.width;
		if (width != null) {
			// Thick and Thin scale the default 1.5dp up or down by a factor of 1.5.
			thickness = context.toPixels(DEFAULT_THICKNESS, paint);
			switch (width) {
			case Thick:
				thickness *= 1.5f;
				break;
			case Thin:
				thickness /= 1.5f;
				break;
			default:
				break;
			}
		} else {
			Length length = lineStyle.style.length;
			// A percentage is relative to the default thickness, so 50% gives 0.75dp in pixels.
			if (length.getUnit() == LengthUnit.percent) {
				float defaultThickness = context.toPixels(DEFAULT_THICKNESS, paint);
				thickness = length.getValue() * defaultThickness / 100f;
			} else {
				thickness = context.toPixels(length, paint);
			}
		}
		paint.setStrokeWidth(thickness);
		paint.setStyle(Paint.Style.STROKE);
		box = new RectF();
		// The box runs from 0 down to the thickness; draw strokes along its center line.
		box.bottom += thickness;
		box.left = -context.toPixels(lineStyle.leftSpace, paint);
		box.right = 1f + context.toPixels(lineStyle.rightSpace, paint);
		padBox(context, box, scope.bold);
	}

	public LineStyle getLineStyle() {
		return lineStyle;
	}

	@Override
	public int getColumnIndex() {
		return position;
	}

	@Override
	public int getColumnCount() {
		return length;
	}

	@Override
	public List<Float> getOffsets() {
		// Zero widths, so a line never widens the columns it spans.
		return Collections.nCopies(length, 0f);
	}

	@Override
	public Attributes getAtom() {
		return getLineStyle();
	}

	@Override
	public String toString() {
		return "MSLine []";
	}

}
