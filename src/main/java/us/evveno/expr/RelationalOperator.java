/*
 * Common base for comparison operators over two expressions. A numeric check subtracts right from
 * left and lets the subclass judge the difference. When the difference is NaN or nearly zero, it
 * instead compares rounded operand values. Simplification hands both operands to the subclass's
 * createOperator, and substitution rebuilds through withOperands only when an operand changed. The
 * nested factory maps parser operator tokens to the concrete subclasses.
 */
package us.evveno.expr;

import lombok.SneakyThrows;
import us.evveno.function.Difference;
import us.evveno.expr.node.BinaryExpression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.BooleanConstant;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;
import us.evveno.parser.Token;
import us.evveno.piecewise.MathService;

public abstract class RelationalOperator extends BinaryExpression<us.evveno.expr.function.Expression, BooleanConstant> implements Expression {
    public RelationalOperator(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv) {
        super(lv, rv);
    }
    public RelationalOperator(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv, Span token) {
        super(lv, rv, token);
    }

    /**
     * Subclass hook for simplification. It receives the operands as nodes and returns either a
     * folded constant or a new relational node.
     */
    protected abstract Expression createOperator(us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv) throws CalcException;

    @Override
    public Expression substitute(Variable var, Node expr) {
        return substitute2(var, expr);
    }

    @SneakyThrows
    @Override
    public BooleanConstant check(CalcContext context) {
        us.evveno.expr.function.Expression l = left;
        if (l == null) throw new CalcException();
        us.evveno.expr.function.Expression r = right;
        if (r == null) throw new CalcException();
        // Evaluating the difference once lets a single sign test in compareValue decide the
        // relation.
        us.evveno.expr.function.Expression sub = new Difference(l, r);

        AbstractNumber n = sub.asNode().evaluateNumeric(context);
        double dv = NumberUtil.toDouble(n);
        // An undefined or tiny nonzero difference is decided on the rounded operand values instead
        if (Double.isNaN(dv) || (Math.abs(dv) < 1E-12 && dv != 0.0)) {
            // For example, a difference of 1E-15 takes this path, while exactly 0.0 or 1E-9 go
            // straight to compareValue.
            AbstractNumber ln = l.evaluateNumeric(context);
            // Literal number operands keep their exact value; only computed operand values are
            // rounded to MathService.shortContext.
            if (!(l instanceof AbstractNumber)) ln = NumberUtil.roundTo(ln, MathService.shortContext);
            AbstractNumber rn = r.evaluateNumeric(context);
            if (!(r instanceof AbstractNumber)) rn = NumberUtil.roundTo(rn, MathService.shortContext);
            // The left value is converted to the right value's number kind before the two-value
            // comparison.
            return compareValues(rn.convert(ln), rn);
        }
        return compareValue(n);
    }

    @Override
    public Evaluated evaluate(CalcContext context) {
        return check(context);
    }

    @Override
    public Node simplify() {
        // simplify and simplified share one path, so both return the subclass's createOperator
        // result.
        return simplified();
    }

    @SneakyThrows
    @Override
    public Expression simplified() {
        us.evveno.expr.function.Expression l = left;
        if (l == null) throw new CalcException();
        us.evveno.expr.function.Expression r = right;
        if (r == null) throw new CalcException();
        return createOperator(l.asNode(), r.asNode());
    }

    @Override public ValueType type() {
        return ValueType.Boolean;
    }

    @Override
    public Node replace(Variable var, Node expr) {
        return substitute2(var, expr);
    }

    public RelationalOperator substitute2(Variable var, Node expr) {
        // Operands are rebuilt with substitute rather than replace. Reference comparison then
        // detects whether anything changed, so an unchanged relation returns itself.
        us.evveno.expr.function.Expression left = this.left.substitute(var, expr);
        us.evveno.expr.function.Expression right = this.right.substitute(var, expr);
        if (left != this.left ||
            right != this.right) {
            return withOperands(left, right);
        }
        return this;
    }

    protected abstract BooleanConstant compareValue(AbstractNumber value) throws CalcException;
    protected abstract BooleanConstant compareValues(AbstractNumber lv,
                                                  AbstractNumber rv) throws CalcException;
    /**
     * Subclass hook that builds a node of the same operator from new operands. It is used by
     * substitute2.
     */
    protected abstract RelationalOperator withOperands(us.evveno.expr.function.Expression left, us.evveno.expr.function.Expression right);

    public static class RelationalFactory {
        /**
         * Tokens are compared by identity against the SymbolTable constants. Any other token
         * raises a CalcException that names it.
         */
        public static RelationalOperator create(Token operator,
                                                us.evveno.expr.function.Expression lv, us.evveno.expr.function.Expression rv) throws CalcException {
            RelationalOperator op;
            if (operator == SymbolTable.EQUAL) {
                op = new Equality(lv, rv);
            }
            else if (operator == SymbolTable.GREATER_THAN) {
                op = new GreaterThan(lv, rv);
            }
            else if (operator == SymbolTable.GREATER_OR_EQUAL) {
                op = new GreaterOrEqual(lv, rv);
            }
            else if (operator == SymbolTable.LESS_THAN) {
                op = new LessThan(lv, rv);
            }
            else if (operator == SymbolTable.LESS_OR_EQUAL) {
                op = new LessOrEqual(lv, rv);
            }
            else if (operator == SymbolTable.NOT_EQUAL) {
                op = new NotEqual(lv, rv);
            } else {
                throw new CalcException("Not supported relational op: "+operator);
            }
            return op;
        }
    }
}
