/*
 * Represents matrix subtraction left - right, with evaluation, expansion and simplification each
 * delegated to a shared static operator. numericOp subtracts numbers and matrixOp subtracts
 * element expressions through MatrixUtils. symbolicOp rebuilds a Subtraction node or combines
 * elements, reusing matrixOp for the element step.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Evaluated;
import us.evveno.expr.node.PowerNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Span;

public class Subtraction extends BinaryOperation implements PowerNode<Expression, MatrixExpression> {


    public Subtraction(Expression left, Expression right) {
        super(left, right);
    }

    public Subtraction(Expression left, Expression right, Span span) {
        super(left, right, span);
    }

    @Override
    public String getOperator() {
        return "-";
    }

    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        // Numeric evaluation goes through numericOp with the caller's context.
        return numericOp.evaluate(left, right, context);
    }

    @Override
    protected Expression rebuild(Expression left, Expression right) {
        return new Subtraction(left, right);
    }

    @Override
    public int precedence() {
        // Below the 180 of Power and Transpose, whose formatters therefore bracket a subtraction
        // operand, for example (a-b)^T.
        return 120;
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
    public Expression simplify2() {
        return symbolicOp.apply(left, right);
    }

    @Override
    public MatrixExpression expand() {
        return matrixOp.apply(left, right);
    }

    public static final MatrixBinaryOperation numericOp = new MatrixBinaryOperation() {
        @Override
        protected AbstractNumber combineNumbers(AbstractNumber left, AbstractNumber right) {
            // Per-number difference used when evaluating, for example 5 and 3 give 2.
            return left.subtract2(right);
        }
    };

    public static final ElementWiseOperation matrixOp = new ElementWiseOperation() {
        @Override
        protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
            // Passes null as the context, since combineElements receives none.
            return MatrixUtils.subtractExpr(left, right, null);
        }
    };

    public static final ElementWiseBinaryOperation symbolicOp = new ElementWiseBinaryOperation() {
        @Override
        protected Expression rebuild(Expression left, Expression right) {
            // Rebuilt nodes carry no Span.
            return new Subtraction(left, right);
        }

        @Override
        @SneakyThrows
        protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
            // Each combined element is simplified so symbolic results stay simplified.
            return matrixOp.combineElements(left, right).asNode();
        }
    };
}
