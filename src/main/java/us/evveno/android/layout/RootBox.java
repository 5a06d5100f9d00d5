/*
 * Adds an index to the layout inherited from MathSqrt and draws it after the parent's drawing.
 * layout runs the parent layout first, then places the index, shrinking it if it would rise above
 * the box, and moves the radical and base right when the index needs room.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

public class RootBox extends MathSqrt {

	protected LayoutNode index;

	public RootBox(Attributes style) {
		super(style);
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		c.translate(index.offsetX, index.offsetY);
		index.draw(c);
		c.translate(-index.offsetX, -index.offsetY);
	}

	@Override
	public void collect(List<LayoutNode> list) {
		if (bounds != null) {
			list.add(null);
			index.collect(list);
			list.add(null);
			base.collect(list);
			list.add(null);
		}
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#applyScope(us.evveno.android.layout.TextStyle)
	 */
	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);

		TextStyle indexScope = scope.derive(false, 2);

		index.applyScope(indexScope);
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(LayoutNode index) {
		this.index = index;
	}

	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		float indexOffsetX = 0;
		super.layout(context, parent);

		RectF baseRect = base.getBox();

		index.layout(context, this);
		RectF indexRect = new RectF(index.getBox());
		// The index's bottom sits 0.64 radicalHeight plus strokeWidth above the base's bottom.
		float indexOffsetY = baseRect.bottom - radicalHeight * 0.64F - strokeWidth - indexRect.bottom;
		
		// shrink the index when it would rise above the radical
		if (indexRect.top + indexOffsetY < box.top) {
			TextStyle indexScope = scope.derive(false, 2);
			float origSize = indexScope.fontSize;
			// Scales the font by available height over index height: 6 units of room above an
			// 8-unit-high index turn size 12 into 9. The shrunk scope stays on the index until
			// applyScope runs again.
			indexScope.fontSize = (indexOffsetY - box.top + indexRect.bottom) / indexRect.height() * origSize;
			index.applyScope(indexScope);
			index.layout(context, this);
			indexRect = new RectF(index.getBox());
			indexOffsetY = baseRect.bottom - radicalHeight * 0.64F - strokeWidth - indexRect.bottom;
		}
		
		// Centres the index on 0.16 radicalHeight. With radicalHeight 20, an index 12 wide moves
		// the radical right by 1.6, one 4 wide is itself shifted right by 1.2, and one 8 wide
		// moves the radical by 0.8.
		float indexShift = radicalHeight * 0.16F - indexRect.right / 2;
		
		if (indexRect.width() > radicalHeight * 0.52F) {
			radicalX = indexRect.width() - radicalHeight * 0.52F;
			box.offset(radicalX, 0);
		} else if (indexShift < 0) {
			radicalX = - indexShift;
			box.offset(radicalX, 0);
		} else {
			indexOffsetX = indexShift;
		}

		base.offsetX = radicalX + radicalHeight * 0.70F;
		index.offsetX = indexOffsetX;
		index.offsetY = indexOffsetY;
		indexRect.offset(indexOffsetX, indexOffsetY);

		box.union(indexRect);

		padBox(context, box, scope.bold);

		// Outer bounds keep the base's vertical extent; inner bounds end where the base begins.
		boundsOuter = new RectF(box.left, baseRect.top, box.right, baseRect.bottom);
		boundsInner = new RectF(box.left, box.top, radicalX + radicalHeight * 0.70F, box.bottom);

	}

	/**
	 * @return the index
	 */
	public LayoutNode getIndex() {
		return index;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#toString()
	 */
	@Override
	public String toString() {
		return "MRoot [index=" + index + ", base=" + base + "]";
	}
}
