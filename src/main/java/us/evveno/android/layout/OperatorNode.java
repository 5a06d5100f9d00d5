/*
 * Lays out and draws a single operator string such as a fence, separator or arrow, with spacing
 * and sizing from its OperatorStyle. layout builds a paint from the context, measures through the
 * renderer chosen in the constructor, adds padding and, for symmetric fences and large operators,
 * centres the glyph on the math axis. A parent may then call stretchTo to grow a stretchy operator
 * to a target span, and draw paints it in a colour chosen by the node state.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public class OperatorNode extends LayoutNode {
	public static enum Fixity { Prefix, Infix, Postfix };

	protected OperatorStyle style;
	private Fixity fixity;
    private String value;
    private float leftPadding, rightPadding;
    private float baselineShift;
    
    private float textOffsetX;
    private float textOffsetY;
    private Rect textBounds;
    
    private TextRenderer renderer;
    
    /**
     * Default renderer: sums per-glyph widths and draws the text at the padded, shifted origin.
     */
    private class TextRenderer {
    	private float width;
    	private float[] charWidths;
    	private Paint measuredPaint;

		/**
		 * Because layout installs a new Paint on every call, this cache is rebuilt on each layout.
		 */
		RectF measure(LayoutContext context) {
            // Glyph widths are measured once per paint.
            if (charWidths == null || measuredPaint != paint) {
                measuredPaint = paint;
                int n = value.length();
                charWidths = new float[n];
                paint.getTextWidths(value, charWidths);
                width = 0;
                for (int i = 0; i < n; i++) {
                    width += charWidths[i];
                }
            }

            RectF box = new RectF();
            // Ascent is negative, so the box reaches above the baseline and starts at x = 0.
            box.top = paint.ascent();
            box.bottom = paint.descent();
            box.right = width;
            return box;
        }

		void draw(Canvas canvas) {
			canvas.drawText(value, leftPadding + textOffsetX, baselineShift + textOffsetY, paint);
		}
    }
    
    /**
     * Draws a right arrow as three lines, a shaft and two head strokes, instead of a glyph.
     */
    private class ArrowRenderer extends TextRenderer {
    	private float arrowLength, arrowCenter, arrowWidth, headWidth, headOffset;

    	@Override
		RectF measure(LayoutContext context) {
    		float[] charWidths = new float[1];
    		paint.getTextWidths("X", charWidths);
    		
    		// Sizes follow the font: thickness is a fifteenth of the font size and the shaft is
    		// 1.2 times the width of "X". For example, an X 10 pixels wide gives a 12 pixel shaft
    		// and head strokes 3 pixels across and 2.25 pixels high.
    		arrowLength = scope.fontSize / 15f;
    		arrowWidth = charWidths[0] * 1.2f;
    		headWidth = arrowWidth / 4;
    		headOffset = headWidth * 3 / 4;
    		arrowCenter = context.getAxisOffset(paint);

    		// Sets the width on the node's paint, which draw then uses for all three lines.
    		paint.setStrokeWidth(arrowLength);
    		
            RectF box = new RectF();
            box.top = paint.ascent();
            box.bottom = paint.descent();
            box.right = arrowWidth;
            
            return box;
    	}
    	
    	@Override
		void draw(Canvas canvas) {
    		float right = leftPadding + arrowWidth;
    		canvas.drawLine(leftPadding, arrowCenter, right, arrowCenter, paint);
    		canvas.drawLine(right - headWidth, arrowCenter + headOffset, right,
    				arrowCenter, paint);
    		canvas.drawLine(right - headWidth, arrowCenter - headOffset, right,
    				arrowCenter, paint);
    	}
    }
    
	public OperatorNode(OperatorStyle attrs, String value, Fixity fixity) {
		super(attrs);
		style = attrs;
		this.value = value != null ? value.trim() : "";
		this.fixity = fixity;
		// Compares the argument before trimming, so only the bare arrow character selects the
		// arrow renderer.
		if ("\u2192".equals(value)) {
		    renderer = new ArrowRenderer();
		} else {
		    renderer = new TextRenderer();
		}
		
		// An operator without its own colour takes the default colour when its bounds are empty,
		// wrapped or read-only.
		if (style.color == null && bounds != null) {
            if (bounds.start == bounds.end || bounds.wrapped || bounds.readOnly) {
                style.color = TextStyle.defaultColor;
            }
        }
	}

	public void stretchTo(float ascent, float descent, float baseline) {
		// Non-stretchy operators and accents keep their measured size.
		if (!style.stretchy || style.accent) {
			return;
		}
		
		float top = ascent;
		float bottom = descent;
		// Keeps the span centred on the baseline. For example, baseline 0, ascent -10 and descent
		// 4 give radius 10, so the target becomes -10 to 10.
		if (style.symmetric) {
			float radius = Math.max(baseline - top, bottom - baseline);
			top = baseline - radius;
			bottom = baseline + radius;
		}
		
		float height = box.height();
		if ( height < bottom - top) {
		    // Scale is target height over ink height, or box height without ink bounds. Width is
		    // scaled by 0.2 + 0.8 / scale, so doubling the size gives 0.6 and the glyph grows only
		    // 1.2 times wider.
		    float textSize = (bottom - top) / (textBounds != null ? textBounds.height() : height);
		    paint.setTextSize(paint.getTextSize() * textSize);
		    paint.setTextScaleX(0.2f + 0.8f / textSize);
		    textOffsetY *= textSize;

            box = new RectF();
            // With ink bounds the box is exactly the target span and the glyph is centred in it;
            // otherwise font metrics are used and the baseline moves down when the ascent rises
            // above the target top.
            if (textBounds != null) {
                paint.getTextBounds(value, 0, value.length(), textBounds);
                box.top = top;
                box.bottom = bottom;
                box.right = textBounds.right;
                textOffsetX = -textBounds.left / 2;
                textOffsetY = (bottom + top - textBounds.bottom - textBounds.top) / 2.0f;
            } else {
                box.top = paint.ascent();
	            box.bottom = paint.descent();
	            box.right = paint.measureText(value);
                if (box.top < top) {
                    baselineShift = top - box.top;
                    box.offset(0, baselineShift);
                }
            }
            box.right += leftPadding + rightPadding;
		}
	}

    public void draw(Canvas canvas) {
        super.draw(canvas);

        switch (state) {
            case Active:
                paint.setColor(scope.variant);
                break;
            case Normal:
                paint.setColor(style.color.getArgb());
                break;
            case Inactive:
                paint.setColor(scope.colorValue);
                break;
            // Invisible operators return before the renderer runs.
            case Invisible:
                return;
        }
        renderer.draw(canvas);
    }

	@Override
	public void collect(List<LayoutNode> nodes) {
	    // Only operators with bounds are offered as hit-test leaves.
	    if (bounds != null) {
            nodes.add(this);
	    }
	}

	@Override
	public void layout(LayoutContext context, LayoutNode sup) {
		super.layout(context, sup);

		// A copy, so size and font changes stay on this node.
		paint = new Paint(context.getPaint());
		if (style.largeOperator) {
			paint.setTextSize(scope.fontSize * 1.6f);
		} else {
			paint.setTextSize(scope.fontSize);
		}
		context.applyFontStyle(style.variant, paint);
		
		leftPadding = context.toPixels(style.leftSpace, paint);
		rightPadding = context.toPixels(style.rightSpace, paint);
        // Turns stretching off on the style object itself, so later stretchTo calls return early.
        if (scope.bold) {
            style.stretchy = false;
            leftPadding /= 2;
            rightPadding /= 2;
        }

        box = renderer.measure(context);
		box.right += leftPadding + rightPadding;
		
		padBox(context, box, scope.bold);

		// Ink bounds are taken only here; stretchTo uses their presence to choose its centred
		// branch.
		if (style.symmetric && (style.fence || style.largeOperator)) {
			textBounds = new Rect();
			paint.getTextBounds(value, 0, value.length(), textBounds);
			
			float axis = context.getAxisOffset(paint);
			if (style.largeOperator) {
				// Divided by the same 1.6 factor applied to the text size of large operators.
				axis /= 1.6f;
			}
            // Moves the glyph's ink centre onto the math axis and shifts the box with it.
            textOffsetY = axis - textBounds.exactCenterY();
			box.offset(0, textOffsetY);
		}
	}
	
    /**
     * Both sides map through the same hitTest result.
     */
    @Override
    public int indexAtLeft(float offset) {
        return hitTest(offset);
    }

    @Override
    public int indexAtRight(float offset) {
        return hitTest(offset);
    }

    public boolean isStretchy() {
		return style.stretchy;
	}

	public String getValue() {
		return value;
	}

	public OperatorStyle getStyle() {
		return style;
	}

	@Override
	public Attributes getAtom() {
		return getStyle();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "MOperator [text=" + value + ", form=" + fixity + "]";
	}
}
