/*
 * Calls a user-defined function whose definition is held separately. Evaluate computes each
 * argument in the caller's context, binds the values to the function's parameter variables in a
 * fresh child context, and runs the function body there. Structural comparison uses the name and
 * the argument list, and replace rebuilds the call around the replaced arguments. isAtom and
 * toAtom let a function whose body resolves to a single expression be inlined by substituting the
 * call's arguments into that body.
 */
package us.evveno.expr;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.context.ChildContext;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.ExprLists;
import us.evveno.a.function.MatrixUtils;
import us.evveno.parser.FunctionToken;

/**
 * The class FunctionCall is used for dynamic functions
 */
public class FunctionCall extends us.evveno.expr.node.FunctionCall<Node, Evaluated> {
    /**
     * Definition that supplies the name, the parameter variables and the body. Calls rebuilt by
     * replace reuse the same definition.
     */
    protected us.evveno.context.FunctionCall function;
    public FunctionCall(us.evveno.context.FunctionCall function, List<Node> args) {
        super(function.getName(), args);
        this.function = function;
    }
    public FunctionCall(us.evveno.context.FunctionCall function, List<Node> args, FunctionToken token) {
        super(function.getName(), args, token);
        this.function = function;
    }

    @Override
    protected boolean sameStructure(us.evveno.expr.node.FunctionCall<?, ?> expr) {
        if (expr instanceof FunctionCall) {
            FunctionCall f = (FunctionCall)expr;
            if (!name.equals(f.getName())) return false;
            if (arguments == null) return f.arguments == null;
            return arguments.equals(f.arguments);
        }
        return false;
    }

    @Override protected boolean equivalentStructure(us.evveno.expr.node.FunctionCall<?, ?> expr) {
        if (expr instanceof FunctionCall) {
            FunctionCall f = (FunctionCall)expr;
            if (!name.equals(f.getName())) return false;
            if (arguments == null) return f.arguments == null;
            // Unlike sameStructure, the argument lists are compared with ExprLists.sameElements
            // rather than List.equals.
            return ExprLists.sameElements(arguments, f.arguments);
        }
        return false;
    }

    @Override
    public Node replace(Variable var, Node expr) {
        // A call without arguments has nothing to replace, so the same instance is returned.
        if (arguments == null || arguments.size() <= 0) return this;
        List<Node> list = new ArrayList<Node>();
        for (Node arg : arguments) {
            list.add(arg.replace(var, expr));
        }
        // The rebuilt call carries no source token.
        return new FunctionCall(function, list);
    }

    @SneakyThrows
    @Override
    public Evaluated evaluate(CalcContext context) {
        // Arguments are evaluated before the child context is created, so they see the caller's
        // bindings rather than the new parameter bindings.
        if (arguments == null) throw new CalcException();
        List<Evaluated> argValues = new ArrayList<Evaluated>(arguments.size());
        for (Node argument : arguments) {
            argValues.add(argument.evaluate(context));
        }
        context = new ChildContext(context);
        List<Variable> args = function.getArguments();
        for (int i = 0; i < args.size(); i++) {
            Node value;
            // Parameters beyond the supplied arguments are bound to an EmptyExpression. For
            // example, two arguments to a three-parameter function leave the third bound to empty.
            // Surplus arguments are ignored.
            if (i >= argValues.size()) {
                value = new EmptyExpression();
            } else {
                value = argValues.get(i);
            }
            Variable var = args.get(i);
            // A matrix-valued argument is bound under the matrix form of its parameter variable.
            if (value instanceof us.evveno.a.function.Expression) var = var.asMatrixVariable();
            context.setVariable(var, value);
        }
        return function.evaluate(context);
    }

    public boolean isAtom() {
        List<Node> values = function.resolveValues(null);
        return values.size() == 1 && ((values.get(0) instanceof Expression));
    }

    public Expression toAtom() {
        // Precondition is isAtom: the single resolved body expression is taken as the starting
        // point.
        Expression expr = MatrixUtils.toExpression(function.resolveValues(null).get(0));
        if (arguments == null || arguments.size() <= 0) return expr;
        List<Variable> args = function.getArguments();
        // Only positions present in both lists are substituted; for example, three arguments
        // against two parameters substitute two.
        int m = Math.min(arguments.size(), args.size());
        for (int i = 0; i < m; i++) {
            Variable var = args.get(i);
            Node arg = arguments.get(i);
            // A parameter passed as itself is skipped, since substituting it would change nothing.
            if (!var.matches(arg)) {
                expr = expr.substitute(var, arg);
            }
        }
        return expr;
    }

    @Override
    public Node simplify() {
        return this;
    }

    @Override public ValueType type() {
        return ValueType.Any;
    }
}
