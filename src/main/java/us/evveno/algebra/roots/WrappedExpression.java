/*
 * Adapts an expression so it can act as a constant-definition variable whose name is the
 * expression's text, delegating formatting, precedence, limits, derivatives and numeric evaluation
 * to the wrapped expression. Substitution and asNode return a result node directly when it is a
 * ConstantDefinition or AbstractNumber and otherwise wrap it again. Identity is based on the name:
 * sameAs requires equal names and matching wrapped expressions, compareToVariable orders wrapped
 * expressions by name, and hashCode uses only the name.
 */
package us.evveno.algebra.roots;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Expression;
import us.evveno.a.function.MatrixUtils;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.core.number.AbstractNumber;

public class WrappedExpression extends ConstantDefinition {

    protected Expression wrapped;

    public WrappedExpression(Expression wrapped) {
        // The name is taken from wrapped.toString() before the field is assigned, so a null
        // expression fails here with a NullPointerException.
        super(wrapped.toString(), null);
        this.wrapped = wrapped;
    }

    @Override
    public String format2(boolean mixedNotation) {
        return wrapped.format2(mixedNotation);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return wrapped.limitAt(point);
    }

    @Override
    public Expression derivative(Variable var) {
        return wrapped.derivative(var);
    }

    @Override
    @SneakyThrows
    public Expression substitute(Variable var, Node node) {
        // When var is an equal wrapped expression, the whole wrapper is replaced by node converted
        // with MatrixUtils.toExpression.
        if (sameAs(var)) {
            return MatrixUtils.toExpression(node);
        } else {
            Expression wrappedSubst = wrapped.substitute(var, node);
            // The identity check relies on wrapped.substitute returning the same instance when
            // nothing changed; in that case this wrapper is returned unchanged.
            if (wrappedSubst != wrapped) {
                Expression expressionSubst = wrappedSubst.asNode();
                // WrappedExpression is itself a ConstantDefinition, so a result that is already a
                // wrapper is returned as is instead of being wrapped twice.
                if (expressionSubst instanceof ConstantDefinition || expressionSubst instanceof AbstractNumber) {
                    return expressionSubst;
                } else {
                    return new WrappedExpression(expressionSubst);
                }
            }
            return this;
        }
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext context) {
        return wrapped.evaluateNumeric(context);
    }

    @Override
    public void appendTo(StringBuilder buf, int level) {
        wrapped.appendTo(buf, level);
    }

    @Override
    public int precedence() {
        return wrapped.precedence();
    }

    @Override
    public Node replace(Variable var, Node node) {
        // Replacement and substitution share the same logic here.
        return substitute(var, node);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluateNumeric(context);
    }

    @Override
    public boolean equivalent(Node other) {
        // Only another wrapper can be equivalent; the wrapped expressions are then compared with
        // equivalent.
        if (other instanceof WrappedExpression) {
            return wrapped.equivalent(((WrappedExpression) other).wrapped);
        } else {
            return false;
        }
    }

    /**
     * Checks whether another variable wraps a matching expression under the same name.
     *
     * @param var another variable
     * @return true if they match
     */
    @Override
    protected boolean sameAs(Variable var) {
        boolean same = false;
        if (var instanceof WrappedExpression) {
            WrappedExpression other = (WrappedExpression) var;
            // Both the name and the wrapped expressions must agree.
            if (name.equals(other.name) && wrapped.matches(other.wrapped)) {
                same = true;
            }
        }
        return same;
    }

    @Override
    public int compareToVariable(Variable Variable) {
        // Wrapped expressions are ordered by name; against other variable kinds the order comes
        // from comparing kinds.
        if (Variable instanceof WrappedExpression) {
            return name.compareTo(((WrappedExpression) Variable).name);
        } else {
            return getKind().compareTo(Variable.getKind());
        }
    }

    @Override
    public int compareTo(Object o) {
        // The cast means that comparing with an object that is not a Variable throws
        // ClassCastException.
        return compareToVariable(((Variable) o));
    }

    @Override
    public Node simplify() {
        return asNode();
    }

    @Override
    public Variable.VariableKind getKind() {
        return Variable.VariableKind.Substitute;
    }

    @Override
    public int hashCode() {
        // Hashing only the name keeps equal hashes for wrappers that sameAs accepts, since it
        // requires equal names.
        return name.hashCode();
    }

    public Expression getWrapped() {
        return wrapped;
    }

    @Override
    @SneakyThrows
    public Expression asNode() {
        Expression simplify = wrapped.asNode();
        // As in substitute, numbers and constant definitions, wrappers included, are returned
        // without a new wrapper.
        if (simplify instanceof ConstantDefinition || simplify instanceof AbstractNumber) {
            return simplify;
        }
        return new WrappedExpression(simplify);
    }
}
