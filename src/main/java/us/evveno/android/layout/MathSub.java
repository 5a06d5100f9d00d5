/*
 * Places a subscript after a base. layout gives the base this node's scope and the subscript a
 * one-step-smaller bold scope. It sets the subscript's x to the base width and its y so the
 * subscript's top meets the axis offset, unless minShift asks for more. The box is the union of
 * both boxes. collect lists the base, a null separator, the subscript and then this node. When
 * bounds is not a range, indexAtLeft and indexAtRight use hitTest.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class MathSub extends LayoutNode {
	private LayoutNode base;
	private LayoutNode subscript;
	private float shift;
	private SubAttrs attrs;

	public MathSub(SubAttrs attrs) {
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

	}

	@Override
	public void collect(List<LayoutNode> searchNodes) {
		if (bounds != null) {
			base.collect(searchNodes);
			searchNodes.add(null);

			subscript.collect(searchNodes);
			searchNodes.add(this);
		}
	}

	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);

		base.applyScope(scope);

		// derive(false, +1) shrinks by scaleFactor: a 16 px scope becomes 11.36 px with the
		// default 0.71, not below minSize.
		TextStyle subScope = scope.derive(false, +1);
		subScope.bold = true;

		subscript.applyScope(subScope);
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
		RectF subscriptBox = new RectF(subscript.getBox());

		// from subscript height
		float h1 = baseline - subscriptBox.top;
		if (attrs.minShift != null) {
			h1 = Math.max(h1, parentContext.toPixels(attrs.minShift, paint));
		}

		subscript.offsetX = shift;
		subscript.offsetY = h1;
		subscriptBox.offset(shift, h1);

		box = new RectF(baseBox);
		box.union(subscriptBox);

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

	public void setBase(LayoutNode base) {
		this.base = base;
	}

	public SubAttrs getAttrs() {
		return attrs;
	}

	public LayoutNode getBase() {
		return base;
	}

	public void setSubscript(LayoutNode subscript) {
		this.subscript = subscript;
	}

	public LayoutNode getSubscript() {
		return subscript;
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
		return "MSub [base=" + base + ", subscript=" + subscript + "]";
	}

}
