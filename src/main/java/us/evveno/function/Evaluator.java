package us.evveno.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.UnaryPrefix.UnaryMapper;

/**
 * A numeric operation on one number, such as DegreeFunction.RADIAN_OP; evaluate applies it to the
 * value of an expression.
 */
public abstract class Evaluator implements UnaryMapper<Expression, AbstractNumber> {

    public abstract AbstractNumber apply(AbstractNumber n);

    @Override
    public AbstractNumber evaluate(Expression operand, CalcContext context) {
        return apply(operand.evaluateNumeric(context));
    }
}
