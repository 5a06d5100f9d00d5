/*
 * Holds a number tied to a Measure, with value counted in the measure's finest unit, an optional
 * per-unit parts list used for display, and an optional formatter that getLocation returns.
 * Arithmetic lines operands up through Measure.choose, convert and toBase before combining their
 * values. Results are built with withValue, which drops parts, so they are printed by
 * Measure.format. Plain numbers meet quantities as base values, and coerce wraps them in
 * NoneMeasure.NONE.
 */
package us.evveno.measure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.ArgumentInfo;
import us.evveno.parser.Execution;

public class Quantity extends RealNumber2 {
	protected boolean exact = true;
	protected RealNumber2 value;
	protected Measure measure;
	/**
	 * Display components ordered coarsest unit first, with parts.get(i) matching units.get(count -
	 * i - 1); null entries are skipped when printing, and the field is null for quantities built
	 * by the three-argument constructor.
	 */
	protected List<RealNumber2> parts;
	protected ArgumentInfo formatter;

	/**
	 * Folds the parts into value in the finest unit: for DEGREE_MINUTE_SECOND, parts 1, 2, 5 give
	 * (1*60+2)*60+5 = 3725 seconds. A null part still scales value but skips the add, and
	 * parts.size() must not exceed the unit count, or units.get receives a negative index.
	 */
	public Quantity(List<RealNumber2> parts, Measure measure, ArgumentInfo formatter) {
		value = parts.get(0);
		this.measure = measure;
		this.parts = parts;
		this.formatter = formatter;

		List<MeasureUnit> units = measure.getUnits();
		int count = units.size();
		int lastMultiplier = units.get(count - 1).getMultiplier();

		// A negative leading part makes the whole amount negative, so the later parts are
		// subtracted: -1, 30 in DEGREE_MINUTE gives -60 - 30 = -90 minutes.
		boolean addsign = value.sign() < 0;
		for (int i = 1; i < parts.size(); ++i) {
			RealNumber2 part = parts.get(i);

			MeasureUnit u = units.get(count - i - 1);
			value = value.multiply3(new IntegerNumber(u.getMultiplier() / lastMultiplier));
			if (part != null) {
				if (addsign)
					value = value.subtract3(part);
				else
					value = value.add3(part);
			}
			
			lastMultiplier = u.getMultiplier();
		}
	}

	public Quantity(RealNumber2 value, Measure measure) {
		this.value = value;
		this.measure = measure;

		// Puts value in the last slot, which is the finest unit, so format2 prints it only in that
		// unit, for example 7200″ rather than 2°0′0″.
		int count = measure.getUnits().size();
		if (count > 1) {
			parts = new ArrayList<RealNumber2>();
			for (int i = 1; i < count; ++i)
				parts.add(null);

			parts.add(value);
		} else
			parts = Arrays.asList(value);
	}

	/**
	 * Leaves parts and formatter null, so format2 falls back to Measure.format, which splits value
	 * across all the units.
	 */
	public Quantity(RealNumber2 value, Measure measure, boolean exact) {
		this.value = value;
		this.measure = measure;
		this.exact = exact;
	}

	@Override
	public String format2(boolean fantastic) {
		String s = "";
		if (parts != null) {
			StringBuilder sb = new StringBuilder();

			List<MeasureUnit> units = measure.getUnits();
			int count = units.size();

			for (int i = 0; i < parts.size(); ++i) {
				RealNumber2 part = parts.get(i);
				if (part != null) {
					MeasureUnit u = units.get(count - i - 1);

					sb.append(part.format2(fantastic));
					sb.append(u.symbol(fantastic));
				}
			}

			s = sb.toString();
		} else
			s = measure.format(getValue(), fantastic);
		return s;
	}

	public Quantity convertTo(Measure m) {
		return m.convert(this);
	}

	@Override
	public AbstractNumber pow(AbstractNumber number) {
		// Both sides are reduced to base values, so the power carries no unit.
		return number instanceof Quantity ? toBase().pow(((Quantity) number).toBase()) : toBase().pow(number);
	}

