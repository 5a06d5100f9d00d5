package us.evveno.algebra.sets;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Evaluated;
import us.evveno.expr.GreaterOrEqual;
import us.evveno.expr.GreaterThan;
import us.evveno.expr.LessOrEqual;
import us.evveno.expr.LessThan;
import us.evveno.expr.Node;
import us.evveno.expr.RelationalOperator;
import us.evveno.expr.Sum;
import us.evveno.expr.Variable;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber;

/**
 * A range between two Orderable bounds, each open or closed. The constructor does not check order,
 * so a lower bound above the upper one gives an interval that isEmpty reports as empty.
 */
public class Interval implements Expression {
	
	/**
	 * Equal bounds with an open end, so isEmpty is true for (0, 0).
	 */
	public static final Interval EMPTY = new Interval(IntegerNumber.ZERO, IntegerNumber.ZERO, true, true);
	/**
	 * The whole real line; both ends open because infinite bounds are never members.
	 */
	public static final Interval DOMAIN = new Interval(RealNumber.NEGATIVE_INFINITY, RealNumber.POSITIVE_INFINITY, true, true);

	protected Orderable lower;
	protected Orderable upper;
	// true when the bound itself is excluded from the interval
	protected boolean lowerOpen;
	protected boolean upperOpen;

	public Interval(Orderable lower, Orderable upper, boolean lowerOpen, boolean upperOpen) {
		this.lower = lower;
		this.upper = upper;
		this.lowerOpen = lowerOpen;
		this.upperOpen = upperOpen;
	}

	@Override
	public String format2(boolean full) {
		return new StringBuilder().append(lowerOpen ? '(' : '[').append(lower.format2(full)).append(", ").append(upper.format2(full)).append(upperOpen ? ')' : ']').toString();
	}
	
	@Override
	public LimitValue limitAt(LimitPoint var) throws CalcException {
		throw new CalcException("Not supported");
	}

	/**
	 * When numeric is set, both bounds are turned into numbers first. A degenerate interval becomes x =
	 * l. If only one bound is finite, one condition is kept with the variable on the left: [2,
	 * +inf) gives x >= 2 and (-inf, 5) gives x < 5. Otherwise a block of two is built, so [1, 3]
	 * gives 1 <= x and x <= 3.
	 */
	public us.evveno.expr.Expression toCondition(ConstantDefinition var, boolean numeric) throws CalcException {
		us.evveno.expr.Expression cond;
		
		Expression l = numeric ? lower.evaluateNumeric(null) : lower;
		Expression u = numeric ? upper.evaluateNumeric(null) : upper;
		if (isDegenerate()) {
			cond = new Equality(var, l);
		} else {
			boolean ninf = l.equivalent(RealNumber.NEGATIVE_INFINITY);
			boolean pinf = u.equivalent(RealNumber.POSITIVE_INFINITY);
			// both bounds finite or both infinite: both conditions are kept
			boolean bothConditions = (ninf && pinf) || (!ninf && !pinf);
			RelationalOperator lcond;
			if (lowerOpen) {
				if (bothConditions) {
					lcond = new LessThan(l, var);
				} else {
					lcond = new GreaterThan(var, l);
				}
			} else {
				if (bothConditions) {
					lcond = new LessOrEqual(l, var);
				} else {
					lcond = new GreaterOrEqual(var, l);
				}
			}
			cond = lcond;
			RelationalOperator ucond;
			if (upperOpen) {
				ucond = new LessThan(var, u);
			} else {
				ucond = new LessOrEqual(var, u);
			}
			
			// The both-infinite case also ends here, giving two conditions against the infinities.
			if (bothConditions) {
				cond = new Sum(lcond, ucond);
			} else if (ninf) {
				cond = ucond;
			}
		}
		return cond;
	}

	@Override
	public Expression derivative(Variable v) {
		// Throws the checked CalcException unchecked, since the signature declares none.
		throw sneakyThrow(new CalcException("Interval"));
	}

	@Override
	public Expression substitute(Variable v, Node e) {
		return this;
	}

	@Override
	public void appendTo(StringBuilder sb, int level) {
		sb.append(lowerOpen ? '(' : '[');
		// Bounds are written at level 11, so separators stay unambiguous.
		lower.appendTo(sb, 11);
		sb.append(",");
		upper.appendTo(sb, 11);
		sb.append(upperOpen ? ')' : ']');
	}

	/**
	 * Find the intersection of this Interval and the specified Interval
	 * @param interval Interval to intersect
	 * @return the intersecting Interval
	 */
	public Interval intersect(Interval interval) throws CalcException {
		// Keeps the larger lower and the smaller upper bound; on a tie the bound is open if either
		// side is. Disjoint inputs give an empty result, so callers must test isEmpty. Example:
		// [1, 5] and (3, 8] give (3, 5].
		int lc = lower.compareTo2(interval.lower);
		int uc = upper.compareTo2(interval.upper);
		Orderable l;
		boolean lo;
		if (lc > 0) {
			l = lower;
			lo = lowerOpen;
		} else if (lc == 0) {
			l = lower;
			lo = lowerOpen || interval.lowerOpen;
		} else {
			l = interval.lower;
			lo = interval.lowerOpen;
		}
		Orderable u;
		boolean uo;
		if (uc < 0) {
			u = upper;
			uo = upperOpen;
		} else if (uc == 0) {
			u = upper;
			uo = upperOpen || interval.upperOpen;
		} else {
			u = interval.upper;
			uo = interval.upperOpen;
		}
		
		return new Interval(l, u, lo, uo);
	}

