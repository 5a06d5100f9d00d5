/*
 * Represents one drawn path as a singly linked list of PathPoint nodes starting at head, along
 * with drawing attributes, special points, and intersections looked up by a double key. Page2D
 * asks it for intersections at a coordinate, and Page2DSet reads its special points when
 * collecting roots and extrema.
 */
package us.evveno.graph;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class Path2D implements Iterable<PathPoint> {
	public PathPoint head;
	public float startPhase = -1;
	public float endPhase = 0;
	public LineStyle lineStyle;
	public List<PathPoint> specialPoints;
	public DoubleSparseMap<Intersection> intersectionMap;
	public ArrowDirection shadeType;
	public boolean closed;
	public boolean reversed;
	public boolean visible;
	public boolean filled;
	
	public Intersection getIntersection(double y) {
		return intersectionMap != null ? intersectionMap.get(y) : null;
	}
	
	/**
	 * A null map and a missing entry both count as no intersection.
	 */
	public boolean hasIntersectionAt(double y) {
		return (intersectionMap != null) && (intersectionMap.get(y) != null);
	}
	
	public Iterator<PathPoint> iterator() {
		return new Iterator<PathPoint>() {
			// Captures head when the iterator is made, so a null head gives an empty iteration.
			PathPoint cursor = head;
			
			public PathPoint nextPoint() {
				if (cursor == null)
					throw new NoSuchElementException();

				PathPoint result = cursor;
				cursor = cursor.next;
				
				return result;
			}

			public boolean hasNext() {
				return cursor != null;
			}

			public PathPoint next() {
				return nextPoint();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public String toString() {
		return "Path2D [point=" + head + ", lineStyle=" + lineStyle + ", special=" + specialPoints + ", shadeType=" + shadeType + ", startPhase=" + startPhase + ", endPhase=" + endPhase + "]";
	}
}
