/*
 * Lays out and draws a notation made of a base, an optional script and the remaining children of
 * the stacked group inherited from MathStack, placed around rules, arcs or operators chosen by the
 * NotationStyle arrangement. applyScope must run before layout, since it takes the first two group
 * children as base and script. layout lets the superclass lay out the group, then measures base
 * and script and positions them, plus any stroke or operators, around the group, finally shifting
 * the group by xOffset. draw replays those stored offsets and draws the decorations whose geometry
 * layout kept in fields.
 */
package us.evveno.android.layout;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

public class NotationBox extends MathStack {
	protected NotationStyle layout;
	
	protected Node base;
	protected Node script;
	
	private OperatorNode leftOperator;
	private OperatorNode rightOperator;
	/**
	 * Created during layout rather than in the constructor; draw uses its paint for the rules and
	 * arcs.
	 */
	private Line stroke;
	/**
	 * Box of the base as measured in layout, in the base's own coordinates.
	 */
	private RectF leftBounds;
	/**
	 * Box of the group after the superclass layout; its left edge is subtracted into xOffset so
	 * the group's content starts at the intended x.
	 */
	private RectF groupBox;

	public NotationBox(NotationStyle arrangement) {
		super(arrangement);
		
		this.layout = arrangement;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (base == null) {
			return;
		}

		// Pairs with the restore at the end, so cases that leave the canvas translated still hand
		// it back unchanged.
		canvas.save();
		// From here coordinates are relative to the base origin until a case undoes this
		// translation.
		canvas.translate(base.offsetX, base.offsetY);
		base.draw(canvas);

		switch (layout.arrangement) {
		case mediumStackedRightRight:
			// Vertical rule half a line height left of the base, from the base top down to the
			// script bottom; subtracting base.offsetY converts the script bottom into base
			// coordinates.
			float x = leftBounds.left - lineHeight / 2f;
			float y1 = script.offsetY - base.offsetY + script.getBox().bottom;
			canvas.drawLine(x, leftBounds.top, x, y1, stroke.paint);
			
			// Removes the base translation so stroke and script are drawn at their own offsets
			// within this box.
			canvas.translate(-base.offsetX, -base.offsetY);
			canvas.translate(stroke.offsetX, stroke.offsetY);
			stroke.draw(canvas);
			canvas.translate(-stroke.offsetX, -stroke.offsetY);
			canvas.translate(script.offsetX, script.offsetY);
			script.draw(canvas);
			canvas.translate(-script.offsetX, -script.offsetY);
			break;
		case stackedLeftLeft:
			// Mirror of the stacked right case: the rule sits half a line height right of the base
			// and runs down to this box's bottom, in base coordinates.
			x = leftBounds.right + lineHeight / 2f;
			y1 = box.bottom - base.offsetY;
			canvas.drawLine(x, leftBounds.top, x, y1, stroke.paint);
			
			canvas.translate(-base.offsetX, -base.offsetY);
			canvas.translate(stroke.offsetX, stroke.offsetY);
			stroke.draw(canvas);
			canvas.translate(-stroke.offsetX, -stroke.offsetY);
			canvas.translate(script.offsetX, script.offsetY);
			script.draw(canvas);
			canvas.translate(-script.offsetX, -script.offsetY);
			break;
		case rightTop:
			// Draws an L: a vertical rule left of the base, extended by group.gap above and below,
			// then a horizontal rule along its bottom to the base's right edge.
			x = leftBounds.left - lineHeight / 2f;
			y1 = leftBounds.bottom + group.gap;
			float y = leftBounds.top - group.gap;
			float x2 = leftBounds.right;
			canvas.drawLine(x, y, x, y1, stroke.paint);
			canvas.drawLine(x, y1, x2, y1, stroke.paint);
			break;
		case rightRight:
			// The operators and the script were placed in box coordinates, so the base translation
			// is removed first.
			canvas.translate(-base.offsetX, -base.offsetY);

			canvas.translate(leftOperator.offsetX, leftOperator.offsetY);
			leftOperator.draw(canvas);
			canvas.translate(-leftOperator.offsetX, -leftOperator.offsetY);

			canvas.translate(rightOperator.offsetX, rightOperator.offsetY);
			rightOperator.draw(canvas);
			canvas.translate(-rightOperator.offsetX, -rightOperator.offsetY);

			canvas.translate(script.offsetX, script.offsetY);
			script.draw(canvas);
			canvas.translate(-script.offsetX, -script.offsetY);
			break;
		case leftTop:
			canvas.translate(-base.offsetX, -base.offsetY);
			// Keeps the base's vertical shift but drops the horizontal one, so leftBounds top and
			// bottom line up with the base while x is measured from the group's left edge.
			canvas.translate(0, base.offsetY);
			x = group.offsetX + groupBox.left;
			x2 = x - lineHeight * 8f / 4f;
			y1 = leftBounds.top - group.gap;
			float x1 = x - lineHeight * 2f / 4f;
			y = leftBounds.bottom + group.gap;
			RectF dstRect = new RectF(x2, y1, x1, y);
			// Android angles run clockwise from three o'clock, so starting at 270 and sweeping 180
			// draws the right half of the oval, a closing bracket between 2 and 0.5 line heights
			// left of the group.
			canvas.drawArc(dstRect, 270, 180, false, stroke.paint);
			break;
		case leftRight2:
			canvas.translate(-base.offsetX, -base.offsetY);
			canvas.translate(0, base.offsetY);
			x = group.offsetX + groupBox.left;
			x2 = x - lineHeight * 8f / 4f;
			y1 = leftBounds.top;
			x1 = x - lineHeight * 2f / 4f;
			y = leftBounds.bottom;
			dstRect = new RectF(x2, y1, x1, y);
			canvas.drawArc(dstRect, 270, 180, false, stroke.paint);
			
			// The canvas already carries base.offsetY, so only the difference is added to reach
			// the script origin.
			canvas.translate(script.offsetX, script.offsetY - base.offsetY);
			script.draw(canvas);
			
			x2 = -lineHeight * 4f / 4f;
			x1 = lineHeight * 2f / 4f;
			dstRect = new RectF(x2, y1, x1, y);
			// Starting at 90 and sweeping 180 draws the left half of an oval from one line height
			// left of the script to half a line height right of it, an opening bracket in front of
			// the script.
			canvas.drawArc(dstRect, 90, 180, false, stroke.paint);
			break;
		default:
			break;
		}
		
		canvas.restore();
	}
	
