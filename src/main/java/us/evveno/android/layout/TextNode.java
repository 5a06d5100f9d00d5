/*
 * Lays out, draws and hit-tests a run of text such as a number, keeping per-character widths so
 * cursor indices map to x offsets and back. layout measures those widths; xForIndex and hitTest
 * walk them, treating characters equal to the bounds separator as having width but no index.
 * substring builds a node for part of the text from existing metrics, without a new layout.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class TextNode extends LayoutNode {
	protected TextAttributes style;
	
	private String value;
	private float[] charWidths;

	public TextNode(TextAttributes style) {
		super(style);
		this.style = style;
	}

	/**
	 * The new node shares this node's paint object and vertical metrics; only its width is
	 * measured anew.
	 */
	public TextNode substring(int start, int end) {
		TextNode node = new TextNode(style);
		node.setText(value.substring(start, end));
		node.applyScope(scope);
		node.paint = paint;
		node.box = new RectF();
		node.box.top = box.top;
		node.box.bottom = box.bottom;
		node.box.right = paint.measureText(node.value);
		if (text != null) {
			node.text = MathBoxBuilder.create();
		}
		return node;
	}

	/* (non-Javadoc)
	 * @see us.evveno.android.layout.LayoutNode#draw(android.graphics.Canvas)
	 */
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		paint.setColor(style.color.getArgb());
	    canvas.drawText(value, 0, 0, paint);
	}
	
	public void setText(String s) {
		this.value = s;

		// ASCII hyphens are shown as the Unicode minus sign.
		if (value.contains("-")) {
			value = value.replace('-', (char) 0x2212);
		}
	}
	
	@Override
	public void collect(List<LayoutNode> nodes) {
	    if (bounds != null) {
	        nodes.add(this);
	    }
	}

	@Override
	public void layout(LayoutContext context, LayoutNode sup) {
		super.layout(context, sup);

		paint = new Paint(context.getPaint());
		paint.setTextSize(scope.fontSize);
		context.applyFontStyle(style.variant, paint);
		
		int n = value.length();
        // Widths are measured on each layout and reused by hit tests.
        if (charWidths == null || charWidths.length != n) {
            // A new array is made only when the text length changed.
            charWidths = new float[n];
        }
        paint.getTextWidths(value, charWidths);
		float sumWidth = 0;
		for (int i = 0; i < n; i++) {
			sumWidth += charWidths[i];
		}
		box = new RectF();
		box.top = paint.ascent();
		box.bottom = paint.descent();
		box.right = sumWidth;
		
		padBox(context, box, scope.bold);
		if (scope.italic) {
		}
	}
	
     public TextAttributes getStyle() {
         return style;
     }

     public String getValue() {
         return value;
     }

     @Override
     public Attributes getAtom() {
         return getStyle();
     }

    @Override
    public float xForIndex(int index) {
        if (bounds != null) {
            // Keeps the low 12 bits, dropping the start and end flags hitTest sets.
            index = index & 0x00000FFF;
            int k = Math.min(index - bounds.start, value.length());

            // Find the inter-character boundary that is closest to the cursor.
            // Also adjust for automatically inserted punctuation
            int textLength = value.length();
            float offset = 0;
            // Each separator passed extends k by one. For example, in "1,234" with bounds starting
            // at 0, index 2 sums the widths of "1,2".
            for (int i = 0; i < k; i++) {
                offset += charWidths[i];
                if (value.charAt(i) == bounds.separator) {
                    // Add accounting for appropriate separator
                    if (k < textLength) {
                        k++;
                    }
                }
            }

            return offset;
        } else {
            return Float.MIN_VALUE;
        }
    }

    @Override
    public int hitTest(float x) {
        if (bounds != null) {
            int textLength = value.length();

            // Find the inter-character boundary that is closest to the offset
            // Also adjust for automatically inserted punctuation
            int i = 0;
            int sepWidth = 0;
            float offset = x;
            for (; i < textLength; i++) {
                float nextCharWidth = charWidths[i];
                // Stops at the first character whose midpoint lies right of x. For example,
                // "1,234" with 10 pixel characters and x = 27 stops at i = 3 after one separator,
                // giving bounds.start + 2.
                if (offset < nextCharWidth / 2) {
                    break;
                } else {
                    offset -= nextCharWidth;
                    if (value.charAt(i) == bounds.separator) {
                        sepWidth++;
                    }
                }
            }
            // Flag the start and end boundaries in the high bits
            int k = i;
            // A hit before the first character sets 0x1000000 and one after the last sets
            // 0x2000000; empty text counts as the start.
            if (i == 0) {
                k |= 0x1000000;
            } else if (i == textLength) {
                k |= 0x2000000;
            }
            // Separators passed are subtracted because they have no index of their own.
            k += bounds.start - sepWidth;

            return k;
        } else {
            // -1 marks text without bounds as not hit-testable.
            return -1;
        }
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "MNumber [text=" + value + "]";
	}
}
