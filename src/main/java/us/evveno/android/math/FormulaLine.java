/*
 * Holds one row of laid-out nodes: appendBox places each node after the row's current right edge
 * at vertical offset zero, grows the row's box to cover it, and lets the node add its selectable
 * parts to selectables. draw paints the nodes in append order at those offsets.
 */
package us.evveno.android.math;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.LayoutNode;

public class FormulaLine extends LayoutNode {
	public List<LayoutNode> boxes;
	public List<LayoutNode> selectables;

	public FormulaLine(String key) {
		super(new Attributes());
		boxes = new ArrayList<LayoutNode>();
		selectables = new ArrayList<LayoutNode>();
		text = key;
		box = new RectF();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		for (int i = 0; i < boxes.size(); i++) {
			LayoutNode box = boxes.get(i);
			float dx = box.getOffsetX();
			float dy = box.getOffsetY();
			canvas.translate(dx, dy);
			box.draw(canvas);
			canvas.translate(-dx, -dy);
		}
		canvas.restore();
	}

	@Override
	public void collect(List<LayoutNode> boxes) {
	}

	public void appendBox(LayoutNode box, LayoutContext context) {
		RectF r1 = box.getBox();
		float r = r1.left;
		// Subtracting the node's left edge makes that edge meet the row's right edge; an empty
		// row's box starts at zero, so its first node begins at x 0.
		box.setOffsetX(this.box.right - r);
		box.setOffsetY(0);
		box.setParent(this);
		box.collect(selectables);

		r1 = new RectF(r1);
		r1.offset(box.getOffsetX(), 0);
		this.box.union(r1);

		boxes.add(box);
	}

	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
	}

	@Override
	public Attributes getAtom() {
		return null;
	}
}
