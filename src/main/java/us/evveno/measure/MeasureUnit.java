package us.evveno.measure;

/**
 * 测量单位的抽象类
 */
public abstract class MeasureUnit {
	/**
	 * @param fantastic
	 * 		是否是花式格式
	 * @return 返回一个测量单位的符号
	 */
	public abstract String symbol(boolean fantastic);

	/**
	 * @return 返回一个测量类型
	 */
	public abstract MeasureType getMeasureType();

	/**
	 * @return 返回一个多个单位集合的分级
	 */
	public abstract int getGroup();

	/**
	 * 同组单位之间的顺序
	 * @return 同组单位的排序
	 */
	public abstract int getOrder();

	/**
	 * @return 单位的乘数
	 */
	public abstract int getMultiplier();
}
