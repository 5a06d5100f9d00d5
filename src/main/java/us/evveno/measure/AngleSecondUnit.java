/*
 * Describes the second unit of the degree-minute-second group; order 0 sorts it first, so in any
 * measure that includes it, its multiplier 3600 becomes unitMultiplier and stored values count
 * seconds.
 */
package us.evveno.measure;

public class AngleSecondUnit extends MeasureUnit {
	/**
	 * @param fantastic 是否是花式格式
	 */
	@Override
	public String symbol(boolean fantastic) {
		return fantastic ? "\u2033" : "\"";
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
	 * 第三次分割
	 */
	@Override
	public int getOrder() {
		return 0;
	}

	/**
	 * 秒
	 */
	@Override
	public int getMultiplier() {
		return 3600;
	}

	@Override
	public String toString() {
		return "AngleSecondUnit []";
	}
}
