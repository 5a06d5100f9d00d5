/*
 * Wraps a Drawable as a leaf of the layout tree. layout sets the box to the drawable's intrinsic
 * size, sitting on the baseline (top at minus the height, bottom at zero), and then pads it. draw
 * paints the background and stretches the drawable over that box. setDrawable must be called
 * before layout or draw, and collect adds nothing, so the node never appears in collected lists.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

public class DrawableNode extends LayoutNode {
    protected Drawable drawable;
    protected Attributes atom;

    public DrawableNode(Attributes attrs) {
        super(attrs);

        atom = attrs;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        drawable.setBounds((int) box.left, (int) box.top, (int) box.right, (int) box.bottom);
        drawable.draw(c);
    }

    /**
     * @param drawable the drawable to set
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void collect(List<LayoutNode> list) {
    }


    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);

        paint = new Paint(context.getPaint());
        box = new RectF(0, -drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth(), 0);
        padBox(context, box, scope.bold);
    }

    @Override
    public Attributes getAtom() {
        return atom;
    }

    @Override
    public boolean isAtomic() {
        return false;
    }

}
