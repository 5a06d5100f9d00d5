/*
 * Describes the unit of unitless values, shared through NONE_UNIT; its empty symbol adds nothing
 * when formatted, and group 0 with multiplier 1 lets NoneMeasure keep plain numbers as they are.
 */
package us.evveno.measure;

public class NoneUnit extends MeasureUnit {
	/**
	 * 无单位
	 */
	public static final MeasureUnit NONE_UNIT = new NoneUnit();

	/**
	 * @see MeasureUnit
	 */
	protected NoneUnit() {
	}

	/**
	 * 不需要符号
	 * @return 空字符串
	 */
	@Override
	public String symbol(boolean fantastic) {
		return "";
	}

	/**
	 * @return {@link MeasureType#None}
	 */
	@Override
	public MeasureType getMeasureType() {
		return MeasureType.None;
	}

	@Override
	public int getGroup() {
		return 0;
	}

	@Override
	public int getOrder() {
		return 0;
	}

	@Override
	public int getMultiplier() {
		return 1;
	}

	@Override
	public String toString() {
		return "NoneUnit []";
	}

}
