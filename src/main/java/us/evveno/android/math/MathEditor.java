/*
 * Keeps an EditText holding the current entry of an expression list in step with that entry's
 * parse tokens and with a MathView that draws it, adding, pairing and removing brackets,
 * separators and template text as the user types or deletes. Each change passes through
 * beforeTextChanged (a snapshot of the old text), onTextChanged (a shift of the entry's BitSet of
 * auto-inserted chars) and afterTextChanged (typing rules, then any chain queued by backspace).
 * After that, onReset stores, re-evaluates and redraws the entry when its text differs. The
 * updating field marks this class's own edits, so those callbacks and the input filter let them
 * pass. Stored cursor values hold a position in the low 12 bits, a second bound in the next 12 and
 * flag bits above.
 */
package us.evveno.android.math;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import java.util.BitSet;
import java.util.List;

import us.evveno.android.common.R;
import us.evveno.android.editor.EditSnapshot;
import us.evveno.android.editor.SequenceEditor;
import us.evveno.android.editor.TextChange;
import us.evveno.android.layout.LayoutNode;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.decor.EditInfo;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.parser.Execution;
import us.evveno.parser.ExpressionList;
import us.evveno.parser.FunctionToken;
import us.evveno.parser.GroupInfo;
import us.evveno.parser.Parser;
import us.evveno.parser.Position;
import us.evveno.parser.Span;

/**
 * Relays MathView events (item selection, focus, moves, removal and dragging of group bounds) to
 * the entry list. It also handles the editor's text change callbacks, input filtering and
 * backspace, using the tokens of the last evaluation to decide what to insert or delete.
 */
public class MathEditor extends SequenceEditor implements MathView.MathViewListener {
    /**
     * Set while this class edits the text itself. While it is set, beforeTextChanged records no
     * snapshot, afterTextChanged and onCursorMoved do nothing, and filter returns the input
     * unchanged.
     */
    private boolean updating;
    /**
     * Head of a chain of changes, linked through next, that backspace queues before calling the
     * plain deletion; afterTextChanged applies the whole chain and leaves it null.
     */
    private TextChange pendingEdit;
    /**
     * Old text and change extents from the last beforeTextChanged that ran while not updating;
     * afterTextChanged consumes it and sets it back to null.
     */
    private EditSnapshot lastEdit;
    private EditText editText;
    private MathView mathView;
    /**
     * Color of the spans over auto-inserted chars; each such char also has its bit set in the
     * item's flags.
     */
    private int highlightColor = TextStyle.defaultColor.getArgb();
    private int accentColor;
    /**
     * Single span instances, so each sits in at most one place at a time: setSpan moves it and
     * removeSpan takes it off. bracketSpan marks the close bracket and accentSpan the open bracket
     * of the group around the caret.
     */
    private Object bracketSpan;
    private Object accentSpan;

    public MathEditor(HistoryExprList entries, EditText editText, MathView mathView) {
        super(entries);
        this.editText = editText;
        this.mathView = mathView;
        // Both spans below use this color but are separate objects, so an open and a close bracket
        // can be lit at once.
        this.accentColor = ContextCompat.getColor(editText.getContext(), R.color.colorAccent);
        this.accentSpan = new ForegroundColorSpan(accentColor);
        this.bracketSpan = new ForegroundColorSpan(accentColor);
    }

