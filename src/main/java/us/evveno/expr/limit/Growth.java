/*
 * Abstract growth measure carried by LimitValue. Subclasses supply its sign, an ordering that may
 * throw CalcException, scaling, powers, negation, reciprocal, the four arithmetic operations, and
 * an Expression form relative to a reference growth.
 */
package us.evveno.expr.limit;

import us.evveno.expr.CalcException;
import us.evveno.algebra.roots.Expression;
import us.evveno.algebra.roots.Polynomial;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;

public abstract class Growth {

	public static final Growth ZERO = new PolynomialGrowth(Polynomial.ONE, IntegerNumber.ONE);

	public abstract int signum();

	public abstract int compareTo(Growth growth) throws CalcException;

	public abstract Growth scale(AbstractNumber scale);

	public abstract Growth negate();

	public abstract Growth raise(AbstractNumber exponent);

	public abstract Expression toExpr(Growth ref);

	public abstract Growth reciprocal();

	public abstract Growth add(Growth growth);

	public abstract Growth subtract(Growth growth);

	public abstract Growth multiply(Growth growth);

	public abstract Growth divide(Growth growth);

}
