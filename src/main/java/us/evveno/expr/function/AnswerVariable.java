/*
 * Wraps the previous result so that evaluation, limits and asNode go through it, falling back to
 * the plain ConstantDefinition behaviour when no result is stored.
 */
package us.evveno.expr.function;

import us.evveno.core.number.IntegerNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.ConstantDefinition;
import us.evveno.parser.ResultInfo;

/**
 * ans: the result of the previous input. It stands for that result, and is an undefined variable
 * when there is none.
 */
public class AnswerVariable extends ConstantDefinition {
    /**
     * Null when there is no previous result.
     */
    protected Expression answer;

    public AnswerVariable(String name, Node index, Expression answer, ResultInfo location) {
        super(name, index, location);
        this.answer = answer;
    }

    public Expression getAnswer() {
        return answer;
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return answer != null ? answer.evaluate(context) : super.evaluate(context);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return answer != null ? answer.limitAt(point) : super.limitAt(point);
    }

    @Override
    public Expression derivative(Variable var) {
        // A stored answer is a fixed value, so its derivative is zero for any variable.
        return answer != null ? IntegerNumber.ZERO : super.derivative(var);
    }

    @Override
    public Expression asNode() {
        // Replaces ans by the stored result itself when building nodes.
        return answer != null ? answer : this;
    }
}
