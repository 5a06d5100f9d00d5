package us.evveno.android.layout;

import android.graphics.Canvas;

import java.util.List;

/**
 * Placeholder that keeps raw text and its parsed attribute map. It draws nothing and lays nothing
 * out.
 */
class MathStub extends LayoutNode {
	private String text;
	private MathParser.AttributeMap attrs;

	public MathStub(Attributes attrs, String text, MathParser.AttributeMap attributeMap) {
		super(attrs);
		this.text = text;
		this.attrs = attributeMap;
	}

	public String getText() {
		return text;
	}

	public MathParser.AttributeMap getAttrs() {
		return attrs;
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public void collect(List<LayoutNode> searchNodes) {
	}

	@Override
	public void layout(LayoutContext parentContext, LayoutNode parent) {
	}

	@Override
	public Attributes getAtom() {
		// Callers of getAtom must accept null for this node.
		return null;
	}

	@Override
	public String toString() {
		return "MStub [text=" + text + ", attrs=" + attrs + "]";
	}

}
