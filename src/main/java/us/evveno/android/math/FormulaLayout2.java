/*
 * Lays out a vertical stack of formula items, each bound to an ExprItem, and draws them with at
 * most one trailing icon each. layout() passes one growing RectF through layoutItem() for every
 * item in order, so each item starts at the bottom of those before it and the union becomes this
 * node's box. The icon flags set there drive both draw() and indexAt(), and all three read the
 * padding that setBackgroundDrawable() must set first.
 */
package us.evveno.android.math;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.LayoutNode;
import us.evveno.android.layout.PhantomBox;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.RowStyle;
import us.evveno.android.layout.TextAttributes;
import us.evveno.android.layout.TextNode;

public class FormulaLayout2 extends LayoutNode {
	public List<FormulaLayout> items;
	
	private int selectedIndex;
	private Drawable cursor;
	private Drawable background;
	private Drawable prefixIcon;
	private int prefixIconWidth;
	private Drawable suffixIcon;
	private int suffixIconWidth;
	private Drawable placeholder;
	private Drawable highlight;
	private Drawable border;
	private Rect padding;
	
	private Attributes.Alignment alignment;
	
	private HistoryExprList callback;
	
	public FormulaLayout2(HistoryExprList callback) {
		super(new Attributes());
		this.items = new ArrayList<FormulaLayout>();
		this.selectedIndex = -1;
		this.callback = callback;
		// Starts from the callback's offset; setOffsetY() writes every change back, keeping both
		// equal.
		this.offsetY = callback.getShiftY();
	}
	
	@Override
	public void layout(LayoutContext context, LayoutNode parent) {
		RectF rect = new RectF();
		
		for(int i=0;i<items.size();++i) {
			FormulaLayout item = items.get(i);
			ExprItem ei = item.caretListener;
			// Built once per ExprItem and stored on it, so later layouts reuse it.
			if (ei.getHints() == null) {
				RowBox hints = createBox(context);
				ei.setHints(hints);
			}
			layoutItem(context, rect, item);
			if (selectedIndex == i) item.setEditable(true);
		}
		
		this.box = rect;
	}
	
	@Override
	public void setOffsetY(float offsetY) {
		super.setOffsetY(offsetY);
		if (callback != null) callback.setShiftY(offsetY);
	}

	/**
	 * Wraps a "0" text node in a PhantomBox inside a one-child row, scoped and laid out against
	 * this node, to serve as an ExprItem's hints box.
	 */
	protected RowBox createBox(LayoutContext context) {
		TextNode node = new TextNode(new TextAttributes());
		node.setText("0");
		PhantomBox phantom = new PhantomBox(new Attributes());
		phantom.setEnclosed(node);
		RowBox box = new RowBox(new RowStyle());
		box.setSingleChild(phantom);
		box.applyScope(scope);
		box.layout(context, this);
		return box;
	}
	
