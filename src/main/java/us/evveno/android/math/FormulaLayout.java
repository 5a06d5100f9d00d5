/*
 * Breaks a tree of layout nodes into lines that fit lineWidth, stacks those lines vertically, and
 * draws them with editing decorations. layoutGroup walks the group's children depth first and
 * fills lines, splitting them by operator break styles, empty spaces, good-break marks and the
 * space left. layout then places the lines and computes the overall box. setSelectionRange keeps
 * the selection indexes, the box under the caret and the enclosing selected box, and reports
 * normalized caret indexes to caretListener. draw uses that state to choose drawable states and
 * records cursor and handle coordinates, which the getters return until the next draw. namedBoxes
 * is filled by layoutGroup and read by hit testing, selection and drawing, so layoutGroup must run
 * before layout, and layout before draw.
 */
package us.evveno.android.math;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import us.evveno.android.layout.Attributes;
import us.evveno.android.layout.Fenced;
import us.evveno.android.layout.Fraction;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.LayoutNode;
import us.evveno.android.layout.MathSpace;
import us.evveno.android.layout.MathSub;
import us.evveno.android.layout.MathSubSup;
import us.evveno.android.layout.OperatorNode;
import us.evveno.android.layout.OperatorStyle;
import us.evveno.android.layout.OverscriptBox;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.SpaceAttrs;
import us.evveno.android.layout.SuperscriptBox;
import us.evveno.android.layout.TextNode;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.UnderOver;
import us.evveno.android.layout.UnderscriptBox;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.layout.decor.EditInfo;
import us.evveno.android.util.LogMessage;

