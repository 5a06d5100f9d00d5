/*
 * Reserves the space of an enclosed node without showing it: layout gives this box the enclosed
 * node's padded box, while draw paints only what the superclass draws and collect adds nothing.
 * setEnclosed must run before applyScope, layout or isAtomic.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class PhantomBox extends LayoutNode {

	protected Attributes style;
	protected LayoutNode enclosed;

	public PhantomBox(Attributes style) {
		super(style);
		this.style = style;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas c) {
		// The enclosed node is never drawn, so only its space remains.
		super.draw(c);
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#collect(java.util.List)
	 */
	@Override
	public void collect(List<LayoutNode> list) {
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#applyScope(us.evveno.android.layout.TextStyle)
	 */
	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);
		enclosed.applyScope(scope);
	}

	/**
	 * @param enclosed the enclosed to set
	 */
	public void setEnclosed(LayoutNode enclosed) {
		this.enclosed = enclosed;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#layout(us.evveno.android.layout.LayoutContext, us.evveno.android.layout.LayoutNode)
	 */
	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		super.layout(context, parent);
		paint = new Paint(context.getPaint());

        enclosed.layout(context, this);

        // Offsets are zeroed because the enclosed box is copied as is, with no shift.
        enclosed.offsetX = 0;
        enclosed.offsetY = 0;

        box = new RectF(enclosed.getBox());

        padBox(context, box, scope.bold);
	}

	/**
	 * @return the enclosed
	 */
	public LayoutNode getEnclosed() {
		return enclosed;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#getAtom()
	 */
	@Override
	public Attributes getAtom() {
		return style;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#isAtomic()
	 */
	@Override
	public boolean isAtomic() {
		// Atomicity follows the enclosed node, so a row holding phantoms of atomic nodes can still
		// count as simple.
		return enclosed.isAtomic();
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#toString()
	 */
	@Override
	public String toString() {
		return "MPhantom [enclosed=" + enclosed + "]";
	}
}
