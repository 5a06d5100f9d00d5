/*
 * Holds the name and raw attribute map of a parsed element that has no layout. draw, collect and
 * layout do nothing, and getAtom returns null.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;

import java.util.List;

class MathStub extends LayoutNode {
	private String name;
	private MathmlParser.AttributeMap attrs;

	public MathStub(Attributes attrs, String text, MathmlParser.AttributeMap attributeMap) {
		super(attrs);
		this.name = text;
		this.attrs = attributeMap;
	}

	public String getName() {
		return name;
	}

	public MathmlParser.AttributeMap getAttributes() {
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
		return null;
	}

	@Override
	public String toString() {
		return "MStub [text=" + name + ", attrs=" + attrs + "]";
	}

}