public class FormulaLayout extends LayoutNode {
    /**
     * State sets passed to Drawable.setState; draw uses the focused set for the current item, the
     * active set for other items and the plain set for a non-editable background.
     */
    public static final int[] STATE_ENABLED_WINDOW_FOCUSED =
            new int[]{android.R.attr.state_enabled, android.R.attr.state_window_focused};
    public static final int[] STATE_ENABLED_FOCUSED_WINDOW_FOCUSED =
            new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_window_focused};
    public static final int[] STATE_ENABLED_ACTIVE_WINDOW_FOCUSED =
            new int[]{android.R.attr.state_enabled, android.R.attr.state_active, android.R.attr.state_window_focused};
    public static final int[] STATE_ENABLED_CHECKED_WINDOW_FOCUSED =
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_window_focused};
    /**
     * When true, draw outlines each line's box in yellow and the whole layout box in magenta.
     */
    protected static boolean debugBounds = false;
    /**
     * Set only through setSelectorDrawable; in vertical mode each line is registered under a key,
     * gets its own selector frame, and the good-break reflow in layoutGroup is skipped.
     */
    private boolean vertical = false;
    public int lineWidth;
    /**
     * Space left on the current line; each new line resets it to lineWidth, and each appended box
     * lowers it by its rounded right edge.
     */
    private int remainingWidth;

    /**
     * Carries a no-break rule from one box to the next box, for example from a NoBreak operator or
     * an opening fence.
     */
    private boolean pendingNoBreak;
    /**
     * Forces a break before the next box; it is set by a NewLine operator placed after its operand
     * and cleared by startNewLine.
     */
    private boolean pendingNewLine;
    /**
     * Index in the current line's boxes where a split is preferred; 0 means no mark, and
     * startNewLine resets it.
     */
    private int goodBreakIndex;

    protected LogMessage renderer;
    public boolean enabled;
    public boolean focused;

    /**
     * Node that holds the caret; it is chosen in setSelectionRange or selectByKey and is the basis
     * for caret placement and findEnclosingBox.
     */
    protected LayoutNode cursorBox;
    /**
     * Innermost framed box whose edit range holds the caret index, as computed by
     * updateSelectedBox.
     */
    protected LayoutNode selectedBox;
    /**
     * Enclosing box chosen when the selection end carries flag 0x20000000; draw tints it with
     * drawColor while the lines are painted.
     */
    protected LayoutNode pendingBox;
    protected LayoutNode highlightedBox;

    /**
     * Raw selection indexes, which may carry flag bits above the low 12; -1 means no selection.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Outputs of draw: caret and handle visibility and positions, relative to this layout.
     */
    private boolean cursorVisible;
    private float cursorX;
    private float cursorY;
    private boolean leftHandleVisible;
    private boolean rightHandleVisible;
    private float leftHandleX;
    private float leftHandleY;
    private float rightHandleX;
    private float rightHandleY;

    protected boolean editable;
    public boolean selectionMode;
    public ExprItem caretListener;
    public boolean visible;

    /**
     * Lines in top-to-bottom order; layoutGroup rebuilds them and layout assigns their offsets.
     */
    public List<FormulaLine> lines = new ArrayList<FormulaLine>();
    protected int activeLine;

    private Drawable backgroundDrawable;
    private Drawable groupStartDrawable;
    private Drawable selectorDrawable;
    private Drawable activeDrawable;

    /**
     * Paddings read from the drawables when they are set; each setter stores an all-zero Rect when
     * its drawable is null.
     */
    private Rect backgroundPadding;
    private Rect selectorPadding;
    private Rect groupStartPadding;

    /**
     * Flat node list supplied through setBoxes; setSelectionRange searches it for the node that
     * holds a collapsed caret.
     */
    private List<LayoutNode> boxes;

    /**
     * Named nodes keyed by text; layoutGroup copies them from the group, and in vertical mode line
     * keys are added as well.
     */
    protected Map<String, LayoutNode> namedBoxes = new HashMap<String, LayoutNode>();

    /**
     * Tint derived from the scope in applyScope and put on composing and pending boxes during
     * draw.
     */
    private Color2 drawColor;

    public FormulaLayout() {
        super(new Attributes());
    }

    /**
     * Returns the non-framed named box other than node whose boundary contains the point, after
     * the point is moved into that box's own coordinates. When several match, a candidate replaces
     * the current one if it starts later or ends earlier, so narrower index ranges win: a current
     * hit at [2,10] gives way to one at [4,8]. Returns null when the map is empty or nothing
     * matches.
     */
    public LayoutNode findBoxAt(float x, float y, LayoutNode node) {
        LayoutNode ret = null;
        if (namedBoxes != null && namedBoxes.size() > 0) {
            for (LayoutNode b : namedBoxes.values()) {
                float dx = b.getAbsoluteX();
                float dy = b.getAbsoluteY();
                RectF bbox = b.getBoundary();
                if (b != node && !b.isFramed() && bbox.contains(x - dx, y - dy)) {
                    if (ret == null ||
                            ret.getStartIndex() < b.getStartIndex() || ret.getEndIndex() > b.getEndIndex()) {
                        ret = b;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Uses the first line, in order, whose top lies at or above the box's vertical position; the
     * box is looked up in that line's selectables and the entry before it is returned. If the box
     * is first there or absent, the loop stops, so no later line is checked and the result is
     * null.
     */
    public LayoutNode findPreviousBox(LayoutNode box) {
        float dy = box.getAbsoluteY();
        for (FormulaLine line : lines) {
            RectF r = line.getBox();
            float dy2 = line.getAbsoluteY();
            if (dy - dy2 >= r.top) {
                int ind = line.selectables.indexOf(box);
                if (ind > 0) {
                    return line.selectables.get(ind - 1);
                } else {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * In vertical mode lines are keyed "line0", "line1" and so on and put into namedBoxes, so
     * selectByKey can move the caret onto a whole line.
     */
    public FormulaLine startNewLine() {
        FormulaLine line;
        if (vertical) {
            String key = "line" + lines.size();
            line = new FormulaLine(key);
            namedBoxes.put(key, line);
        } else {
            line = new FormulaLine(null);
        }
        lines.add(line);
        // A new line satisfies any pending forced break, and break marks from the old line no
        // longer apply.
        pendingNewLine = false;
        goodBreakIndex = 0;
        return line;
    }

    /**
     * Returns the last line unless the group is a Fenced that does not fit the space left while
     * less than 80% of lineWidth remains; in that case it starts a new line. Example: lineWidth
     * 100, 70 left and a fence 90 wide gives a new line; with 85 left the fence stays on the
     * current line.
     */
    protected FormulaLine startLineForGroup(RowBox group) {
        FormulaLine line = lastLine();
        if (group.getBox().right <= remainingWidth) {
        } else if (!(group instanceof Fenced)) {
        } else if (group.getBox().right <= lineWidth &&
                remainingWidth < lineWidth * 0.8) {
            line = startNewLine();
            remainingWidth = lineWidth;
        } else if (remainingWidth < lineWidth * 0.8) {
            line = startNewLine();
            remainingWidth = lineWidth;
        }
        return line;
    }

    /**
     * Moves the layout box's top to y and adds y to every line's vertical offset.
     */
    public void offsetLines(float y) {
        box.offsetTo(box.left, y);
        for (int i = 0; i < lines.size(); i++) {
            FormulaLine line = lines.get(i);
            line.setOffsetY(line.getOffsetY() + y);
        }
    }

    /**
     * Considers only framed named boxes. A box covers index when index lies strictly inside its
     * edit range, or equals its start and the box is wrapped, or equals its end and the box is
     * multiline. Among several, the one with the larger start wins: for ranges [0,10] and [3,8]
     * with index 5 the result is [3,8]. Stores null when none covers it.
     */
    public void updateSelectedBox(int index) {
        LayoutNode selectedBox = null;
        for (LayoutNode box : namedBoxes.values()) {
            if (box.isFramed()) {
                EditInfo ei = box.getBounds();
                int start = ei.start;
                int end = ei.end;
                if ((start < index || (start == index && ei.wrapped)) &&
                        (index < end || (end == index && ei.multiline))) {
                    if (selectedBox != null) {
                        if (start > selectedBox.getStartIndex()) {
                            selectedBox = box;
                        }
                    } else {
                        selectedBox = box;
                    }
                }
            }
        }
        this.selectedBox = selectedBox;
    }

    public void setSelectionRange(int start, int end) {
        // The low 12 bits carry the index; bit 0x20000000 asks for an enclosing box
        int sstart = start & 0xFFF;
        int send = end & 0xFFF;
        // Only a change in the masked indexes has any effect; a repeat call that differs only in
        // flag bits does nothing.
        if ((selectionStart & 0xFFF) != sstart ||
                (selectionEnd & 0xFFF) != send) {
            // With no end or no named boxes, the caret and selected box are cleared but the stored
            // indexes are not updated.
            if (end != -1 && namedBoxes != null && namedBoxes.size() != 0) {

                selectionStart = start;
                selectionEnd = end;

                if (boxes != null) {
                    // For a collapsed caret the current cursor box is kept while it is padded and
                    // still spans the index; otherwise the first non-framed node in boxes whose
                    // range includes the index is taken.
                    if (sstart == send) {
                        if (cursorBox == null ||
                                !cursorBox.isPadded() ||
                                send < cursorBox.getStartIndex() || send > cursorBox.getEndIndex()) {
                            cursorBox = null;
                            for (LayoutNode b : boxes) {
                                if (!b.isFramed()) {
                                    int s2 = b.getStartIndex();
                                    int e2 = b.getEndIndex();
                                    if (s2 <= send && send <= e2) {
                                        cursorBox = b;
                                        break;
                                    }
                                }
                            }
                        }
                        updateSelectedBox(send);
                    } else {
                        // A non-empty range has no caret box, so the snapping step below is
                        // skipped.
                        cursorBox = null;
                    }
                }
            } else {
                cursorBox = null;
                selectedBox = null;
            }

            // Snaps a collapsed caret: the index is turned into an x position and back with
            // hitTest, so an index the box cannot show is replaced by the nearest valid one.
            if (caretListener != null && cursorBox != null && sstart == send) {
                float x = cursorBox.xForIndex(selectionEnd);
                // Float.MIN_VALUE from xForIndex means the box has no position for the index, so
                // the caret and pending boxes are dropped.
                if (x == Float.MIN_VALUE) {
                    cursorBox = null;
                    pendingBox = null;
                } else {
                    // The enclosing-box flag is kept only if an enclosing box exists and it
                    // matches any box already pending; otherwise the flag is cleared from end so
                    // the comparison below does not count it.
                    if ((end & 0x20000000) != 0) {
                        LayoutNode b = findEnclosingBox();
                        if (b != null && (pendingBox == null || pendingBox == b)) {
                            pendingBox = b;
                        } else {
                            end ^= 0x20000000;
                            pendingBox = null;
                        }
                    } else {
                        pendingBox = null;
                    }
                    int index = cursorBox.hitTest(x);
                    // The flag is carried onto the snapped index so it compares equal to end when
                    // only the position stayed the same. Example: end 5 with the flag and hitTest
                    // returning 5 gives no callback; hitTest returning 4 stores 4 with the flag
                    // and reports it.
                    index = (index | (end & 0x20000000));
                    if (index != end) {
                        selectionStart = index;
                        selectionEnd = index;
                        caretListener.setSelection(index);
                        caretListener.setCursor(index);
                    }
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // In editable selection mode the lines themselves are not painted; when a background is
        // set, draw stops right after painting it.
        boolean sel = editable && selectionMode;

        Drawable d = backgroundDrawable;
        if (d != null) {
            if (editable) {
                d.setState(STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
            } else {
                d.setState(STATE_ENABLED_WINDOW_FOCUSED);
            }
            d.setBounds((int) box.left, (int) box.top, (int) box.right, (int) box.bottom);
            d.draw(canvas);

            if (sel) {
                canvas.restore();
                return;
            }
        }
        // Reset on each draw, so the getters report only what this pass finds.
        cursorVisible = false;
        leftHandleVisible = false;
        rightHandleVisible = false;

        List<LayoutNode> composing = new ArrayList<LayoutNode>();
        // Decoration pass in horizontal mode. The canvas is moved into each named box's position
        // relative to this layout and moved back at the end of each iteration.
        if (editable && !vertical && selectorDrawable != null && namedBoxes != null) {
            for (LayoutNode b : namedBoxes.values()) {
                float dx = b.getAbsoluteX() - getAbsoluteX();
                float dy = b.getAbsoluteY() - getAbsoluteY();
                RectF r = b.getBox();

                canvas.translate(dx, dy);
                EditInfo ei = b.getBounds();

                // Annotated groups use the group drawable, drawn focused when they share
                // highlightedBox's annotation.
                if (b.isAnnotated()) {
                    if (highlightedBox != null && b.getAnnotation() == highlightedBox.getAnnotation()) {
                        groupStartDrawable.setState(STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                    } else {
                        groupStartDrawable.setState(STATE_ENABLED_ACTIVE_WINDOW_FOCUSED);
                    }
                    // Half the padding is used on each side; the int division drops odd halves,
                    // and +0.5f rounds to the nearest pixel. Example: left 10.3 and padding 9
                    // gives 10.3 - 4 + 0.5 = 6.8, which becomes 6.
                    int left = (int) (r.left - groupStartPadding.left / 2 + 0.5f);
                    int right = (int) (r.right + groupStartPadding.right / 2 + 0.5f);
                    int top = (int) (r.top + 0.5f);
                    int bottom = (int) (r.bottom + 0.5f);

                    // A bold scope also extends the frame by half the vertical padding.
                    if (b.getScope().bold) {
                        top -= groupStartPadding.top / 2;
                        bottom += groupStartPadding.bottom / 2;
                    }
                    // A drawable with a minimum height is drawn as a strip of that height at the
                    // bottom, raised by the bottom padding; a height below that padding is
                    // increased by it.
                    int h = groupStartDrawable.getMinimumHeight();
                    if (h > 0) {
                        if (h < groupStartPadding.bottom) h += groupStartPadding.bottom;
                        int off = bottom - groupStartPadding.bottom;
                        canvas.translate(0, off);
                        groupStartDrawable.setBounds(left, 0, right, h);
                        groupStartDrawable.draw(canvas);
                        canvas.translate(0, -off);
                    } else {
                        groupStartDrawable.setBounds(left, top, right, bottom);
                        groupStartDrawable.draw(canvas);
                    }
                } else if (b.isPadded()) {
                    // A padded box is focused when it is the caret box or shares the caret box's
                    // EditInfo.
                    if (b == cursorBox) {
                        selectorDrawable.setState(STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                    } else if (cursorBox != null && cursorBox.getBounds() != null && ei == cursorBox.getBounds()) {
                        selectorDrawable.setState(STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                    } else {
                        selectorDrawable.setState(STATE_ENABLED_ACTIVE_WINDOW_FOCUSED);
                    }
                    int left = (int) (r.left - selectorPadding.left / 2 + 0.5f);
                    int right = (int) (r.right + selectorPadding.right / 2 + 0.5f);
                    int top = (int) (r.top + 0.5f);
                    int bottom = (int) (r.bottom + 0.5f);

                    if (b.getScope().bold) {
                        top -= selectorPadding.top / 2;
                        bottom += selectorPadding.bottom / 2;
                    }
                    selectorDrawable.setBounds(left, top, right, bottom);
                    selectorDrawable.draw(canvas);
                } else if (b.isFramed()) {
                    // Only the selected Fenced has its fences set to Active, and only for this
                    // pass; the pass after the lines puts Active fences back to Normal.
                    if (b == selectedBox && b instanceof Fenced && ei != null) {
                        Fenced fenced = (Fenced) b;
                        OperatorNode op1 = fenced.getOpenFence();
                        OperatorNode op2 = fenced.getCloseFence();
                        if (op1.getState() == NodeState.Normal) {
                            op1.setState(NodeState.Active);
                        }
                        if (op2.getState() == NodeState.Normal) {
                            op2.setState(NodeState.Active);
                        }
                        if (ei.enabled) {
                            // The left handle sits at the opening fence's left edge and the right
                            // handle at the closing fence's right edge. Each is lowered by half
                            // the selector's bottom padding, and ei.enabled and ei.visible decide
                            // whether each is shown.
                            leftHandleVisible = true;
                            leftHandleX = op1.getAbsoluteX() - getAbsoluteX();
                            leftHandleY = op1.getAbsoluteY() - getAbsoluteY() + selectorPadding.bottom / 2;
                        }
                        if (ei.visible) {
                            rightHandleVisible = true;
                            rightHandleX = op2.getAbsoluteX() - getAbsoluteX() + op2.getBox().right;
                            rightHandleY = op2.getAbsoluteY() - getAbsoluteY() + selectorPadding.bottom / 2;
                        }
                    }
                } else if (b.isSplittable()) {
                    // A splittable box is drawn highlighted only when it holds a non-empty
                    // selection as the caret box.
                    if (b == cursorBox && selectionStart != selectionEnd) {
                        r = b.getRect();
                        int left = (int) (r.left - groupStartPadding.left / 2 + 0.5f);
                        int right = (int) (r.right + groupStartPadding.right / 2 + 0.5f);
                        int top = (int) (r.top + 0.5f);
                        int bottom = (int) (r.bottom + 0.5f);

                        if (b.getScope().bold) {
                            top -= groupStartPadding.top / 2;
                            bottom += groupStartPadding.bottom / 2;
                        }
                        activeDrawable.setBounds(left, top, right, bottom);
                        activeDrawable.draw(canvas);
                    }
                }

                // The caret is placed in a non-framed box whose edit range holds the collapsed
                // selection and which is the caret box, or any such box when there is no caret
                // box. With several matches the last one in map iteration wins.
                if (b.hasBounds() && !b.isFramed() &&
                        (b == cursorBox || cursorBox == null) &&
                        selectionStart == selectionEnd &&
                        ei.start <= (selectionStart & 0xFFF) && ei.end >= (selectionEnd & 0xFFF)) {
                    float x = b.xForIndex(selectionStart);
                    if (x != Float.MIN_VALUE) {
                        cursorVisible = true;
                        cursorX = x + dx;
                        cursorY = selectorPadding.bottom / 2 + dy;
                    }
                }
                // Composing boxes keep drawColor only while the lines are painted; they are reset
                // to transparent afterwards.
                if (ei != null && ei.composing) {
                    b.setColor(drawColor);
                    composing.add(b);
                }
                canvas.translate(-dx, -dy);
            }

            if (pendingBox != null) {
                EditInfo ei = pendingBox.getBounds();
                // A pending box that is a group is not tinted.
                if (ei == null || !ei.group) {
                    pendingBox.setColor(drawColor);
                }
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            FormulaLine line = lines.get(i);
            float dx = line.getOffsetX();
            float dy = line.getOffsetY();
            canvas.translate(dx, dy);

            // In vertical mode each line gets a selector frame with the full padding on each side,
            // drawn focused for activeLine.
            if (editable && vertical && selectorDrawable != null) {
                if (activeLine == i) {
                    selectorDrawable.setState(STATE_ENABLED_FOCUSED_WINDOW_FOCUSED);
                } else {
                    selectorDrawable.setState(STATE_ENABLED_ACTIVE_WINDOW_FOCUSED);
                }
                RectF r = line.getBox();

                selectorDrawable.setBounds(
                        (int) (r.left - selectorPadding.left + 0.5f),
                        (int) (r.top + 0.5f),
                        (int) (r.right + selectorPadding.right + 0.5f),
                        (int) (r.bottom + 0.5f));
                selectorDrawable.draw(canvas);
            }
            if (!sel) line.draw(canvas);

            if (debugBounds) {
                Paint p = new Paint();
                p.setColor(Color.YELLOW);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(0);
                canvas.drawRect(line.getBox(), p);
            }

            canvas.translate(-dx, -dy);
        }
        // Undoes the temporary decoration state: Active fences go back to Normal, and the tinted
        // boxes are set to transparent.
        if (editable && !vertical && selectorDrawable != null && namedBoxes != null) {
            for (LayoutNode b : namedBoxes.values()) {
                if (b.isFramed() && b == selectedBox && b instanceof Fenced) {
                    Fenced fenced = (Fenced) b;
                    OperatorNode op1 = fenced.getOpenFence();
                    OperatorNode op2 = fenced.getCloseFence();
                    if (op1.getState() == NodeState.Active) {
                        op1.setState(NodeState.Normal);
                    }
                    if (op2.getState() == NodeState.Active) {
                        op2.setState(NodeState.Normal);
                    }
                }
            }
            if (pendingBox != null) {
                pendingBox.setColor(Color2.TRANSPARENT);
            }
            if (composing.size() > 0) {
                for (LayoutNode b : composing) {
                    b.setColor(Color2.TRANSPARENT);
                }
            }
        }
        if (debugBounds) {
            Paint p = new Paint();
            p.setColor(Color.MAGENTA);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0);
            canvas.drawRect(getBox(), p);
        }
        canvas.restore();
    }

    /**
     * The padding Rect is always replaced, with zeros when the drawable is null; draw reads both
     * the drawable and its padding for annotated boxes.
     */
    public void setGroupStartDrawable(Drawable groupStartDrawable) {
        this.groupStartDrawable = groupStartDrawable;
        groupStartPadding = new Rect();
        if (groupStartDrawable != null) {
            groupStartDrawable.getPadding(groupStartPadding);
        }
    }

    /**
     * Also switches vertical mode, which changes how lines are keyed, framed and split.
     */
    public void setSelectorDrawable(Drawable drawable, boolean vertical) {
        selectorDrawable = drawable;
        selectorPadding = new Rect();
        this.vertical = vertical;
        if (drawable != null) {
            drawable.getPadding(selectorPadding);
        }
    }

    /**
     * Moves the caret onto a named box or a keyed line; an unknown key gives no caret box. The
     * listener receives the box's end index, or -1 when there is no caret box.
     */
    public void selectByKey(String key) {
        if (key == null) {
            cursorBox = null;
        } else {
            cursorBox = namedBoxes.get(key);
        }
        if (caretListener != null) {
            int index = cursorBox == null ? -1 : cursorBox.getEndIndex();
            caretListener.setSelection(index);
            caretListener.setCursor(index);
        }
    }

    @Override
    public void collect(List<LayoutNode> boxes) {
    }

    @Override
    public void applyScope(TextStyle s) {
        super.applyScope(s);
        // Puts 0x20 in the top byte over the low 24 bits of variant, so a variant of 0xFF3366
        // gives 0x20FF3366.
        drawColor = new Color2(0x20000000 + (s.variant & 0xFFFFFF));
    }

    /**
     * Sets the caret box and the raw indexes directly, without touching selectedBox or the
     * listener.
     */
    public void setSelectedBox(LayoutNode box, int startIndex, int endIndex) {
        cursorBox = box;
        selectionStart = startIndex;
        selectionEnd = endIndex;
    }

    /**
     * Stacks the lines top to bottom, starting inside the background padding. Each line's offset
     * moves its left and top edges to the current position, and a copy of its box, moved to x 0
     * below the current bottom, is joined into the layout box. Example: heights 20 and 30 give a
     * box of 0..50 high before the padding is added.
     */
    @Override
    public void layout(LayoutContext context, LayoutNode parent) {
        box = new RectF();
        float dx = backgroundPadding == null ? 0 : backgroundPadding.left;
        float dy = backgroundPadding == null ? 0 : backgroundPadding.top;
        for (int i = 0; i < lines.size(); i++) {
            FormulaLine line = lines.get(i);
            RectF r = line.getBox();
            // In vertical mode the line's box is widened by twice the selector's side padding and
            // grown by its top and bottom padding, which leaves room for the per-line frame.
            if (vertical && selectorPadding != null) {
                r.left -= selectorPadding.left * 2;
                r.right += selectorPadding.right * 2;
                r.top -= selectorPadding.top;
                r.bottom += selectorPadding.bottom;
            }
            line.setOffsetX(dx - r.left);
            line.setOffsetY(dy - r.top);
            line.setParent(this);

            dy += r.height();
            r = new RectF(r);
            r.offset(-r.left, box.bottom - r.top);
            box.union(r);
        }

        // The union starts at 0, so both paddings are added to the right and bottom edges at the
        // end.
        if (backgroundPadding != null) {
            box.right += backgroundPadding.left + backgroundPadding.right;
            box.bottom += backgroundPadding.top + backgroundPadding.bottom;
        }
    }

    /**
     * Rebuilds lines from scratch: all break state is reset and namedBoxes is refilled from the
     * group, so earlier results do not leak into this pass.
     */
    public void layoutGroup(RowBox group, LayoutContext context) {
        remainingWidth = lineWidth;
        lines.clear();
        namedBoxes.clear();
        pendingNoBreak = false;
        pendingNewLine = false;
        goodBreakIndex = 0;

        if (group.getNamedChildren() != null) {
            namedBoxes.putAll(group.getNamedChildren());
        }

        FormulaLine line = startLineForGroup(group);
        // A stack of iterators gives a depth-first walk without recursion. A nested plain RowBox
        // pushes the rest of its parent's iterator and then its own, so its children are placed
        // before the siblings continue. Annotated or padded rows are placed as single boxes.
        LinkedList<ListIterator<LayoutNode>> iterators = new LinkedList<ListIterator<LayoutNode>>();
        iterators.addFirst(group.getChildren().listIterator());

        while (!iterators.isEmpty()) {
            ListIterator<LayoutNode> iterator = iterators.removeFirst();
            while (iterator.hasNext()) {
                LayoutNode box = iterator.next();
                RectF r = box.getBox();
                // The box's right edge is used as the width it takes on the line.
                float dx = r.right;

                if (box instanceof RowBox && !box.isAnnotated() && !box.isPadded()) {
                    RowBox g = (RowBox) box;
                    line = startLineForGroup(g);
                    if (iterator.hasNext()) {
                        iterators.addFirst(iterator);
                    }
                    iterators.addFirst(g.getChildren().listIterator());
                    break;
                } else {
                    boolean newLine = false;
                    boolean noBreak = false;

                    // Rules carried from the previous box apply to this box once and are then
                    // cleared.
                    if (pendingNoBreak) {
                        noBreak = true;
                        pendingNoBreak = false;
                    }
                    if (pendingNewLine) {
                        pendingNewLine = false;
                        newLine = true;
                    }

                    if (box instanceof OperatorNode) {
                        OperatorNode op = (OperatorNode) box;
                        OperatorStyle style = op.getStyle();
                        // An operator placed after its operand may not start a line unless a break
                        // is forced.
                        if (style.placement == OperatorStyle.Placement.After && !newLine) {
                            noBreak = true;
                        }
                        // NoBreak glues the operator to both neighbours: no break before it, and a
                        // pending no-break for the next box.
                        if (style.lineBreak == OperatorStyle.LineBreak.NoBreak) {
                            noBreak = true;
                            pendingNoBreak = true;
                        } else if (style.lineBreak == OperatorStyle.LineBreak.NewLine) {
                            if (style.placement == OperatorStyle.Placement.After) {
                                pendingNewLine = true;
                            } else {
                                newLine = true;
                            }
                        } else if (style.lineBreak == OperatorStyle.LineBreak.GoodBreak) {
                            // GoodBreak records the split point: before the operator (n) or after
                            // it (n + 1). Example: 3 boxes on the line and an after-placed
                            // operator give 4, so the operator stays on the first line. An empty
                            // line records nothing.
                            int n = line.boxes.size();
                            if (n > 0) {
                                if (style.placement == OperatorStyle.Placement.After) {
                                    goodBreakIndex = n + 1;
                                } else {
                                    goodBreakIndex = n;
                                }
                            }
                        } else if (style.fence) {
                            // An opening fence as the first child is glued to the following box,
                            // and a closing fence as the last child is glued to the box before it.
                            int index = iterator.previousIndex();
                            if (index == 0) {
                                pendingNoBreak = true;
                                if (iterator.hasNext()) {
                                }
                            } else if (!iterator.hasNext()) {
                                noBreak = true;
                            }
                        }
                    } else if (box instanceof MathSpace && r.isEmpty()) {
                        SpaceAttrs attrs = ((MathSpace) box).getAttrs();
                        if (attrs.align == OperatorStyle.LineBreak.NoBreak) {
                            noBreak = true;
                            pendingNoBreak = true;
                        } else if (attrs.align == OperatorStyle.LineBreak.NewLine) {
                            newLine = true;
                        }
                        box = null;
                    }

                    if (dx > remainingWidth || newLine) {
                        // No break happens while the line is still empty (nothing has been
                        // subtracted from lineWidth) or when a no-break rule applies.
                        if (remainingWidth < lineWidth && !noBreak) {
                            // Splits at the good-break mark: the first n boxes are rebuilt into a
                            // fresh line that replaces the current one, and the rest are moved to
                            // a new line. Example: width 100, boxes 30, 30, 30, mark 2 and an
                            // incoming box of 20 give lines [30, 30] and [30] with 70 left, so the
                            // 20 fits.
                            if (!newLine && !vertical && goodBreakIndex > 0 &&
                                    goodBreakIndex < line.boxes.size()) {
                                int n = goodBreakIndex;
                                FormulaLine v = new FormulaLine(null);
                                for (int i = 0; i < n; i++) {
                                    // Rebuilding into new lines is needed because appendBox sets
                                    // offsets and grows the line's box, and both depend on the
                                    // boxes already in that line.
                                    v.appendBox(line.boxes.get(i), context);
                                }

                                lines.set(lines.size() - 1, v);
                                FormulaLine next = startNewLine();
                                remainingWidth = lineWidth;
                                for (int i = n; i < line.boxes.size(); i++) {
                                    LayoutNode box2 = line.boxes.get(i);
                                    next.appendBox(box2, context);
                                    remainingWidth -= Math.round(box2.getBox().right);
                                }
                                // If the moved tail still leaves no room, every box goes back onto
                                // the previous line and an empty line is started, so the incoming
                                // box begins a line on its own.
                                if (dx > remainingWidth) {
                                    // Need to fallback to de-optimized layout
                                    v = new FormulaLine(null);
                                    for (int i = 0; i < line.boxes.size(); i++) {
                                        v.appendBox(line.boxes.get(i), context);
                                    }
                                    lines.set(lines.size() - 2, v);
                                    next = new FormulaLine(null);
                                    lines.set(lines.size() - 1, next);
                                    remainingWidth = lineWidth;
                                }
                                line = next;
                            } else {
                                line = startNewLine();
                                remainingWidth = lineWidth;
                            }
                        }
                        // Text wider than a whole line is cut into chunks by average character
                        // width. Example: 300 wide over 30 characters is 10 per character; with
                        // lineWidth 100 that gives chunks of 10, the first two each followed by a
                        // new line. Chunks hold at least one character.
                        if (box instanceof TextNode && dx > lineWidth) {
                            TextNode tnode = (TextNode) box;
                            String txt = tnode.getValue();
                            float ratio = dx / txt.length();
                            int n = Math.max((int) (lineWidth / ratio), 1);
                            if (tnode.getText() != null) {
                                // The named entry for the whole text is removed, and each chunk is
                                // registered under its own text.
                                namedBoxes.remove(tnode.getText());
                            }
                            for (int i = 0; i < txt.length(); i += n) {
                                TextNode part = tnode.substring(i, Math.min(i + n, txt.length()));
                                part.layout(context, this);
                                r = part.getBox();
                                line.appendBox(part, context);
                                if (i + n < txt.length()) {
                                    line = startNewLine();
                                    remainingWidth = lineWidth;
                                } else {
                                    remainingWidth -= Math.round(r.right);
                                }
                                if (part.getText() != null) {
                                    namedBoxes.put(part.getText(), part);
                                }
                            }
                            // The chunks replace the original node, so the normal append below is
                            // skipped.
                            continue;
                        }
                    }

                    if (box != null) {
                        line.appendBox(box, context);
                        remainingWidth -= Math.round(dx);
                    }
                }
            }
        }
    }

    public void setRenderer(LogMessage renderer) {
        this.renderer = renderer;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Mirrors findPreviousBox: on the first line at or above the box, the last occurrence of the
     * box in selectables is found and the entry after it is returned. Null when the box is last,
     * absent or no line matches.
     */
    public LayoutNode findNextBox(LayoutNode box) {
        float dy = box.getAbsoluteY();
        for (FormulaLine line : lines) {
            RectF r = line.getBox();
            float dy2 = line.getAbsoluteY();
            if (dy - dy2 >= r.top) {
                int ind = line.selectables.lastIndexOf(box);
                if (ind != -1 && ind < line.selectables.size() - 1) {
                    return line.selectables.get(ind + 1);
                } else {
                    break;
                }
            }
        }
        return null;
    }


    /**
     * Creates the first line on demand, so the result is never null.
     */
    public FormulaLine lastLine() {
        return lines.size() == 0 ? startNewLine() : lines.get(lines.size() - 1);
    }

    @Override
    public void setOffsetX(float x) {
        // The caret listener's shift is moved by the same delta as this layout, so the caret stays
        // aligned after the layout is moved sideways.
        float dx = x - offsetX;
        super.setOffsetX(x);
        if (caretListener != null) {
            caretListener.setShiftX(caretListener.getShiftX() + dx);
        }
    }

    public void setActiveLine(int index) {
        activeLine = index;
    }

    public void setBackgroundDrawable(Drawable backgroundDrawable) {
        Rect r = new Rect();
        if (backgroundDrawable != null) {
            backgroundDrawable.getPadding(r);
        }
        this.backgroundDrawable = backgroundDrawable;
        this.backgroundPadding = r;
    }

    public void setBoxes(List<LayoutNode> boxes) {
        this.boxes = boxes;
    }

    public float getContentHeight() {
        return box.height();
    }

    public void setSelectionStart(int selectionStart) {
        this.selectionStart = selectionStart;
    }

    public void setActiveDrawable(Drawable activeDrawable) {
        this.activeDrawable = activeDrawable;
    }

    public void setHighlightedBox(LayoutNode highlightedBox) {
        this.highlightedBox = highlightedBox;
    }

    public float getContentWidth() {
        return box.width();
    }

    public void setSelectionEnd(int selectionEnd) {
        this.selectionEnd = selectionEnd;
    }

    public void setPendingBox(LayoutNode pendingBox) {
        this.pendingBox = pendingBox;
    }

    public LayoutNode getCursorBox() {
        return cursorBox;
    }

    /**
     * Walks up from the caret box and returns the first node that its parent uses as a script, an
     * overscript or underscript, or any child of a Fraction. The child is returned, not the
     * parent. Null when there is no caret box or no such ancestor.
     */
    public LayoutNode findEnclosingBox() {
        if (cursorBox != null) {
            for (LayoutNode b = cursorBox; b != null; b = b.getParent()) {
                LayoutNode p = b.getParent();
                if (p instanceof SuperscriptBox && ((SuperscriptBox) p).getSuperscript() == b ||
                        p instanceof MathSub && ((MathSub) p).getSubscript() == b ||
                        p instanceof MathSubSup &&
                                (((MathSubSup) p).getSubscript() == b ||
                                        ((MathSubSup) p).getSuperscript() == b) ||
                        p instanceof Fraction ||
                        p instanceof OverscriptBox && ((OverscriptBox) p).getOverscript() == b ||
                        p instanceof UnderscriptBox && ((UnderscriptBox) p).getUnderscript() == b ||
                        p instanceof UnderOver &&
                                (((UnderOver) p).getUnderscript() == b ||
                                        ((UnderOver) p).getOverscript() == b)) {
                    return b;
                }
            }
        }
        return null;
    }

    public LogMessage getRenderer() {
        return renderer;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public float getBaseline() {
        // The baseline is the first line's, moved by that line's offset; with no lines the
        // inherited value is used.
        float y;
        if (lines.size() > 0) {
            FormulaLine line = lines.get(0);
            float dy = line.getOffsetY();
            y = dy + line.getBaseline();
        } else {
            y = super.getBaseline();
        }
        return y;
    }

    @Override
    public Attributes getAtom() {
        return null;
    }

    public LayoutNode getHighlightedBox() {
        return highlightedBox;
    }

    public List<LayoutNode> getBoxes() {
        return boxes;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    public float getCursorX() {
        return cursorX;
    }

    public float getCursorY() {
        return cursorY;
    }

    public boolean isLeftHandleVisible() {
        return leftHandleVisible;
    }

    public float getLeftHandleX() {
        return leftHandleX;
    }

    public float getLeftHandleY() {
        return leftHandleY;
    }

    public boolean isRightHandleVisible() {
        return rightHandleVisible;
    }

    public float getRightHandleX() {
        return rightHandleX;
    }

    public float getRightHandleY() {
        return rightHandleY;
    }

    /**
     * Zero when there is no caret box.
     */
    public float getCursorFontSize() {
        return cursorBox != null ? cursorBox.getScope().fontSize : 0;
    }

    @Override
    public int getStartIndex() {
        // Returns the raw stored value, flag bits included.
        return selectionStart;
    }

    @Override
    public int getEndIndex() {
        return selectionEnd;
    }

    public LayoutNode getSelectedBox() {
        return selectedBox;
    }

    /**
     * Same Rect as the selector padding, so it is null until setSelectorDrawable has run.
     */
    public Rect getHandlePadding() {
        return selectorPadding;
    }
}
