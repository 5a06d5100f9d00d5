package us.evveno.android.math;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import us.evveno.android.common.R;
import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.MathBoxBuilder;
import us.evveno.android.layout.OperatorDictionary;
import us.evveno.android.layout.RowBox;
import us.evveno.android.layout.TextStyle;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.util.LogMessage;
import us.evveno.android.view.SquaresView;

/**
 * Shows an expression list on the squared background: each item's display text (the MathML its
 * evaluator wrote) laid out by a FormulaLayout, the items stacked by a FormulaLayout2. Loading a
 * document evaluates the items that are not up to date; a tap on an item makes it the one edited,
 * or brings back the text a cleared item had.
 */
public class MathView extends SquaresView {

    /**
     * What the view reports to the editor of its document.
     */
    public interface MathViewListener {
        void onItemSelected(int pos);

        void onItemMoved(int from, int to);

        void onGroupMoved(int leftFrom, int rightFrom, int leftTo, int rightTo);

        /** The item at pos was tapped; focusable when it may take the input. */
        void onItemFocused(int pos, boolean focusable);

        void onEntryUpdated(String text, int selection, int cursor);

        void onItemRemoved(int pos);

        void onSelectionChanged();
    }

    private HistoryExprList document;
    private Evaluator mathLoader;
    private MathViewListener listener;
    private OperatorDictionary dictionary;
    private ProgressBar progressBar;
    private View errorView;
    private FormulaLayout2 layout;
    private LogMessage errorInfo;
    private float zoomScale = 1.0f;
    private boolean visualEditing;
    private boolean addEnabled = true;
    private boolean readOnly;

    public MathView(Context context) {
        super(context);
    }

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Evaluates the items of the document that need it, then lays the document out again. The
     * error of the current item, if any, is kept for the error button.
     */
    public void loadDocument(HistoryExprList document) {
        this.document = document;
        if (mathLoader != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            Evaluator.EvalState state = mathLoader.createState();
            state.context = mathLoader.createContext();
            // evaluate parses every line (the library editors' evaluators do all their work
            // there); evaluateUpTo then computes the results.
            mathLoader.evaluate(document.getItems(), state);
            mathLoader.evaluateUpTo(document.getItems(), state, document.size());
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
        ExprItem current = (ExprItem) document.getCurrent();
        errorInfo = current != null ? current.getError() : null;
        if (errorView != null) {
            errorView.setVisibility(errorInfo != null ? View.VISIBLE : View.GONE);
        }
        buildLayout();
        invalidate();
    }

    public void clearDocument() {
        document = null;
        layout = null;
        errorInfo = null;
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        invalidate();
    }

    /**
     * One FormulaLayout per item, the current one editable; nothing until the view has a width.
     */
    protected void buildLayout() {
        layout = null;
        if (document == null || getWidth() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        LayoutContext context = new LayoutContext(getResources().getDisplayMetrics(), getWidth(), density * zoomScale);
        TextStyle style = new TextStyle();
        style.color = new Color2(ContextCompat.getColor(getContext(), R.color.mathColor));
        style.fontSize = 20 * density * zoomScale;

        FormulaLayout2 doc = new FormulaLayout2(document);
        doc.setBackgroundDrawable(null);
        doc.setPrefixIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_warning));
        // marks a cleared line that a tap brings back
        doc.setSuffixIcon(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_revert));
        doc.applyScope(style);
        List<?> items = document.getItems();
        for (Object o : items) {
            ExprItem item = (ExprItem) o;
            FormulaLayout line = new FormulaLayout();
            line.caretListener = item;
            line.applyScope(style);
            RowBox box = null;
            if (item.getDisplayText() != null) {
                box = new MathBoxBuilder(item.getDisplayText(), dictionary, null).build();
            }
            if (box != null) {
                box.applyScope(style);
                box.layout(context, null);
            }
            item.setHints(box);
            doc.items.add(line);
        }
        doc.setSelectedIndex(readOnly ? -1 : document.getCurrentIndex());
        doc.layout(context, null);
        layout = doc;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(-getDrawX(), -getDrawY());
        drawContent(canvas);
        canvas.restore();
    }

    public void drawContent(Canvas canvas) {
        if (layout != null) {
            layout.draw(canvas);
        }
    }

    /**
     * A tap on an item hands it to the listener to be edited; a tap below the items goes to the
     * last one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null && listener != null && !readOnly) {
            float y = event.getY() + getDrawY();
            int pos = layout.items.size() - 1;
            for (int i = 0; i < layout.items.size(); i++) {
                FormulaLayout item = layout.items.get(i);
                RectF box = item.getBox();
                if (y < item.getOffsetY() + box.bottom) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                // a cleared line that keeps its earlier text brings it back
                if (document != null && ((ExprItem) document.getItem(pos)).hasReplacement()) {
                    listener.onItemSelected(pos);
                } else {
                    listener.onItemFocused(pos, true);
                }
                if (document != null) {
                    loadDocument(document);
                }
            }
            return true;
        }
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }

    /**
     * The content scrolls so that its last line stays in view.
     */
    public int getDrawY() {
        if (layout == null) {
            return 0;
        }
        float bottom = layout.getBox().bottom + layout.getOffsetY();
        return Math.max(0, Math.round(bottom - getHeight()));
    }

    public int getDrawX() {
        return 0;
    }

    public int getDrawWidth() {
        return getWidth();
    }

    public int getDrawHeight() {
        return layout == null ? getHeight() : Math.max(getHeight(), Math.round(layout.getBox().height()));
    }

    /**
     * Called while the keyboard drawer slides, which changes the room the view has.
     */
    public void setDrawerScroll(int position, int orientation) {
        invalidate();
    }

    public void selectRange(int selStart, int selEnd) {
        if (layout != null && document != null) {
            int index = document.getCurrentIndex();
            if (index >= 0 && index < layout.items.size()) {
                layout.items.get(index).setSelectionRange(selStart, selEnd);
                invalidate();
            }
        }
    }

    public LogMessage getErrorInfo() {
        return errorInfo;
    }

    public void setMathViewListener(MathViewListener listener) {
        this.listener = listener;
    }

    public void setMathLoader(Evaluator mathLoader) {
        this.mathLoader = mathLoader;
    }

    public Evaluator getMathLoader() {
        return mathLoader;
    }

    public void setDictionary(OperatorDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setErrorView(View errorView) {
        this.errorView = errorView;
    }

    public void setZoomScale(float zoomScale) {
        // A stored zoom of 0 (never set) means the normal size.
        this.zoomScale = zoomScale > 0 ? zoomScale : 1.0f;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public void setVisualEditing(boolean visualEditing) {
        this.visualEditing = visualEditing;
    }

    public void setAddEnabled(boolean addEnabled) {
        this.addEnabled = addEnabled;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
