/*
 * Views a run of count Page2D pages that starts at startPage, and answers queries over them. The
 * iterator follows nextPage links. The root, extremum and intersection queries skip inactive pages
 * and collect the points whose y lies within minY and maxY, both ends included, into a TreeSet.
 * Results therefore come back ordered by PathPoint's natural ordering, with points that compare
 * equal kept once. Overloads that take a pathIndex look only at that position in each page's path
 * list, and pageAt finds a page by key within the keys of startPage and endPage.
 */
package us.evveno.graph;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Starts at startPage and follows nextPage links for count pages, so that chain must hold at least
 * count pages.
 */
public class Page2DSet implements Iterable<Page2D> {
	public final Page2D startPage;
	public final Page2D endPage;
	public final int count;
	public final int size;
	
	public Page2DSet(Page2D startPage, Page2D endPage, int count, int size) {
		this.startPage = startPage;
		this.endPage = endPage;
		this.count = count;
		this.size = size;
	}
	
	/**
	 * Collects Root special points from every path of every active page, so a root at exactly minY
	 * or maxY is kept.
	 */
	public Set<PathPoint> rootsBetween(double minY, double maxY) {
		Set<PathPoint> rootSet = new TreeSet<PathPoint>();
		
		for (Page2D page : this) {
			// Pages with a null or empty path list are skipped before the path loop.
			if (!page.active || (page.paths == null) || (page.paths.size() == 0))
				continue;
			
			for (Iterator<Path2D> it = page.iterator(); it.hasNext();) {
				Path2D path = it.next();
				
				if (path.specialPoints != null) {
					for (Iterator<PathPoint> pIt = path.specialPoints.iterator(); pIt.hasNext();) {
						PathPoint pp = pIt.next();
						
						if (pp.type != PointType.Root)
							continue;
						
						double y = pp.y;
						
						if ((y < minY) || (y > maxY))
							continue;
						
						// TreeSet.add drops a point that compares equal to one already in the set.
						rootSet.add(pp);
					}
				}
			}
		}
		
		return rootSet;
	}
	
	public Set<PathPoint> rootsBetween(double minY, double maxY, int pathIndex) {
		Set<PathPoint> rootSet = new TreeSet<PathPoint>();
		
		for (Page2D page : this) {
			if (!page.active || (page.paths == null) || (page.paths.size() == 0))
				continue;
			
			// A page with fewer than pathIndex+1 paths contributes nothing, while a negative index
			// makes List.get throw.
			if (pathIndex >= page.paths.size())
				continue;
			
			Path2D path = page.paths.get(pathIndex);

			if (path.specialPoints != null) {
				for (Iterator<PathPoint> pIt = path.specialPoints.iterator(); pIt.hasNext();) {
					PathPoint pp = pIt.next();

					if (pp.type != PointType.Root)
						continue;

					double y = pp.y;

					if ((y < minY) || (y > maxY))
						continue;

					rootSet.add(pp);
				}
			}
		}
		
		return rootSet;
	}
	
	/**
	 * Returns null for a key outside startPage.key to endPage.key, or when the nextPage chain ends
	 * before a match.
	 */
	public Page2D pageAt(long pageKey) {
		Page2D page = null;
		
		// The key range check returns null at once for keys that cannot be in the run; e.g. with
		// keys 5 to 8, pageKey 9 never walks the chain.
		if ((pageKey >= startPage.key) && (pageKey <= endPage.key)) {
			page = startPage;
			
			// Walks linearly from startPage, and a chain that ends before the key leaves page
			// null.
			while ((page != null) && (pageKey != page.key))
				page = page.nextPage;
		}
		
		return page;
	}
	
