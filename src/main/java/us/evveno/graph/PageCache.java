/*
 * Creates and caches Page3D pages by key and links them into grids that cover a requested
 * coordinate range. getPageSet turns the range corners into page keys, creates missing pages,
 * links each column through nextY and prevY and neighbouring columns through nextX and prevX, then
 * chains the corner pages of each surface through nextSurface. Pages stay in a concurrent map
 * between calls, so later ranges follow and extend the links already made.
 */
package us.evveno.graph;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import us.evveno.graph.Page3D.PageKey;

public class PageCache {
	private final int pageWidth;
	private final int pageHeight;
	private final int surfaceCount;
	/**
	 * This class never removes entries, so every page created stays cached.
	 */
	private final ConcurrentMap<PageKey, Page3D> pages;
	
	public PageCache(int pageWidth, int pageHeight, int surfaceCount) {
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.surfaceCount = surfaceCount;
		
		this.pages = new ConcurrentHashMap<PageKey, Page3D>();
	}
	
	/**
	 * e.g. with width 10, x of -1 gives 0/10-1 = -1, x of -10 gives -9/10-1 = -1, and x of -11
	 * gives -10/10-1 = -2.
	 */
	private PageKey pageKeyAt(long x, long y, int surface) {
		long pageX;
		long pageY;
		
		// Round towards negative infinity so negative coordinates land on the right page
		if (x >= 0)
			pageX = x / pageWidth;
		else
			pageX = (x + 1) / pageWidth - 1;
		
		if (y >= 0)
			pageY = y / pageHeight;
		else
			pageY = (y + 1) / pageHeight - 1;

		return new PageKey(pageX, pageY, surface);
	}
	
	/**
	 * maxX and maxY act as exclusive bounds because the end key is taken at maxX-1 and maxY-1;
	 * e.g. width 10, minX 0 and maxX 20 cover pages 0 and 1.
	 */
	public synchronized Page3DSet getPageSet(long minX, long maxX, long minY, long maxY) {
		Page3D minPageY = null;
		Page3D maxPageY = null;
		
		// Runs surfaces from last to first, so the returned start page belongs to surface 0 and
		// its nextSurface chain leads to surfaces 1, 2 and so on.
		for (int surface = surfaceCount - 1; surface >= 0; surface--) {
			PageKey baseKey = pageKeyAt(minX, minY, surface);
			PageKey endKey = pageKeyAt(maxX - 1, maxY - 1, surface);
			
			// A cached base page lets the loop follow its existing nextX links instead of looking
			// each column up.
			Page3D firstPageX = pages.get(baseKey);
			Page3D prevPageX = null;
			
			for (long pageX = baseKey.pageX; pageX <= endKey.pageX; pageX++) {
				// A null here means no link to this column yet, so the page is looked up or
				// created and then linked after the previous column.
				if (firstPageX == null) {
					PageKey key = new PageKey(pageX, baseKey.pageY, surface);
					firstPageX = pages.get(key);

					if (firstPageX == null) {
						firstPageX = new Page3D(key, pageWidth, pageHeight);
						pages.put(key, firstPageX);
					}
		
					if (prevPageX != null) {
						prevPageX.nextX = firstPageX;
						firstPageX.prevX = prevPageX;
					}
				}

				// Down the column, existing nextY links are followed, and pages are created and
				// linked only where a link is missing.
				Page3D firstPageY = firstPageX.nextY;
				Page3D prevPageY = firstPageX;
				
				for (long pageY = baseKey.pageY + 1; pageY <= endKey.pageY; pageY++) {
					if (firstPageY == null) {
						PageKey key = new PageKey(pageX, pageY, surface);
						firstPageY = pages.get(key);

						if (firstPageY == null) {
							firstPageY = new Page3D(key, pageWidth, pageHeight);
							pages.put(key, firstPageY);
						}
			
						if (prevPageY != null) {
							prevPageY.nextY = firstPageY;
							firstPageY.prevY = prevPageY;
						}
					}

					// Link to the neighbouring page of the previous column
					if ((prevPageY.prevX != null) && (prevPageY.prevX.nextY != null)) {
						// prevPageY.prevX.nextY is the left column's page in this row, which
						// exists once that column has been handled in this call.
						prevPageY.prevX.nextY.nextX = firstPageY;
						firstPageY.prevX = prevPageY.prevX.nextY;
					}
					
					prevPageY = firstPageY;

					firstPageY = firstPageY.nextY;
				}
				
				prevPageX = firstPageX;
				// A null nextX makes the next iteration look up or create that column.
				firstPageX = firstPageX.nextX;
			}
			
			// Chain the corner pages to those of the surface processed before
			Page3D startPage = pages.get(baseKey);
			// minPageY holds the start page of the surface handled just before, surface+1, or null
			// for the last surface.
			startPage.nextSurface = minPageY;
			
			Page3D endPage = pages.get(endKey);
			endPage.nextSurface = maxPageY;
			
			minPageY = startPage;
			maxPageY = endPage;
		}

		// Counts come from the key difference of surface 0's corner pages; e.g. corner keys (0,0)
		// and (2,1) give countX 3 and countY 2.
		return new Page3DSet(minPageY, maxPageY, (int) (maxPageY.key.pageX - minPageY.key.pageX + 1), (int) (maxPageY.key.pageY - minPageY.key.pageY + 1), surfaceCount, pageWidth, pageHeight);
	}
}
