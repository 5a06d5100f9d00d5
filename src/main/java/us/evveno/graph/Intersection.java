/*
 * Public data holder for an intersection's points, flags, and closed and hidden state.
 */
package us.evveno.graph;

import java.util.List;

public class Intersection {
	public List<PathPoint> points;
	public List<Boolean> flags;
	public boolean closed;
	public boolean hidden;
}