	@Override
	public void applyScope(TextStyle scope) {
		// The first child becomes the base and the second the script; with fewer children the
		// missing ones stay null, and draw stops after the superclass when base is null.
		List<Node> children = group.getChildren();
		if (children.size() > 0) {
			base = children.remove(0);
		}
		if (children.size() > 0) {
			script = children.remove(0);
		}
		// Base and script get the same scope explicitly, after the superclass has styled the
		// group.
		super.applyScope(scope);
		
		if (base != null) {
			base.applyScope(scope);
		}
		if (script != null) {
			script.applyScope(scope);
		}
	}
	
	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		// For the two top arrangements the script joins the group: inserting the stroke and then
		// the script at index 0 gives the order script, stroke, former first child, which is why
		// those cases read child 2 for the baseline. Nulling script keeps it from being laid out
		// again below.
		if (layout.arrangement == NotationStyle.Arrangement.leftTop || layout.arrangement == NotationStyle.Arrangement.rightTop) {
            if (script != null) {
                LineStyle style = new LineStyle();
                stroke = new Line(style);
                stroke.applyScope(scope);

                group.children.add(0, stroke);
                group.children.add(0, script);
                script = null;
            }
        }
		
		// The group is laid out first because every case below measures against its box and child
		// offsets.
		super.layout(context, parent);

		groupBox = group.getBox();
        RectF box2;
        float xOffset = 0;
        float top;

		if (base != null) {
			base.layout(context, this);
			base.layoutColumns(base.getOffsets(), lineHeight, attrs.horizontalAlign);
		}
		if (script != null) {
			script.layout(context, this);
			script.layoutColumns(script.getOffsets(), lineHeight, attrs.horizontalAlign);
		}
		
