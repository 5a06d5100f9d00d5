/*
 * Finds the eigenvalues of a matrix-valued operand by building its characteristic polynomial det(A
 * − λI) and solving it for a shared placeholder constant. Both evaluate and evaluate2 evaluate the
 * operand to a matrix and pass it to the static eigenvalues method, which returns the roots as a
 * vector. Numeric roots come back sorted, while exact roots keep solver order.
 */
package us.evveno.a.function;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcError;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.algebra.roots.Expressions;
import us.evveno.core.sets.SolutionSet;
import us.evveno.function.ConstantDefinition;
import us.evveno.graph.DisplayOptions;
import us.evveno.parser.FunctionToken;
import us.evveno.piecewise.MathService;

/**
 * Eigenvalue function implementation.
 *
 */
public class EigenvalueFunction extends NamedFunction {

    /**
     * Single static placeholder for λ. The same object is placed on the diagonal and named as the
     * unknown in solveSymbolic, so both steps refer to one variable.
     */
    protected static ConstantDefinition lambdaVariable = new ConstantDefinition("_lambda_", null);

    public EigenvalueFunction(Expression operand) {
        super("eigenvalue", operand);
    }

    public EigenvalueFunction(Expression operand, FunctionToken function) {
        super("eigenvalue", operand, function);
    }

    public static VectorExpression eigenvalues(MatrixExpression symbolic, CalcContext context) throws CalcException {
        // | A - xI | = 0
        Matrix2 vars = MatrixUtils.diagonal(symbolic.rows(), lambdaVariable);
        MatrixExpression p = Subtraction.matrixOp.apply(symbolic, vars);
        // With a 2×2 input [[a,b],[c,d]], p is [[a−λ,b],[c,d−λ]] and det is (a−λ)(d−λ)−bc, a
        // quadratic in λ whose roots become the vector entries.
        us.evveno.expr.function.Expression det = MatrixUtils.determinant(p);
        // A determinant that is identically zero leaves no polynomial to solve, so it is reported
        // as a CalcException.
        if (NumberUtil.isZero(det)) {
            throw new CalcException("Zero determinant");
        }
        SolutionSet solution = new MathService(null).solveSymbolic(Expressions.toPolynomial(det), lambdaVariable, context);
        solution.setVariables((List) null);
        solution.setDisplay((DisplayOptions) null);
        if (solution.isApproximate()) {
            // The list from getSolutions is sorted in place and then wrapped, so the raw List type
            // covers the numeric elements.
            List result = solution.getSolutions();
            // Numeric roots are sorted with ComplexNumber.COMPARATOR, while exact roots keep the
            // order the solver gave.
            Collections.sort(result, ComplexNumber.COMPARATOR);
            return new VectorExpression(result);
        }
        List<us.evveno.expr.function.Expression> result = solution.getSolutions();
        return new VectorExpression(result);
    }

    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        return computeEigenvalues(context);
    }

    @Override
    protected MatrixExpression applyMatrix(MatrixExpression matrix) {
        throw new CalcError("Not implemented");
    }

    @Override
    protected Expression applyExpression(Expression expr) {
        // A simplified operand that is not a matrix stays symbolic, wrapped in a new
        // EigenvalueFunction without the parser token.
        return expr instanceof MatrixExpression ? applyMatrix((MatrixExpression) expr) : new EigenvalueFunction(expr);
    }

    @Override
    protected Expression withOperand(Expression operand) {
        return new EigenvalueFunction(operand);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return computeEigenvalues(context);
    }

    @SneakyThrows
    public VectorExpression computeEigenvalues(CalcContext context) {
        // A missing operand raises CalcException, which @SneakyThrows lets escape although
        // evaluate and evaluate2 declare none.
        if (argument == null) {
            throw new CalcException();
        }
        MatrixExpression result = argument.evaluate2(context);
        return eigenvalues(result, context);
    }
}
