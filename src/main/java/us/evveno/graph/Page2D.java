/*
 * Holds one page of 2D path data covering a span of integer coordinates from key times size up to
 * the next page's start, together with its paths, its intersections stored by int key, and links
 * to the neighbouring pages. Page2DSet walks these pages through nextPage and reads paths, special
 * points and intersections from the active ones.
 */
package us.evveno.graph;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Page2D implements Iterable<Path2D> {
	public List<Path2D> paths;
	public Map<Integer, Intersection> intersections;
	public Page2D nextPage;
	public Page2D previousPage;
	public boolean loaded;
	public boolean active;
	public final long key;
	public final long size;
	
	public Page2D(long key, long size) {
		this.key = key;
		this.size = size;
	}
	
	public long getStart() {
		// e.g. key 3 and size 100 give 300, and getEnd gives 400.
		return key * size;
	}
	
	public Intersection getIntersection(long key) {
		// Narrows the long key to int for the map lookup, so keys outside the int range wrap
		// around.
		return intersections != null ? intersections.get((int) key) : null;
	}
	
	// True when every path has an intersection at x
	public boolean hasAllIntersectionsAt(double x) {
		// A null or empty path list also yields true.
		if (paths != null) {
			for (Path2D path : paths) {
				if (!path.hasIntersectionAt(x))
					return false;
			}
		}

		return true;
	}
	
	public long getEnd() {
		return key * size + size;
	}
	
	public Iterator<Path2D> iterator() {
		// A null path list iterates as empty, so a for-each over a page without paths does
		// nothing.
		return paths == null ? Collections.<Path2D>emptyList().iterator() : paths.iterator();
	}

	@Override
	public String toString() {
		return "Page2D [key=" + key + ", size=" + size + ", paths=" + paths + ", intersections=" + intersections + "]";
	}
}
