/*
 * Lays out a base with an underscript directly below it and an overscript directly above it, each
 * shifted sideways according to the options' alignment. applyScope gives the scripts their own
 * derived styles. layout positions the scripts against the base's box and grows this node's box to
 * cover all three parts. draw paints each part at the offsets layout stored, so layout has to run
 * before draw.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class UnderOver extends LayoutNode {
	private UnderOverOptions options;
	private LayoutNode base;
	private LayoutNode underscript;
	private LayoutNode overscript;

	public UnderOver(final UnderOverOptions options) {
		super(options);
		this.options = options;
	}

	/**
	 * @see us.evveno.android.layout.LayoutNode#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);

		// Each part is drawn in its own translated space and the translation is then undone, so
		// the parts do not shift each other.
		canvas.translate(base.offsetX, base.offsetY);
		base.draw(canvas);
		canvas.translate(-base.offsetX, -base.offsetY);

		canvas.translate(underscript.offsetX, underscript.offsetY);
		underscript.draw(canvas);
		canvas.translate(-underscript.offsetX, -underscript.offsetY);

		canvas.translate(overscript.offsetX, overscript.offsetY);
		overscript.draw(canvas);
		canvas.translate(-overscript.offsetX, -overscript.offsetY);
	}

	@Override
	public void collect(List<LayoutNode> elements) {
		// Adds nothing when this node has no bounds; otherwise a null entry follows each part's
		// elements.
		if (bounds != null) {
			base.collect(elements);
			elements.add(null);
			underscript.collect(elements);
			elements.add(null);
			overscript.collect(elements);
			elements.add(null);
		}
	}

	@Override
	public void applyScope(final TextStyle style) {
		super.applyScope(style);
		base.applyScope(style);
		// The second argument to derive is 0 when the options are stretchy and 1 otherwise, and
		// the overscript uses accent the same way. Both script scopes have bold set.
		TextStyle underscriptScope = style.derive(false, options.stretchy ? 0 : 1);
		underscriptScope.bold = true;
		underscript.applyScope(underscriptScope);
		TextStyle overscriptScope = style.derive(false, options.accent ? 0 : 1);
		overscriptScope.bold = true;
		overscript.applyScope(overscriptScope);
	}

	/**
	 * @param base the base to set
	 */
	public void setBase(final LayoutNode base) {
		this.base = base;
	}

	@Override
	public void layout(final LayoutContext context, final LayoutNode parent) {
		super.layout(context, parent);

		paint = new Paint(context.getPaint());
		paint.setTextSize(scope.fontSize);
		// The baseline is the axis offset at this node's font size and is set before the children
		// are laid out.
		baseline = context.getAxisOffset(paint);

		base.layout(context, this);
		RectF baseRect = base.getBox();

		// Both scripts are laid out before placement, so their boxes are known.
		underscript.layout(context, this);
		overscript.layout(context, this);
		RectF under = new RectF(underscript.getBox());
		// Moves the underscript so its top meets the base's bottom: a base bottom of 10 and an
		// underscript top of -8 give dy 18.
		float dy = baseRect.bottom - under.top;
		float dx;
		switch (options.alignment) {
		case Center:
			// Centering matches midpoints: a base centered at 20 and an underscript centered at 5
			// give dx 15.
			dx = baseRect.centerX() - under.centerX();
			break;
		case Left:
			dx = baseRect.left - under.left;
			break;
		case Right:
			dx = baseRect.right - under.right;
			break;
		default:
			// Any other alignment leaves the script unshifted horizontally.
			dx = 0;
			break;
		}
		underscript.offsetX = dx;
		underscript.offsetY = dy;
		// The copy is moved to where the script will be drawn, so the union below covers its
		// placed position.
		under.offset(dx, dy);

		RectF over = new RectF(overscript.getBox());
		// Mirrors the underscript: the overscript's bottom is placed on the base's top.
		dy = baseRect.top - over.bottom;
		switch (options.alignment) {
		case Center:
			dx = baseRect.centerX() - over.centerX();
			break;
		case Left:
			dx = baseRect.left - over.left;
			break;
		case Right:
			dx = baseRect.right - over.right;
			break;
		default:
			dx = 0;
			break;
		}
		overscript.offsetX = dx;
		overscript.offsetY = dy;
		over.offset(dx, dy);

		// Starts from the base's box, so the base keeps its own coordinates, then grows to include
		// both placed scripts before padding.
		box = new RectF(baseRect);
		box.union(under);
		box.union(over);
		padBox(context, box, scope.bold);
	}

	public UnderOverOptions getOptions() {
		return options;
	}
	
	/**
	 * @param underscript the underscript to set
	 */
	public void setUnderscript(final LayoutNode underscript) {
		this.underscript = underscript;
	}

	/**
	 * @param overscript the overscript to set
	 */
	public void setOverscript(final LayoutNode overscript) {
		this.overscript = overscript;
	}

	/**
	 * @return the base
	 */
	public LayoutNode getBase() {
		return base;
	}

	/**
	 * @return the underscript
	 */
	public LayoutNode getUnderscript() {
		return underscript;
	}

	/**
	 * @return the overscript
	 */
	public LayoutNode getOverscript() {
		return overscript;
	}
	
	/**
	 * @see us.evveno.android.layout.LayoutNode#getAtom()
	 */
	@Override
	public Attributes getAtom() {
		return getOptions();
	}
	
	@Override
	public String toString() {
		return "MUnderOver [base=" + base + ", underscript=" + underscript + ", overscript=" + overscript + "]";
	}

}
