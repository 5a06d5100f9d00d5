/*
 * Places a subscript and a superscript after a base, both starting at the base width. Each child
 * is laid out first because its axis offset is read from the paint that layout sets. The subscript
 * drops by the larger of two shifts and by at least subscriptShift. The superscript uses the
 * smaller, more upward, of two offsets, capped by superscriptShift. The box is the union of all
 * three, and collect lists base, subscript and superscript with null separators and then this
 * node.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class MathSubSup extends LayoutNode {
	private LayoutNode base;
	private LayoutNode subscript;
	private LayoutNode superscript;
	private float shift;
	private SubSupAttrs attrs;

	public MathSubSup(SubSupAttrs attrs) {
		super(attrs);
		this.attrs = attrs;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		canvas.translate(base.offsetX, base.offsetY);
		base.draw(canvas);
		canvas.translate(-base.offsetX, -base.offsetY);

		canvas.translate(subscript.offsetX, subscript.offsetY);
		subscript.draw(canvas);
		canvas.translate(-subscript.offsetX, -subscript.offsetY);

		canvas.translate(superscript.offsetX, superscript.offsetY);
		superscript.draw(canvas);
		canvas.translate(-superscript.offsetX, -superscript.offsetY);

	}

	@Override
	public void collect(List<LayoutNode> searchNodes) {
		if (bounds != null) {
			base.collect(searchNodes);
			searchNodes.add(null);

			subscript.collect(searchNodes);
			searchNodes.add(null);
			superscript.collect(searchNodes);
			searchNodes.add(this);
		}
	}

	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);

		base.applyScope(scope);

		TextStyle subScope = scope.derive(false, +1);
		subScope.bold = true;

		subscript.applyScope(subScope);
		superscript.applyScope(subScope);
	}

	public void setBase(LayoutNode base) {
		this.base = base;
	}

	@Override
	public void layout(LayoutContext parentContext, LayoutNode parent) {
		super.layout(parentContext, parent);

		paint = new Paint(parentContext.getPaint());
		paint.setTextSize(scope.fontSize);
		baseline = parentContext.getAxisOffset(paint);

		base.layout(parentContext, this);
		RectF baseBox = base.getBox();

		// from base width
		shift = baseBox.right;

		subscript.layout(parentContext, this);
		// Uses the subscript's own paint, so subscript.layout must come first.
		float subscriptAxis = parentContext.getAxisOffset(subscript.paint);
		RectF subscriptBox = new RectF(subscript.getBox());

		superscript.layout(parentContext, this);
		float superscriptAxis = parentContext.getAxisOffset(superscript.paint);

		// from subscript height
		float h1 = baseline - subscriptBox.top;
		// from base height
		float h2 = baseBox.bottom - subscriptAxis;
		float h = Math.max(h1, h2);
		if (attrs.subscriptShift != null) {
			h = Math.max(h, parentContext.toPixels(attrs.subscriptShift, paint));
		}

		subscript.offsetX = shift;
		subscript.offsetY = h;
		subscriptBox.offset(shift, h);

		RectF superscriptBox = new RectF(superscript.getBox());

		// from superscript height
		float h3 = baseline - superscriptBox.bottom;
		// from base height
		float h4 = superscriptAxis + (baseBox.top - superscriptBox.top);
		float h5 = Math.min(h3, h4);
		if (attrs.superscriptShift != null) {
			// superscriptShift only moves the superscript higher, never lower.
			h5 = Math.min(h5,
					parentContext.toPixels(attrs.superscriptShift, paint));
		}

		superscript.offsetX = shift;
		superscript.offsetY = h5;
		superscriptBox.offset(shift, h5);

		box = new RectF(baseBox);
		box.union(subscriptBox);
		box.union(superscriptBox);

	}

	@Override
	public int indexAtLeft(float x) {
		if (bounds.range) {
			return super.indexAtLeft(x);
		} else {
			return hitTest(x);
		}
	}

	@Override
	public int indexAtRight(float x) {
		if (bounds.range) {
			return super.indexAtRight(x);
		} else {
			return hitTest(x);
		}
	}

	public void setSubscript(LayoutNode subscript) {
		this.subscript = subscript;
	}

	public void setSuperscript(LayoutNode superscript) {
		this.superscript = superscript;
	}

	public SubSupAttrs getAttrs() {
		return attrs;
	}

	public LayoutNode getBase() {
		return base;
	}

	public LayoutNode getSubscript() {
		return subscript;
	}

	public LayoutNode getSuperscript() {
		return superscript;
	}

	@Override
	public float xForIndex(int index) {
		if (bounds.range) {
			return super.xForIndex(index);
		} else if (bounds == null) {
			return 0;
		} else if ((index & 0xfff) >= bounds.end) {
			return box.right;
		}

		return 0;
	}

	@Override
	public int hitTest(float x) {
		if (bounds.range) {
			return super.hitTest(x);
		} else if (bounds == null) {
			return -1;
		} else if (x > box.right - shift) {
			return bounds.end | 0x2000000 | 0x8000000
					| (bounds.start << 12);
		}

		return -1;
	}

	@Override
	public Attributes getAtom() {
		return getAttrs();
	}

	@Override
	public String toString() {
		return "MSubSup [base=" + base + ", subscript=" + subscript
				+ ", superscript=" + superscript + "]";
	}
}
