/*
 * Evaluates a list of ExprItem formulas in two passes that thread a CalcContext from each item to
 * the next. evaluate starts from a fresh context and parses each item, storing the parse tree,
 * symbols, tokens and formatted input, then clears visible to mark the item parsed. evaluateUpTo
 * continues from eval.context, so it relies on evaluate having run first. It computes results in
 * batches and clears enabled on each item it finishes. Both passes skip a leading run of finished
 * items whose start state is identical to the previous item's end state.
 */
package us.evveno.android.math;

import android.util.Log;

import java.util.List;
import java.util.Set;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.android.util.LogMessage;
import us.evveno.graph.DisplayOptions;
import us.evveno.mathml.Formatter;
import us.evveno.mathml.FormatterFactory;
import us.evveno.parser.Execution;
import us.evveno.parser.Parser;
import us.evveno.piecewise.ExpressionSimplifier;
import us.evveno.piecewise.MathService;

/**
 * Loader for evaluating a list of formulas in an eval context.
 */
public class MathLoader extends Evaluator {

    private MathService formatter;
    private ExpressionSimplifier solver;
	private boolean strictFlag;
	/**
	 * Taken from isShowAnswer; with strictFlag (from isShowSteps) also set, evaluateUpTo solves
	 * step-wise rather than formatting a plain result.
	 */
	private boolean simplifyFlag;
    private DisplayOptions settings;

    public MathLoader(DisplayOptions settings) {
    	this.settings = settings;
        simplifyFlag = settings.isShowAnswer();
        strictFlag = settings.isShowSteps();
        formatter = new MathService(settings);
        solver = new ExpressionSimplifier(settings);
    }

	@Override
    public CalcContext createContext() {
        return new CalcContext();
    }

    @Override
    public CalcContext evaluateItem(ExprItem item, CalcContext state) {
        String exprText = item.getLabel();
        CalcContext start = state.copy();
        try {
        	if (exprText != null && exprText.trim().length() > 0) {
        		Parser parser = new Parser(start, settings);
        		Node parsed = formatter.parseWith(exprText, parser);
                ExprItem next = item;
                next.setStartState(state);
                next.setEndState(start);
                next.setParsed(parsed);
                next.setSymbols(parser.getVariables());
                next.setTokens(parser.getSpans());
                Node output = formatter.wrapInput(parsed, parser.endLocation());
                output = parser.attachLabel(output);
                String formatted = FormatterFactory.create(settings).format(output);
                // Display text changes here only if the item has none yet.
                next.setInputText(formatted);
                next.setError((LogMessage)null);
                next.setSimplified((Node)null);
                next.setVisible(false);
                next.setChanged(parser.isUsesRandom());
                next.setEnabled(true);
                Log.d("MathLoader", "=" + formatted);
        	} else {
        		ExprItem next = item;
        		next.setStartState(state);
        		next.setEndState(start);
        		next.setParsed((Node)null);
        		next.setSymbols((Set<Variable>)null);
                next.setTokens((List<Execution>)null);
            	next.setInputText((String)null);
                next.setError((LogMessage)null);
                next.setSimplified((Node)null);
                next.setVisible(false);
                next.setChanged(false);
                next.setEnabled(true);
        	}
        } catch (RuntimeException e) {
            Log.e("MathLoader", e.getMessage(), e);
            String errorText = exprText;
        	LogMessage message = new LogMessage(errorText, e);
            ExprItem next = item;
            next.setStartState(state);
            next.setEndState(start);
            next.setParsed((Node)null);
    		next.setSymbols((Set<Variable>)null);
            next.setTokens((List<Execution>)null);
        	next.setInputText((String)null);
            next.setError(message);
            next.setSimplified((Node)null);
            next.setVisible(false);
            next.setChanged(false);
            next.setEnabled(false);
        }
        return start;
    }