	protected FormulaLayout layoutItem(LayoutContext context, 
			RectF rect, FormulaLayout item) {
		ExprItem ei = item.caretListener;
		
		// True when the ExprItem's annotations are a different object from the boxes the item
		// shows; only then is the selection cleared and reapplied after layout.
		boolean selectionViewChanged= item.getBoxes() != ei.getAnnotations();
		
		// Context flags minus the horizontal padding give the available width: 480 with 16 on each
		// side gives 448, used as the line width and for alignment.
		int width = context.getFlags() - padding.left - padding.right;
		item.lineWidth = width;

	    item.setBackgroundDrawable(background);
	    item.setSelectorDrawable(highlight, false);
	    item.setGroupStartDrawable(border);
	    item.setActiveDrawable(getCursor());

	    // update auxiliary boxes
	    item.layoutGroup(ei.getHints(), context);
	    item.setBoxes(ei.getAnnotations());

		item.layout(context, this);
		
	    // apply horizontal scroll and alignment
		RectF narrow = item.getBox();
		float scrollX = ei.getShiftX();
		if (alignment!=null) 
			switch (alignment) {
			case Center:
				// Integer division: width 448, scroll 0 and a 100-wide formula give 224 + 0 - 50 =
				// 174, centring it; an odd width drops the half pixel.
				item.setOffsetX(width / 2 + scrollX - narrow.width() / 2);
				break;
			case Left:
				item.setOffsetX(scrollX);
				break;
			case Right:
				// 448 + 0 - 100 = 348 puts the formula's right edge at the available width.
				item.setOffsetX(width + scrollX - narrow.width());
				break;
			default:
			}
		else {item.setOffsetX(scrollX);}
		ei.setShiftX(scrollX);
		
		// align baseline
		item.setOffsetY(rect.bottom - narrow.top);
		item.renderer = ei.getError();
			
		item.setParent(this);
		
			if (selectionViewChanged) {
				// update selection in case we changed the view
				item.setSelectedBox(null,-1,-1);
				item.setSelectionRange(ei.getSelection(), ei.getCursor());
			}
		

		// Enabled marks an ExprItem still awaiting evaluation; meanwhile the box is stretched to
		// at least the size stored at an earlier layout so it does not shrink, and otherwise the
		// current size is stored.
		if (ei.getEnabled()) {
			float offset = ei.getOffset();
			if (offset > narrow.height()) {
				narrow.bottom += offset - narrow.height();
			}
			float scale = ei.getScale();
			if (scale > narrow.width()) {
				narrow.right += scale - narrow.width();
			}
		} else {
			ei.setOffset(narrow.height());
			ei.setScale(narrow.width());
		}

		RectF all = new RectF(narrow);
		all.offset(item.getOffsetX(), item.getOffsetY());

		// Picks at most one icon slot and widens the union by it: prefixIcon for an item with an
		// error, else suffixIcon (enabled flag) for a replacement with an empty label, else
		// placeholder (focused flag) for an item that is not visible.
		item.enabled = false;
		item.focused = false;
		if (prefixIcon != null && item.renderer != null) {
			all.right += prefixIconWidth;
		} else if (suffixIcon != null && ei.hasReplacement() && 
				TextUtils.isEmpty(ei.getLabel())) {
			item.enabled = true;
			all.right += suffixIconWidth;
		} else if (placeholder != null
				&& !item.visible) {
			item.focused = true;
			all.right += suffixIconWidth;
		}
			
		rect.union(all);
		
		return item;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// optimize rendering by skipping formulas above/below viewport
		Rect clip = canvas.getClipBounds();
		float top = clip.top;
		float bottom = clip.bottom;
		canvas.save();
		List<FormulaLayout> list = items;
		for(int i=0;i<list.size();++i) {
			FormulaLayout item = list.get(i);
			if (item == null) continue;
			RectF bounds = item.getBox();
			float y = item.getOffsetY();
			
			// Skips items wholly outside the clip vertically: with a clip from 0 to 800, a box
			// spanning 820 to 860 after its offset is not drawn.
			if (bounds.bottom + y<top
					|| bounds.top + y > bottom) continue;
			
			canvas.translate(item.getOffsetX(), item.getOffsetY());
			item.draw(canvas);
			// Icons sit right of the content width plus right padding and down by the top padding;
			// the suffix and placeholder icons only appear on the editable item.
			if (prefixIcon != null && item.renderer != null) {
				float x = item.getContentWidth()+padding.right;
				float dy = padding.top;
				canvas.translate(x, dy);
				prefixIcon.draw(canvas);
				canvas.translate(-x, -dy);
			} else if (item.enabled && item.editable) {
				float x = item.getContentWidth()+padding.right;
				float dy = padding.top;
				canvas.translate(x, dy);
				suffixIcon.draw(canvas);
				canvas.translate(-x, -dy);
			} else if (item.focused && item.editable) {
				float x = item.getContentWidth()+padding.right;
				float dy = padding.top;
				canvas.translate(x, dy);
				placeholder.draw(canvas);
				canvas.translate(-x, -dy);
			}
			canvas.translate(-item.getOffsetX(), -item.getOffsetY());
		}
		canvas.restore();
	}