	/**
	 * 不是Quantity的数值包装成无单位的Quantity
	 */
	@Override
	public RealNumber2 coerce(RealNumber2 other) {
		return other instanceof Quantity ? other : new Quantity(other, NoneMeasure.NONE);
	}

	@Override
	public void appendTo(StringBuilder sb, int parentPrec) {
		if (parts != null) {
			List<MeasureUnit> units = measure.getUnits();
			int count = units.size();

			for (int i = 0; i < parts.size(); ++i) {
				RealNumber2 part = parts.get(i);
				if (part != null) {
					MeasureUnit u = units.get(count - i - 1);

					part.appendTo(sb, 140);
					sb.append(u.symbol(true));
				}
			}
		} else
			sb.append(measure.format(getValue(), true));
	}

	/**
	 * Keeps measure and exact but drops parts and formatter, so the copy is printed by
	 * Measure.format.
	 */
	public Quantity withValue(RealNumber2 value) {
		return new Quantity(value, measure, exact);
	}

	@Override
	public int precedence() {
		// Uses identity checks against the shared constants: RADIAN keeps the inherited
		// precedence, DEGREE gets 150, and any other angle measure, including a separately built
		// degree-only one, gets 140.
		return measure.getMeasureType() == MeasureType.Angle ? (measure == AngleMeasure.RADIAN ? super.precedence()
				: (measure == AngleMeasure.DEGREE ? 150 : 140)) : super.precedence();
	}

	@Override
	public RealNumber2 add3(RealNumber2 other) {
		// A NONE quantity equal to zero acts as the additive identity and returns other unchanged.
		if (measure != NoneMeasure.NONE || !NumberUtil.isZero((Expression) value)) {
			if (other instanceof Quantity) {
				Measure m = ((Quantity) other).getMeasure();
				// The other quantity's measure wins only if it is a finer degree-group measure;
				// for example, 2 in DEGREE plus 30 in DEGREE_MINUTE_SECOND converts this to 7200
				// and returns 7230 seconds.
				Measure resultMeasure = m.choose(measure);
				Quantity q = resultMeasure.convert((Quantity) other);
				if (resultMeasure != measure) {
					Quantity rs = resultMeasure.convert(this);
					return rs.withValue(rs.value.add3(q.value));
				} else
					return withValue(value.add3(q.value));
			} else {
				// A plain number is read as a base value and brought into this measure, so for
				// DEGREE it is turned from radians into degrees.
				Quantity q = measure.quantify(other);
				return withValue(value.add3(q.value));
			}
		} else
			return other;
	}

	public void setExact(boolean exact) {
		this.exact = exact;
	}

	@Override
	public RealNumber2 subtract3(RealNumber2 other) {
		if (measure != NoneMeasure.NONE || !NumberUtil.isZero((Expression) value)) {
			if (other instanceof Quantity) {
				Measure m = ((Quantity) other).getMeasure();
				Measure resultMeasure = m.choose(measure);
				Quantity q = resultMeasure.convert((Quantity) other);
				if (resultMeasure != measure) {
					Quantity rs = resultMeasure.convert(this);
					return rs.withValue(rs.value.subtract3(q.value));
				} else
					return withValue(value.subtract3(q.value));
			} else {
				Quantity q = measure.quantify(other);
				return withValue(value.subtract3(q.value));
			}
		} else
			return other.negated();
	}

	/**
	 * ctx is not used; only a quantity that has a formatter is rebuilt, with a simplified value
	 * and no parts.
	 */
	public Quantity withoutFormatter(CalcContext ctx) {
		if (formatter != null)
			return new Quantity(value.simplify3(), measure, exact);
		else
			return this;
	}

	@Override
	public AbstractNumber evaluateNumeric(CalcContext ctx) {
		return withoutFormatter(ctx);
	}

	@Override
	public Execution getLocation() {
		return getFormatter();
	}

	@Override
	public int compareTo(Object o) {
		return compare((RealNumber2) o);
	}

	@Override
	public Node simplify() {
		return simplify4();
	}

