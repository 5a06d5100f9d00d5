/*
 * Computes one number from a list of real values gathered from every argument, where a range
 * argument whose wrapped node evaluates to a matrix adds each non-null element. evaluateNumeric
 * collects the values through collectValues and hands the list to the subclass's compute. copyWith
 * is the one way this class rebuilds the same statistic: substitute uses it with substituted
 * arguments, and asNode uses it with simplified ones. asNode evaluates at once when every
 * simplified argument is a real number. Limits and derivatives are refused with a CalcException.
 */
package us.evveno.stats;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.FunctionCall;
import us.evveno.function.RangeExpression;
import us.evveno.parser.FunctionToken;

/**
 * Base for the statistics of a list of real values, such as mean or median. The values are those
 * of all arguments, where a range argument gives each of its elements.
 */
public abstract class StatisticFunction extends FunctionCall<Expression, AbstractNumber> implements Expression {

    public StatisticFunction(String name, List<Expression> args) {
        super(name, args);
    }

    public StatisticFunction(String name, List<Expression> args, FunctionToken token) {
        super(name, args, token);
    }

    /**
     * Computes the statistic of the collected values.
     */
    protected abstract AbstractNumber compute(List<RealNumber2> values) throws CalcException;

    /**
     * The same statistic of other arguments.
     */
    protected abstract StatisticFunction copyWith(List<Expression> newArgs);

    @Override
    @SneakyThrows
    public AbstractNumber evaluateNumeric(CalcContext cc) {
        if (arguments == null || arguments.size() == 0) {
            throw new CalcException();
        }
        // The argument count is only the starting capacity, because a range can add many values
        // and the list grows to fit.
        List<RealNumber2> values = new ArrayList<RealNumber2>(arguments.size());
        for (Expression e : arguments) {
            collectValues(cc, values, e);
        }
        return compute(values);
    }

    @Override
    public Evaluated evaluate(CalcContext cc) {
        return evaluateNumeric(cc);
    }

    /**
     * A range adds each element, and any other argument must evaluate to a single real.
     */
    protected void collectValues(CalcContext cc, List<RealNumber2> values, Expression argument)
            throws CalcException {
        // For a range, its wrapped node is evaluated. A matrix result is then flattened below only
        // because the argument was a range.
        Node node = argument instanceof RangeExpression ? ((RangeExpression) argument).getWrapped() : argument;
        Evaluated result = node.evaluate(cc);
        if (result instanceof RealNumber2) {
            values.add((RealNumber2) result);
        } else if (argument instanceof RangeExpression && result.type() == Node.ValueType.Matrix) {
            for (Expression element : result.getMatrix()) {
                // Null matrix elements add no value.
                if (element != null) {
                    // Each element goes through the same checks one level down, so a real element
                    // is added and anything else throws.
                    collectValues(cc, values, element);
                }
            }
        } else {
            throw new CalcException("Expected real value");
        }
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        throw new CalcException("Not supported");
    }

    @Override
    @SneakyThrows
    public Expression derivative(Variable var) {
        throw new CalcException("Not supported");
    }

    @Override
    public Expression substitute(Variable v, Node node) {
        // Builds a new argument list and a new function through copyWith, so the instance being
        // substituted keeps its own arguments list.
        List<Expression> newArgs = new ArrayList<Expression>(arguments.size());
        for (Expression e : arguments) {
            newArgs.add(e.substitute(v, node));
        }
        return copyWith(newArgs);
    }

    @Override
    public Node replace(Variable v, Node node) {
        // Replacement and substitution share one path, so both return a copy built by copyWith.
        return substitute(v, node);
    }

    /**
     * Evaluated at once when every simplified argument is a real number.
     */
    @Override
    public Expression asNode() throws CalcException {
        boolean allNum = true;
        List<Expression> newArgs = new ArrayList<Expression>(arguments.size());
        for (Expression e : arguments) {
            // Every argument is simplified, even after an earlier one turned out not to be a
            // number.
            Expression n = e.asNode();
            allNum = allNum && n instanceof RealNumber2;
            newArgs.add(n);
        }
        StatisticFunction newFunc = copyWith(newArgs);
        // No context is passed here. This branch is taken only when each argument is already a
        // real number, for example var(1,2,3), which folds to a single number.
        return allNum ? newFunc.evaluateNumeric((CalcContext) null) : newFunc;
    }

    @Override
    @SneakyThrows
    public Node simplify() {
        return asNode();
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }
}
