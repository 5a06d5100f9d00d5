/*
 * Lays out a blank node whose box is sized from optional width, height and depth lengths and that
 * draws nothing of its own. layout converts each length to pixels with the parent context.
 * xForIndex and hitTest map positions to the box's left or right edge.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class MathSpace extends LayoutNode {
	protected SpaceAttrs attrs;
	protected static boolean debugEnabled = false;
	protected static Paint debugPaint;

	public MathSpace(SpaceAttrs attrs) {
		super(attrs);
		this.attrs = attrs;
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		if (debugEnabled) {

			if (debugPaint == null) {
				debugPaint = new Paint();
				debugPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				debugPaint.setStrokeWidth(1);
				debugPaint.setColor(-128);
			}
		}
	}

	@Override
	public void collect(List<LayoutNode> searchNodes) {
		if (bounds != null) {
			searchNodes.add(null);
		}
	}

	@Override
	public void layout(LayoutContext parentContext, LayoutNode parent) {
		super.layout(parentContext, parent);

		paint = new Paint(parentContext.getPaint());
		paint.setTextSize(scope.fontSize);

		box = new RectF();
		if (attrs.leftLabel != null) {
			// leftLabel sets the width. topLabel is negated so the height lies above the baseline,
			// and bottomLabel sets the depth below it.
			box.right = parentContext.toPixels(attrs.leftLabel, paint);
		}
		if (attrs.topLabel != null) {
			box.top = -parentContext.toPixels(attrs.topLabel, paint);
		}
		if (attrs.bottomLabel != null) {
			box.bottom = parentContext.toPixels(attrs.bottomLabel, paint);
		}

		// A space with width but no height gets top -1, so its box is not empty and still counts
		// when a parent's RectF.union merges it.
		if (box.right > 0 && box.height() == 0) {
			box.top = -1;
		}

		padBox(parentContext, box, scope.bold);

	}

	public SpaceAttrs getAttrs() {
		return attrs;
	}

	@Override
	public Attributes getAtom() {
		return getAttrs();
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	@Override
	public float xForIndex(int index) {
		if (bounds == null) {
			return Float.MIN_VALUE;
		} else if (bounds.start == bounds.end) {
			// For an empty range, end 0 gives the right edge and any other end gives the left
			// edge.
			return bounds.end == 0 ? box.right : box.left;
		} else {
			// the low 12 bits of an index hold the position
			return (index & 0xfff) <= bounds.start ? box.left
					: box.right;
		}
	}

	@Override
	public int hitTest(float x) {
		if (bounds == null) {
			return -1;
		}
		if (bounds.start == bounds.end) {
			// Returns the position in the low bits, combined with one of two flag bits that tell
			// the two edge cases apart.
			return bounds.end == 0 ? (bounds.end | 0x2000000) : bounds.end | 0x1000000;
		}

		// The left half of the box returns the start, and the right half returns the end, each
		// with a different flag bit.
		return x < box.centerX() ? bounds.start | 0x1000000 : bounds.end
				| 0x2000000;
	}

	@Override
	public String toString() {
		return "MSpace []";
	}
}