	/**
	 * Find the union of this Interval and the specified Interval
	 * @param interval Interval to union
	 * @return the union Interval
	 */
	public Interval union(Interval interval) throws CalcException {
		// Keeps the smaller lower and the larger upper bound; on a tie the bound is closed if
		// either side is. Overlap is not checked: [0, 1] and [3, 4] give [0, 4], so callers pass
		// only overlapping or touching intervals.
		int lc = lower.compareTo2(interval.lower);
		int uc = upper.compareTo2(interval.upper);
		Orderable l;
		boolean lo;
		if (lc < 0) {
			l = lower;
			lo = lowerOpen;
		} else if (lc == 0) {
			l = lower;
			lo = lowerOpen && interval.lowerOpen;
		} else {
			l = interval.lower;
			lo = interval.lowerOpen;
		}
		Orderable u;
		boolean uo;
		if (uc > 0) {
			u = upper;
			uo = upperOpen;
		} else if (uc == 0) {
			u = upper;
			uo = upperOpen && interval.upperOpen;
		} else {
			u = interval.upper;
			uo = interval.upperOpen;
		}
		
		return new Interval(l, u, lo, uo);
	}
	
	public boolean contains(Orderable e) throws CalcException {
		int l = lower.compareTo2(e);
		if (l > 0 || (l == 0 && lowerOpen)) return false;
		int u = upper.compareTo2(e);
		if (u < 0 || (u == 0 && upperOpen)) return false;
		return true;
	}

	/**
	 * Tests if this Interval is empty, i.e. if the lower bound is
	 * greater than the upper bound, or equal to it with an open bound
	 */
	public boolean isEmpty() throws CalcException {
		// Example: [2, 2] holds one point; (2, 2] is empty.
		int l = lower.compareTo2(upper);
		if (l > 0) return true;
		if (l == 0 && (lowerOpen || upperOpen)) return true;
		return false;
	}
	
	/**
	 * Tests if the lower and upper bounds are the same and both closed
	 */
	public boolean isDegenerate() throws CalcException {
		int l = lower.compareTo2(upper);
		if (l == 0 && !(lowerOpen || upperOpen)) return true;
		return false;
	}
	
	@Override
	public boolean matches(Node e) {
		// Compares bounds with matches, while equivalent uses equivalent.
		if (e instanceof Interval) return sameBounds((Interval)e);
		return false;
	}

	@Override
	public int precedence() {
		return 190;
	}

	@Override
	public Node replace(Variable var, Node node) {
		return substitute(var, node);
	}

	@Override
	public Evaluated evaluate(CalcContext ctx) {
		return evaluateNumeric(ctx);
	}
	
	@Override
	public boolean equivalent(Node e) {
		if (e instanceof Interval) {
			Interval iv = (Interval)e;
			if (this == iv) {
			} else {
				if (lowerOpen == iv.lowerOpen && upperOpen == iv.upperOpen && lower.equivalent(iv.lower)) {
					if (upper.equivalent(iv.upper)) {
					} else return false;
				} else return false;
			}
		} else return false;
		return true;
	}

	/**
	 * Tests if the bounds of this Interval are the same as the specified bounds
	 */
	public boolean sameBounds(Interval iv) {
		if (this == iv) {
		} else {
			if (lowerOpen == iv.lowerOpen && upperOpen == iv.upperOpen && lower.matches(iv.lower)) {
				if (upper.matches(iv.upper)) {
				} else return false;
			} else return false;
		}
		return true;
	}

	@Override
	public Node simplify() {
		return asNode();
	}

	/**
	 * Returns the lower bound of this Interval
	 */
	public Orderable getLower() {
		return lower;
	}

	/**
	 * Returns the upper bound of this Interval
	 */
	public Orderable getUpper() {
		return upper;
	}
	
	public boolean isLowerOpen() {
		return lowerOpen;
	}
	
	public boolean isUpperOpen() {
		return upperOpen;
	}

    /**
     * Perform basic algebraic simplification on this Expression
     */
	@Override
    public Expression asNode() {
    	return this;
    }
    
    @Override
	public AbstractNumber evaluateNumeric(CalcContext ctx) {
    	// Always throws, so evaluate always throws too.
    	throw sneakyThrow(new CalcException("Interval"));
    }

    @Override
    public ValueType type() {
        return ValueType.Set;
    }
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Interval) return sameBounds((Interval)obj);
		return false;
	}
	
	@Override
	public int hashCode() {
		// Ignores the open flags, so [1, 2] and (1, 2) share a hash.
		return lower.hashCode() ^ upper.hashCode();
	}
    
    @Override
    public String toString() {
    	return format2(false);
    }

	// throws a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
