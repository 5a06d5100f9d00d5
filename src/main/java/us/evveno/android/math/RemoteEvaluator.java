/*
 * Evaluates expression lines with a local parser and can also send them to a remote calc service.
 * evaluateItem() parses a line against a copy of the previous line's context, and evaluate()
 * chains it over the list after skipping a reusable leading run; evaluateLocal() computes display
 * text the same way, and fetchRemote() builds a query from the display options and the lines
 * needing work. The start and end contexts stored on each item let both loops find reusable work.
 */
package us.evveno.android.math;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import us.evveno.context.ExecutorContext;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.graph.DisplayOptions;
import us.evveno.mathml.Formatter;
import us.evveno.mathml.FormatterFactory;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathService;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.android.util.RequestParams;

public class RemoteEvaluator extends Evaluator {
	private DisplayOptions settings;
	private MathService parser;
	
	private final String serviceUrl = AppEnvironment.baseUrl;

	/**
	 * Read once from the settings; selects the context type and whether evaluateUpTo ever fetches.
	 */
	private final boolean localEvaluation;
	
	public RemoteEvaluator(DisplayOptions settings) {
		this.settings = settings;
		localEvaluation = settings.isLocalEvaluation();
		parser = new MathService(settings);
	}
	
	@Override
	public CalcContext createContext() {
		return localEvaluation ? AppEnvironment.createCalculatorBackend(): new ExecutorContext();
	}

	@Override
    public CalcContext evaluateItem(ExprItem item, CalcContext befor) {
		String text = item.getLabel();
		// Parses against a copy so the incoming context stays intact; the copy is stored as end
		// state and returned for the next line whether parsing succeeds, fails or the label is
		// blank.
		CalcContext after = befor.copy();
		if (text != null && text.trim().length() > 0) try {
			Parser p = new Parser(after, settings);
			Node parsed = parser.parseWith(text, p);
			item.setStartState(befor);
			item.setEndState(after);
			item.setParsed(parsed);
			item.setSymbols(p.getVariables());
			item.setTokens(p.getSpans());
			parsed = p.attachLabel(
					parser.wrapInput(parsed, p.endLocation()));
            String x = FormatterFactory.create(settings).format(parsed);
    		item.setInputText(x);
			item.setError(null);
			item.setSimplified(null);
			item.setVisible(false);
			// A line the parser reports as using random values is marked changed, so evaluateLocal
			// recomputes it rather than only wrapping its input when answers are hidden.
			item.setChanged(p.isUsesRandom());
			// Enabled marks the line as awaiting evaluateLocal, which clears the flag once the
			// line is done.
			item.setEnabled(true);
			Log.d("MathLoader", "="+x);
		} catch (RuntimeException e) {
			Log.e("MathLoader", e.getMessage(), e);
			LogMessage msg = new LogMessage(text, e);
			item.setStartState(befor);
			item.setEndState(after);
			item.setParsed((Node)null);				
			item.setSymbols((Set<Variable>)null);
			item.setTokens((List)null);
			item.setInputText((String)null);
			item.setError(msg);
			item.setSimplified((Node)null);
			item.setVisible(false);
			item.setChanged(false);
			item.setEnabled(false);
		} else {
			item.setStartState(befor);
			item.setEndState(after);
			item.setParsed((Node)null);				
			item.setSymbols((Set<Variable>)null);
			item.setTokens((List)null);
			item.setInputText((String)null);
			item.setError((LogMessage)null);
			item.setSimplified((Node)null);
			item.setVisible(false);
			item.setChanged(false);
			item.setEnabled(true);
		} 
		
		return after;
	}

