package us.evveno.graph;

/**
 * Kind of a special point on a curve. DiscontinuityS marks a jump or a removable point, where the
 * limit is finite; DiscontinuityV marks a pole. Perpendicular marks where a branch meets a
 * vertical line.
 */
public enum PointType {
	Root,
	Min,
	Max,
	Inflection,
	DiscontinuityS,
	DiscontinuityV,
	Intersection,
	Perpendicular
}
