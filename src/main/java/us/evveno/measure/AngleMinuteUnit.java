/*
 * Describes the minute unit of the degree-minute-second group: its multiplier is 60 per degree,
 * and its order 1 places it between seconds and degrees when Measure.init sorts a measure's units.
 */
package us.evveno.measure;

public class AngleMinuteUnit extends MeasureUnit {
	/**
	 * @param fantastic 是否是花式格式
	 */
	@Override
	public String symbol(boolean fantastic) {
		return fantastic ? "\u2032" : "'";
	}

	/**
	 * @return {@link MeasureType#Angle}
	 */
	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	/**
	 * 度分秒组
	 */
	@Override
	public int getGroup() {
		return 1;
	}

	/**
	 * 第二次分割
	 */
	@Override
	public int getOrder() {
		return 1;
	}

	/**
	 * 分
	 */
	@Override
	public int getMultiplier() {
		return 60;
	}

	@Override
	public String toString() {
		return "AngleMinuteUnit []";
	}

}
