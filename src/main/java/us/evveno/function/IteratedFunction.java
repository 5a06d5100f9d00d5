/*
 * Base class for functions whose value is built up one step at a time from a subclass iterator.
 * Each fold starts from initialValue, then on every step calls hasNext, then nextValue or
 * nextTerm, then combine, then advance. evaluateNumeric folds numbers inside a ChildContext built
 * on the caller's context. It stops with an "Interrupted" error when the caller's context reports
 * done or after about five seconds. asNode folds symbolic terms in a fresh CalcContext and stops
 * after 99 terms, so simplifying spells the whole iteration out as explicit terms.
 */
package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.context.ChildContext;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.FunctionToken;

/**
 * Iterated function base class
 */
public abstract class IteratedFunction
    extends AbstractFunction
{
    public IteratedFunction(final String name, final Expression argument) {
        super(name, argument);
    }

    public IteratedFunction(final String name, final Expression argument, final FunctionToken token) {
        super(name, argument, token);
    }

    /** Combines two terms. */
    protected abstract Expression combine(final Expression t1, final Expression t2);

    /** Combines two values. */
    protected abstract AbstractNumber combine(final AbstractNumber t1, final AbstractNumber t2);

    @Override
    @SneakyThrows
    public AbstractNumber evaluateNumeric(final CalcContext ctx) {
        // The hooks work on a child of the caller's context, but the isDone check below still asks
        // the caller's own ctx.
        final ChildContext child = new ChildContext(ctx);

        AbstractNumber sum = initialValue(child);
        // The deadline is 5000 ms from now. It is checked only after a whole step, so one slow
        // step can run past it.
        final long time = System.currentTimeMillis() + 5000L;
        while (hasNext(child)) {
            sum = combine(sum, nextValue(child));
            advance(child);
            // The check comes after advance, so a stop request that arrives during the last step
            // still throws and the partial sum is thrown away.
            if (ctx.isDone() || (System.currentTimeMillis() > time)) {
                throw new CalcException("Interrupted");
            }
        }
        return sum;
    }

    @Override
    public Evaluated evaluate(final CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    /** Advances to the next step. */
    protected abstract void advance(final CalcContext ctx);

    /**
     * Initializes the iterator.
     * @param ctx the evaluation context
     */
    protected abstract AbstractNumber initialValue(final CalcContext ctx) throws CalcException;

    /** Returns if the iterator has a next value. */
    protected abstract boolean hasNext(final CalcContext ctx) throws CalcException;

    /** Returns the next value. */
    protected abstract AbstractNumber nextValue(final CalcContext ctx);

    @Override
    public Node simplify() {
        // Simplifying expands the iteration into explicit terms, so it fails when there are too
        // many of them.
        return asNode();
    }

    @Override
    @SneakyThrows
    public Expression asNode() {
        // The symbolic expansion uses a new, empty context rather than any caller's context.
        final CalcContext ctx = new CalcContext();
        Expression sum = initialValue(ctx);
        // Counts the terms combined. The hundredth term throws, so at most 99 terms can be
        // expanded.
        int val = 0;
        while (hasNext(ctx)) {
            sum = combine(sum, nextTerm(ctx));
            advance(ctx);
            if (++val >= 100) {
                throw new CalcException("Too many elements");
            }
        }
        return sum;
    }

    /** Returns the next term. */
    protected abstract Expression nextTerm(final CalcContext ctx);

    /** Returns the start node as written, such as k=1. */
    public abstract Node getInitial();

    /** Returns the upper bound. */
    public abstract Node getUpperBound();
}
