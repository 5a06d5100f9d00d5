/*
 * Base class for a measure, which is an ordered set of units of one type and group, plus
 * conversion to and from a shared base value. init, which subclass constructors call, filters and
 * sorts the units and then fixes unitGroup and unitMultiplier from them. format splits a stored
 * value across the units, and convert routes the work to the subclass's quantifyIn.
 */
package us.evveno.measure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;

public abstract class Measure {
	/**
	 * 用来排序MeasureUnit
	 */
	protected static final Comparator<MeasureUnit> UNIT_ORDER = new Comparator<MeasureUnit>() {
		public int compareOrder(MeasureUnit t1, MeasureUnit t2) {
			int order1 = t1.getOrder();
			int order2 = t2.getOrder();
			return order1 < order2 ? -1 : (order1 == order2 ? 0 : 1);
		}

		public int compare(MeasureUnit t1, MeasureUnit t2) {
			return compareOrder(t1, t2);
		}
	};

	/**
	 * 支持的MeasureUnit列表
	 */
	protected List<MeasureUnit> units;

	/**
	 * MeasureUnit等级
	 */
	protected int unitGroup;

	/**
	 * 基本单位的Multiplier
	 */
	protected int unitMultiplier;

	/**
	 * @param value
	 * 		数值
	 * @param fantastic
	 * 		是否是花式格式
	 * @return 返回带格式化的单位的格式字符串
	 */
	public String format(RealNumber2 value, boolean fantastic) {
		StringBuilder sb = new StringBuilder();
		MeasureUnit first = units.get(0);
		if (units.size() == 1) {
			//单个单位时
			sb.append(value.format2(fantastic));
			sb.append(first.symbol(fantastic));
		} else {
			double dv = NumberUtil.toDouble(value);
			if (Double.isInfinite(dv) || Double.isNaN(dv)) {
				//无穷或NaN
				sb.append(value.format2(fantastic));
				//拼接基本单位
				String symbol = units.get(units.size() - 1).symbol(true);
				if (symbol.length() > 0)
					sb.append(symbol);
			} else {
				//多个单位时
				boolean isNegative = dv < 0;
				if (isNegative) {
					dv = -dv;
					sb.append("-");
				}

				// The value counts the finest unit, units.get(0), and each coarser unit takes
				// multiplier / its own multiplier of them by integer division. For
				// degree-minute-second this is 3600 per degree and 60 per minute, so 3725 prints
				// as 1°2′5″.
				int multiplier = first.getMultiplier();
				BigDecimal bv = BigDecimal.valueOf(dv);
				for (int i = units.size() - 1; i > 0; --i) {
					MeasureUnit unit = units.get(i);
					BigDecimal m = BigDecimal.valueOf(multiplier / unit.getMultiplier());
					if (bv.compareTo(m) >= 0) {
						//bv >= m
						BigDecimal temp = bv.divideToIntegralValue(m).stripTrailingZeros();
						sb.append(temp.toPlainString());
						sb.append(unit.symbol(fantastic));
						//计算剩余部分
						bv = bv.subtract(temp.multiply(m));
					} else {
						//否则，输出0
						sb.append("0");
						sb.append(unit.symbol(fantastic));
					}
				}
				// A zero remainder prints as a bare 0, so the finest unit still appears in the
				// output.
				if (bv.signum() == 0)
					sb.append("0");
				else//基本单位
					sb.append(bv.stripTrailingZeros().toPlainString());

				//拼接基本单位
				sb.append(first.symbol(fantastic));
			}
		}
		return sb.toString();
	}

	/**
	 * 选择一种更合适的单位
	 * @param other
	 * 		新Measure
	 * @return 选出的Measure
	 */
	public abstract Measure choose(Measure other);

	/**
	 * @return 返回一个测量类型
	 */
	public abstract MeasureType getMeasureType();

	/**
	 * @param q
	 * 		被转换的Quantity，它应该返回有正确Measure的Quantity
	 * @return 转换后的Quantity
	 * @throws ArithmeticException
	 *             如果this Measure与当前Measure类型不兼容，异常将会被抛出
	 */
	public Quantity convert(Quantity q) {
		Measure m = q.getMeasure();
		// The same instance returns q untouched. A None-type quantity can be converted into any
		// measure, while any other type mismatch throws.
		if (this != m) {
			if (getMeasureType() != m.getMeasureType() && m.getMeasureType() != MeasureType.None)
				throw new ArithmeticException("Incompatible measures: " + this + "/" + m);
			else
				return quantifyIn(q.getValue(), m);
		} else
			return q;
	}

	/**
	 * @param n
	 * 		基本单位的数值
	 * @return 一个quantity
	 */
	protected abstract Quantity quantify(RealNumber2 n);

	protected abstract Quantity quantifyIn(RealNumber2 n, Measure otherMeasure);

	/**
	 * 初始化当前Measure,支持的unit按order从小到大排序
	 * @param units
	 * 		需要支持的MeasureUnit列表
	 */
	protected void init(MeasureUnit... units) {
		MeasureType measureType = getMeasureType();

		// -1 marks that no unit has been accepted yet; the first unit of this measure's type fixes
		// the group, and later units from another group are skipped.
		unitGroup = -1;
		this.units = new ArrayList<MeasureUnit>();
		for (MeasureUnit u : units)
			if (u.getMeasureType() == measureType) {
				if (unitGroup == -1)
					unitGroup = u.getGroup();
				else if (unitGroup != u.getGroup())
					continue;

				this.units.add(u);
			}
		Collections.sort(this.units, UNIT_ORDER);

		// Takes the finest unit's multiplier after sorting; if no unit matched the type, units is
		// empty and get(0) throws IndexOutOfBoundsException.
		unitMultiplier = this.units.get(0).getMultiplier();
	}

	/**
	 * @return 返回一个MeasureUnit列表
	 */
	public List<MeasureUnit> getUnits() {
		return units;
	}

	/**
	 * @param n
	 * 		被转换的数值
	 * @return 返回一个基本数值
	 */
	public abstract RealNumber2 toBase(RealNumber2 n);

	/**
	 * @return 返回当前MeasureUnit的等级
	 */
	public int getUnitGroup() {
		return unitGroup;
	}

	/**
	 * @return 返回当前MeasureUnit的乘数
	 */
	public int getUnitMultiplier() {
		return unitMultiplier;
	}

	@Override
	public String toString() {
		return "Measure [measureType=" + getMeasureType() + ", unitGroup=" + unitGroup + ", unitMultiplier=" + unitMultiplier
				+ ", measureUnits=" + units + "]";
	}
}
