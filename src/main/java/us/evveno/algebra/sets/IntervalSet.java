/*
 * Holds the allowed values of one variable as a list of intervals and reshapes that list from
 * relations such as x < 3 or 3 >= x. applyConstraint turns a relation into an interval with
 * toInterval or toReverseInterval, depending on which side holds the variable, and narrows the
 * list through intersectWith. applyUnion builds the same interval but widens the list through
 * unionWith. A NotEqual relation goes to removeValue or excludePoint instead. An empty list stands
 * for "no constraint yet", and the list is not sorted until sort is called.
 */
package us.evveno.algebra.sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Evaluated;
import us.evveno.expr.GreaterOrEqual;
import us.evveno.expr.GreaterThan;
import us.evveno.expr.LessOrEqual;
import us.evveno.expr.LessThan;
import us.evveno.expr.Node;
import us.evveno.expr.NotEqual;
import us.evveno.expr.RelationalOperator;
import us.evveno.expr.Sum;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.RealNumber;

public class IntervalSet implements Node {
	
	// orders by lower bound, a closed lower bound before an open one
	protected Comparator<Interval> comparator = new Comparator<Interval>() {
		@Override
		public int compare(Interval o1, Interval o2) {
			// If compareTo2 fails, c stays 0 and only the open flags decide. On equal lower bounds
			// a closed one sorts first: [1, 4] against (1, 2) gives 0 - 1 = -1. Two open bounds
			// add and subtract one, so they tie at 0.
			int c = 0;
			try {
				c = o1.getLower().compareTo2(o2.getLower());
			} catch (CalcException e) {
			}
			if (c == 0) {
				if (o1.isLowerOpen()) c++;
				if (o2.isLowerOpen()) c--;
			}
			return c;
		}
	};

	protected List<Interval> intervals;

	public IntervalSet() {
		intervals = new ArrayList<Interval>();
	}

	@Override
	public String format2(boolean full) {
		StringBuilder sb = new StringBuilder();
		for (Interval iv : intervals) {
			if (sb.length() > 0) sb.append(" or ");
			sb.append(iv.format2(full));
		}
		return sb.toString();
	}
	
	/**
	 * The variable is on the left and e on the right: x < e gives (-inf, e), x >= e gives [e,
	 * +inf) and x = e gives [e, e]. Infinite ends are always open. Any other operator, NotEqual
	 * included, gives null.
	 */
	protected Interval toInterval(RelationalOperator r, Orderable e) {
		Interval iv = null;
		if (r instanceof LessThan) {
			iv = new Interval(RealNumber.NEGATIVE_INFINITY, e, true, true);
		} else if (r instanceof LessOrEqual) {
			iv = new Interval(RealNumber.NEGATIVE_INFINITY, e, true, false);
		} else if (r instanceof GreaterThan) {
			iv = new Interval(e, RealNumber.POSITIVE_INFINITY, true, true);
		} else if (r instanceof GreaterOrEqual) {
			iv = new Interval(e, RealNumber.POSITIVE_INFINITY, false, true);
		} else if (r instanceof Equality) {
			iv = new Interval(e, e, false, false);
		}
		return iv;
	}
	
	/**
	 * When either set has no intervals, the other operand itself is returned, not a copy, because
	 * an empty list means unconstrained. Otherwise each interval here is intersected with each
	 * interval of set.
	 */
	public IntervalSet intersect(IntervalSet set) throws CalcException {
		IntervalSet s = this;
		if (s.size() == 0 || set.size() == 0) {
			if (s.size() == 0) s = set;
		} else {
			// Pairwise intersections, with empty ones dropped unless all are empty. The result is
			// neither merged nor sorted.
			List<Interval> l = new ArrayList<Interval>();
			for (Interval i1 : intervals) {
				for (Interval i2 : set.intervals) {
					Interval i = i1.intersect(i2);
					if (!i.isEmpty()) l.add(i);
				}
			}
			// If every pairwise result is empty, one empty interval is kept so the result never
			// holds an empty list, which would read as unconstrained.
			if (l.isEmpty()) l.add(intervals.get(0).intersect(set.intervals.get(0)));
			s = new IntervalSet();
			s.intervals = l;
		}
		return s;
	}

	@Override
	public void appendTo(StringBuilder b, int l) {
		// Separators are judged against start, so text already in b before this call does not
		// cause a leading " or ".
		int start = b.length();
		for (Interval iv : intervals) {
			if (b.length() > start) b.append(" or ");
			iv.appendTo(b, 41);
		}
	}
	
