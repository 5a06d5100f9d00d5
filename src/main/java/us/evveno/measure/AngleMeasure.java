/*
 * Models angles in two unit groups: group 0 holds radians, which serve as the base value, and
 * group 1 holds degree, minute and second combinations whose stored value counts the finest unit,
 * unitMultiplier of them per degree. quantify brings a base value into this measure, quantifyIn
 * converts a value from another measure, and toBase goes back to the base. Quantity arithmetic
 * uses these three together with choose to line up its operands.
 */
package us.evveno.measure;

import us.evveno.expr.CalcError;
import us.evveno.function.DegreeFunction;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;

public class AngleMeasure extends Measure {
	/**
	 * 弧度
	 */
	public static final AngleMeasure RADIAN = new AngleMeasure(new RadianUnit());

	/**
	 * 格式为f°
	 */
	public static final AngleMeasure DEGREE = new AngleMeasure(new AngleDegreeUnit());

	/**
	 * 格式为f°M′
	 */
	public static final AngleMeasure DEGREE_MINUTE = new AngleMeasure(new AngleDegreeUnit(), new AngleMinuteUnit());

	/**
	 * 格式为f°M′S″
	 */
	public static final AngleMeasure DEGREE_MINUTE_SECOND = new AngleMeasure(new AngleDegreeUnit(), new AngleMinuteUnit(),
			new AngleSecondUnit());

	/**
	 * @param units
	 * 		需要支持的MeasureUnit列表
	 */
	public AngleMeasure(MeasureUnit... units) {
		init(units);
	}

	/**
	 * 选择一种更合适的单位
	 * @param other
	 * 		新Measure
	 * @return 如果老Measure大而新Measure小，则返回老Measure，否则返回other
	 */
	@Override
	public Measure choose(Measure other) {
		// Keeps this measure only when both are in the degree group and this one is finer; for
		// example, DEGREE_MINUTE_SECOND (3600) against DEGREE (1) returns this, so a sum is kept
		// in seconds.
		return unitGroup == 1 && other.unitGroup == 1 && unitMultiplier > other.unitMultiplier ? this : other;
	}

	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	/**
	 * 仅包含一个无量纲Number
	 * 弧度
	 */
	protected Quantity quantify(RealNumber2 value) {
		if (unitGroup == 0)
			return new Quantity(value, this);
		else if (unitGroup == 1) {
			double deg = NumberUtil.toDouble(value) / DegreeFunction.RADIAN_PER_DEGREE.getValue();
			long r = Math.round(deg);
			// Relative gap from the nearest whole degree, taken as absolute when that degree is 0;
			// a computed 89.99999999999999 gives r = 90 and z near 1e-16, so it snaps to 90 before
			// scaling.
			double z = (deg - r) / (r != 0 ? r : 1);
			if (Math.abs(z) <= 1E-13)
				deg = r;
			return new Quantity(new RealNumber(deg * unitMultiplier), this);
		} else
			throw new CalcError("Missing Measure.unitGroup case: " + unitGroup);
	}

	/**
	 * 把otherMeasure中的数值转换成当前Measure的Quantity
	 */
	protected Quantity quantifyIn(RealNumber2 n, Measure otherMeasure) {
		int group = otherMeasure.getUnitGroup();
		if (unitGroup == 0) {
			if (group == 0)
				return new Quantity(n, this);
			else {
				int unitMultiplier = otherMeasure.getUnitMultiplier();
				RealNumber2 value = DegreeFunction.RADIAN_PER_DEGREE;
				if (unitMultiplier != 1)
					value = value.divide3(new IntegerNumber(unitMultiplier));
				return new Quantity(value.multiply3(n), this);
			}
		} else if (unitGroup == 1) {
			if (group == 0) {
				double deg = NumberUtil.toDouble(n) / DegreeFunction.RADIAN_PER_DEGREE.getValue();
				long r = Math.round(deg);
				double z = (deg - r) / (r != 0 ? r : 1);
				if (Math.abs(z) <= 1E-13)
					deg = r;
				return new Quantity(new RealNumber(deg * unitMultiplier), this);
			} else {
				int unitMultiplier = otherMeasure.getUnitMultiplier();
				RealNumber2 value = n;
				if (this.unitMultiplier != unitMultiplier)
					value = value.multiply3(new Fraction(this.unitMultiplier, unitMultiplier));
				return new Quantity(value, this);
			}
		} else
			throw new CalcError("Missing Measure.unitGroup case: " + unitGroup);
	}

	@Override
	public RealNumber2 toBase(RealNumber2 n) {
		// Group 0 values are already base values and pass through unchanged; a group other than 0
		// or 1 yields NaN.
		if (unitGroup != 0) {
			if (unitGroup == 1) {
				RealNumber2 rpd = DegreeFunction.RADIAN_PER_DEGREE;
				if (unitMultiplier != 1)
					rpd = rpd.divide3(new IntegerNumber(unitMultiplier));
				n = rpd.multiply3(n);
			} else
				n = RealNumber.NAN;
		}
		return n;
	}
}
