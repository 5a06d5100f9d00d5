/*
 * Represents unitless values through one shared NONE instance built from NoneUnit. It yields to
 * any other measure in choose, and convert reduces the incoming quantity to its base value through
 * that quantity's own measure, so an angle becomes its radian value.
 */
package us.evveno.measure;

import us.evveno.core.number.RealNumber2;

public class NoneMeasure extends Measure {
	/**
	 * 无单位的Measure
	 */
	public static final Measure NONE = new NoneMeasure();

	/**
	 * @see Measure#init(MeasureUnit...)
	 */
	protected NoneMeasure() {
		init(NoneUnit.NONE_UNIT);
	}

	/**
	 * @return 直接返回value的格式
	 */
	@Override
	public String format(RealNumber2 value, boolean fantastic) {
		return value.format2(fantastic);
	}

	/**
	 * 选择另一个Measure,因为这个Measure没有单位
	 */
	@Override
	public Measure choose(Measure other) {
		return other;
	}

	/**
	 * 用新的Measure转换老的Quantity
	 * @param q
	 * 		老Quantity
	 * @return 用新的Measure转换后的新的Quantity
	 */
	@Override
	public Quantity convert(Quantity q) {
		Measure m = q.getMeasure();
		// Unlike Measure.convert, this has no type check and no same-instance shortcut, so even a
		// NONE quantity is rebuilt as a new Quantity.
		return quantifyIn(q.getValue(), m);
	}

	@Override
	protected Quantity quantify(RealNumber2 n) {
		return new Quantity(n, this);
	}

	@Override
	protected Quantity quantifyIn(RealNumber2 n, Measure otherMeasure) {
		return new Quantity(otherMeasure.toBase(n), this);
	}

	/**
	 * @return {@link MeasureType#None}
	 */
	@Override
	public MeasureType getMeasureType() {
		return MeasureType.None;
	}

	@Override
	public RealNumber2 toBase(RealNumber2 n) {
		return n;
	}
}
