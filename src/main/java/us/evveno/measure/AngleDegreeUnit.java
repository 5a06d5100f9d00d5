/*
 * Describes the degree unit of the degree-minute-second group; its order 2 is the highest of the
 * three, so Measure.init sorts it last and format treats it as the coarsest unit.
 */
package us.evveno.measure;

public class AngleDegreeUnit extends MeasureUnit {
	/**
	 * @param fantastic 是否是花式格式
	 */
	@Override
	public String symbol(boolean fantastic) {
		return fantastic ? "\u00b0" : " deg";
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
	 * 第一次分割
	 */
	@Override
	public int getOrder() {
		return 2;
	}

	/**
	 * 度
	 */
	@Override
	public int getMultiplier() {
		return 1;
	}

	@Override
	public String toString() {
		return "AngleDegreeUnit []";
	}
}
