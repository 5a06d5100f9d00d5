/*
 * Wraps an expression from us.evveno.a.function together with a variable, delegating formatting,
 * matching, equivalence, type, precedence and hashing to the wrapped expression. loadCases must
 * run before numeric evaluation: it expands the expression into a vector or matrix and fills the
 * condition and value lists. evaluateNumeric then reads the variable's binding from the context,
 * picks the first condition that matches it and evaluates the paired value. substitute and asNode
 * return a new Piecewise with empty case lists whenever the wrapped expression changes, so
 * loadCases must be called again on the result.
 */
package us.evveno.piecewise;

import java.util.ArrayList;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.a.function.Matrix2;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.VectorExpression;
import us.evveno.core.number.AbstractNumber;

public class Piecewise
            implements Expression
{
    /**
     * Parallel to values by index; loadCases always adds one entry to each list together, so both
     * lists keep equal sizes.
     */
    private List<Expression> conditions = new ArrayList<Expression>();

    private List<Expression> values = new ArrayList<Expression>();

    private us.evveno.a.function.Expression expression;

    private Variable variable;

    public Piecewise(us.evveno.a.function.Expression expression, Variable variable)
    {
        this.expression = expression;
        this.variable = variable;
    }

    public String format2(boolean alt)
    {
        return expression.format2(alt);
    }

    public LimitValue limitAt(LimitPoint point)
                throws CalcException
    {
        // Always fails, because no limit is computed for piecewise expressions.
        throw new CalcException();
    }

    public Expression getCondition(int idx)
    {
        return conditions.get(idx);
    }

    public Expression substitute(Variable var, Node expr)
    {
        // The result is compared by identity: if the wrapped expression comes back unchanged, this
        // instance and its loaded cases are kept.
        us.evveno.a.function.Expression expr2 = expression.substitute(var, expr);

        return (expression == expr2) ? this : new Piecewise(expr2, variable);
    }

    public Expression getValue(int idx)
    {
        return values.get(idx);
    }

    public Node replace(Variable var, Node expr)
    {
        return substitute(var, expr);
    }

    public Evaluated evaluate(CalcContext ctx)
    {
        return evaluateNumeric(ctx);
    }

    public AbstractNumber evaluateNumeric(CalcContext ctx)
    {
        try
        {
            // The variable's current binding; if it is unbound (null), evaluation ends with "No
            // such value".
            Node value = ctx.getVariable(variable);
            if (value != null)
            {
                int idx = -1;
                // The first match wins: if both c0 and c1 match, the value at index 0 is used.
                for (int x = 0; x < conditions.size(); x++)
                    if (conditions.get(x).matches(value))
                    {
                        idx = x;
                        break;
                    }
                if (idx >= 0 && idx < values.size())
                {
                    Expression e = values.get(idx);
                    if (e != null)
                        return e.evaluateNumeric(ctx);
                }
            }

            // Also reached when no condition matches or the paired value is null.
            throw new CalcException("No such value");
        }
        catch (Throwable t)
        {
            // Any Throwable, including the CalcException above, propagates unwrapped, even though
            // the method declares no checked exception.
            throw sneakyThrow(t);
        }
    }

    public void appendTo(StringBuilder sb, int parentPrec)
    {
        expression.appendTo(sb, parentPrec);
    }

    public Expression derivative(Variable var)
    {
        try
        {
            // Always fails, so no derivative is produced.
            throw new CalcException();
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean equivalent(Node node)
    {
        return expression.equivalent(node);
    }

    @Override
    public boolean matches(Node node)
    {
        return expression.matches(node);
    }

    public int conditionCount()
    {
        return conditions.size();
    }

    public void loadCases(CalcContext ctx) throws CalcException
    {
        // Appends to the existing lists, so a second call duplicates every case. Expansions that
        // are neither a vector nor a matrix add nothing.
        MatrixExpression ex = expression.expand();
        if (ex instanceof VectorExpression)
        {
            // Alternating condition, value; a trailing condition gets an empty value
            VectorExpression v = (VectorExpression)ex;
            // Example: [c0, v0, c1] gives conditions [c0, c1] and values [v0, empty].
            int dim = v.count();
            for (int x = 0; x < dim; x++)
            {
                Expression condition = v.get(x);

                conditions.add(condition);
                // The pre-increment consumes the value slot, so the loop's own x++ lands on the
                // next condition.
                if (++x < dim)
                    values.add(v.get(x));
                else
                    values.add(new EmptyExpression(true));
            }
        }
        else if (ex instanceof Matrix2)
        {
            // One row per case: condition in column 0, value in column 1
            Matrix2 m = (Matrix2)ex;
            // Rows with fewer than two entries are skipped, and columns past index 1 are ignored.
            for (int y = 0; y < m.rows(); y++)
            {
                VectorExpression row = m.rowAt(y);
                if (row.count() >= 2)
                {
                    conditions.add(row.get(0));
                    values.add(row.get(1));
                }
            }
        }
    }

    public Node simplify()
    {
        return asNode();
    }

    public Expression asNode()
    {
        // Compared by identity as in substitute; a changed result gives a fresh instance with no
        // loaded cases.
        us.evveno.a.function.Expression expr = expression.simplify2();

        return (expression == expr) ? this : new Piecewise(expr, variable);
    }

    public Node.ValueType type()
    {
        return expression.type();
    }

    @Override
    public int precedence()
    {
        return expression.precedence();
    }

    @Override
    public int hashCode()
    {
        return expression.hashCode();
    }

    // Rethrows a checked exception from methods that do not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
                throws T
    {
        // The unchecked cast to T is erased, so the original Throwable is thrown as is. The
        // RuntimeException return type is never produced; it lets callers write throw
        // sneakyThrow(t).
        throw (T)thrown;
    }

}