		// Each case sets base and script offsets in this box's coordinates and picks xOffset, the
		// horizontal shift later given to the group; cases without code keep xOffset at zero.
		if (base != null) {
			leftBounds = base.getBox();
			switch (layout.arrangement) {
			case stackedLeftLineTop:
				break;
			case stackedLeftLeft:
				// Puts the base's left edge half a line height from the box's left edge.
				float x = lineHeight / 2f - leftBounds.left;
				// The base shares the baseline of the group's first child, converted to box
				// coordinates by adding group.offsetY.
				top = group.children.get(0).offsetY;
				top += group.offsetY;
				
				// Position the base of this box
				base.offsetX = x;
				base.offsetY = top;

				LineStyle style = new LineStyle();
				stroke = new Line(style);
				stroke.applyScope(scope);
				stroke.alignAtDecimal(layout.columnAlign, base.getColumnCount(), 0);
				stroke.layout(context, this);
				
				// Position the script of this box
				script.layoutColumns(script.getOffsets(), lineHeight, attrs.horizontalAlign);
				box2 = script.getBox();
				script.offsetX = x;
				// With a second group row the script shares its baseline; otherwise it sits one
				// group gap below the base bottom.
				if (group.children.size() > 1) {
					script.offsetY = group.children.get(1).offsetY + group.offsetY;
				} else {
					script.offsetY = top + leftBounds.bottom + group.gap - box2.top;
				}				

				// The stroke spans from the base's left edge to one line height past its right
				// edge, a gap below the base.
				RectF box3 = stroke.getBox();
				box3.left = leftBounds.left;
				box3.right = leftBounds.right + lineHeight;
				stroke.offsetX = x - lineHeight / 2f;
				stroke.offsetY = top + leftBounds.bottom + group.gap;
				
				float w1 = leftBounds.width();
				// The side with fewer columns is shifted right. For example, a three-column base
				// over a one-column script gives w2 = 2, moving the script by 2 × (first column
				// offset + lineHeight); a negative w2 instead moves the base and widens w1 and the
				// stroke.
				float w2 = base.getColumnCount() - script.getColumnCount();
				if (w2 > 0) {
					script.offsetX += w2 * (base.getOffsets().get(0) + lineHeight);
				} else if (w2 < 0) {
					base.offsetX += -w2 * (base.getOffsets().get(0) + lineHeight);
					w1 += -w2 * (base.getOffsets().get(0) + lineHeight);
					box3.right += -w2 * (base.getOffsets().get(0) + lineHeight);
				}

				// The group starts 1.5 line heights after the base block; subtracting
				// groupBox.left lands its left edge exactly there.
				xOffset = 0 + w1 + 3 * lineHeight / 2f - groupBox.left;
				box.right += w1 + 3 * lineHeight / 2f;
				box.bottom = Math.max(box.bottom, script.offsetY + box2.bottom);
				break;
			case rightRight:
				// Places group, ":", base, "=" and script in one row on the group's first
				// baseline, a quarter line height apart.
				float shift = groupBox.left;
				
				xOffset = 0 - shift;
				x = groupBox.width() + lineHeight / 4f;
				top = group.children.get(0).offsetY + group.offsetY;
				
				leftOperator = new OperatorNode(new OperatorStyle(), ":", OperatorNode.Fixity.Infix);
				leftOperator.applyScope(scope);
				leftOperator.layout(context, this);

				box2 = leftOperator.getBox();
				leftOperator.offsetX = x;
				leftOperator.offsetY = top;
				
				// xOffset shifts only the base; it is subtracted again below, so later items are
				// unaffected.
				x += box2.width() + xOffset + lineHeight / 4f;
				base.offsetX = x;
				base.offsetY = top;
				
				rightOperator = new OperatorNode(new OperatorStyle(), "=", OperatorNode.Fixity.Infix);
				rightOperator.applyScope(scope);
				rightOperator.layout(context, this);
				
				box3 = rightOperator.getBox();
				x += leftBounds.width() - xOffset + lineHeight / 4f;
				rightOperator.offsetX = x;
				rightOperator.offsetY = top;
				
				x += box3.width() + lineHeight / 4f;
				script.layoutColumns(script.getOffsets(), lineHeight, attrs.horizontalAlign);
				box3 = script.getBox();
				script.offsetX = x;
				script.offsetY = top;

				box.right = script.offsetX + box3.width();
				break;
			case rightTop:
				// Child 2 is the first original group child, since script and stroke were inserted
				// ahead of it.
				top = group.children.get(2).offsetY + group.offsetY;
				box3 = stroke.getBox();
				// The stroke runs under both the group and the base to its right.
				box3.left = groupBox.left;
				box3.right = groupBox.right + leftBounds.width() + lineHeight;				
				
				xOffset = 0 - groupBox.left;
				// The base starts one line height after the group's right edge, in shifted group
				// coordinates via xOffset.
				base.offsetX = groupBox.right + lineHeight - leftBounds.left + xOffset;
				base.offsetY = top;
				box.right += leftBounds.width() + lineHeight;
				break;
			case leftTop:
				top = group.children.get(2).offsetY + group.offsetY;
				box3 = stroke.getBox();
				// The stroke starts 1.25 line heights further left, under the arc drawn before the
				// group.
				box3.left -= lineHeight * 5f / 4f;
				
				box3.right = groupBox.right;
				
				// Aligns the base's left edge with x = 0; the group then starts 1.5 line heights
				// after the base.
				base.offsetX = -leftBounds.left;
				base.offsetY = top;
				box.right += leftBounds.width() + lineHeight * 3f / 2f;
				xOffset = 0 + leftBounds.width() + lineHeight * 3f / 2f - groupBox.left;
				break;
			case leftRight2:
				// Never positioned; draw uses only its paint for the two arcs.
				stroke = new Line(new LineStyle());
				stroke.applyScope(scope);
				stroke.layout(context, this);
				
				xOffset = 0 + leftBounds.width() + lineHeight * 3f / 2f - groupBox.left;
				box.right += leftBounds.width() + lineHeight * 3f / 2f;
				
				top = group.children.get(0).offsetY;
				top += group.offsetY;
				
				base.offsetX = -leftBounds.left;
				base.offsetY = top;
				
				script.layoutColumns(script.getOffsets(), lineHeight, attrs.horizontalAlign);
				box2 = script.getBox();
				// groupBox.left cancels the one inside xOffset, so the script starts at group child
				// 0's width plus the base width plus three line heights.
				script.offsetX = group.children.get(0).getBox().width() + xOffset
						+ lineHeight * 3f / 2f + groupBox.left;
				script.offsetY = top;
				box.right = script.offsetX + box2.width();
				break;
			case leftRight:
				break;
			case mediumStackedRightRight:
				// The base goes one line height right of the group on its first baseline, with the
				// script under it and a rule between them.
				shift = groupBox.left;
				x = 0 - shift;
				x += groupBox.width() + lineHeight;
				top = group.children.get(0).offsetY;
				top += group.offsetY;

				xOffset = 0 - shift;

				// Position the base of this box
				base.offsetX = x;
				base.offsetY = top;

				style = new LineStyle();
				stroke = new Line(style);
				stroke.applyScope(scope);
				stroke.alignAtDecimal(layout.columnAlign, base.getColumnCount(), 0);
				stroke.layout(context, this);

				// Position the script of this box
				script.layoutColumns(script.getOffsets(), lineHeight, attrs.horizontalAlign);
				box2 = script.getBox();
				script.offsetX = x;
				if (group.children.size() > 1) {
					script.offsetY = group.children.get(1).offsetY + group.offsetY;
				} else {
					script.offsetY = top + leftBounds.bottom + group.gap - box2.top;
				}				
				
				box3 = stroke.getBox();
				box3.left = leftBounds.left;
				// The rule spans the wider of base and script plus one line height.
				float w3 = Math.max(leftBounds.right, box2.right) + lineHeight;
				box3.right = w3;
				stroke.offsetX = x - lineHeight / 2f;
				stroke.offsetY = top + leftBounds.bottom + group.gap;
				
				w1 = leftBounds.width();
				// The box grows by the larger of the base width and the script width less
				// leftBounds.left, plus 1.5 line heights.
				w2 = Math.max(w1, box2.width() - leftBounds.left) + 3 * lineHeight / 2f;
				box.right += w2;
				box.bottom = Math.max(box.bottom, script.offsetY + box2.bottom);
				break;
			case shortStackedRightRight:
                xOffset = 0;
				break;
			default:
                xOffset = 0;
			}
		} else {
            xOffset = 0;
        }

		// The group is shifted only now, after every case has measured against its unshifted box.
		group.offsetX = xOffset;
		// Moves the box so its left edge is at x = 0, keeping width and vertical extent.
		box.offset(-box.left, 0);
	}
}
