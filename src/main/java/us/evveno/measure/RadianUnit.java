/*
 * Describes the radian unit: group 0 keeps it apart from the degree group, multiplier 1 leaves
 * values untouched, and the empty symbol prints radians as bare numbers.
 */
package us.evveno.measure;

public class RadianUnit extends MeasureUnit {
	/**
	 * @param fantastic 是否花式格式
	 */
	@Override
	public String symbol(boolean fantastic) {
		return "";
	}

	/**
	 * @return {@link MeasureType#Angle}
	 */
	@Override
	public MeasureType getMeasureType() {
		return MeasureType.Angle;
	}

	@Override
	public int getGroup() {
		return 0;
	}

	@Override
	public int getOrder() {
		return 0;
	}

	/**
	 * 乘数为1
	 */
	@Override
	public int getMultiplier() {
		return 1;
	}

	@Override
	public String toString() {
		return "RadianUnit []";
	}

}
