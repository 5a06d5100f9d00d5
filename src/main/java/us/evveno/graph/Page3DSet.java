/*
 * Describes a rectangular block of Page3D pages, countX by countY on each of countS surfaces,
 * linked through nextX, nextY, prevX, prevY and nextSurface. The default iterator and GridView
 * both walk one surface column by column, going down a column through nextY and then moving to the
 * next column from that column's head page. GridView can pick another surface and run the columns
 * or the rows in the opposite direction.
 */
package us.evveno.graph;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * startPage is the minimum corner of surface 0. Other surfaces are reached through nextSurface, as
 * linked by PageCache.
 */
public class Page3DSet implements Iterable<Page3D> {
	public final Page3D startPage;
	public final Page3D endPage;
	public final int countX;
	public final int countY;
	public final int countS;
	public final int sizeX;
	public final int sizeY;
	
	public Page3DSet(Page3D startPage, Page3D endPage, int countX, int countY, int countS, int sizeX, int sizeY) {
		this.startPage = startPage;
		this.endPage = endPage;
		this.countX = countX;
		this.countY = countY;
		this.countS = countS;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}

	public final class GridView implements Iterable<Page3D>, Iterator {
		/**
		 * cursor is the head page of the current column, and current is the page the next call
		 * returns.
		 */
		Page3D cursor;
		Page3D current;
		
		/**
		 * 1-based position of current, and a columnIndex past countX means the view is exhausted.
		 */
		int columnIndex = 1;
		int rowIndex = 1;
		
		int surface;
		boolean reverse;
		boolean flip;
		
		/**
		 * surface selects the surface by following nextSurface. reverse starts at the last column
		 * and moves by prevX, and flip starts at the last row and moves by prevY.
		 */
		GridView(int surface, boolean reverse, boolean flip) {
			this.surface = surface;
			this.reverse = reverse;
			this.flip = flip;
			
			cursor = startPage;
			
			// Each step needs a further surface page in the nextSurface chain, or cursor becomes
			// null.
			if (surface > 0) {
				for (int i = 0; i < surface; i++) {
					cursor = cursor.nextSurface;
				}
			}
			
			// Follows nextX countX-1 times to reach the last column; e.g. countX 3 takes two
			// steps.
			if (reverse) {
				for (int i = 1; i < countX; i++) {
					cursor = cursor.nextX;
				}
			}
			
			// Likewise reaches the last row, so with both flags set the walk starts at the far
			// corner.
			if (flip) {
				for (int i = 1; i < countY; i++) {
					cursor = cursor.nextY;
				}
			}
			
			current = cursor;
		}

		public Page3D nextPage() {
			Page3D result = current;
			
			// Trace for countX 2, countY 2 and no flags: returns the start page, its nextY, then
			// the second column's head and its nextY, and a fifth call throws.
			if (rowIndex < countY) {
				current = flip ? current.prevY : current.nextY;
				rowIndex++;
			} else if (columnIndex < countX) {
				// Steps from the column head rather than from the last page returned, so every
				// column starts at the same end.
				current = reverse ? cursor.prevX : cursor.nextX;
				cursor = current;
				columnIndex++;
				rowIndex = 1;
			} else if (columnIndex == countX) {
				current = null;
				cursor = null;
				columnIndex++;
			} else {
				throw new NoSuchElementException();
			}
			
			return result;
		}
		
		public boolean hasNext() {
			return columnIndex <= countX;
		}
		
		public Iterator<Page3D> iterator() {
			// Returns itself, so one GridView can be iterated only once.
			return this;
		}
		
		public Page3D next() {
			return nextPage();
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	public GridView gridView(int surface, boolean reverse, boolean flip) {
		return new GridView(surface, reverse, flip);
	}
	
	/**
	 * Walks the same order as gridView(0, false, false).
	 */
	public Iterator<Page3D> iterator() {
		return new Iterator<Page3D> () {
			Page3D cursor = startPage;
			Page3D current = startPage;
			
			int columnIndex = 1;
			int rowIndex = 1;
			
			public Page3D nextPage() {
				Page3D result = current;
				
				if (rowIndex < countY) {
					current = current.nextY;
					rowIndex++;
				} else if (columnIndex < countX) {
					current = cursor.nextX;
					cursor = current;
					columnIndex++;
					rowIndex = 1;
				} else if (columnIndex == countX) {
					current = null;
					cursor = null;
					columnIndex++;
				} else {
					throw new NoSuchElementException();
				}
				
				return result;
			}
			
			public boolean hasNext() {
				return columnIndex <= countX;
			}
			
			public Page3D next() {
				return nextPage();
			}
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public String toString() {
		return "Page3DSet [startPage=" + startPage + ", endPage=" + endPage + ", countX=" + countX + ", countY=" + countY + ", countS=" + countS + ", sizeX=" + sizeX + ", sizeY=" + sizeY + "]";
	}
}