	/**
	 * Moves the editable flag from the old selection to the new one; an out-of-range index leaves
	 * no item editable.
	 */
	public void setSelectedIndex(int selectedIndex) {
		if (this.selectedIndex != selectedIndex) {
			FormulaLayout last = getSelectedItem();
			if (last!=null) last.setEditable(false); 
			this.selectedIndex = selectedIndex;
			FormulaLayout current = getSelectedItem();
			if (current!=null) current.setEditable(true);
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setCursor(Drawable cursor) {
		this.cursor = cursor;
	}

	public Drawable getCursor() {
		return cursor;
	}

	public void setBackgroundDrawable(Drawable backgroundDrawable) {
		Rect rect = new Rect();
		if (backgroundDrawable != null) {
			backgroundDrawable.getPadding(rect);
		}
		this.padding = rect;
		this.background = backgroundDrawable;
	}

	public void setPrefixIcon(Drawable prefixIcon) {
		if (prefixIcon != null) {
			this.prefixIconWidth = prefixIcon.getIntrinsicWidth();
			prefixIcon.setBounds(0, 0, prefixIconWidth, prefixIcon
					.getIntrinsicHeight());
		}
		this.prefixIcon = prefixIcon;
	}

	public void setSuffixIcon(Drawable suffixIcon) {
		if (suffixIcon != null) {
			this.suffixIconWidth = suffixIcon.getIntrinsicWidth();
			suffixIcon.setBounds(0, 0, suffixIconWidth, suffixIcon
					.getIntrinsicHeight());
		}
		this.suffixIcon = suffixIcon;
	}

	public void setHighlight(Drawable highlight) {
		this.highlight = highlight;
	}

	public void setBorder(Drawable border) {
		this.border = border;
	}
	
	public Rect getPadding() {
	    return padding;
	}

	public FormulaLayout itemAt(int index) {
		if (index<0 || index>=items.size()) return null;
		return items.get(index);
	}

	public FormulaLayout getSelectedItem() {
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			return items.get(selectedIndex);
		} else {
			return null;
		}
	}

	public float getHeight() {
		return box.height();
	}

	public float getWidth() {
		return box.width();
	}
	
	public float getLeadingOffset() {
		return items.size()==0 ? 0 : items.get(0).getContentHeight();
	}
	
	public float getTrailingOffset() {
		return items.size()==0 ? 0 : items.get(items.size()-1).getOffsetY();
	}
	
	@Override
	public void collect(List<LayoutNode> list) {
		// do nothing for multiline view 
	}
	
	/**
	 * Hit-tests in absolute coordinates, widening each box by its icon slot, and returns the first
	 * hit or -1: for an item at x 10 with box right 100, an error, prefix width 24 and padding 8,
	 * any x below 142 hits.
	 */
	public int indexAt(float x, float y) {
	    for(int i=0;i<items.size(); ++i) {
	      FormulaLayout item=items.get(i);
	      float ox = item.getAbsoluteX();
	      float oy = item.getAbsoluteY();
	      RectF box = item.getBox();
	      float dx = x - ox;
	      float dy = y - oy;
	      float sx = item.renderer != null ? (prefixIconWidth) + padding.right : 
	        (((item.enabled || item.focused)) ? suffixIconWidth + padding.right : 0);
	      if (dx>=box.left && dx<box.right + sx && dy>=box.top && dy<box.bottom) {
	        return i;
	      }
	    }
		return -1;
	}

	
	@Override
	public Attributes getAtom() {
		return null;
	}

	public List<FormulaLayout> getItems() {
	  return items;
	}
}