	@Override
	public RealNumber2 divide3(RealNumber2 other) {
		if (other instanceof Quantity) {
			Quantity q = (Quantity) other;
			Measure m = q.getMeasure();
			RealNumber2 v = q.toBase();

			MeasureType mt1 = measure.getMeasureType();
			MeasureType mt2 = m.getMeasureType();
			// Different measure types keep this measure and divide by the other's base value, as
			// when an angle is divided by a unitless quantity.
			if (mt1 != mt2)
				return withValue(value.divide3(v));

			// Radians against degrees: both sides go to base values and the unitless ratio is
			// returned.
			if (measure.getUnitGroup() != m.getUnitGroup())
				return toBase().divide3(v);

			// Same group but different measures are rescaled to a unitless ratio: 90 in DEGREE
			// over 1800 in DEGREE_MINUTE_SECOND gives 90*3600/1800/1 = 180.
			if (measure != m)
				return value.multiply3(new IntegerNumber(m.getUnitMultiplier())).divide3(q.value)
						.divide3(new IntegerNumber(measure.getUnitMultiplier()));
			else
				return value.divide3(q.value);
		} else
			return withValue(value.divide3(other));
	}

	@Override
	public RealNumber2 multiply3(RealNumber2 other) {
		if (other instanceof Quantity) {
			Quantity q = (Quantity) other;
			// A unitless left side hands the product to the other quantity so that its measure
			// survives; two unitless sides give a plain product of base values.
			if (measure == NoneMeasure.NONE) {
				if (q.measure != NoneMeasure.NONE)
					return q.multiply3(this);
				else
					return toBase().multiply3(q.toBase());
			} else if (q.measure == NoneMeasure.NONE)
				return withValue(value.multiply3(q.toBase()));

			RealNumber2 v = q.toBase();

			MeasureType mt1 = measure.getMeasureType();
			MeasureType mt2 = q.getMeasure().getMeasureType();
			// Quantities of the same type multiply as base values, so the product of two angles
			// carries no unit.
			if (mt1 != mt2)
				return withValue(value.multiply3(v));
			else
				return toBase().multiply3(v);
		} else
			return withValue(value.multiply3(other));
	}

	@Override
	public int compare(RealNumber2 other) {
		if (other instanceof Quantity) {
			Quantity q = (Quantity) other;
			// Different measures compare by base value rather than stored value, and a plain
			// number is compared with this quantity's base value.
			return measure != q.measure ? toBase().compare(q.toBase()) : value.compare(q.value);
		} else
			return toBase().compare(other);
	}

	public Quantity simplify4() {
		if (formatter != null)
			return new Quantity(value.simplify3(), measure, exact);
		else
			return this;
	}

	@Override
	public int sign() {
		return value.sign();
	}

	@Override
	public RealNumber2 negated() {
		return new Quantity(value.negated(), measure, exact);
	}

	public RealNumber2 toBase() {
		return measure.toBase(getValue());
	}

	public Measure getMeasure() {
		return measure;
	}

	public RealNumber2 getValue() {
		return value;
	}

	public boolean isExact() {
		return exact;
	}

	public List<RealNumber2> getParts() {
		return parts;
	}

	public ArgumentInfo getFormatter() {
		return formatter;
	}

	@Override
	public boolean isApproximate() {
		return value.isApproximate();
	}

	@Override
	public RealNumber2 simplify3() {
		return simplify4();
	}

	@Override
	public AbstractNumber simplified() {
		return simplify4();
	}

	@Override
	public Expression asNode() {
		return simplify4();
	}

	@Override
	public AbstractNumber negate() {
		return negated();
	}

	@Override
	public boolean sameValue(AbstractNumber other) {
		boolean fl = false;
		if (other instanceof Quantity) {
			Quantity obj = (Quantity) other;
			// Needs the very same measure instance, so 2 in DEGREE and 7200 in
			// DEGREE_MINUTE_SECOND never count as the same value.
			fl = measure == obj.measure && value.sameValue(obj.value);
		}
		return fl;
	}

	@Override
	public Evaluated evaluate(CalcContext ctx) {
		return withoutFormatter(ctx);
	}

	@Override
	public int hashCode() {
		long temp = value.hashCode();
		return (int) (temp ^ (temp >>> 32)) ^ measure.hashCode();
	}
}
