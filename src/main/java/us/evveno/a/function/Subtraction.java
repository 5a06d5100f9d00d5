package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Value;
import us.evveno.expr.node.PowerNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.term.Term;
import us.evveno.parser.Span;

/**
 * Binary "-" node. Numeric, element-wise and symbolic work is delegated to the three shared
 * operation objects below.
 */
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
        return numericOp.evaluatePower(left, right, context);
    }

    @Override
    protected Expression rebuild(Expression left, Expression right) {
        return new Subtraction(left, right);
    }

    @Override
    public int precedence() {
        // Lower than power's 180, so a-b^c groups as a-(b^c).
        return 120;
    }

    @Override
    public Value calculate(CalcContext context) {
        return evaluate2(context);
    }

    @Override
    public Node simplify() {
        return simplify2();
    }

    @Override
    public Expression simplify2() {
        return symbolicOp.simplifyPair(left, right);
    }

    @Override
    public MatrixExpression expand() {
        return matrixOp.applyNodes(left, right);
    }

    public static final MatrixBinaryOperation numericOp = new MatrixBinaryOperation() {
        @Override
        protected AbstractNumber combineNumbers(AbstractNumber left, AbstractNumber right) {
            return left.times(right);
        }
    };

    public static final ElementWiseOperation matrixOp = new ElementWiseOperation() {
        @Override
        protected Term combine(Term left, Term right) {
            // No calculation context is available here, so null is passed.
            return MatrixUtils.subtractExpr(left, right, null);
        }
    };

    public static final ElementWiseBinaryOperation symbolicOp = new ElementWiseBinaryOperation() {
        @Override
        protected Expression createNode(Expression left, Expression right) {
            return new Subtraction(left, right);
        }

        @Override
        protected Term combineTerms(Term left, Term right) {
            // Each combined element is reduced so symbolic results stay simplified.
            return matrixOp.combine(left, right).reduce();
        }
    };
}
