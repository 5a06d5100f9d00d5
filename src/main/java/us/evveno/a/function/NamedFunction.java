/*
 * Base for named one-argument functions over matrix expressions. Each of evaluate2, simplify2 and
 * expand checks the operand, processes it, and then hands the result to a subclass hook. evaluate2
 * and expand pass a matrix to applyMatrix, while simplify2 passes the simplified expression to
 * applyExpression. substitute and replace rebuild the node through withOperand only when the
 * operand changed.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.parser.FunctionToken;

public abstract class NamedFunction extends UnaryFunction<Expression,MatrixExpression> implements Expression {

    public NamedFunction(String name, Expression operand) {
        super(name, operand);
    }

    public NamedFunction(String name, Expression operand, FunctionToken function) {
        super(name, operand, function);
    }

    @SneakyThrows
    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        // @SneakyThrows lets this checked CalcException escape, although evaluate2 declares none.
        if (argument == null) {
            throw new CalcException();
        }
        MatrixExpression result = argument.evaluate2(context);
        return applyMatrix(result);
    }

    protected abstract MatrixExpression applyMatrix(MatrixExpression matrix) throws CalcException;

    protected abstract Expression applyExpression(Expression expr) throws CalcException;

    @Override
    public Expression substitute(Variable var, Node subExpr) {
        Expression expr = argument.substitute(var, subExpr);
        // This is an identity comparison. If substitution returned the same operand object, this
        // node itself is returned instead of a copy.
        return expr != argument ? withOperand(expr) : this;
    }

    protected abstract Expression withOperand(Expression operand);

    @Override
    public Node replace(Variable var, Node subExpr) {
        // replace is the Node-level entry point and shares substitute's rebuild-only-on-change
        // behaviour.
        return substitute(var, subExpr);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return evaluate2(context);
    }

    @Override
    public Node simplify() {
        return simplify2();
    }

    @Override
    public Node.ValueType type() {
        // Reports the Matrix value type, whatever the operand's own type.
        return Node.ValueType.Matrix;
    }

    @SneakyThrows
    @Override
    public Expression simplify2() {
        // Uses the same null-operand check as evaluate2, raised unchecked.
        if (argument == null) {
            throw new CalcException();
        }
        Expression expr = argument.simplify2();
        return applyExpression(expr);
    }

    @SneakyThrows
    @Override
    public MatrixExpression expand() {
        // Uses the same null-operand check, but expands the operand instead of evaluating it.
        if (argument == null) {
            throw new CalcException();
        }
        MatrixExpression expr = argument.expand();
        return applyMatrix(expr);
    }
}