    @Override
    public boolean evaluate(List<ExprItem> items, EvalState eval) {
        eval.context = createContext();
        int size = items.size();
        CalcContext state = eval.context;
        int first = 0;
        for (int i = 0; i < size; i++) {
        	ExprItem item = items.get(i);
        	// skip formulas up to first unevaluated item
        	if (!item.getVisible() && (i == 0 || state == item.getStartState())) {
        		state = item.getEndState();
        		first++;
        	} else break;
        }
        state.inheritDone(eval.context);
    	Log.d("MathLoader", "first=" + first);
       for (int i = first; i < size; i++) {
            ExprItem item = items.get(i);
            state = evaluateItem(item, state);
            // Cancellation is checked after each item, leaving the remaining items with their
            // previous data.
            if (eval.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean evaluateUpTo(List<ExprItem> items, EvalState eval, int itemCount) {
    	int size = items.size();
        CalcContext state = eval.context;
        int first = 0;
        for (int i = 0; i < size; i++) {
        	ExprItem item = items.get(i);
        	// skip formulas up to first unevaluated item
        	if (!item.getEnabled() && (i == 0 || state == item.getStartState())) {
        		state = item.getEndState();
        		first++;
        	} else break;
        }
        state.inheritDone(eval.context);
    	Log.d("MathLoader", "first=" + first);
        Formatter plainText = FormatterFactory.create(settings);
        int i = first;
        while (i < size) {
            ExprItem item = items.get(i);
            String exprText = item.getLabel();
            CalcContext nextState = state;
        	if (exprText != null && exprText.trim().length() > 0) {
        		try {
		            CalcContext start = state.copy();
		            Parser parser = new Parser(start, settings);
	        		Node parsed = formatter.parseWith(exprText, parser);
	                ExprItem next = item;
	                next.setStartState(state);
	                next.setEndState(start);
	                next.setParsed(parsed);
	                next.setSymbols(parser.getVariables());
	                next.setTokens(parser.getSpans());
	                Node output;
	                // Show answer with show steps solves the equation, show answer alone formats a
	                // result, and neither echoes the parsed input.
	                if (simplifyFlag) {
	                	if (strictFlag) {
			                output = solver.simplifyEquation(parsed, parser, start);
	                	} else {
	                    	output = formatter.formatResult(parsed, parser, start);
	                	}
	                } else {
		                output = formatter.wrapInput(parsed, parser.endLocation());
	                }
	                // Checked before results are stored, so a cancelled item keeps enabled true
	                // and is redone on the next call.
	                if (eval.isCancelled()) {
	                	return false;
	                }
                    output = parser.attachLabel(output);
                    String plain = plainText.format(output);
	                next.setDisplayText(plain);
	                next.setError((LogMessage)null);
	                next.setSimplified(start.getResult());
	                next.setEnabled(false);
	                // Only successful and blank items count toward the batch; failed items do not.
	                itemCount--;
	                Log.d("MathLoader", i + "=" + plain);
	                nextState = start;
        		} catch (RuntimeException e) {
        			Log.e("MathLoader", e.getMessage(), e);
        			// The message lists every item's label through ExprItem.toString, followed by
        			// the failing index.
        			LogMessage message = new LogMessage(items.toString() + "\nidx=" + i, e);
        			// keep state from last success
	                ExprItem next = item;
	                next.setStartState(state);
	                // The end state equals the start state, so the next item continues from the
	                // last successful context.
	                next.setEndState(state);
	                next.setDisplayText((String)null);
	                next.setError(message);
	                next.setSimplified((Node)null);
	                next.setEnabled(false);
        		}
        	} else {
        		ExprItem next = item;
	            next.setStartState(state);
        	    next.setEndState(state);
		        next.setDisplayText((String)null);
            	next.setError((LogMessage)null);
	            next.setSimplified((Node)null);
		        next.setEnabled(false);
        		itemCount--;
        	}
			i++;
            if (eval.isCancelled()) {
            	return false;
            }
        	// stop once the requested number of items has been evaluated
        	if (itemCount <= 0) {
				break;
			}
        	state = nextState;
        }
        // True means items remain beyond this batch.
        return i < size;
    }

	@Override
	public DisplayOptions getSettings() {
		return settings;
	}
}
