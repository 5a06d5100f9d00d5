/*
 * Represents the matrix power operator ^ with a scalar exponent, covering formatting, numeric
 * evaluation, expansion and simplification. Each path delegates to a shared static operator:
 * powerOp evaluates, matrixOp expands and symbolicOp simplifies, and the latter two both end in
 * powerOp.powerOf. powerOf raises vectors item by item and other matrices by repeated
 * multiplication or inversion, with an integer exponent between -100 and 100.
 */
package us.evveno.a.function;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.Evaluated;
import us.evveno.expr.node.OperatorNode;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.Span;

public class Power extends BinaryOperation implements OperatorNode<Expression, MatrixExpression> {

    /**
     * The exponent is typed as ScalarExpression because evaluation, expansion and simplification
     * all cast right back to it to read its value.
     */
    public Power(Expression left, ScalarExpression right) {
        super(left, right);
    }

    public Power(Expression left, ScalarExpression right, Span span) {
        super(left, right, span);
    }

    @Override
    public String getOperator() {
        return "^";
    }

    @Override
    public String format2(boolean root) {
        String l = left.format2(root);
        String r = right.format2(root);

        // Left is wrapped at equal precedence but right is not, making ^ right-associative:
        // (a^b)^c keeps its parentheses, while a^(b^c) prints as a^b^c.
        if (left.precedence() <= precedence()) {
            l = "(" + l + ")";
        }
        if (right.precedence() < precedence()) {
            r = "(" + r + ")";
        }
        return l + getOperator() + r;
    }

    @Override
    public MatrixExpression evaluate2(CalcContext context) {
        return powerOp.evaluate(left, right, context);
    }

    @Override
    protected Expression rebuild(Expression left, Expression right) {
        // The cast holds only while the rebuilt right operand is still a ScalarExpression.
        return new Power(left, (ScalarExpression) right);
    }

    @Override
    public void appendTo(StringBuilder sb, int level) {
        int prec = precedence();

        // Same associativity rule as format2: a left operand at precedence 180 or lower is
        // wrapped, and a right operand at 180 or higher is written bare with level 180.
        if (left.precedence() > prec) {
            left.appendTo(sb, prec + 1);
        }
        else {
            sb.append("(");
            left.appendTo(sb, 0);
            sb.append(")");
        }
        sb.append(getOperator());
        if (right.precedence() >= prec) {
            right.appendTo(sb, prec);
        }
        else {
            sb.append("(");
            right.appendTo(sb, 0);
            sb.append(")");
        }
    }

    @Override
    public int precedence() {
        // Shared with Transpose and above Subtraction's 120.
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
    public Expression simplify2() {
        Expression simpThis = symbolicOp.apply(left, right);
        return simpThis;
    }

    @Override
    public MatrixExpression expand() {
        return matrixOp.apply(left, right);
    }

    public static final PowerEvaluator powerOp = new PowerEvaluator();

    public static final class PowerEvaluator extends MatrixBinaryOperation {

        /**
         * SneakyThrows lets the checked CalcException escape without a throws clause. Vectors take
         * the item-wise route, and everything else goes through integer matrix powers.
         */
        @SneakyThrows
        protected MatrixExpression powerOf(MatrixExpression left, us.evveno.expr.function.Expression right, CalcContext ctx) {
            if (left instanceof VectorExpression) {
                left = powerOfMatrix((VectorExpression) left, right, ctx);
            }
            else {
                AbstractNumber x = right.evaluateNumeric(ctx);
                if (!NumberUtil.isInteger(x)) throw new CalcException("Expected integer power: " + x);
                // The identity size is the smaller dimension, so a 2x3 input with exponent 0
                // yields a 2x2 identity.
                int n = Math.min(left.rows(), left.count());
                BigInteger power = NumberUtil.toIntegerNumber(x).getValue();
                // Checking through doubleValue keeps a huge exponent from wrapping in intValue:
                // 2^40 is rejected instead of truncating to 0. Example: p=-3 inverts and then
                // cubes, and p=1 returns left as is.
                if (Math.abs(power.doubleValue()) <= 100) {
                    int p = power.intValue();
                    if (p == 0) {
                        left = MatrixUtils.identity(n);
                    }
                    else if (p > 0) {
                        if (p != 1) {
                            left = MatrixUtils.power(left, p, ctx);
                        }
                    }
                    else {
                        left = MatrixUtils.inverse(left, ctx);
                        if (p != -1) {
                            left = MatrixUtils.power(left, -p, ctx);
                        }
                    }
                }
                else {
                    throw new CalcException("Power is too large: " + x);
                }
            }
            return left;
        }

        protected MatrixExpression powerOfMatrix(VectorExpression left, us.evveno.expr.function.Expression right, CalcContext ctx) {
            // The exponent is evaluated once, and each item is passed with that same number to
            // MatrixUtils.powerElement, keeping item order.
            AbstractNumber x = right.evaluateNumeric(ctx);

            List<us.evveno.expr.function.Expression> items = new ArrayList<>();
            for (us.evveno.expr.function.Expression item : left.getItems()) {
                us.evveno.expr.function.Expression expr = MatrixUtils.powerElement(item, x, ctx);
                items.add(expr);
            }

            return new VectorExpression(items);
        }

        @Override
        public MatrixExpression evaluate(Expression left, Expression right, CalcContext ctx) {
            // Only the base is evaluated here. The exponent's inner expression goes to powerOf,
            // which evaluates it numerically in the same context.
            MatrixExpression l = left.evaluate2(ctx);
            us.evveno.expr.function.Expression r = ((ScalarExpression)right).getValue();

            return powerOf(l, r, ctx);
        }

        @Override
        protected AbstractNumber combineNumbers(AbstractNumber b, AbstractNumber e) {
            // Number power b^e for the number-combining hook.
            return b.pow(e);
        }
    }

    public static final ElementWiseOperation matrixOp = new ElementWiseOperation() {
        // apply is overridden to go straight to powerOf, so per-element combining is unsupported
        // here and throws.
        @Override
        @SneakyThrows
            protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
                throw new CalcException();
            }

        @Override
        public MatrixExpression apply(Expression left, Expression right) {
            // Expansion calls powerOf with a null context, unlike evaluate, which passes its
            // context through.
            MatrixExpression l = left.expand();
            us.evveno.expr.function.Expression r = ((ScalarExpression)right).getValue();

            return powerOp.powerOf(l, r, null);
        }
    };

    public static final ElementWiseBinaryOperation symbolicOp = new ElementWiseBinaryOperation() {
        @Override
        @SneakyThrows
        protected Expression rebuild(Expression left, Expression right) {
            throw new CalcException();
        }

        @Override
        @SneakyThrows
        protected us.evveno.expr.function.Expression combineElements(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right) {
            throw new CalcException();
        }

        @Override
        public Node combine(Node left, Node right) {
            return apply((Expression) left, (Expression) right);
        }

        @Override
        public Expression apply(Expression left, Expression right) {
            Expression l = left.simplify2();
            Expression r = right.simplify2();

            // Eager folding happens only when the simplified base is a matrix and the exponent
            // value is already a number. Otherwise a new Power is built from the simplified
            // operands.
            if (l instanceof MatrixExpression) {
                MatrixExpression ml = (MatrixExpression) l;
                us.evveno.expr.function.Expression mr = ((ScalarExpression)r).getValue();
                if (mr instanceof AbstractNumber) {
                    return powerOp.powerOf(ml, mr, null);
                }
            }

            return new Power(l, (ScalarExpression)r);
        }
    };
}
