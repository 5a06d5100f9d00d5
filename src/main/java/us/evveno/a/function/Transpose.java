/*
 * Represents the postfix transpose operator ^T on one operand. Evaluation and expansion transpose
 * through MatrixUtils.transpose. Simplification transposes a simplified matrix operand at once or
 * else keeps a Transpose node, and formatting writes the operand followed by ^T.
 */
package us.evveno.a.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Node;
import us.evveno.expr.Evaluated;
import us.evveno.expr.node.UnaryPrefix;
import us.evveno.parser.Marker;

public class Transpose extends MatrixUnaryExpression {

    public Transpose(Expression operand) {
        super(operand);
    }

    public Transpose(Expression operand, Marker pos) {
        super(operand, pos);
    }

    @Override
    public String format2(boolean root) {
        String p = operand.format2(root);
        // Operands at precedence 180 or lower are wrapped, so the transpose of a^b prints as
        // (a^b)^T.
        if (operand.precedence() <= precedence())
            p = "(" + p + ")";
        return p + "^T";
    }

    @Override
    public MatrixExpression evaluate2(CalcContext state) {
        return evalOp.evaluate(operand, state);
    }

    public static final UnaryPrefix.UnaryMapper<Expression, MatrixExpression> evalOp = new UnaryPrefix.UnaryMapper<Expression, MatrixExpression>() {
        @Override
        public MatrixExpression evaluate(Expression argument, CalcContext scope) {
            // The operand is evaluated first, so the transpose works on the evaluated matrix.
            MatrixExpression arg = argument.evaluate2(scope);
            // Evaluation transposes through MatrixUtils.transpose. mapElement is not involved.
            return MatrixUtils.transpose(arg);
        }
    };

    @Override
    protected Expression withOperand(Expression operand) {
        // The rebuilt node carries no position Marker.
        return new Transpose(operand);
    }

    @Override
    public void appendTo(StringBuilder sb, int level) {
        int prec = precedence();

        if (operand.precedence() > prec) {
            operand.appendTo(sb, prec + 1);
        }
        else {
            sb.append("(");
            operand.appendTo(sb, 0);
            sb.append(")");
        }
        sb.append("^T");
    }

    @Override
    public int precedence() {
        // Equal to Power's, so a power operand is bracketed by both formatters.
        return 180;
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
    public String getOperator() {
        return "^T";
    }

    /**
     * Returning false marks ^T as postfix, matching both formatters.
     */
    @Override
    public boolean isPrefix() {
        return false;
    }

    @Override
    public Expression simplify2() {
        return symbolicOp.transform(operand);
    }

    @Override
    public MatrixExpression expand() {
        return transposeOp.apply(operand);
    }

    public static final UnaryPrefix.UnaryTransform<Expression> symbolicOp = new UnaryPrefix.UnaryTransform<Expression>() {
        @Override
        public Expression transform(Expression argument) {
            Expression arg = argument.simplify2();

            Expression result;
            // A matrix operand is transposed right away, and any other simplified operand stays
            // wrapped in a new Transpose.
            if (arg instanceof MatrixExpression) {
                result = transposeOp.mapElements((MatrixExpression) arg);
            } else {
                result = new Transpose(arg);
            }

            return result;
        }
    };

    /**
     * Overriding mapElements turns ElementwiseMapper.apply into a transpose: a scalar is rewrapped
     * unchanged through the identity mapElement, and any other argument is expanded and passed to
     * MatrixUtils.transpose.
     */
    public static final ElementwiseMapper transposeOp = new ElementwiseMapper() {

        @Override
        public MatrixExpression mapElements(MatrixExpression matrix) {
            return MatrixUtils.transpose(matrix);
        }

        @Override
        protected us.evveno.expr.function.Expression mapElement(us.evveno.expr.function.Expression arg) {
            return arg;
        }
    };
}