	/**
	 * Filters like rootsBetween but keeps Min, Max, Inflection and both discontinuity types.
	 */
	public Set<PathPoint> extremaBetween(double minY, double maxY) {
		Set<PathPoint> extremaSet = new TreeSet<PathPoint>();
		
		for (Page2D page : this) {
			if (!page.active || (page.paths == null) || (page.paths.size() == 0))
				continue;
			
			for (Iterator<Path2D> it = page.iterator(); it.hasNext();) {
				Path2D path = it.next();
				
				if (path.specialPoints != null) {
					for (Iterator<PathPoint> pIt = path.specialPoints.iterator(); pIt.hasNext();) {
						PathPoint pp = pIt.next();
						
						if ((pp.type != PointType.Min) &&
							(pp.type != PointType.Max) &&
							(pp.type != PointType.Inflection) &&
							(pp.type != PointType.DiscontinuityV) &&
							(pp.type != PointType.DiscontinuityS))
							continue;
						
						double yValue = pp.y;
						
						if ((yValue < minY) || (yValue > maxY))
							continue;

						extremaSet.add(pp);
					}
				}
			}
		}
		
		return extremaSet;
	}
	

	/**
	 * Same type filter as the overload above, restricted to the path at pathIndex of each page.
	 */
	public Set<PathPoint> extremaBetween(double minY, double maxY, int pathIndex) {
		Set<PathPoint> extremaSet = new TreeSet<PathPoint>();
		
		for (Page2D page : this) {
			if (!page.active || (page.paths == null) || (page.paths.size() == 0))
				continue;
			
			if (pathIndex >= page.paths.size())
				continue;
			
			Path2D path = page.paths.get(pathIndex);

			if (path.specialPoints != null) {
				for (Iterator<PathPoint> pIt = path.specialPoints.iterator(); pIt.hasNext();) {
					PathPoint pp = pIt.next();

					if ((pp.type != PointType.Min) &&
							(pp.type != PointType.Max) &&
							(pp.type != PointType.Inflection) &&
							(pp.type != PointType.DiscontinuityV) &&
							(pp.type != PointType.DiscontinuityS))
						continue;

					double yValue = pp.y;

					if ((yValue < minY) || (yValue > maxY))
						continue;

					extremaSet.add(pp);
				}
			}
		}
		
		return extremaSet;
	}
	
	/**
	 * Reads each page's intersection map instead of its paths, ignores hidden intersections, and
	 * keeps points of any type.
	 */
	public Set<PathPoint> intersectionsBetween(double minY, double maxY) {
		Set<PathPoint> intSet = new TreeSet<PathPoint>();
		
		for (Page2D page : this) {
			if (!page.active)
				continue;
			
			if (page.intersections == null)
				continue;
			
			for (Iterator<Intersection> it = page.intersections.values().iterator(); it.hasNext();) {
				Intersection intersection = it.next();
				
				if (intersection.hidden)
					continue;

				List<PathPoint> points = intersection.points;
				
				// Each visible intersection must have a non-null point list, or this loop throws.
				for (Iterator<PathPoint> it2 = points.iterator(); it2.hasNext();) {
					PathPoint pp = it2.next();
					double y = pp.y;
					
					if ((y >= minY) && (y <= maxY))
						intSet.add(pp);
				}
			}
		}
		
		return intSet;
	}
	
	public Iterator<Page2D> iterator() {
		return new Iterator<Page2D> () {
			Page2D page = startPage;
			// i is the 1-based position of the page that next returns, and hasNext holds while i
			// is at most count.
			int i = 1;
			
			public Page2D nextPage() {
				Page2D result = page;
				
				// Trace for count 2: the first call returns startPage and moves to its nextPage
				// with i 2; the second returns that page, sets page to null and i to 3; a third
				// call throws.
				if (i < count) {
					page = page.nextPage;
					i++;
				} else if (i == count) {
					page = null;
					i++;
				} else {
					throw new NoSuchElementException();
				}
				
				return result;
			}
			
			public boolean hasNext() {
				return i <= count;
			}
			
			public Page2D next() {
				return nextPage();
			}
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public String toString() {
		return "Page2DSet [startPage=" + startPage + ", endPage=" + endPage + ", count=" + count + ", size=" + size + "]";
	}
}
