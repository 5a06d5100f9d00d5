package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.parser.FunctionToken;

/**
 * Base for one-operand matrix functions. Subclasses supply the matrix case, the symbolic case and
 * rebuilding with a new operand.
 */
public abstract class NamedFunction extends UnaryFunction<Expression,MatrixExpression> implements Expression {

    public NamedFunction(String name, Expression operand) {
        super(name, operand);
    }

    public NamedFunction(String name, Expression operand, FunctionToken function) {
        super(name, operand, function);
    }

    @SneakyThrows
    @Override
    public MatrixExpression evaluate(CalcContext context) {
        // @SneakyThrows lets this checked CalcException escape, although evaluate declares none.
        if (operand == null) {
            throw new CalcException();
        }
        MatrixExpression result = operand.evaluate(context);
        return applyMatrix(result);
    }

    protected abstract MatrixExpression applyMatrix(MatrixExpression matrix) throws CalcException;

    protected abstract Expression applyExpression(Expression expr) throws CalcException;

    @Override
    public Expression substitute(Variable var, Node subExpr) {
        Expression expr = operand.substitute(var, subExpr);
        // Compares by identity, so when substitution returns the same operand instance the node
        // itself is reused instead of rebuilt.
        return expr != operand ? withOperand(expr) : this;
    }

    protected abstract Expression withOperand(Expression operand);

    @Override
    public Node replace(Variable var, Node subExpr) {
        return substitute(var, subExpr);
    }

    @Override
    public Evaluated compute(CalcContext context) {
        return evaluate(context);
    }

    @Override
    public Node simplify() {
        return simplify2();
    }

    @Override
    public Node.ValueType type() {
        return Node.ValueType.Matrix;
    }

    @SneakyThrows
    @Override
    public Expression simplify2() {
        if (operand == null) {
            throw new CalcException();
        }
        // simplify2 goes through applyExpression, which may keep the function unevaluated, while
        // expand always goes through applyMatrix.
        Expression expr = operand.simplify2();
        return applyExpression(expr);
    }

    @SneakyThrows
    @Override
    public MatrixExpression expand() {
        if (operand == null) {
            throw new CalcException();
        }
        MatrixExpression expr = operand.expand();
        return applyMatrix(expr);
    }
}
