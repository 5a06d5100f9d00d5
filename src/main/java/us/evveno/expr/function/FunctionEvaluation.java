package us.evveno.expr.function;

import java.util.ArrayList;
import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.FunctionCall;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.parser.FunctionToken;

/**
 * A call of a user-defined function whose body is a number expression, such as f(3) after
 * f(x)=x^2+1. It is evaluated like any call, with the arguments bound to the parameters; limits,
 * derivatives and simplification work on the body with the arguments put in.
 */
public class FunctionEvaluation extends FunctionCall implements Expression {

    public FunctionEvaluation(us.evveno.context.FunctionCall function, List<Node> args, FunctionToken token) {
        super(function, args, token);
    }

    /**
     * Without an argument list the body is evaluated as it is.
     */
    @Override
    public AbstractNumber evaluateNumeric(CalcContext ctx) {
        return arguments == null ? toAtom().evaluateNumeric(ctx) : super.evaluate(ctx).getNumber();
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        return toAtom().limitAt(point);
    }

    @Override
    public Expression derivative(Variable var) {
        return toAtom().derivative(var);
    }

    @Override
    public Expression substitute(Variable var, Node node) {
        if (arguments == null) {
            return this;
        }
        List<Node> list = new ArrayList<Node>(arguments.size());
        for (Node arg : arguments) {
            list.add(arg.replace(var, node));
        }
        return new FunctionEvaluation(function, list, null);
    }

    @Override
    public Node replace(Variable var, Node node) {
        return substitute(var, node);
    }

    @Override
    public Expression asNode() throws CalcException {
        return toAtom().asNode();
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }
}
