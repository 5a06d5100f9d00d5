/*
 * Holds one formula line of an editable list together with what evaluation produced for it. The
 * label is fixed at construction, so changing the text means building a new item. The copying
 * constructor carries over only view state (shift, selection, cursor, flags, offset, scale), not
 * evaluation results or undo text. Evaluators fill in the start and end contexts, parse tree,
 * symbols, tokens, display text, error and result. They also set the visible, enabled and changed
 * flags, which track how far each item has been processed.
 */
package us.evveno.android.math;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;

import us.evveno.android.editor.LabeledValue;
import us.evveno.android.layout.LayoutNode;
import us.evveno.android.layout.RowBox;
import us.evveno.android.util.LogMessage;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.parser.Execution;

/**
 * An expression item and the results of evaluating it.
 */
public class ExprItem implements LabeledValue {

    // meta information about evaluating the input string
    private CalcContext startState;
    /**
     * Context after this item; MathLoader passes it on as the next item's start state and later
     * compares the two by identity to decide whether the item can be skipped.
     */
    private CalcContext endState;
    private String inputText;
    private String displayText;
    private Node parsed;
    private Node simplified;
    private LogMessage error;
    private List<LayoutNode> annotations;
    private RowBox hints;
    private Set<Variable> symbols;
    private List<Execution> tokens;

    // evaluation flags and state
    private boolean visible = true;
    private boolean changed = false;
    /**
     * Set true by MathLoader's parse pass and cleared once the value is computed or parsing
     * failed, which lets evaluateUpTo skip the item.
     */
    private boolean enabled = true;
    /**
     * Starts true and is forced true again by every setDisplayText call.
     */
    private boolean upToDate = true;

    // inheritable state
    private final String label;
    private float shiftX;
    private int selection;
    private int cursor;
    private BitSet flags;
    private float offset;
    private float scale;

    // text restored on undo
    private String replacement;

    public ExprItem(String label) {
        this.annotations = new ArrayList<LayoutNode>();
        this.flags = new BitSet();
        this.label = label;
    }

    /**
     * The flags BitSet is the same instance as the source item's, so changes made through either
     * item's getFlags are seen by both. Annotations start empty, and replacement is not copied, so
     * undo text never passes to the new item.
     */
    public ExprItem(String label, ExprItem other) {
        this.annotations = new ArrayList<LayoutNode>();
        this.label = label;
        this.shiftX = other.shiftX;
        this.selection = other.selection;
        this.cursor = other.cursor;
        this.flags = other.flags;
        this.offset = other.offset;
        this.scale = other.scale;
    }

    /**
     * CalcContext before evaluating this item
     */
    public CalcContext getStartState() {
        return startState;
    }

    public void setStartState(CalcContext startState) {
        this.startState = startState;
    }

    public void setShiftX(float shiftX) {
        this.shiftX = shiftX;
    }

    public void setSelection(int selection) {
        this.selection = selection;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The input text becomes the display text only while no display text is set; once a non-null
     * display text exists, later input text leaves what is shown unchanged.
     */
    public void setInputText(String inputText) {
        this.inputText = inputText;
        if (displayText == null) {
            // display the input text unless a display text is set
            setDisplayText(inputText);
        }
    }

    public void setTokens(List<Execution> tokens) {
        this.tokens = tokens;
    }

    /**
     * Text displayed for this item.
     */
    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        // In every branch the field ends equal to the argument, null included, and upToDate is set
        // true regardless of whether the text changed.
        if (displayText == null || !displayText.equals(this.displayText)) {
            this.displayText = displayText;
        }
        this.upToDate = true;
    }

    public void setReplacement(String value) {
        this.replacement = value;
    }

    /**
     * Error from evaluating this item, if any
     */
    public LogMessage getError() {
        return error;
    }

    public void setError(LogMessage error) {
        this.error = error;
    }

    public void setParsed(Node parsed) {
        this.parsed = parsed;
    }

    /**
     * Result of the evaluation, if any.
     */
    public Node getSimplified() {
        return simplified;
    }

    public void setSimplified(Node simplified) {
        this.simplified = simplified;
    }

    public List<LayoutNode> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<LayoutNode> annotations) {
        this.annotations = annotations;
    }

    public RowBox getHints() {
        return hints;
    }

    public void setHints(RowBox hints) {
        this.hints = hints;
    }

    public Set<Variable> getSymbols() {
        return symbols;
    }

    public void setSymbols(Set<Variable> symbols) {
        this.symbols = symbols;
    }

    public List<Execution> getTokens() {
        return tokens;
    }

    /**
     * Whether the expression uses random values.
     */
    public boolean getChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Cleared once the item has been evaluated
     */
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Set whenever the display text is assigned
     */
    public boolean getUpToDate() {
        return upToDate;
    }

    public void setUpToDate(boolean upToDate) {
        this.upToDate = upToDate;
    }

    /**
     * Whether this item should be evaluated
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * CalcContext at the end of evaluating this item
     */
    public CalcContext getEndState() {
        return endState;
    }

    public void setEndState(CalcContext endState) {
        this.endState = endState;
    }

	public float getShiftX() {
		return shiftX;
	}

	public int getSelection() {
		return selection;
	}

	public BitSet getFlags() {
		return flags;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public int getCursor() {
		return cursor;
	}

	public float getOffset() {
		return offset;
	}

	public float getScale() {
		return scale;
	}

	/**
	 * True only for a non-null, non-empty replacement; HistoryExprList.isItemLocked tests only for
	 * null, so an empty string counts there but not here.
	 */
	public boolean hasReplacement() {
		return !TextUtils.isEmpty(replacement);
	}

	public String getReplacement() {
		return replacement;
	}

    @Override
    public String toString() {
        // Returning the label makes List.toString of items list their texts, which MathLoader puts
        // into error messages.
        return label;
    }
}
