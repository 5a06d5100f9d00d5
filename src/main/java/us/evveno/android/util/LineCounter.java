/*
 * Watches an Editable's selection and reports cursor moves. It is attached as a span over the
 * whole text, so it receives span callbacks. Each time the selection end moves, it sends the
 * selection range to a RangeListener. It also sends the number of newlines before the selection
 * end to a LineCountListener, but only when that number has changed.
 */
package us.evveno.android.util;

import android.text.Editable;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;

public class LineCounter implements SpanWatcher {
    
    LineCountListener listener;
    RangeListener rangeListener;
    
    /**
     * Starts at -1, which no count can equal, so the first report always fires.
     */
    int lastLineCount = -1;
    
    public interface LineCountListener {
        void onLineCountChanged(int lineCount);
    }

    public interface RangeListener {
        void onRangeChanged(int min, int max);
    }

    public LineCounter(){}
    
    public LineCounter(Editable text) {
        attach(text);
    }
    
    /**
     * Counts newlines in the first end characters, with end clamped to the text length; null text
     * gives 0. For example, "a\nb\nc" with end 4 gives 2.
     */
    public static int countNewlines(CharSequence text, int end) {
        int count = 0;
        if (text != null) {
            end = Math.min(text.length(), end);
            for (int i = 0; i < end; i++) {
                if (text.charAt(i) == '\n')
                    count++;
            }
        }
        return count;
    }
    
    private void notifyChange(Spannable text, int start, int end) {
        int lineCount;
        
        if (rangeListener != null) {
            rangeListener.onRangeChanged(start, end);
        }

        if (listener != null) {
            lineCount = countNewlines(text, end);

            if (lineCount != lastLineCount) {
                listener.onLineCountChanged(lineCount);
            }
            
            lastLineCount = lineCount;
        }
    }

    public void attach(Editable text) {
        // SPAN_INCLUSIVE_INCLUSIVE lets the span grow with text typed at either edge, so it keeps
        // covering the whole text.
        text.setSpan(this, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }
    
    public void setRangeListener(RangeListener listener) {
        this.rangeListener = listener;
    }

    @Override
    public void onSpanAdded(Spannable text, Object what, int start, int end) {
        
    }

    @Override
    public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
        if (what == Selection.SELECTION_END) {
            int start = Selection.getSelectionStart(text);
            notifyChange(text, start, nend);
        }
    }

    @Override
    public void onSpanRemoved(Spannable text, Object what, int start, int end) {
        
    }
    
}