	protected boolean fetchRemote(String url, List<ExprItem> items, EvalState state) {
		boolean enable = false;
		boolean[] update = new boolean[items.size()];
		CalcContext env = new CalcContext();

		// First pass: update[i] marks lines that take part, a changed line right after a marked
		// one is re-enabled, and enable turns on when an enabled line uses variables or a changed
		// line follows a disabled one that has them.
		for(int i=0;i<items.size();++i) {
			ExprItem item = items.get(i);
			Set<Variable> symbols = item.getSymbols();
			boolean changed = item.getChanged();
			if (changed && i>0 && update[i-1]) {
				item.setEnabled(true);
			}
			if (item.getEnabled()) {
				update[i] = true;
				if (symbols!=null && !symbols.isEmpty()) {
					env.setResult(null);
					if (changed) {
						// update everything up to the last non-changed line
						for(int j=i-1;j>=0; --j) {
							ExprItem last = items.get(j);
							last.setEnabled(true);
							if (!last.getChanged()) break;
						}
						enable = true;
					} else {
						// we can evaluate from that line onwards
						enable = true;
					}
				} else if (item.getChanged() && i>0) {
					ExprItem last = items.get(i-1);
					if (!last.getEnabled()) {
						if (last.getSymbols()==null || 
								last.getSymbols().isEmpty()) {
							env.setResult(last.getSimplified());
						} else {
							enable = true;
						}
					}
				}
			} else if (enable && symbols!=null && !symbols.isEmpty()) {
				// if the (dirty) line has symbols, we need to
				// run evaluation for it and include it in output
				update[i] = true;
				item.setEnabled(true);
			}
		}
		
		// Nothing is sent while enable is false; otherwise all enabled lines and every disabled
		// line with variables are sent, in list order.
		List<ExprItem> items2 = new ArrayList<ExprItem>();
   		for(int i=0;i<items.size();++i) {
			ExprItem item = items.get(i);
			if (!item.getEnabled() && enable) {
				Set<Variable> symbols = item.getSymbols();
				if (symbols==null || symbols.isEmpty()) {
					continue;
				}
			} else if (!enable) continue;
			
			items2.add(item);
   		}
   		if (items2.size()!=0) {
			// The query always names the number and complex formats; angle unit, percent and power
			// modes are added only when not RADIANS, OFF or POS, and separators only when set.
			StringBuilder request = new StringBuilder(url);
			request.append("calc?f=mathml&nf=");
			request.append(settings.getNumberFormat().getAbbreviation());
			request.append("&cn=");
			request.append(settings.getComplexFormat().getAbbreviation());
			DisplayOptions.AngleUnit units = settings.getAngleUnit();
			if (units!=DisplayOptions.AngleUnit.RADIANS) {
				request.append("&tm=");
				request.append(units.getAbbreviation());
			}
			DisplayOptions.Toggle gm = settings.getPercentMode();
			if (gm != DisplayOptions.Toggle.OFF) {
				request.append("&pm=");
				request.append(gm.asString());
			}
			DisplayOptions.Sign pw = settings.getPowerMode();
			if (pw != DisplayOptions.Sign.POS) {
				request.append("&pw=");
				request.append(pw.asString());
			}
			String cap = settings.getDecimalSeparator();
			if (cap != null) {
				request.append("&ds=");
				try {
					request.append(URLEncoder.encode(cap, "UTF-8")); 
				} catch (UnsupportedEncodingException e) {
				}
			}
			String title = settings.getGroupingSeparator();
			if (title != null) {
				request.append("&gs=");
				try {
					request.append(URLEncoder.encode(title, "UTF-8")); 
				} catch (UnsupportedEncodingException e) {
				}
			}
			DisplayOptions.Rounding rm = settings.getRounding();
			if (rm != null && rm!=DisplayOptions.Rounding.OFF) {
				request.append("&rm=");
				request.append(rm.asString());
				request.append("&rd=");
				// Digits and precision are sent only along with a rounding mode other than OFF.
				request.append(settings.getRoundingDigits());
				request.append("&rp=");
				request.append(settings.getRoundingPrecision());
			}
			for(ExprItem item: items2) {
				String encoded;
				try {
					encoded = URLEncoder.encode(item.getLabel(),"UTF-8");
				} catch (UnsupportedEncodingException ex) {
					encoded = item.getLabel();
				}
				request.append("&e=");
				request.append(encoded);
			}
			
			String reqs = request.toString();
			Log.i("MathLoader", reqs);
			try {
				// Kept on the EvalState so EvalState.cancel() can abort the request while
				// execute() blocks.
				state.task = RequestParams.newParams().newCall(RequestParams.newHeaders()
						.url(reqs)
						.build());
				state.task.execute().body().string();
			} catch (Exception ex) {
				Log.e("MathLoader", ex.toString(), ex);
				LogMessage error;
				// No-network and IOException cases get short messages; any other exception keeps
				// the item list and the exception.
				if (!RequestParams.isNetworkAvailable(null,ex)) {
					error = new LogMessage("No network connection");
				} else if (ex instanceof IOException) {
					error = new LogMessage("Network error");
				} else {
					error = new LogMessage(items.toString(), ex);
				}
				for(int i=0;i<items2.size();++i) {
					// mark everything that was just evaluated
					// as failed but don't mess up partial results
					ExprItem item = items2.get(i);
					if (item.getDisplayText()==null) {
						item.setError(error);
					}
				}
				return false;
			}
	   	}
		// True after a successful request and also when no line needed sending.
		return true;
	}

