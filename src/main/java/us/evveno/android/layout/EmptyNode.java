package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

/**
 * The constructor is private, so EMPTY is the only instance and every user shares its Attributes.
 */
public class EmptyNode extends LayoutNode {
	// Shared instance for nodes without content
	public static final EmptyNode EMPTY = new EmptyNode(new Attributes());
	private Attributes type;

	private EmptyNode(Attributes type) {
		super(type);
		this.type = type;
		// The box is set here so the node measures zero even before layout.
		box = new RectF();
	}

	@Override
	public void draw(Canvas canvas) {
		// The empty node is... empty
	}
	
	@Override
	public void collect(List<LayoutNode> nodes) {
	    // The empty node has no leaves
	}

	@Override
	public void layout(LayoutContext context, LayoutNode sup) {
		super.layout(context, sup);
	}
	
	/**
	 * Gets the type of this atom.
	 * 
	 * @return  the atom type of this node
	 */
	@Override
	public Attributes getAtom() {
		return type;
	}

	@Override
	public String toString() {
		return "MNone []";
	}
}
