package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.BinaryExpression;
import us.evveno.parser.Span;

/**
 * Base for the arithmetic nodes of two number expressions: Product (a sum), Difference,
 * ComposedFunction (a product), Quotient and PowerOpNode. Each subclass gives the operation on
 * two numbers, the folded node of two expressions and a copy with new operands; evaluation,
 * substitution and simplification go through them.
 */
public abstract class BinaryFunction extends BinaryExpression<Expression, AbstractNumber> implements Expression {

    /**
     * An operation on two numbers, such as Product.NUMBER_ADDER.
     */
    public interface NumberOperation {
        AbstractNumber calculate(AbstractNumber left, AbstractNumber right);
    }

    public BinaryFunction(Expression left, Expression right) {
        super(left, right);
    }

    public BinaryFunction(Expression left, Expression right, Span info) {
        super(left, right, info);
    }

    protected abstract NumberOperation getOperation();

    /**
     * Folds two simplified operands into the simplified node.
     */
    protected abstract Expression combine(Expression left, Expression right);

    /**
     * The same operation on other operands, without the source location.
     */
    protected abstract Expression withOperands(Expression left, Expression right);

    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return getOperation().calculate(left.evaluateNumeric(ctx), right.evaluateNumeric(ctx));
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        Expression l = left.substitute(var, node);
        Expression r = right.substitute(var, node);
        // Reference check: when neither operand changed, this node is kept.
        return l != left || r != right ? withOperands(l, r) : this;
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public Expression asNode() throws CalcException {
        return combine(left.asNode(), right.asNode());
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
