/*
 * Layout node that wraps one child element in a Data node, lays it out at its scope's font size,
 * and reports its Style as its atom. setElement must run before layout, draw or collect, because
 * each of those forwards to the Data that setElement creates.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class Carry extends LayoutNode {
    
    protected static boolean debugDraw = false;
    
    protected static Paint debugPaint;

    protected Data data;
    
    protected Style style;
    
    public Carry(Style style) {
        super(style);
        this.style = style;
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (debugDraw) {
            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setStrokeWidth(1f);
                debugPaint.setColor(0xff8080ff);
            }
        }
        data.draw(canvas);
    }

    @Override
    public void collect(List<LayoutNode> nodes) {
        data.collect(nodes);
    }
    
    @Override
    public void applyScope(TextStyle scope2) {
        super.applyScope(scope2);
        data.applyScope(scope2);
    }

    /*
     * Setup
     */

    public void setElement(LayoutNode element) {
        // Each call replaces the wrapper, so any previous element is dropped.
        this.data = new Data(style);
        this.data.setElement(element);
    }

    /*
     * Layout
     */

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);
        // Copies the context paint so the font size set next doesn't leak into other nodes.
        paint = new Paint(context.getPaint());
        paint.setTextSize(scope.fontSize);
        baseline = context.getAxisOffset(paint);
        data.layout(context, this); // add to box
        // Copied so that padding this box leaves the Data's own box unchanged.
        box = new RectF(data.getBox());
        padBox(context, box, scope.bold);
    }

    public Style getStyle() {
        return style;
    }

    public Data getData() {
        return data;
    }

    @Override
    public Attributes getAtom() {
        return getStyle();
    }

    @Override
    public String toString() {
        return "MSCarry [data=" + data + "]";
    }

}
