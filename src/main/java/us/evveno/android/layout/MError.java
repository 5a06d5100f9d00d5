/*
 * Wraps a single child for error display, passes the child a style merged with its own attributes,
 * and sizes itself to the child's padded box.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class MError extends LayoutNode {
    protected Attributes errorOptions;
    protected LayoutNode enclosed;

    public MError(final Attributes options) {
        super(options);
        // When no color is set, writes the default background color into the passed options, so
        // the object that getAtom returns carries it.
        if (options.color == null) {
            options.color = TextStyle.defaultBackground;
        }
        this.errorOptions = options;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        canvas.translate(enclosed.offsetX, enclosed.offsetY);
        enclosed.draw(canvas);
        canvas.translate(-enclosed.offsetX, -enclosed.offsetY);
    }

    @Override
    public void collect(List<LayoutNode> elements) {
        enclosed.collect(elements);
    }

    @Override
    public void applyScope(final TextStyle style) {
        super.applyScope(style);

        // Unlike MEnclose, this gives the child a style merged with these options rather than the
        // inherited style itself.
        TextStyle newStyle = style.mergeStyle(errorOptions);
        enclosed.applyScope(newStyle);
    }

    protected void setEnclosed(final LayoutNode node) {
        this.enclosed = node;
    }

    @Override
    public void layout(final LayoutContext context, final LayoutNode parent) {
        super.layout(context, parent);

        paint = new Paint(context.getPaint());

        // Offsets are reset after the child's layout, so the child draws at this node's origin.
        enclosed.layout(context, this);
        enclosed.offsetX = 0;
        enclosed.offsetY = 0;

        // A copy, so padBox does not resize the child's box.
        box = new RectF(enclosed.getBox());

        padBox(context, box, scope.bold);
    }

    /**
     * @see us.evveno.android.layout.LayoutNode#getAtom()
     */
    @Override
    public Attributes getAtom() {
        return errorOptions;
    }

    /**
     * @see us.evveno.android.layout.LayoutNode#isAtomic()
     */
    @Override
    public boolean isAtomic() {
        return enclosed.isAtomic();
    }

    @Override
    public String toString() {
        return "MError [enclosed=" + enclosed + "]";
    }

}
