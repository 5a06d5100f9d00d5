/*
 * Applies a TextStyle to a single enclosed node. applyScope passes the scope down to it, and
 * layout places it at the origin and copies its box with padding. draw, collect and isAtomic defer
 * to the enclosed node, which must be set before any of them run.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class MathStyleBox extends LayoutNode {
	protected TextStyle style;
	protected LayoutNode enclosed;

	public MathStyleBox(TextStyle style) {
		super(style);
		this.style = style;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		canvas.translate(enclosed.offsetX, enclosed.offsetY);
		enclosed.draw(canvas);
		canvas.translate(-enclosed.offsetX, -enclosed.offsetY);
	}

	@Override
	public void collect(List<LayoutNode> searchNodes) {
		enclosed.collect(searchNodes);
	}

	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);
		enclosed.applyScope(scope);
	}

	public void setEnclosed(LayoutNode enclosed) {
		this.enclosed = enclosed;
	}

	@Override
	public void layout(LayoutContext parentContext, LayoutNode parent) {

		super.layout(parentContext, parent);
		this.paint = new Paint(parentContext.getPaint());

		enclosed.layout(parentContext, this);

		// The enclosed node sits at this node's origin, so both share coordinates and draw's
		// translate does nothing.
		enclosed.offsetX = 0;
		enclosed.offsetY = 0;

		box = new RectF(enclosed.getBox());
		padBox(parentContext, box, scope.bold);

	}

	public TextStyle getStyle() {
		return style;
	}

	public LayoutNode getEnclosed() {
		return enclosed;
	}
	
	@Override
	public Attributes getAtom() {
		return getStyle();
	}
	
	@Override
	public boolean isAtomic() {
		return enclosed.isAtomic();
	}
	
	@Override
	public String toString() {
		return "MStyle [enclosed=" + enclosed + "]";
	}

}
