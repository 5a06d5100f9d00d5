/*
 * Abstract base for graph views that holds shared collaborators: an operator dictionary, a
 * listener for graph events, an error view and message, and a progress bar. It also holds the
 * bottom-line size and the history and point limits. Subclasses implement range, label, function,
 * refresh, saving and loading preferences, and the text paint. The base class only stores these
 * values and hands them back through getters and setters.
 */
package us.evveno.android.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import us.evveno.android.layout.OperatorDictionary;
import us.evveno.android.util.LogMessage;

/**
 * The base class for Graph views
 */
public abstract class GraphView extends View {
	protected OperatorDictionary dictionary;
	protected GraphViewListener graphViewListener;
	protected LogMessage errorInfo;
	protected View errorView;
	protected ProgressBar progressBar;
	/**
	 * Height reserved at the bottom of the view, which getClientHeight subtracts. It has no setter
	 * here, so subclasses assign it.
	 */
	protected int bottomLine;
	protected int bottomLineHeight;
	protected int maxHistorySize;
	protected int maxPointsSize;
	
	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphView(Context context) {
		super(context);
	}
	
	public abstract void setRange(int mode, int index);
	/**
	 * Does nothing by default; subclasses that animate override it.
	 */
	public void setAnimating(boolean animate) {}
	public abstract void setLabel(int labelSize, String label);
	public abstract void setFunction(ExpressionList expressions, String label);
	public abstract void refresh();
	public abstract void loadPreferences(SharedPreferences prefs);
	public abstract void savePreferences(SharedPreferences prefs);
	public abstract Paint getTextPaint();
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	public void setDictionary(OperatorDictionary dictionary) {
		this.dictionary = dictionary;
	}
	
	public OperatorDictionary getDictionary() {
		return dictionary;
	}
	
	public void setGraphViewListener(GraphViewListener graphViewListener) {
		this.graphViewListener = graphViewListener;
	}
	
	public GraphViewListener getGraphViewListener() {
		return graphViewListener;
	}

	public View getErrorView() {
		return errorView;
	}

	public void setErrorView(View errorView) {
		this.errorView = errorView;
	}

	/**
	 * There is only a getter; errorInfo is assigned by subclasses.
	 */
	public LogMessage getErrorInfo() {
		return errorInfo;
	}
	
	/**
	 * Height left for drawing above the bottom line: an 800-pixel view with bottomLine 60 gives
	 * 740. The result is negative if bottomLine exceeds the view height.
	 */
	public int getClientHeight() {
		return getHeight() - bottomLine;
	}

	public int getBottomLine() {
		return bottomLine;
	}

	public int getBottomLineHeight() {
		return bottomLineHeight;
	}

	public int getMaxHistorySize() {
		return maxHistorySize;
	}

	public void setMaxHistorySize(int maxHistorySize) {
		this.maxHistorySize = maxHistorySize;
	}

	public int getMaxPointsSize() {
		return maxPointsSize;
	}

	public void setMaxPointsSize(int maxPointsSize) {
		this.maxPointsSize = maxPointsSize;
	}
}
