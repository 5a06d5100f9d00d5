/*
 * Stacks an overscript above a base node and draws both at their offsets. setBase and
 * setOverscript must be called before applyScope, layout, draw or collect, which use both
 * children. applyScope passes the scope to the base and a derived, bold scope to the overscript;
 * layout then measures both and positions only the overscript relative to the base.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class OverscriptBox extends LayoutNode {

	private ScriptStyle style;
	private LayoutNode base;
	private LayoutNode overscript;

	public OverscriptBox(ScriptStyle style) {
		super(style);
		this.style = style;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		c.translate(base.offsetX, base.offsetY);
		base.draw(c);
		c.translate(-base.offsetX, -base.offsetY);
		c.translate(overscript.offsetX, overscript.offsetY);
		overscript.draw(c);
		c.translate(-overscript.offsetX, -overscript.offsetY);
	}

	@Override
	public void collect(List<LayoutNode> list) {
		// Nothing is added while bounds is null; otherwise each child's nodes are followed by a
		// null entry.
		if (bounds != null) {
			base.collect(list);
			list.add(null);
			overscript.collect(list);
			list.add(null);
		}
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#applyScope(us.evveno.android.layout.TextStyle)
	 */
	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);
		base.applyScope(scope);

		// A cramped style derives with 0 instead of 1, and bold is forced on the overscript
		// whatever the parent scope says.
		TextStyle scriptScope = scope.derive(false, style.cramped ? 0 : 1);
		scriptScope.bold = true;
		overscript.applyScope(scriptScope);
	}

	/**
	 * @param base the base to set
	 */
	public void setBase(LayoutNode base) {
		this.base = base;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#layout(us.evveno.android.layout.LayoutContext, us.evveno.android.layout.LayoutNode)
	 */
	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		super.layout(context, parent);
		paint = new Paint(context.getPaint());

		paint.setTextSize(scope.fontSize);
        baseline = context.getAxisOffset(paint);

        base.layout(context, this);
        overscript.layout(context, this);

        RectF baseBox = base.getBox();
        RectF scriptBox = new RectF(overscript.getBox());
        // Rests the overscript's bottom on the base's top: base top -10 and script bottom 3 give
        // offsetY -13.
        float offsetY = baseBox.top - scriptBox.bottom;
        float offsetX;
        switch (style.alignment) {
		case Center:
			offsetX = baseBox.centerX() - scriptBox.centerX();
			break;
		case Left:
			offsetX = baseBox.left - scriptBox.left;
			break;
		case Right:
			offsetX = baseBox.right - scriptBox.right;
			break;
		// Any other alignment applies no horizontal shift.
		default:
			offsetX = 0;
			break;
		}
        overscript.offsetX = offsetX;
        overscript.offsetY = offsetY;
        // The copy is shifted rather than the overscript's own box, which stays in local
        // coordinates; the base is not offset here.
        scriptBox.offset(offsetX, offsetY);

        box = new RectF(baseBox);
        box.union(scriptBox);

        padBox(context, box, scope.bold);
	}

	/**
	 * @return this node's style
	 */
	public ScriptStyle getStyle() {
		return style;
	}

	/**
	 * @param overscript the overscript to set
	 */
	public void setOverscript(LayoutNode overscript) {
		this.overscript = overscript;
	}

	/**
	 * @return the base
	 */
	public LayoutNode getBase() {
		return base;
	}

	/**
	 * @return the overscript
	 */
	public LayoutNode getOverscript() {
		return overscript;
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
		return "MOver [base=" + base + ", overscript=" + overscript + "]";
	}
}
