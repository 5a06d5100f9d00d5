/*
 * Defines the engine that evaluates lists of expression items and picks one: create() returns a
 * MathLoader when the preferences name is "frac", otherwise a RemoteEvaluator. EvalState lets
 * another caller stop a running evaluation.
 */
package us.evveno.android.math;

import java.util.List;

import us.evveno.android.util.AppEnvironment;
import us.evveno.expr.CalcContext;
import us.evveno.graph.DisplayOptions;

public abstract class Evaluator {
	public static class EvalState {
		public boolean cancelled;

		public CalcContext context;
		
		public com.squareup.okhttp.Call task;
		
		public void cancel() {
			if (context!=null) context.markDone();
			if (task!=null) {
				// Any RuntimeException from the OkHttp call's cancel is swallowed so that the flag
				// below is still set.
				try {task.cancel();} catch (RuntimeException e) {/* ignore */}
			}
			cancelled = true;
		}
		
		public boolean isCancelled() {
			return cancelled || (context!=null && context.isDone());
		}
	}
	
	public static Evaluator create(DisplayOptions settings) {
		if (AppEnvironment.preferencesName.equals("frac")) 
			return new MathLoader(settings);
		else 
			return new RemoteEvaluator(settings);
	}
	
	public abstract boolean evaluate(List<ExprItem> items, EvalState state);
		
	public abstract boolean evaluateUpTo(List<ExprItem> items, EvalState state, int limit);
	
	public abstract CalcContext evaluateItem(ExprItem item, CalcContext init);
	
	public abstract DisplayOptions getSettings();
	
	public abstract CalcContext createContext();

	public EvalState createState() {
		return new EvalState();
	}
}
