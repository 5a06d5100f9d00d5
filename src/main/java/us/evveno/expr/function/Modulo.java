/*
 * Computes the floored remainder of two number expressions. Numbers fold through NUMBER_MODULO.
 * Limits and derivatives are taken on the expanded difference that contains a floor, so the
 * floor's jumps at multiples of b shape those results.
 */
package us.evveno.expr.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.BinaryFunction;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Difference;
import us.evveno.function.Quotient;
import us.evveno.parser.Span;
import us.evveno.parser.SymbolTable;

/**
 * The remainder a mod b = a - b*floor(a/b), which has the sign of b: 7 mod 3 = 1 and
 * -7 mod 3 = 2. It binds tighter than a product written with a sign and looser than one without.
 */
public class Modulo extends BinaryFunction {

    public static final NumberOperation NUMBER_MODULO = new NumberOperation() {
        @Override
        public AbstractNumber calculate(AbstractNumber left, AbstractNumber right) {
            // Example -7 mod 3: -7/3 floors to -3, 3*(-3) = -9, and -7 - (-9) = 2. Likewise 7 mod
            // -3: 7/-3 floors to -3, (-3)(-3) = 9, and 7 - 9 = -2.
            return left.subtract2(right.multiply2(Floor.FLOOR.apply(left.divide2(right))));
        }
    };

    public Modulo(Expression left, Expression right) {
        super(left, right);
    }

    public Modulo(Expression left, Expression right, Span info) {
        super(left, right, info);
    }

    /**
     * a - b*floor(a/b), the expression that this stands for.
     */
    protected Expression expanded() {
        // Built anew on each call from the current operands; only limitAt and derivative use it.
        return new Difference(left, new ComposedFunction(right, new Floor(new Quotient(left, right))));
    }

    @Override
    public String getOperator() {
        return SymbolTable.MOD.getText();
    }

    @Override
    public int precedence() {
        return 135;
    }

    @Override
    protected NumberOperation getOperation() {
        return NUMBER_MODULO;
    }

    @Override
    protected Expression combine(Expression left, Expression right) {
        // Folds only when both operands are already numbers; otherwise keeps a Modulo node.
        return left instanceof AbstractNumber && right instanceof AbstractNumber
                ? NUMBER_MODULO.calculate((AbstractNumber) left, (AbstractNumber) right) : new Modulo(left, right);
    }

    @Override
    protected Expression withOperands(Expression left, Expression right) {
        return new Modulo(left, right);
    }

    @Override
    public LimitValue limitAt(LimitPoint point) throws CalcException {
        // Goes through Floor's limit, which picks the value below an integer according to the sign
        // of the argument's slope.
        return expanded().limitAt(point);
    }

    @Override
    public Expression derivative(Variable var) {
        return expanded().derivative(var);
    }
}