    /**
     * Recreates color spans for every flagged char after the whole text was replaced. The loop
     * stops at the shorter of flag length and text length, so no span is placed past the end of
     * the text. It adds spans and removes none.
     */
    private void applyHighlights(ExprItem current, Editable editable) {
        BitSet flags = current.getFlags();
        int len = Math.min(flags.length(), editable.length());
        for (int i = 0; i < len; i++) {
            if (flags.get(i)) {
                editable.setSpan(new ForegroundColorSpan(highlightColor), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Finds a group at the cursor. Bit 0x8000000 or 0x4000000 marks a packed range with one bound
     * in the low 12 bits and the other in the next 12 bits; bits 0x1000000 and 0x2000000 also accept
     * a group whose virtual left or right side sits exactly at the cursor.
     */
    protected GroupInfo findNextGroup(List<Execution> tokens, int splitStart, Execution exclude) {
        if (tokens == null) {
            return null;
        }

        // Single position: returns the first group in token order, other than exclude, with start
        // < pos < end. A bound equal to pos is accepted only on a side the group lacks, and only
        // when the matching bit 0x1000000 (left) or 0x2000000 (right) is set. Example: a group
        // 3..8 is skipped for pos 3 and returned for pos 5. For pos 3 it is returned only if it is
        // missingOpen and the left bit is set.
        if ((splitStart & 0xc000000) == 0) {
            int pos = splitStart & 0xfff;
            for (Execution e : tokens) {
                if (e instanceof GroupInfo && e != exclude) {
                    GroupInfo group = (GroupInfo) e;
                    if (group.start >= pos && (group.start != pos || !group.missingOpen || (splitStart & 0x1000000) == 0)
                            || pos >= group.end && (group.end != pos || !group.missingClose || (splitStart & 0x2000000) == 0)) {
                        continue;
                    }
                    return group;
                }
            }
            return null;
        }
        int start;
        int end;
        // Packed range: with 0x8000000 the high field is the start and the low field the end,
        // otherwise the reverse. Example: 9 | 0x8000000 | 2 << 12 gives start 2 and end 9. The
        // result is the first group holding that range without being equal to it, so callers can
        // step outward from a group they already have.
        if ((splitStart & 0x8000000) != 0) {
            start = (splitStart >> 12) & 0xfff;
            end = splitStart & 0xfff;
        } else {
            start = splitStart & 0xfff;
            end = (splitStart >> 12) & 0xfff;
        }
        return this.findContainingGroup(tokens, start, end, exclude);
    }

    /**
     * Returns the widest group, other than exclude, that starts exactly at pos with no open
     * bracket and is fixed. A later match replaces the current one only if it encloses it. All
     * matches share the start pos, so any two are nested and the outermost wins whatever their
     * order in the list.
     */
    protected GroupInfo findGroupAt(List<Execution> tokens, int pos, Execution exclude) {
        GroupInfo result = null;
        // Only the low 12 bits count, so flag bits in a stored cursor value are dropped.
        pos = pos & 0xfff;
        for (Execution e : tokens) {
            GroupInfo group;
            if ((e instanceof GroupInfo) && e != exclude) {
                group = (GroupInfo)e;
                // Applies only when exclude is given: a group that spans exclude is never a
                // candidate.
                if (exclude != null && group.start <= exclude.start && group.end >= exclude.end) {
                    continue;
                }
            } else {
                continue;
            }
            if (group.start == pos && group.missingOpen && group.fixed) {
                if (result == null || (group.start <= result.start && group.end >= result.end)) {
                    result = group;
                }
            }
        }
        return result;
    }

    /**
     * Returns the widest group, other than exclude, that ends exactly at pos with no close bracket
     * and that has arguments or an open bracket. Groups enclosing exclude are skipped. All matches
     * share the end pos, so any two are nested.
     */
    protected GroupInfo findGroupEndingBefore(List<Execution> tokens, int pos, Execution exclude) {
        GroupInfo result = null;
        pos = pos & 0xfff;
        for (Execution e : tokens) {
            GroupInfo group;
            if ((e instanceof GroupInfo) && e != exclude) {
                group = (GroupInfo)e;
                if (exclude != null && group.start <= exclude.start && group.end >= exclude.end) {
                    continue;
                }
            } else {
                continue;
            }
            if (group.end == pos && group.missingClose && (group.arity > 0 || !group.missingOpen)) {
                // Empty groups are dropped, and so is a match that does not reach as far left and
                // right as the current result, which keeps the outer one.
                if (group.end == group.start || (result != null && (group.start > result.start || group.end < result.end))) {
                    continue;
                }
                result = group;
            }
        }
        return result;
    }

    /**
     * Returns the first group other than exclude whose range holds start..end, an equal range
     * included. onGroupMoved passes a group's own bounds, so the answer is the first group in
     * token order whose range holds that group.
     */
    public GroupInfo findGroupEndingAt(List<Execution> tokens, int start, int end, Execution exclude) {
        for (Execution e : tokens) {
            if ((e instanceof GroupInfo) && e != exclude
                    && e.start <= start && end <= e.end) {
                return (GroupInfo) e;
            }
        }
        return null;
    }

    /**
     * Same test as findGroupEndingAt, but the range must be strictly smaller than the group.
     * Passing a group's own bounds therefore yields a group around it; findNextGroup's packed form
     * ends up here.
     */
    public GroupInfo findContainingGroup(List<Execution> tokens, int start, int end, Execution exclude) {
        for (Execution e : tokens) {
            if ((e instanceof GroupInfo) && e != exclude
                    && e.start <= start && end <= e.end
                    && (e.start != start || end != e.end)) {
                return (GroupInfo) e;
            }
        }
        return null;
    }

    /**
     * Only locked entries within range react to selection; the entry is selected and the view
     * reloaded from the list.
     */
    @Override
    public void onItemSelected(int pos) {
        if (pos >= 0 && pos < entries.size() && entries.isItemLocked(pos)) {
            this.selectEntry(pos, null);
            this.notifyChanged();
        }
    }

    @Override
    public void onItemMoved(int from, int to) {
        this.entries.moveItem(from, to);
    }

    /**
     * Keeps the current item's flag bits aligned with the text after count chars replace before
     * chars at start. Bits past the change move left or right by the difference, then the bits of
     * the new chars are cleared, so markBracket must run after an insert. Example: in a(b) with
     * bit 3 set for ')', deleting one char at 1 (before 1, count 0) gives offset 1. Bits 1..4 take
     * bits 2..5, so bit 2 now marks ')' in ab).
     */
    protected void shiftHighlights(int start, int before, int count) {
        ExprItem current = (ExprItem) this.entries.getCurrent();
        if (current == null) {
            return;
        }
        BitSet bitSet = current.getFlags();
        if (before > count) {
            int offset = before - count;
            int len = bitSet.length();
            // Reads reach up to len + 2*offset - 1, past the last set bit, so the vacated tail
            // ends up cleared.
            for (int i = start + count; i < len + offset; i++) {
                bitSet.set(i, bitSet.get(i + offset));
            }
        } else if (before < count) {
            int offset = count - before;
            // Walks from the top down so each bit is read before a lower write could overwrite it.
            // Example: inserting 2 chars at 1 with bit 3 set gives offset 2. i runs 5 down to 3,
            // bit 5 takes bit 3, and bits 1..2 are then cleared.
            for (int i = bitSet.length() - 1 + offset; i >= start + count; i--) {
                bitSet.set(i, bitSet.get(i - offset));
            }
        }
        bitSet.clear(start, start + count);
    }

    /**
     * Applies a drag of group bounds in the view. The group whose bounds are exactly
     * leftFrom..rightFrom gets its open text moved to leftTo and its close text moved to rightTo,
     * but only where the target lies in an acceptable group.
     */
    @Override
    public void onGroupMoved(int leftFrom, int rightFrom, int leftTo, int rightTo) {
        // Flag bits are dropped from all four positions before comparing them with token bounds.
        leftFrom = leftFrom & 0xfff;
        rightFrom = rightFrom & 0xfff;
        leftTo = leftTo & 0xfff;
        rightTo = rightTo & 0xfff;

        ExprItem current = (ExprItem) this.entries.getCurrent();
        List<Execution> tokens = current.getTokens();
        if (tokens == null) {
            return;
        }

        // If no group has exactly these bounds, nothing moves.
        GroupInfo toMove = null;
        for (Execution e : tokens) {
            if ((e instanceof GroupInfo) && e.start == leftFrom && e.end == rightFrom) {
                toMove = (GroupInfo)e;
                break;
            }
        }
        if (toMove == null) {
            return;
        }

        // A real open bracket dragged one char right ends up where it started: it is deleted at
        // leftFrom, then leftTo-- gives leftFrom again. That case counts as no move; likewise for
        // a real close bracket dragged one char left. Example: an open bracket at 3 dropped at 4
        // is ignored unless the group is missingOpen.
        boolean movingLeft = leftFrom != leftTo && (toMove.missingOpen || leftFrom != leftTo - 1);
        boolean movingRight = rightFrom != rightTo && (toMove.missingClose || rightFrom != rightTo + 1);
        if (!movingLeft && !movingRight) {
            return;
        }

        // least is the first group whose range holds the dragged group; the checks below reject
        // drops that would land in the wrong group.
        GroupInfo least = this.findGroupEndingAt(tokens, leftFrom, rightFrom, null);
        if (least != null) {
            if (movingRight) {
                // Shrinking from the right: refused when rightTo falls inside another group that
                // takes arguments.
                if (rightTo < rightFrom) {
                    GroupInfo next = this.findNextGroup(tokens, rightTo, null);
                    if (next != null && next != least && next.arity > 0) {
                        return;
                    }
                } else {
                    // Growing to the right: rightTo must lie in the group that encloses least,
                    // either inside it or at its missing close side (bit 0x2000000). The left side
                    // mirrors this with bit 0x1000000.
                    GroupInfo group = this.findContainingGroup(tokens, leftFrom, rightFrom, least);
                    if (group != this.findNextGroup(tokens, rightTo, null) && group != this.findNextGroup(tokens, rightTo | 0x2000000, null)) {
                        return;
                    }
                }
            }
            if (movingLeft) {
                if (leftTo > leftFrom) {
                    GroupInfo next = this.findNextGroup(tokens, leftTo, null);
                    if (next != null && next != least && next.arity > 0) {
                        return;
                    }
                } else {
                    GroupInfo group = this.findContainingGroup(tokens, leftFrom, rightFrom, least);
                    if (group != this.findNextGroup(tokens, leftTo, null) && group != this.findNextGroup(tokens, leftTo | 0x1000000, null)) {
                        return;
                    }
                }
            }
        }

        // While updating is set and nothing is queued, onTextChanged skips the flag shift, so each
        // edit below shifts the flags itself. The right side is edited first, so its edits, when
        // they lie after the left positions, leave leftFrom and leftTo valid.
        updating = true;
        if (movingRight) {
            // A real close bracket is deleted before the suffix is inserted; if the target lay to
            // its right, it is one lower afterwards. Example: dragging the close of (ab)c from 4
            // to 5 deletes index 3 to give (abc, then inserts at 4 to give (abc).
            if (!toMove.missingClose) {
                editable.delete(rightFrom - 1, rightFrom);
                shiftHighlights(rightFrom - 1, 1, 0);
                if (rightFrom < rightTo) {
                    rightTo--;
                }
            }
            editable.insert(rightTo, toMove.suffix);
            shiftHighlights(rightTo, 0, 1);
        }
        if (movingLeft) {
            // The open side follows the same pattern: delete the real open bracket, correct the
            // target when it lay to its right, then insert the prefix.
            if (!toMove.missingOpen) {
                editable.delete(leftFrom, leftFrom + 1);
                shiftHighlights(leftFrom, 1, 0);
                if (leftFrom < leftTo) {
                    leftTo--;
                }
            }
            editable.insert(leftTo, toMove.prefix);
            shiftHighlights(leftTo, 0, 1);
        }
        updating = false;

        // Stores, re-evaluates and redraws the changed text.
        this.onReset();
    }

    @Override
    public void onItemFocused(int pos, boolean focusable) {
        // Focus selects the entry only when the view reports it as focusable.
        if (focusable && pos >= 0) {
            this.selectEntry(pos, null);
        }
    }

    @Override
    public void refreshEntry(String text, int pos) {
        // Replaces the whole text under updating, so no snapshot is taken and old flag bits are
        // not shifted. applyHighlights then paints the current item's bits over the new text. A
        // negative pos puts the caret at the end; otherwise its low 12 bits are clamped to the
        // text length.
        updating = true;
        editable.replace(0, editable.length(), text);
        updating = false;
        if (pos >= 0) {
            pos = pos & 0xfff;
            Selection.setSelection(this.editable, Math.min(pos, this.editable.length()));
        } else {
            Selection.setSelection(this.editable, this.editable.length());
        }
        applyHighlights((ExprItem) this.entries.getCurrent(), editable);
    }

    @Override
    public void onEntryUpdated(String text, int selection, int cursor) {
        // The raw values, flag bits included, are stored on the item; the bracket accent and the
        // editor selection use only their low 12 bits.
        ExprItem current = (ExprItem) this.entries.getCurrent();
        if (current != null) {
            current.setSelection(selection);
            current.setCursor(cursor);
            updateBracketHighlight(current, selection & 0xfff, cursor & 0xfff);
        }
        this.setSelectionRange(selection, cursor);
    }

    /**
     * Applies typing rules after text was inserted; it runs from afterTextChanged under updating.
     * The tokens and the item's cursor still describe the text before this insert, so group bounds
     * used on the new text are moved by replaceCount (the inserted count). lastEdit is still set
     * here, so onTextChanged shifts flags for each edit below, and markBracket then flags the new
     * char.
     */
    protected void handleCharInput(EditSnapshot edit, ExprItem item) {
        List<Execution> tokens = item.getTokens();
        int cursor = item.getCursor();
        // bit 0x20000000 of the cursor state marks automatic input
        boolean autoinput = (cursor & 0x20000000) != 0;
        // start is where the change begins. end is the end of the inserted text in the new text,
        // and rangeEnd is the end of the replaced text in edit.text, the old text. Example: typing
        // one char at 5 with nothing selected gives start 5, end 6, rangeEnd 5.
        int start = edit.start;
        int end = start + edit.after;
        int rangeEnd = start + edit.count;
        int replaceCount = edit.after;

        // The last inserted char decides which rules apply.
        char newChar = editable.charAt(end - 1);
        BitSet flags = item.getFlags();

        // Plain insertion with nothing replaced; the rules branch on whether a plain char, an open
        // bracket or a close bracket was typed.
        if (edit.count == 0) {
            if (newChar != ')' && newChar != ']') {
                if (newChar != '(' && newChar != '[') {
                    if (tokens != null) {
                        // Candidate for a bracket restore: a group around the caret that has
                        // arguments and no open bracket, where implied brackets are allowed or the
                        // input is automatic.
                        GroupInfo next = this.findNextGroup(tokens, cursor, null);
                        if (next != null && next.arity > 0 && (autoinput || next.allowsImplicit) && next.missingOpen) {
                            // Takes the group's text in the new text, whose end grows by the
                            // inserted count. An ExpressionList result counts as its item count;
                            // any other parse result counts as one argument.
                            String text = editable.subSequence(next.start, next.end + replaceCount).toString();
                            Parser parser = new Parser(new CalcContext());
                            try {
                                // too few arguments typed: restore the group's brackets
                                Node parsed = parser.parse(text);
                                int argCount = parsed instanceof ExpressionList ? ((ExpressionList) parsed).items().size() : 1;
                                if (argCount < next.arity && next.missingOpen) {
                                    editable.insert(next.start, next.prefix);
                                    this.markBracket(item, editable, next.start);
                                    if (next.missingClose) {
                                        // The prefix inserted above shifts the end by one more.
                                        // Example: for a group 2..6 with one char typed, the
                                        // suffix goes at 6 + 1 + 1 = 8, and a caret that landed
                                        // just after it is put back before it.
                                        int offset = next.end + replaceCount + 1;
                                        editable.insert(offset, next.suffix);
                                        this.markBracket(item, editable, offset);
                                        if (Selection.getSelectionEnd(editable) == offset + 1) {
                                            Selection.setSelection(editable, offset);
                                            return;
                                        }
                                    }
                                    return;
                                }
                            } catch (CalcException ce) {
                                // On a parse failure the trace is printed and the rules below
                                // still run.
                                ce.printStackTrace();
                            }
                        }
                        // Next, the widest fixed group opening implicitly at the caret: the typed
                        // chars went in just before it, so insert points are its start plus
                        // replaceCount.
                        GroupInfo group = this.findGroupAt(tokens, cursor, next);
                        if (group != null) {
                            int insert = group.start + replaceCount;
                            // Empty groups get nothing. If the group has a close bracket, its
                            // prefix goes after the typed chars, and a typed letter or digit also
                            // gets a marked '*' before that prefix. The caret stays right after
                            // the typed chars. Example: typing 2 at 4 puts the prefix at 5, then
                            // '*' at 5, giving 2, then *, then the prefix, with the caret at 5.
                            if (group.start != group.end) {
                                if (!group.missingClose) {
                                    editable.insert(insert, group.prefix);
                                    this.markBracket(item, editable, insert);
                                    Selection.setSelection(editable, insert);
                                    if (Character.isLetterOrDigit(newChar)) {
                                        editable.insert(insert, "*");
                                        this.markBracket(item, editable, insert);
                                        Selection.setSelection(editable, insert);
                                    }
                                } else if (Character.isLetterOrDigit(newChar)) {
                                    // Without a close bracket, a typed letter or digit is kept
                                    // apart from the group by a marked space.
                                    editable.insert(insert, " ");
                                    this.markBracket(item, editable, insert);
                                    Selection.setSelection(editable, insert);
                                }
                            }
                        } else {
                            // check if a group with an implied close ends at cursor
                            GroupInfo right = this.findGroupEndingBefore(tokens, cursor, next);
                            if (right != null) {
                                if (right.start != right.end) {
                                    if (!right.missingOpen) {
                                        // The group ends at the cursor, so its closing text lands
                                        // after the typed chars, with the caret kept before it.
                                        int insert = right.end + replaceCount;
                                        editable.insert(insert, right.suffix);
                                        this.markBracket(item, editable, insert);
                                        if (Selection.getSelectionEnd(editable) == insert + 1) {
                                            Selection.setSelection(editable, insert);
                                        }
                                    } else if (Character.isLetterOrDigit(editable.charAt(start))) {
                                        // No open bracket: a typed letter or digit is joined to
                                        // the group by a marked '*' at right.end, the old end,
                                        // which lies before the typed chars.
                                        editable.insert(right.end, "*");
                                        this.markBracket(item, editable, right.end);
                                    }
                                }
                            } else if (rangeEnd > 0 && flags.get(start - 1)) {
                                // an operator replaces an auto-inserted space or '*'
                                char prevChar = edit.text.charAt(start - 1);
                                if ((prevChar == ' ' || prevChar == '*') && replaceCount == 1 && (newChar == '+' || newChar == '-'
                                        || newChar == '*' || newChar == '/' || newChar == '^')) {
                                    editable.delete(start - 1, start);
                                }
                            }
                        }
                    }
                } else if (replaceCount == 1 && rangeEnd > 0 && edit.text.charAt(rangeEnd - 1) == newChar
                        && flags.get(end - 2)) {
                    // Open bracket typed right after an auto-inserted copy of itself: with nothing
                    // replaced, rangeEnd - 1 and end - 2 both name start - 1. The marked copy is
                    // dropped and its delete marks reset, so the typed bracket takes its place.
                    this.clearBracketHighlight(item, start - 1);
                    editable.delete(start - 1, start);
                } else if (rangeEnd < edit.text.length() && edit.text.charAt(rangeEnd) == newChar
                        && flags.get(end)) {
                    // Open bracket typed just before an auto-inserted copy of itself: the copy
                    // after it is dropped. rangeEnd names that char in the old text, which the
                    // tokens use, and end names it in the new text.
                    this.clearBracketHighlight(item, rangeEnd);
                    editable.delete(end, end + 1);
                } else if (tokens != null) {
                    GroupInfo group = this.findNextGroup(tokens, cursor, null);
                    // An empty group that is not fixed is passed over for the group around it.
                    if (group != null && group.start == group.end && !group.fixed) {
                        group = this.findNextGroup(tokens, cursor, group);
                    }
                    if (group != null) {
                        // Group with an open bracket: a typed open bracket gets a matching close
                        // at the group's end, inside its own close if it has one. Example: for
                        // (ab) at 3..7, typing ( at 5 puts ) at 7 + 1 - 1 = 7, giving (a(b)). The
                        // caret is kept before the new close.
                        if (!group.missingOpen) {
                            if (group.bracketed) {
                                String bracket = newChar == '(' ? ")" : "]";
                                int insert = group.end + replaceCount;
                                if (!group.missingClose) {
                                    insert--;
                                }
                                editable.insert(insert, bracket);
                                this.markBracket(item, editable, insert);
                                if (Selection.getSelectionEnd(editable) == insert + 1) {
                                    Selection.setSelection(editable, insert);
                                }
                            }
                        } else if (group.bracketed) {
                            String bracket = newChar == '(' ? ")" : "]";
                            // check for matching right bracket
                            if (group.missingClose) {
                                // Walks outward from the caret's group through the groups around
                                // it and stops at the first one with an open bracket. If a group
                                // with a close bracket but no open one has a prefix starting with
                                // the typed bracket, the method returns without inserting, since
                                // that close now pairs with the typed one.
                                GroupInfo next = group;
                                while (next != null) {
                                    next = this.findNextGroup(tokens, cursor, next);
                                    if (next != null) {
                                        if (!next.missingOpen) {
                                            break;
                                        }
                                        if (!next.missingClose && next.prefix.charAt(0) == newChar) {
                                            return;
                                        }
                                        // The packed range of this group makes the next lookup
                                        // return the group around it.
                                        cursor = next.end | 0x8000000 | next.start << 12;
                                    }
                                }
                            }
                            // The close goes at the group's end moved by the insert, before the
                            // group's own close if present.
                            int insert = group.end + replaceCount;
                            if (!group.missingClose) {
                                insert--;
                            }
                            editable.insert(insert, bracket);
                            this.markBracket(item, editable, insert);
                            if (Selection.getSelectionEnd(editable) == insert + 1) {
                                Selection.setSelection(editable, insert);
                            }
                        }
                    }
                }
            } else if (replaceCount == 1 && rangeEnd > 0 && edit.text.charAt(rangeEnd - 1) == newChar
                    && flags.get(end - 2)) {
                // Close-bracket counterpart of the rules above for a duplicate auto-inserted
                // bracket, resetting the delete marks on the close side.
                this.unmarkBracketAt(item, start - 1);
                editable.delete(start - 1, start);
            } else if (rangeEnd < edit.text.length() && edit.text.charAt(rangeEnd) == newChar
                    && flags.get(end)) {
                // typed over an auto-inserted closing bracket
                this.unmarkBracketAt(item, rangeEnd);
                editable.delete(end, end + 1);
            } else if (tokens != null) {
                GroupInfo group = this.findNextGroup(tokens, cursor, null);
                if (group != null) {
                    if (!group.missingClose) {
                        // Group with a close bracket: if that close was auto-inserted and is the
                        // same char, the marked one, now at end - 1 + replaceCount, is deleted so
                        // the typed one replaces it. Example: (a) with ')' marked at 2, typing )
                        // at 2 gives (a)), and index 3 goes. Otherwise a bracketed group gets a
                        // matching open just inside its start.
                        if (flags.get(group.end - 1 + replaceCount) && edit.text.charAt(group.end - 1) == newChar) {
                            int p = group.end - 1 + replaceCount;
                            editable.delete(p, p + 1);
                        } else if (group.bracketed) {
                            String bracket = newChar == ')' ? "(" : "[";
                            int insert = group.start;
                            if (!group.missingOpen) {
                                insert++;
                            }
                            editable.insert(insert, bracket);
                            this.markBracket(item, editable, insert);
                        }
                    } else if (group.bracketed && group.missingOpen) {
                        // check for matching close bracket
                        GroupInfo next = group;
                        // Walks outward and stops at a group whose close is real and not
                        // auto-inserted. A group with an open bracket whose suffix ends in the
                        // typed char pairs with it: it loses its auto close if it has one, and
                        // nothing is inserted. Otherwise an open bracket is put at the caret
                        // group's start.
                        while (next != null) {
                            next = this.findNextGroup(tokens, cursor, next);
                            if (next == null) {
                                break;
                            }
                            int p = next.end - 1 + replaceCount;
                            boolean existsRight = flags.get(p);
                            if (!next.missingClose && !existsRight) {
                                break;
                            }
                            if (!next.missingOpen && next.suffix.charAt(next.suffix.length() - 1) == newChar) {
                                if (existsRight) {
                                    editable.delete(p, p + 1);
                                }
                                return;
                            }
                            cursor = next.end | 0x8000000 | next.start << 12;
                        }
                        String bracket = newChar == ')' ? "(" : "[";
                        int insert = group.start;
                        editable.insert(insert, bracket);
                        this.markBracket(item, editable, insert);
                        return;
                    }
                }
            }
        } else {
            // replacement: compare with the last replaced char
            char oldChar = edit.text.charAt(rangeEnd - 1);
            if (newChar != '(' && newChar != '[') {
                if (newChar != ')' && newChar != ']') {
                    if (oldChar != '(' && oldChar != '[') {
                        // Close bracket overwritten by a plain char: the group it closed also
                        // loses its open bracket when that bracket lies before the change.
                        if ((oldChar == ')' || oldChar == ']') && tokens != null) {
                            GroupInfo group = null;
                            for (Execution e : tokens) {
                                if (e instanceof GroupInfo && e.end == rangeEnd && !((GroupInfo) e).missingClose) {
                                    group = (GroupInfo) e;
                                    break;
                                }
                            }
                            if (group != null && !group.missingOpen && group.start < start) {
                                editable.delete(group.start, group.start + 1);
                            }
                            return;
                        }
                    } else if (tokens != null) {
                        // Open bracket overwritten by a plain char: its group's close goes, at its
                        // end moved by after - count. Example: in (ab) with ( replaced by x, p = 4
                        // + 1 - 1 = 4, so index 3 is removed and xab remains.
                        GroupInfo group = null;
                        for (Execution e : tokens) {
                            if (e instanceof GroupInfo && e.start == rangeEnd - 1 && !((GroupInfo) e).missingOpen) {
                                group = (GroupInfo) e;
                                break;
                            }
                        }
                        if (group != null && !group.missingClose) {
                            int p = group.end + replaceCount - edit.count;
                            editable.delete(p - 1, p);
                        }
                        return;
                    }
                } else if (oldChar != ')' && oldChar != ']') {
                    // Close bracket typed over a non-bracket: a bracketed group at the caret gets
                    // a matching open at its start, or just inside its open bracket.
                    GroupInfo group = this.findNextGroup(tokens, cursor, null);
                    if (group != null && group.bracketed) {
                        String bracket = newChar == ')' ? "(" : "[";
                        int insert = group.start;
                        if (!group.missingOpen) {
                            insert++;
                        }
                        editable.insert(insert, bracket);
                        this.markBracket(item, editable, insert);
                    }
                } else {
                    // matchBefore means the same close bracket sits auto-inserted just before the
                    // change; matchAfter means it sits auto-inserted just after it.
                    boolean matchAfter;
                    boolean matchBefore;
                    if (replaceCount == 1 && start > 0 && edit.text.charAt(start - 1) == newChar && flags.get(start - 1)) {
                        matchAfter = false;
                        matchBefore = true;
                    } else if (rangeEnd < edit.text.length() && edit.text.charAt(rangeEnd) == newChar && flags.get(end)) {
                        matchAfter = true;
                        matchBefore = false;
                    } else {
                        matchAfter = false;
                        matchBefore = false;
                    }
                    // A close bracket swapped for the other kind retypes the group it closed,
                    // whose open bracket is at p. With a duplicate, the open bracket and the
                    // duplicate are both removed, the duplicate's index taken one lower because
                    // the open bracket before it went first. Without a duplicate, the open bracket
                    // is switched to match.
                    if (newChar != oldChar && tokens != null) {
                        GroupInfo group = null;
                        for (Execution e : tokens) {
                            if (e instanceof GroupInfo && e.end == rangeEnd && !((GroupInfo) e).missingClose) {
                                group = (GroupInfo) e;
                                break;
                            }
                        }
                        if (group != null && !group.missingOpen) {
                            int p = group.start;
                            if (matchBefore) {
                                this.unmarkBracketAt(item, start - 1);
                                editable.delete(p, p + 1);
                                editable.delete(start - 2, start - 1);
                                return;
                            }
                            if (matchAfter) {
                                this.unmarkBracketAt(item, rangeEnd);
                                editable.delete(p, p + 1);
                                editable.delete(end - 1, end);
                                return;
                            }
                            String bracket = newChar == ')' ? "(" : "[";
                            editable.replace(p, p + 1, bracket);
                            return;
                        }
                    }
                    // Same kind, or no such group: only the duplicate is removed.
                    if (matchBefore) {
                        this.unmarkBracketAt(item, start - 1);
                        editable.delete(start - 1, start);
                    } else if (matchAfter) {
                        this.unmarkBracketAt(item, rangeEnd);
                        editable.delete(end, end + 1);
                    }
                }
            } else if (oldChar != '(' && oldChar != '[') {
                // Open bracket typed over a non-bracket: a matching close goes at the group's end
                // moved by after - count, before its own close if it has one.
                GroupInfo group = this.findNextGroup(tokens, cursor, null);
                if (group != null && group.bracketed) {
                    String bracket = newChar == '(' ? ")" : "]";
                    int insert = group.end + replaceCount - edit.count;
                    if (!group.missingClose) {
                        insert--;
                    }
                    editable.insert(insert, bracket);
                    this.markBracket(item, editable, insert);
                    if (Selection.getSelectionEnd(editable) == insert + 1) {
                        Selection.setSelection(editable, insert);
                    }
                }
            } else if (newChar != oldChar && tokens != null) {
                // handle replacement by the other kind of open bracket
                GroupInfo group = null;
                // Finds the group whose open bracket was the replaced char and switches its close,
                // at its end moved by after - count, to the matching kind.
                for (Execution e : tokens) {
                    if (e instanceof GroupInfo && e.start == rangeEnd - 1 && !((GroupInfo) e).missingOpen) {
                        group = (GroupInfo) e;
                        break;
                    }
                }
                if (group != null && !group.missingClose) {
                    int p = group.end + replaceCount - edit.count;
                    String bracket = newChar == '(' ? ")" : "]";
                    editable.replace(p - 1, p, bracket);
                }
                return;
            }
        }
    }

    /**
     * Flags one char as auto-inserted and colors it. Callers insert the char first, because the
     * insert clears the bits over new text.
     */
    private void markBracket(ExprItem item, Editable editable, int pos) {
        item.getFlags().set(pos);
        editable.setSpan(new ForegroundColorSpan(highlightColor), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Undoes the open-bracket mark that backspace sets: leftHighlighted on the group, readOnly on
     * its layout group, and normal state for a single-char node at pos. The flag bit is left as
     * is.
     */
    protected void clearBracketHighlight(ExprItem item, int pos) {
        List<Execution> tokens = item.getTokens();
        // reset the open bracket mark in tokens
        if (tokens != null) {
            for (Execution e : tokens) {
                if (e instanceof GroupInfo) {
                    GroupInfo group = (GroupInfo)e;
                    if (!group.missingOpen && group.start == pos) {
                        group.leftHighlighted = false;
                    }
                }
            }
        }

        // reset the mark in layout
        List<LayoutNode> nodes = item.getAnnotations();
        // Non-group nodes covering exactly pos are reset. The first unwrapped group node starting
        // at pos ends the loop, so nodes after it are not visited.
        for (LayoutNode node : nodes) {
            EditInfo edit = node.getBounds();
            if (!edit.group) {
                if (edit.start == pos && edit.end == pos+1) {
                    node.setState(LayoutNode.NodeState.Normal);
                }
            } else if (edit.group && !edit.wrapped) {
                if (edit.start == pos) {
                    edit.readOnly = false;
                    mathView.invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Undoes the close-bracket mark that backspace sets. It clears rightHighlighted on groups
     * whose close ends just after pos and focused on the first non-multiline layout group ending
     * there, and sets a single-char node at pos back to normal. The flag bit stays set.
     */
    protected void unmarkBracketAt(ExprItem item, int pos) {
        List<Execution> tokens = item.getTokens();
        // reset the close bracket mark in tokens
        if (tokens != null) {
            for (Execution e : tokens) {
                if (e instanceof GroupInfo) {
                    GroupInfo group = (GroupInfo)e;
                    if (!group.missingClose && group.end == pos+1) {
                        group.rightHighlighted = false;
                    }
                }
            }
        }

        // reset the mark in layout
        List<LayoutNode> nodes = item.getAnnotations();
        for (LayoutNode node : nodes) {
            EditInfo edit = node.getBounds();
            if (!edit.group) {
                if (edit.start == pos && edit.end == pos+1) {
                    node.setState(LayoutNode.NodeState.Normal);
                }
            } else if (edit.group && !edit.multiline) {
                if (edit.end == pos+1) {
                    edit.focused = false;
                    this.mathView.invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Fills in template text around typed chars. The cursor holds the template's end in its low 12
     * bits and its length in the next 12, and the Position token with that end and text length
     * supplies it. Walking from the edit start, matching chars are counted and missing ones
     * inserted, each raising editSnapshot.after so handleCharInput sees the whole insert. The walk
     * stops once as many chars match as were typed. Example: template sin with n typed inserts s
     * and i, after becomes 3, and n matches.
     */
    protected void restoreTemplateText(EditSnapshot editSnapshot, ExprItem item) {
        int matched = 0;
        List<Execution> tokens = item.getTokens();
        if (tokens == null) {
            return;
        }
        int cursor = item.getCursor();
        int charEnd = cursor & 0xfff;
        int len = (cursor >> 12) & 0xfff;
        Execution e;
        for (int i = 0, n = tokens.size(); i < n; i++) {
            e = tokens.get(i);
            if ((e instanceof Position) && ((Position)e).text != null) {
                Position pos = (Position)e;
                if (pos.end == charEnd && pos.text.length() == len) {
                    int offset = editSnapshot.start;
                    int limit = editSnapshot.after;
                    for (int j = 0; j < len; j++) {
                        if (editable.charAt(offset) == pos.text.charAt(j)) {
                            if (++matched >= limit) {
                                return;
                            }
                        } else {
                            editable.insert(offset, pos.text.subSequence(j, j+1));
                            editSnapshot.after++;
                        }
                        offset++;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Lights the brackets of the first group in token order that covers selEnd. A side stays unlit
     * when it is missing, marked for deletion or auto-inserted. With no such group both spans are
     * removed. Each span object sits in one place, so calling this moves the accent rather than
     * adding to it.
     */
    protected void updateBracketHighlight(ExprItem current, int selStart, int selEnd) {
        List<Execution> tokens = current.getTokens();
        if (tokens == null) {
            return;
        }
        BitSet flags = current.getFlags();

        boolean documentFocused = false;
        for (int i = 0, n = tokens.size(); i < n; i++) {
            Execution e = tokens.get(i);
            if (e instanceof GroupInfo) {
                GroupInfo group = (GroupInfo)e;
                if (group.covers(selEnd)) {
                    if (group.missingOpen || group.leftHighlighted || flags.get(group.start)) {
                        editable.removeSpan(accentSpan);
                    } else {
                        editable.setSpan(accentSpan, group.start, group.start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (group.missingClose || group.rightHighlighted || flags.get(group.end - 1)) {
                        editable.removeSpan(bracketSpan);
                    } else {
                        editable.setSpan(bracketSpan, group.end - 1, group.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    documentFocused = true;
                    break;
                }
            }
        }

        if (!documentFocused) {
            editable.removeSpan(accentSpan);
            editable.removeSpan(bracketSpan);
        }
    }

    /**
     * Drops flag bits and clamps both ends to the text length, so out-of-range stored values still
     * give a valid selection; both ends are scrolled into view.
     */
    protected void setSelectionRange(int selStart, int selEnd) {
        selStart = Math.min(selStart & 0xfff, editable.length());
        selEnd = Math.min(selEnd & 0xfff, editable.length());
        Selection.setSelection(editable, selStart, selEnd);
        editText.bringPointIntoView(selStart);
        editText.bringPointIntoView(selEnd);
    }

    /**
     * An empty list clears the view; otherwise the whole list is loaded again.
     */
    @Override
    public void notifyChanged() {
        int size = this.entries.size();
        if (size > 0) {
            this.mathView.loadDocument((HistoryExprList)this.entries);
        } else {
            this.mathView.clearDocument();
        }
    }

    @Override
    public void onItemRemoved(int pos) {
        this.entries.removeItem(pos, true);
        this.notifyChanged();
    }

    @Override
    public void onCursorMoved(int selStart, int selEnd) {
        ExprItem current = (ExprItem) this.entries.getCurrent();
        // Ignored while updating. New positions are stored plain, so flag bits such as 0x20000000
        // on the previous cursor value are dropped; the view selection and the bracket accent
        // follow.
        if (current != null && !this.updating) {
            int start = current.getSelection();
            int end = current.getCursor();
            if ((start & 0xfff) != selStart || (end & 0xfff) != selEnd) {
                current.setSelection(selStart);
                current.setCursor(selEnd);

                this.mathView.selectRange(selStart, selEnd);
                updateBracketHighlight(current, selStart, selEnd);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        super.beforeTextChanged(s, start, count, after);
        // The snapshot keeps the old text so the typing rules can read replaced and neighboring
        // chars after the change.
        if (!this.updating) {
            this.lastEdit = new EditSnapshot(s.toString(), start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int columnStart, int replacedLength, int newLength) {
        if (entries.size() == 0) return;
        // Returns only for this class's direct edits, made while updating with neither a snapshot
        // nor a queued chain, such as refreshEntry's full replace and onGroupMoved. Those edits
        // deal with the flags themselves; any other change shifts the bits.
        if (this.updating && this.pendingEdit == null && lastEdit == null) {
            return;
        }
        shiftHighlights(columnStart, replacedLength, newLength);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs three stages in order: typing rules on the snapshot, the chain queued by backspace,
        // then onReset. Nothing runs for an empty list or for a change made while updating.
        if (this.entries.size() == 0 || this.updating) return;
        ExprItem current = (ExprItem) this.entries.getCurrent();
        // updating is set so the edits made by the rules are not handled again, while lastEdit
        // stays set until they finish so their flags still shift.
        if (this.lastEdit != null && current != null) {
            updating = true;
            if (editable == this.editable) {
                // Only when chars were inserted. The template restore runs first, so
                // handleCharInput sees its enlarged insert.
                if (this.lastEdit.after > 0) {
                    // bit 0x10000000 of the cursor state marks template text to restore
                    if ((current.getCursor() & 0x10000000) != 0) {
                        restoreTemplateText(lastEdit, current);
                    }
                    if (this.sticky) {
                        handleCharInput(this.lastEdit, current);
                    }
                }
            }
            this.lastEdit = null;
            updating = false;
        }
        if (this.pendingEdit != null) {
            updating = true;
            // Applies the chain queued by backspace, whose offsets assume the plain deletion has
            // already happened. A caret sitting at a change's start is put back there.
            while (pendingEdit != null) {
                int cursor = Selection.getSelectionEnd(editable);
                editable.replace(pendingEdit.start, pendingEdit.end, pendingEdit.text);
                if (cursor == pendingEdit.start) {
                    Selection.setSelection(editable, cursor);
                }
                // A single bracket or '*' put back by the chain is flagged as auto-inserted.
                if (pendingEdit.text.length() == 1) {
                    char c = pendingEdit.text.charAt(0);
                    if (c == '(' || c == ')' || c == '[' || c == ']' || c == '*') {
                        this.markBracket(current, editable, pendingEdit.start);
                    }
                }
                pendingEdit = pendingEdit.next;
            }
            updating = false;
        }
        // Hands the final text to onReset, which stores, re-evaluates and redraws it.
        if (!this.updating) {
            this.onReset();
        }
    }

    @Override
    public void onSelectionChanged() {
        // Re-lights the brackets from the editor's own selection rather than from the item's
        // stored cursor.
        ExprItem current = (ExprItem) this.entries.getCurrent();
        if (current != null) {
            int selStart = Selection.getSelectionStart(editable);
            int selEnd = Selection.getSelectionEnd(editable);
            updateBracketHighlight(current, selStart, selEnd);
        }
    }

    @Override
    public boolean backspace() {
        // Special handling only in sticky mode with an entry and parse tokens; otherwise the
        // superclass does the plain deletion.
        if (this.entries.size() == 0 || !this.sticky) {
            return super.backspace();
        }
        ExprItem current = (ExprItem) this.entries.getCurrent();
        List<Execution> tokens = current.getTokens();
        if (tokens == null)
            return super.backspace();

        // check selection for delete group
        int pos = Selection.getSelectionEnd(editable);
        // pos is the char just before the caret. Tokens that do not touch it are passed over, and
        // the first one that does decides the outcome.
        pos = pos - 1;
        Execution e;
        GroupInfo group;
        FunctionToken fn;
        Span span;
        int delEnd = 0;
        int delStart = 0;
        for (int i = 0, n = tokens.size(); i < n; i++) {
            e = tokens.get(i);
            if (e instanceof GroupInfo) {
                group = (GroupInfo) e;
                if (group.bracketed) {
                    if (!group.missingOpen && group.start == pos) {
                        // Open bracket just before the caret. A group with an empty span loses
                        // that span, widened to take the open bracket when the group has content
                        // but no close, or both brackets when they are adjacent.
                        if (group.emptySpan != null) {
                            delStart = group.emptySpan.start;
                            delEnd = group.emptySpan.end;
                            if (group.hasContent) {
                                if (group.missingClose) {
                                    delEnd = group.start + 1;
                                } else if (group.start + 2 == group.end) {
                                    // empty brackets go too
                                    delEnd = group.start + 2;
                                }
                            }
                            editable.delete(delStart, delEnd);
                            return true;
                        }
                        // With content, the plain deletion removes the open bracket and a removal
                        // of the close is queued. The queued range counts after that deletion, so
                        // the close has moved from end - 1 to end - 2. Example: in (ab) with the
                        // caret at 1, deleting ( leaves ab), then [2, 3) removes ) to give ab.
                        if (group.hasContent) {
                            if (!group.missingClose) {
                                int p = group.end - 1;
                                pendingEdit = new TextChange("", p - 1, p);
                            }
                            break;
                        }
                        // An empty group is not deleted at once. The first press marks its open
                        // bracket (flag, leftHighlighted, a read-only layout group or default
                        // color on the bracket atom) and moves the caret before it; once marked, a
                        // press here only moves the caret.
                        if (!group.leftHighlighted) {
                            // mark open bracket (for delete)
                            group.leftHighlighted = true;
                            markBracket(current, editable, group.start);

                            List<LayoutNode> nodes = current.getAnnotations();
                            if (nodes != null) {
                                for (LayoutNode node : nodes) {
                                    EditInfo edit = node.getBounds();
                                    if (edit.group) {
                                        if (!edit.wrapped && edit.start == group.start) {
                                            edit.readOnly = true;
                                            mathView.invalidate();
                                            break;
                                        }
                                    } else {
                                        if (edit.start == group.start && edit.end == group.start+1
                                                && !edit.dirty) {
                                            node.getAtom().color = TextStyle.defaultColor;
                                            mathView.invalidate();
                                        }
                                    }
                                }
                            }
                        }
                        Selection.setSelection(editable, pos);
                        return true;
                    } else if (!group.missingClose && group.end == pos + 1) {
                        // For a group that is not fixed, the group around it, found through the
                        // packed range, decides. If that group ends at the same place and lacks an
                        // open bracket, the close is marked and kept; if it ends there and has
                        // one, the plain deletion runs.
                        if (!group.fixed) {
                            int range = group.end | 0x8000000 | group.start << 12;
                            GroupInfo missing = this.findNextGroup(tokens, range, group);
                            if (missing != null) {
                                if (missing.end == group.end) {
                                    if (missing.missingOpen) {
                                        group.rightHighlighted = true;
                                        markBracket(current, editable, group.end - 1);
                                        Selection.setSelection(editable, pos);
                                        return true;
                                    }
                                    break;
                                }
                                // move the close bracket to the end of the enclosing group
                                int p = missing.end - 1;
                                if (!missing.missingClose) {
                                    p--;
                                }
                                group.rightHighlighted = true;
                                pendingEdit = new TextChange(group.suffix, p, p);
                            }
                            // With no group around it, the plain deletion simply removes the close
                            // bracket.
                            break;
                        }
                        // Fixed groups get their close bracket marked on the first press
                        // (rightHighlighted, flag, a focused layout group or default color on the
                        // bracket atom); the caret just moves before it.
                        if (!group.rightHighlighted) {
                            // mark close bracket (for delete)
                            group.rightHighlighted = true;
                            markBracket(current, editable, group.end - 1);

                            if (current.getAnnotations() != null) {
                                List<LayoutNode> nodes = current.getAnnotations();
                                for (LayoutNode node : nodes) {
                                    EditInfo edit = node.getBounds();
                                    if (edit.group) {
                                        if (!edit.multiline && edit.end == group.end) {
                                            edit.focused = true;
                                            mathView.invalidate();
                                            break;
                                        }
                                    } else {
                                        if (edit.start == group.end - 1 && edit.end == group.end
                                                && !edit.dirty) {
                                            node.getAtom().color = TextStyle.defaultColor;
                                            mathView.invalidate();
                                        }
                                    }
                                }
                            }
                        }
                        Selection.setSelection(editable, pos);
                        return true;
                    }
                } else if (!group.missingOpen && group.start == pos) {
                    if (group.emptySpan != null) {
                        editable.delete(group.emptySpan.start, group.emptySpan.end);
                        return true;
                    }
                    if (!group.missingClose) {
                        int p = group.end - 1;
                        this.pendingEdit = new TextChange("", p - 1, p);
                        break;
                    }
                }
            } else if (e instanceof FunctionToken) {
                // check for identifier right of cursor
                fn = (FunctionToken)e;
                // A function name covering pos is deleted whole, up to the end of its exponent
                // group if any, and the caret goes to where it began. The argument bracket rules
                // below can widen the range.
                if (fn.start <= pos && fn.end > pos) {
                    delStart = fn.start;
                    delEnd = fn.end;
                    if (fn.exponentGroup != null) {
                        delEnd = fn.exponentGroup.end;
                    }
                    if (fn.argumentBracket != null && !fn.argumentBracket.missingOpen) {
                        if (fn.argumentBracket.missingClose) {
                            // delete function with arg omitted
                            delEnd = fn.argumentBracket.start + 1;
                        } else if (fn.argumentBracket.start + 2 == fn.argumentBracket.end) {
                            // delete x() or x[] function including arg
                            delEnd = fn.argumentBracket.end;
                        }
                    }
                    editable.delete(delStart, delEnd);
                    Selection.setSelection(editable, delStart);
                    return true;
                }
            } else if (e instanceof Span) {
                // check for term right of cursor
                span = (Span)e;
                // A term covering pos is deleted the same way. A bracketed group to its right
                // widens the range by its open bracket alone when it has no close, or by both
                // brackets when they are adjacent.
                if (span.start <= pos && span.end > pos) {
                    delStart = span.start;
                    delEnd = span.end;
                    if (span.right instanceof GroupInfo) {
                        GroupInfo g = (GroupInfo)span.right;
                        if (!g.missingOpen) {
                            if (g.missingClose) {
                                delEnd = span.right.start + 1;
                            } else if (g.start + 2 == g.end) {
                                delEnd = span.right.end;
                            }
                        }
                    }
                    editable.delete(delStart, delEnd);
                    Selection.setSelection(editable, delStart);
                    return true;
                }
            }
        }
        // No token touches pos: plain deletion.
        return super.backspace();
    }

    @Override
    protected void onReset() {
        ExprItem current = (ExprItem) this.entries.getCurrent();
        String text = editable.toString();
        // Acts only when the text differs from the item's label, so repeated calls with unchanged
        // text do nothing.
        if (current != null && !current.getLabel().equals(text)) {
            this.entries.setItemText(text, false);
            // The current item is fetched again after setItemText. That object gets the caret and
            // is evaluated, while the start state is read from the item fetched before.
            ExprItem updated = (ExprItem) entries.getCurrent();
            int cursor = Selection.getSelectionEnd(editable);
            // Selection.getSelectionEnd gives -1 when the text has no selection; then the stored
            // positions are left as they are.
            if (cursor != -1) {
                // keep the automatic input flag of the previous state
                if ((current.getCursor() & 0x20000000) != 0) {
                    cursor |= 0x20000000;
                }
                updated.setSelection(cursor);
                updated.setCursor(cursor);
            }

            // Evaluation starts from the old item's start state, else from the previous entry's,
            // else from a fresh context made by the loader.
            CalcContext context = current.getStartState();
            Evaluator loader = mathView.getMathLoader();
            if (context == null) {
                int j = this.entries.getCurrentIndex();
                if (j > 0) {
                    context = ((ExprItem)this.entries.getItem(j-1)).getStartState();
                }
                if (context == null) {
                    context = loader.createContext();
                }
            }
            loader.evaluateItem(updated, context);
            this.notifyChanged();
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The superclass filter applies only to user input while entries exist. Returning null
        // keeps the source text as given, which lets this class's own edits through.
        if (entries.size() != 0 && !updating) {
            return super.filter(source, start, end, dest, dstart, dend);
        }
        return null;
    }
}
