/*
 * Lays out a row of child nodes left to right and draws them at their offsets. applyScope passes
 * every child the scope merged with this row's style; layout lays out each child, then
 * layoutChildren places them and, when any child is a stretchy operator, stretches those operators
 * to the row's height and places all children again. isAtomic is true only if every child was
 * atomic when setChildren or setSingleChild ran.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import us.evveno.android.layout.tree.Container;

public class RowBox extends LayoutNode implements Container {

	/**
	 * Shared by all instances; created lazily in draw when debugDraw is true.
	 */
	protected static Paint debugPaint;

	protected static boolean debugDraw = false;

	protected List<LayoutNode> children;
	protected Map<String, LayoutNode> namedChildren;

	protected RowStyle context;

	protected boolean simple;

	public RowBox(RowStyle style) {
		super(style);
		this.context = style;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas c) {
		super.draw(c);
		RectF bx = getBox();

		if (debugDraw) {
			if (debugPaint == null) {
				debugPaint = new Paint();
				debugPaint.setStyle(Paint.Style.STROKE);
				debugPaint.setStrokeWidth(0);
			}

			debugPaint.setColor(0xffff8080);
			c.drawRect(bx, debugPaint);
		}

		// restore also undoes any transform a child's draw leaves behind.
		c.save();
		for (LayoutNode node : children) {
			c.translate(node.offsetX, node.offsetY);

			if (debugDraw) {
				RectF nodeRect = node.getBox();
				debugPaint.setColor(0xff80ff80);
				c.drawRect(nodeRect, debugPaint);
				debugPaint.setColor(0xff8080ff);
				c.drawLine(0, 0, 0, nodeRect.top, debugPaint);
				c.drawLine(0, 0, nodeRect.right, 0, debugPaint);
			}

			node.draw(c);
			c.translate(-node.offsetX, -node.offsetY);
		}
		c.restore();

		if (debugDraw) {
		}
	}

	@Override
	public void collect(List<LayoutNode> list) {
		for (LayoutNode child : children) {
			child.collect(list);
		}
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#applyScope(us.evveno.android.layout.TextStyle)
	 */
	@Override
	public void applyScope(TextStyle scope) {
		super.applyScope(scope);

		// Every child receives the merged row style, so a new scope reaches them all.
		TextStyle childScope = scope.mergeStyle(context);
		for (LayoutNode child : children) {
			child.applyScope(childScope);
		}
	}

	public void setSingleChild(LayoutNode node) {
		// The list is immutable, so the child cannot be replaced in place.
		children = Collections.singletonList(node);
		updateSimple();
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#layout(us.evveno.android.layout.LayoutContext, us.evveno.android.layout.LayoutNode)
	 */
	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		super.layout(context, parent);
		paint = new Paint(context.getPaint());

		paint.setTextSize(scope.fontSize);

		boolean stretchable = false;
		for (LayoutNode child : children) {
			// Laid out again each time, so a new scope or size reaches them.
			child.layout(context, this);
			// Once a stretchy operator is seen the flag stays true, but every child is still laid
			// out.
			stretchable = child instanceof OperatorNode && ((OperatorNode)child).isStretchy() || stretchable;
		}
		layoutChildren(context, stretchable);
	}

	protected void layoutChildren(LayoutContext context, boolean stretch) {
		box = new RectF();
		float offset = 0;
		for (LayoutNode child : children) {
			RectF childBox = new RectF(child.getBox());
			// align on left edge
			child.offsetX = offset - childBox.left;
			child.offsetY = 0;
			childBox.offset(box.right - childBox.left, 0);
			box.union(childBox);
			// Example: widths 5 then 3, with the second box's left at -1, give offsetX 0 and 6, so
			// the second child starts at x 5. The first union replaces the empty starting box.
			offset += childBox.width();
		}

		if (stretch) {
            paint.setTextSize(scope.fontSize);
            // Stretch targets are 95% of the first pass's top and bottom, and boxes are measured
            // again after stretchTo for the second placement.
            float ascent = box.top * 0.95F;
            float descent = box.bottom * 0.95F;

            float baseline = context.getAxisOffset(paint);

            box = new RectF();
            offset = 0;

            for (LayoutNode child : children) {
                if (child instanceof OperatorNode && ((OperatorNode)child).isStretchy()) {
                    OperatorNode operator = (OperatorNode) child;
                    operator.stretchTo(ascent, descent, baseline);
                }
                RectF childBox = new RectF(child.getBox());
                // align on left edge
                child.offsetX = offset - childBox.left;
                child.offsetY = 0;
                childBox.offset(box.right - childBox.left, 0);
                box.union(childBox);
                offset += childBox.width();
			}
		}

		// Padding is applied once, after whichever placement ran last.
		padBox(context, box, scope.bold);
	}

	public void setChildren(List<LayoutNode> children) {
		this.children = children;
		updateSimple();
	}

	protected void updateSimple() {
		// set this flag true until it fails
		simple = true;
		// An empty list leaves simple true. The flag is computed only here, so later edits to the
		// list itself do not update it.
		for (LayoutNode child : children) {
			if (!child.isAtomic()) {
				simple = false;
				break;
			}
		}
	}

	/**
	 * @return the context
	 */
	public RowStyle getRowStyle() {
		return context;
	}

	@Override
	public List<LayoutNode> getChildren() {
		return children;
	}

	public Map<String, LayoutNode> getNamedChildren() {
		return namedChildren;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#getAtom()
	 */
	@Override
	public Attributes getAtom() {
		return getRowStyle();
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#isAtomic()
	 */
	@Override
	public boolean isAtomic() {
		return simple;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#toString()
	 */
	@Override
	public String toString() {
		return "MRow [children=" + children + "]";
	}
}
