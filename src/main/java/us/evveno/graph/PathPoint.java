package us.evveno.graph;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.NumberUtil;

/**
 * One point of a sampled path, or a special point (type set). y and slope are NaN where the curve
 * has no real value. samples holds extra points found between this sample and the next, index the
 * sample's position on the page grid. Points order by x, then y.
 */
public class PathPoint implements Comparable<PathPoint> {
	public double x;
	public double y;
	public double slope;
	public long index;
	public PointType type;
	public PathPoint next;
	public DoubleSparseMap<PathPoint> samples;

	public PathPoint(double x) {
		this(x, Double.NaN, null);
	}

	public PathPoint(double x, double y, PointType type) {
		this(x, y, Double.NaN, type);
	}

	public PathPoint(double x, double y, double slope, PointType type) {
		this.x = x;
		this.y = y;
		this.slope = slope;
		this.type = type;
	}

	public PathPoint(AbstractNumber x, double y) {
		this(NumberUtil.toDouble(x), y, null);
	}

	/**
	 * A null or non-real y or slope becomes NaN.
	 */
	public PathPoint(double x, AbstractNumber y, AbstractNumber slope, PointType type) {
		this(x, NumberUtil.toDouble(y), NumberUtil.toDouble(slope), type);
	}

	public PathPoint(AbstractNumber x, AbstractNumber y, AbstractNumber slope, PointType type) {
		this(NumberUtil.toDouble(x), y, slope, type);
	}

	public int compareTo(PathPoint other) {
		int c = Double.compare(x, other.x);
		return c != 0 ? c : Double.compare(y, other.y);
	}

	@Override
	public String toString() {
		return "PathPoint [x=" + x + ", y=" + y + ", slope=" + slope + ", type=" + type + "]";
	}
}
