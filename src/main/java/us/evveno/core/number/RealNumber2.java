/*
 * Base for real numbers; it routes the generic arithmetic and comparison methods to typed
 * versions. When both operands are real it uses add3, subtract3, multiply3, divide3 and compare;
 * otherwise it defers to the other operand's own methods. Subclasses supply the typed arithmetic,
 * compare, negated and coerce.
 */
package us.evveno.core.number;

import us.evveno.expr.CalcException;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.algebra.sets.Orderable;

/**
 * Abstract class for representing a real number.
 *
 */
public abstract class RealNumber2 extends AbstractNumber implements Comparable, Orderable {

    public RealNumber2 simplify3() {
        return this;
    }
    
    @Override
    public int compareTo2(Orderable to) throws CalcException {
        // For a non-real Orderable, the other value is asked to compare and its result is negated,
        // so the other type decides the ordering.
        if (to instanceof RealNumber2) {
            return compareValue((RealNumber2) to);
        } else {
            return -to.compareTo2(this);
        }
    }

    public abstract RealNumber2 negated();

    @Override
    public AbstractNumber simplified() {
        return simplify3();
    }

    public int compareValue(RealNumber2 real) throws CalcException {
        return compare(real);
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so only RealNumber2 values are accepted.
        return compare((RealNumber2) o);
    }

    @Override
    public AbstractNumber convert(AbstractNumber other) {
        if (other instanceof RealNumber2) {
            return this.coerce((RealNumber2) other);
        } else {
            return other;
        }
    }

    public abstract RealNumber2 coerce(RealNumber2 other);

    @Override
    public AbstractNumber add2(AbstractNumber other) {
        if (other instanceof RealNumber2) {
            return this.add3((RealNumber2) other);
        } else {
            // Addition commutes, so a non-real operand is asked to add this to itself.
            return other.add2(this);
        }
    }

    public abstract RealNumber2 add3(RealNumber2 other);

    @Override
    public AbstractNumber subtract2(AbstractNumber other) {
        if (other instanceof RealNumber2) {
            return this.subtract3((RealNumber2) other);
        } else {
            // Subtraction does not commute, so this is first lifted into the other operand's form
            // by that operand's convert, and then the other is subtracted, keeping this minus
            // other.
            return other.convert(this).subtract2(other);
        }
    }

    public abstract RealNumber2 subtract3(RealNumber2 other);

    @Override
    public AbstractNumber multiply2(AbstractNumber other) {
        if (other instanceof RealNumber2) {
            return this.multiply3((RealNumber2) other);
        } else {
            return other.multiply2(this);
        }
    }

    public abstract RealNumber2 multiply3(RealNumber2 other);    
    
    @Override
    public AbstractNumber divide2(AbstractNumber other) {
        if (other instanceof RealNumber2) {
            return this.divide3((RealNumber2) other);
        } else {
            // As with subtraction, this is converted first so the quotient stays this divided by
            // other.
            return other.convert(this).divide2(other);
        }
    }

    public abstract RealNumber2 divide3(RealNumber2 other);

    @Override
    public boolean isEqualTo(AbstractNumber other) {
        if (other instanceof RealNumber2) {
            return this.compare((RealNumber2) other) == 0;
        } else {
            // With a non-real operand, that operand's isEqualTo decides equality.
            return other.isEqualTo(this);
        }
    }

    public abstract int compare(RealNumber2 real);

    @Override
    public Expression asNode() {
        return simplify3();
    }

    @Override
    public AbstractNumber negate() {
        return negated();
    }

    @Override
    public Node simplify() {
        return simplify3();
    }
    
}