	@Override
	public boolean evaluate(List<ExprItem> items, EvalState state) {
		// Each run starts from a fresh context kept on the state, which cancel() marks done and
		// isCancelled() checks.
		state.context = createContext();
		
		int size = items.size();

		CalcContext init = state.context;
		int first = 0;
		// Skips the leading run of hidden items whose start state is the previous item's end
		// state: if items 0 and 1 chain and item 2 does not, parsing resumes at item 2 from item
		// 1's end state.
		for(;first<size; ++first) {
			ExprItem item = items.get(first);
			if (!item.getVisible() && (first <=0
					|| init == item.getStartState())) {
				init = item.getEndState();
			} else break;
		}
		init.inheritDone(state.context);

		Log.d("MathLoader", "first="+first);
		for(int i=first;i<size; ++i) {
			ExprItem item = items.get(i);
			init = evaluateItem(item, init);
			if (state.isCancelled()) return false;
		}
		return true;
	}

	@Override
	public boolean evaluateUpTo(List<ExprItem> items, EvalState state, int limit) {
		// With localEvaluation false and isShowAnswer set, a successful fetch is followed by local
		// evaluation of all items, ignoring limit; a failed fetch returns false. Otherwise only
		// local evaluation runs, up to limit.
		return !localEvaluation && settings.isShowAnswer() ? fetchRemote(serviceUrl, items, state) ? 
				evaluateLocal(items, state, items.size()) : false :
					 evaluateLocal(items, state, limit);
	}

	@Override
	public DisplayOptions getSettings() {
		return settings;
	}

	protected boolean evaluateLocal(List<ExprItem> items, EvalState state, int limit) {
		int size = items.size();

		CalcContext init = state.context;
		int first = 0;
		for(;first<size; ++first) {
			// skip over any items that have already been executed
			ExprItem item = items.get(first);
			if (!item.getEnabled() && (first <=0
					|| init == item.getStartState())) {
				init = item.getEndState();
			} else break;
		}
		init.inheritDone(state.context);
		
		CalcContext before = init;

		int lastGenerated = first - 1;
		while (lastGenerated >= 0 && !items.get(lastGenerated).getChanged()) --lastGenerated;

		Log.d("MathLoader", "first="+first);
		Formatter formatter = FormatterFactory.create(settings);
		int i = first;
		while (i<size) {
			ExprItem item = items.get(i);
			String text = item.getLabel();
			if (text != null && text.trim().length() > 0) {
				CalcContext safe = null;
				try {
                    // Works on a copy of the previous line's context, which becomes the next
                    // line's start only on success.
                    safe = before.copy();
					Parser p = new Parser(safe, settings);
					Node parsed = parser.parseWith(text, p);
					item.setStartState(before);
					item.setEndState(safe);
					item.setParsed(parsed);
					item.setSymbols(p.getVariables());
					item.setTokens(p.getSpans());
					
					Node evaluated;
					// With answers shown every line is computed; otherwise only changed lines are,
					// and the rest show their wrapped input.
					if (settings.isShowAnswer()) {
    					evaluated = parser.formatResult(parsed, p, safe);
    				} else {
    					if (item.getChanged()) {
    						// replay the lines after the last regenerated one into this context
    						for(int idx = lastGenerated + 1;idx<i;++idx) {
    							ExprItem stored = items.get(idx);
        						String storedText = stored.getLabel();
        						if (storedText == null || storedText.trim().length() == 0) continue;
        						parser.evaluateWithSettings(storedText, safe);
        					}
     						evaluated = parser.formatResult(parsed, p, safe);
    						lastGenerated = i;
						} else {
	    					evaluated = parser.wrapInput(parsed, p.endLocation());
						}
					}
    				if (state.isCancelled()) return false;
    				Node labeled = p.attachLabel(evaluated);
					String x = formatter.format(labeled);
					item.setDisplayText(x);
					item.setError((LogMessage)null);
					item.setSimplified(safe.getResult());
					// Disabling marks the line done so a later call's leading skip can pass it;
					// limit counts finished and blank lines but not failed ones.
					item.setEnabled(false);
					limit--;
					before = safe;
					Log.d("MathLoader", i+"="+x);
				} catch (RuntimeException e) {
					Log.e("MathLoader", e.getMessage(), e);
					LogMessage msg = new LogMessage(items.toString() +
							"\nidx="+i, e);
					// A failure keeps before, so the next line starts from the context in effect
					// before this one.
					item.setStartState(before);
					item.setEndState(before);
					item.setDisplayText((String)null);
					item.setError(msg);
					item.setSimplified((Node)null);
					item.setEnabled(false);
				}
			} else {
				item.setStartState(before);
				item.setEndState(before);
				item.setDisplayText((String)null);
				item.setError((LogMessage)null);
				item.setSimplified((Node)null);
				item.setEnabled(false);
				limit--;
			}
			i++;
			if (state.isCancelled()) return false;
			if (limit <= 0) break;
		}
		return i<size;
	}
}