	/**
	 * Intersects each stored interval with iv in place, and results that become empty stay in the
	 * list. On an empty list, iv itself becomes the only interval.
	 */
	public void intersectWith(Interval iv) throws CalcException {
		if (intervals.size() == 0) {
			intervals.add(iv);
		} else {
			Interval i;
			for (int k = 0; k < intervals.size(); k++) {
				i = intervals.get(k);
				i = i.intersect(iv);
				intervals.set(k, i);
			}
		}
	}
	
	/**
	 * The &= operator does not short-circuit, so every relation is applied even after one fails.
	 * The result is true only if all of them were applied.
	 */
	public boolean applyConstraints(Sum c, Variable var) throws CalcException {
		boolean b = true;
		for (RelationalOperator r : c.relations()) {
			b &= applyConstraint(r, var);
		}
		return b;
	}
	
	/**
	 * An empty list becomes the line without e. Otherwise an interval with e at a bound has that
	 * bound opened, and is removed if that empties it, unless it is the last one. An interval with
	 * e inside is split in two.
	 */
	protected boolean removeValue(Orderable e) throws CalcException {
		if (intervals.size() == 0) {
			Interval iv1 = new Interval(RealNumber.NEGATIVE_INFINITY, e, true, true);
			Interval iv2 = new Interval(e, RealNumber.POSITIVE_INFINITY, true, true);
			intervals.add(iv1);
			intervals.add(iv2);
		} else {
			Interval i, i2;
			for (int k = 0; k < intervals.size(); k++) {
				i = intervals.get(k);
				if (i.contains(e)) {
					// Example: removing 2 from [2, 2] leaves (2, 2], which is empty and removed
					// unless it is the only interval. The k-- revisits the index.
					if (i.getLower().compareTo2(e) == 0) {
						i2 = new Interval(i.getLower(), i.getUpper(), true, i.isUpperOpen());
						if (i2.isEmpty() && intervals.size() > 1) {
							intervals.remove(k);
							k--;
						} else {
							intervals.set(k, i2);
						}
					} else if (i.getUpper().compareTo2(e) == 0) {
						i2 = new Interval(i.getLower(), i.getUpper(), i.isLowerOpen(), true);
						if (i2.isEmpty()) {
							intervals.remove(k);
							k--;
						} else {
							intervals.set(k, i2);
						}
					} else {
						// Example: removing 3 from [1, 5] leaves [1, 3) at k and (3, 5] at k + 1.
						// The k++ skips the new piece, which cannot contain 3.
						Interval i1 = new Interval(i.getLower(), e, i.isLowerOpen(), true);
						i2 = new Interval(e, i.getUpper(), true, i.isUpperOpen());
						intervals.set(k, i1);
						intervals.add(k + 1, i2);
						k++;
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public boolean matches(Node node) {
		return false;
	}
	
	/**
	 * Returns false when the relation goes unused: neither side depends on var, the other side is
	 * not Orderable, or the operator is none of the bounds, Equality or NotEqual. If both sides
	 * depend on var, only the left one is tried.
	 */
	public boolean applyConstraint(RelationalOperator r, Variable var) throws CalcException {
		boolean b = false;
		Expression lx = r.getLeft();
		Expression rx = r.getRight();
		if (lx.dependsOn(var)) {
			if (rx instanceof Orderable) {
				Interval i1 = toInterval(r, (Orderable) rx);
				if (i1 != null) {
					intersectWith(i1);
					b = true;
				} else if (r instanceof NotEqual) {
					b = removeValue((Orderable) rx);
				}
			}
		} else if (rx.dependsOn(var)) {
			if (lx instanceof Orderable) {
				Interval i1 = toReverseInterval(r, (Orderable)lx);
				if (i1 != null) {
					intersectWith(i1);
					b = true;
				} else if (r instanceof NotEqual) {
					b = removeValue((Orderable) lx);
				}
			}
		}
		return b;
	}
	
	@Override
	public int precedence() {
		return 40;
	}
	
	/**
	 * The variable is on the right, so each operator is mirrored: e > x gives (-inf, e), e <= x
	 * gives [e, +inf) and e = x gives [e, e]. Other operators give null.
	 */
	protected Interval toReverseInterval(RelationalOperator r, Orderable e) {
		Interval iv = null;
		if (r instanceof GreaterThan) {
			iv = new Interval(RealNumber.NEGATIVE_INFINITY, e, true, true);
		} else if (r instanceof GreaterOrEqual) {
			iv = new Interval(RealNumber.NEGATIVE_INFINITY, e, true, false);
		} else if (r instanceof LessThan) {
			iv = new Interval(e, RealNumber.POSITIVE_INFINITY, true, true);
		} else if (r instanceof LessOrEqual) {
			iv = new Interval(e, RealNumber.POSITIVE_INFINITY, false, true);
		} else if (r instanceof Equality) {
			iv = new Interval(e, e, false, false);
		}
		return iv;
	}

	/**
	 * Uses the same dispatch and false cases as applyConstraint, but merges through unionWith and
	 * sends NotEqual to excludePoint.
	 */
	public boolean applyUnion(RelationalOperator r, Variable var) throws CalcException {
		boolean b = false;
		Expression lx = r.getLeft();
		Expression rx = r.getRight();
		if (lx.dependsOn(var)) {
			if (rx instanceof Orderable) {
				Interval i1 = toInterval(r, (Orderable) rx);
				if (i1 != null) {
					unionWith(i1);
					b = true;
				} else if (r instanceof NotEqual) {
					b = excludePoint((Orderable) rx);
				}
			}
		} else if (rx.dependsOn(var)) {
			if (lx instanceof Orderable) {
				Interval i1 = toReverseInterval(r, (Orderable)lx);
				if (i1 != null) {
					unionWith(i1);
					b = true;
				} else if (r instanceof NotEqual) {
					b = excludePoint((Orderable) lx);
				}
			}
		}
		return b;
	}

	@Override
	public Node replace(Variable variable, Node value) {
		return this;
	}

	@Override
	public Evaluated evaluate(CalcContext ctx) {
		throw sneakyThrow(new CalcException("IntervalSet"));
	}
	
	/**
	 * Each stored interval that overlaps iv, shares its lower bound, or meets it at an end that
	 * one side closes is merged into iv and removed; k-- revisits that index. The grown iv is
	 * appended last. Example: [1, 2) and [2, 3] meet at the closed 2 and give [1, 3], while (1, 2)
	 * and (2, 3) stay apart.
	 */
	public void unionWith(Interval iv) throws CalcException {
		if (intervals.size() == 0) {
			intervals.add(iv);
		} else {
			Interval i;
			for (int k = 0; k < intervals.size(); k++) {
				i = intervals.get(k);
				if (i.contains(iv.getLower()) || i.contains(iv.getUpper()) || iv.contains(i.getLower())
						|| i.getLower().compareTo2(iv.getLower()) == 0
						|| (!i.isLowerOpen() || !iv.isUpperOpen()) && i.getLower().compareTo2(iv.getUpper()) == 0
						|| (!i.isUpperOpen() || !iv.isLowerOpen()) && i.getUpper().compareTo2(iv.getLower()) == 0) {
					iv = i.union(iv);
					intervals.remove(k);
					k--;
				}
			}
			intervals.add(iv);
		}
	}
	
	/**
	 * In a union, x != e covers every value but e. If some interval already holds e, the union is
	 * the whole line; otherwise it is the line split at e. Either way the earlier intervals are
	 * dropped.
	 */
	protected boolean excludePoint(Orderable e) throws CalcException {
		boolean found = false;
		for (int i = 0; i < intervals.size(); i++) {
			if (intervals.get(i).contains(e)) {
				found = true;
				break;
			}
		}

		if (found) {
			intervals.clear();
			Interval lin = new Interval(RealNumber.NEGATIVE_INFINITY, RealNumber.POSITIVE_INFINITY, true, true);
			intervals.add(lin);
		} else {
			intervals.clear();
			Interval iv1 = new Interval(RealNumber.NEGATIVE_INFINITY, e, true, true);
			Interval iv2 = new Interval(e, RealNumber.POSITIVE_INFINITY, true, true);
			intervals.add(iv1);
			intervals.add(iv2);
		}
		return true;
	}
	
	@Override
	public boolean equivalent(Node node) {
		return false;
	}
	
	/**
	 * Collections.sort is stable, so intervals that tie under comparator keep their list order.
	 */
	public void sort() {
		Collections.sort(intervals, comparator);
	}
	
	@Override
	public Node simplify() {
		return this;
	}
	
	/**
	 * Returns the live list, so changes made through it alter this set.
	 */
	public List<Interval> getIntervals() {
		return intervals;
	}
	
	public int size() {
		return intervals.size();
	}
    
    @Override
    public ValueType type() {
        return ValueType.Set;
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
