/*
 * Draws a single string and maps between x positions and character indices. layout measures each
 * character with a paint set up from the scope and the variant. The box runs from the font ascent
 * to the descent and across the summed widths. hitTest and xForIndex walk those cached widths, so
 * layout must run after setText and before drawing or hit-testing.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

/**
 * MathML mtext element
 */
public class TextBox extends LayoutNode {

    protected TextAttributes attributes;

    protected String value;

    protected float[] charWidths;

    public TextBox(TextAttributes attributes) {
        super(attributes);
        this.attributes = attributes;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        paint.setColor(attributes.color.getArgb());
        canvas.drawText(value, 0, 0, paint);
    }

    public void setText(String text) {
        this.value = text;
    }

    @Override
    public void collect(List<LayoutNode> collector) {
        if (bounds == null)
            return;
        collector.add(this);
    }

    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        super.layout(context, parent);
        paint = new Paint(context.getPaint());
        paint.setTextSize(scope.fontSize);
        context.applyFontStyle(attributes.variant, paint);

        int len = value.length();
        // The width array is reused unless the text length has changed.
        if (charWidths == null || charWidths.length != len) {
            charWidths = new float[len];
        }
        paint.getTextWidths(value, charWidths);
        float totalWidth = 0f;
        for (int i=0; i<len; i++)
            totalWidth += charWidths[i];

        box = new RectF();
        box.top = paint.ascent();
        box.bottom = paint.descent();
        box.right = totalWidth;
        padBox(context, box, scope.bold);
    }

    public TextAttributes getAttributes() {
        return attributes;
    }

    @Override
    public int indexAtLeft(float x) {
        return hitTest(x);
    }

    @Override
    public int indexAtRight(float x) {
        return hitTest(x);
    }

    @Override
    public float xForIndex(int index) {
        if (bounds == null)
            return Float.MIN_VALUE;
        int endIndex = index & 0x000fff;
        float ofs = 0;
        // Counts characters from bounds.start up to the low-12-bit end index, capped at the text
        // length; an end before start sums nothing and yields 0.
        int len = Math.min(endIndex - bounds.start, value.length());
        for (int i=0; i<len; i++)
            ofs += charWidths[i];
        return ofs;
    }

    @Override
    public int hitTest(float x) {
        if (bounds == null)
            return -1;
        int result = 0;
        int textLen = value.length();
        for (int i=0; i<textLen; i++) {
            float charWidth = charWidths[i];
            // Rounds to the nearest boundary. With widths 6 and 8, x = 9 passes the first
            // character (9 >= 3, leaving 3) and stops before the second (3 < 4), giving index 1.
            if (x < charWidth/2)
                break;
            result++;
            x -= charWidth;
        }
        // Flag 0x1000000 marks a hit before the first character and 0x2000000 a hit after the
        // last; the flagged offset is then added to bounds.start.
        if (result == 0)
            result |= 0x1000000;
        else
        if (result == textLen)
            result |= 0x2000000;
        return bounds.start + result;
    }

    @Override
    public Attributes getAtom() {
        return getAttributes();
    }

    @Override
    public String toString() {
        return "MText [text=" + value + "]";
    }

}
