/*
 * Evaluates one formula item for display. evaluate builds a fresh context with createContext and
 * passes only the first item to evaluateItem. evaluateItem parses the item's label with a
 * MathService tied to the stored DisplayOptions, formats the parsed node, and stores either the
 * display text or an error on the item. evaluateUpTo does no work and returns false.
 */
package us.evveno.android.lib;

import android.util.Log;

import java.util.List;

import us.evveno.android.math.Evaluator;
import us.evveno.android.math.ExprItem;
import us.evveno.android.util.AppEnvironment;
import us.evveno.android.util.LogMessage;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.graph.DisplayOptions;
import us.evveno.mathml.FormatterFactory;
import us.evveno.parser.Parser;
import us.evveno.piecewise.MathService;

public class CMathLoader extends Evaluator {
    private DisplayOptions engine;
    private MathService parser;

    public CMathLoader(DisplayOptions engine) {
        this.engine = engine;
        this.parser = new MathService(engine);
    }

    @Override
    public CalcContext createContext() {
        return AppEnvironment.createCalculatorBackend();
    }

    @Override
    public DisplayOptions getSettings() {
        return engine;
    }

    @Override
    public CalcContext evaluateItem(ExprItem item, CalcContext context) {
        String formula = item.getLabel();
        // A RuntimeException from parsing or formatting is logged and stored as a LogMessage, and
        // the display text is cleared. Either way the same context is returned.
        try {
            Node expr = parser.parseWith(formula, new Parser(context));
            item.setDisplayText(FormatterFactory.create(engine).format(expr));
            item.setError((LogMessage) null);
        } catch (RuntimeException ex) {
            Log.e("CMathLoader", ex.getMessage(), ex);
            LogMessage msg = new LogMessage(formula, ex);
            item.setDisplayText((String) null);
            item.setError(msg);
        }
        return context;
    }

    @Override
    public boolean evaluate(List<ExprItem> items, EvalState state) {
        state.context = createContext();
        // Only items.get(0) is evaluated, so an empty list throws IndexOutOfBoundsException.
        evaluateItem(items.get(0), state.context);
        return true;
    }

    @Override
    public boolean evaluateUpTo(List<ExprItem> items, EvalState state, int index) {
        return false;
    }
}
