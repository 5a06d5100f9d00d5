/*
 * Negates a number expression and prints it with a leading minus. Evaluation and limits negate the
 * operand's result. derivative and asNode pass through EXPRESSION_NEGATOR, which negates numbers
 * at once and unwraps a double negation. substitute rebuilds the node only when the operand
 * changed.
 */
package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.NegatableNode;
import us.evveno.expr.node.UnaryPrefix;
import us.evveno.parser.Marker;

/**
 * The negation of a number expression, -x.
 */
public class Reciprocal extends UnaryPrefix<Expression, AbstractNumber>
        implements NegatableNode<Expression, AbstractNumber>, Expression {

    /**
     * One negation rule, given for numbers by NUMBER_NEGATOR and for expressions by
     * EXPRESSION_NEGATOR.
     */
    public interface Negator<T> {
        T negate(T value);
    }

    public static final Negator<AbstractNumber> NUMBER_NEGATOR = new Negator<AbstractNumber>() {
        @Override
        public AbstractNumber negate(AbstractNumber value) {
            return value.negate();
        }
    };

    /**
     * A number is negated at once and a double negation cancels.
     */
    public static final Negator<Expression> EXPRESSION_NEGATOR = new Negator<Expression>() {
        @Override
        public Expression negate(Expression value) {
            // A number is checked first, so negating 5 gives the number -5. Negating the node -x
            // gives back x itself rather than -(-x).
            if (value instanceof AbstractNumber) {
                return ((AbstractNumber) value).negate();
            } else if (value instanceof Reciprocal) {
                return ((Reciprocal) value).getOperand();
            }
            return new Reciprocal(value);
        }
    };

    public Reciprocal(Expression operand) {
        super(operand);
    }

    public Reciprocal(Expression operand, Marker info) {
        super(operand, info);
    }

    @Override
    public String getOperator() {
        return "-";
    }

    @Override
    public boolean isPrefix() {
        return true;
    }

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return operand.evaluateNumeric(ctx).negate();
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return operand.limitAt(point).negate();
    }

    @Override
    public Expression derivative(Variable var) {
        // (-u)' = -(u'); the negator turns a number derivative straight into its negation.
        return EXPRESSION_NEGATOR.negate(operand.derivative(var));
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        Expression op = operand.substitute(var, node);
        // Returns this when nothing was replaced, so unchanged subtrees keep their identity.
        return op != operand ? new Reciprocal(op) : this;
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public Expression asNode() throws CalcException {
        // The operand is simplified first, so a negation that only appears after simplifying is
        // still cancelled.
        return EXPRESSION_NEGATOR.negate(operand.asNode());
    }

    @Override
    @SneakyThrows
    public Node simplify() {
        // SneakyThrows lets a CalcException from asNode escape unchecked.
        return asNode();
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }
}
