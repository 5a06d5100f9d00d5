/*
 * Draws a radical sign in front of a base node, scaled to the base's height. layout lays out the
 * base first, derives the stroke width and the radical size from its box, shifts the base right
 * and sets up a stroke paint. Because of that, layout must run before draw. The index methods
 * split x into the radical area before the base, the base itself and the area after it. The area
 * after the base returns a packed position: end in the low 12 bits, start shifted left by 12, and
 * flag bits.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.List;

public class MathSqrt extends LayoutNode {
	protected LayoutNode base;
	protected float radicalX;
	protected float radicalHeight;
	protected Attributes style;
	protected float strokeWidth = 2.25f;
	protected RectF boundsOuter;
	protected RectF boundsInner;

	public MathSqrt(Attributes style) {
		super(style);
		this.style = style;
	}

	public LayoutNode getBase() {
		return base;
	}

	@Override
	public RectF getBoundary() {
		// Spans the full width but only the base's vertical extent.
		return boundsOuter;
	}

	@Override
	public RectF getRect() {
		// Covers the radical part, from the left edge up to where the base starts.
		return boundsInner;
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		paint.setColor(style.color.getArgb());

		RectF baseBox = base.getBox();

		Path path = new Path();
		// Every segment is relative and scaled by radicalHeight: a short tick, a down stroke into
		// the V, a long up stroke, and then the overbar across the base with a small end hook.
		path.moveTo(radicalX, baseBox.bottom - radicalHeight * 0.56f
				- strokeWidth * 0.5f);
		path.rLineTo(radicalHeight * 0.16f, -radicalHeight * 0.08f);
		path.rLineTo(radicalHeight * 0.30f, radicalHeight * 0.60f);
		path.rLineTo(radicalHeight * 0.16f, -radicalHeight * 0.96f);
		path.rLineTo(baseBox.right + radicalHeight * 0.16f, 0);
		path.rLineTo(0, radicalHeight * 0.09f);
		// These moves go back along the overbar and down to near the bottom of the V. The last two
		// lines then retrace the left strokes back toward the start.
		path.rMoveTo(0, -radicalHeight * 0.09f);
		path.rMoveTo(-baseBox.right - radicalHeight * 0.16f, 0);
		path.rMoveTo(-radicalHeight * 0.156f, radicalHeight * 0.936f);
		path.rLineTo(-radicalHeight * 0.2912f, -radicalHeight * 0.5822f);
		path.rLineTo(-radicalHeight * 0.16f, radicalHeight * 0.08f);
		canvas.drawPath(path, paint);

		canvas.translate(base.offsetX, base.offsetY);
		base.draw(canvas);
		canvas.translate(-base.offsetX, -base.offsetY);
	}

	@Override
	public void collect(List<LayoutNode> searchNodes) {
		if (bounds != null) {
			// null entries bracket the base's nodes in the search list.
			searchNodes.add(null);
			base.collect(searchNodes);
			searchNodes.add(null);
		}
	}

	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);
		base.applyScope(scope);
	}

	@Override
	public void layout(LayoutContext parentContext, LayoutNode parent) {

		super.layout(parentContext, parent);

		base.layout(parentContext, this);
		RectF baseBox = base.getBox();
		radicalHeight = baseBox.height();

		// Example: a 40 px base with scaleDp(1.5) = 3 gives stroke 3 + 0.5 = 3.5. The base then
		// starts at 3.5 + 28 = 31.5, and the box grows right by 34 + 3.5.
		strokeWidth = parentContext.scaleDp(1.5f) + radicalHeight * 0.0125f;

		radicalX = strokeWidth;
		base.offsetX = radicalX + radicalHeight * 0.7f;
		base.offsetY = 0;

		box = new RectF(baseBox);
		// Room above for the overbar and below for the stroke.
		box.top -= strokeWidth * 3f;
		box.bottom += strokeWidth * 1f;
		box.right += radicalHeight * 0.85f + radicalX;
		padBox(parentContext, box, scope.bold);

		boundsOuter = new RectF(box.left, baseBox.top, box.right,
				baseBox.bottom);
		boundsInner = new RectF(box.left, box.top, base.offsetX, box.bottom);

		paint = new Paint(parentContext.getPaint());
		paint.setTextSize(scope.fontSize);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public int indexAtLeft(float x) {
		if (x < base.offsetX) {
			return super.indexAtLeft(x);
		} else if (x > base.offsetX + base.box.right) {
			return bounds.end | 0x2000000 | 0x8000000
					| (bounds.start << 12);
		} else {
			return -1;
		}
	}

	@Override
	public int indexAtRight(float x) {
		if (x < base.offsetX) {
			// Left of the base maps to the inner start, where the base's positions begin.
			return bounds.innerStart;
		} else if (x > base.offsetX + base.box.right) {
			return bounds.end | 0x2000000 | 0x8000000
					| (bounds.start << 12);
		} else {
			return -1;
		}
	}

	public void setBase(LayoutNode base) {
		this.base = base;
	}

	@Override
	public float xForIndex(int index) {
		// Checked in order: at or past end gives the right edge, at or before start gives the left
		// edge, and up to innerStart gives the base's left edge. Other positions return
		// Float.MIN_VALUE, the smallest positive float.
		if ((index & 0xfff) >= bounds.end) {
			return box.right;
		} else if ((index & 0xfff) <= bounds.start) {
			return box.left;
		} else if ((index & 0xfff) <= bounds.innerStart) {
			return base.offsetX;
		}

		return Float.MIN_VALUE;

	}

	@Override
	public int hitTest(float x) {
		// Only the left half of the radical area maps to the start; the rest of the radical area
		// and the base return -1.
		if (x < (base.offsetX / 2)) {
			return bounds.start | 0x1000000;
		} else if (x > base.offsetX + base.box.right) {
			return bounds.end | 0x2000000 | 0x8000000
					| (bounds.start << 12);
		} else {
			return -1;
		}
	}

	@Override
	public Attributes getAtom() {
		return style;
	}

	@Override
	public String toString() {
		return "MSqrt [base=" + base + "]";
	}
}
