/*
 * Holds one rectangular page of a 3D surface grid: a (sizeX+1) by (sizeY+1) vertex array stored
 * row by row, links to neighbouring pages in x and y and to the same page on the next surface, and
 * mesh lines built from the vertices. allocatePoints must run before the iterators, pointAt or
 * buildLines, since they all index into points. buildLines uses the column and row iterators to
 * turn each grid column and row into a MeshData, inserting an extra entry wherever a vertex
 * carries an edge. PageKey identifies a page by its page coordinates and surface and serves as the
 * map key in PageCache.
 */
package us.evveno.graph;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Page3D {
	/**
	 * Filled by buildLines with the sizeX+1 column lines first, then the sizeY+1 row lines.
	 */
	public MeshData lines[];
	/**
	 * Row-major with stride sizeX+1; the last column has x equal to getEndX, which is the next
	 * page's getStartX, so neighbouring pages share a border coordinate.
	 */
	public Vertex3D points[];
	public boolean evaluated;
	public boolean hasData;
	public boolean flipped;
	public Page3D prevX;
	public Page3D prevY;
	public Page3D nextX;
	public Page3D nextY;
	public Page3D nextSurface;
	public final PageKey key;
	public final int sizeX;
	public final int sizeY;
	/**
	 * Copied from the min and max passed to buildLines.
	 */
	public double lowerBound;
	public double upperBound;
	
	public Page3D(PageKey key, int sizeX, int sizeY) {
		this.key = key;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
	}
	
	public long getStartX() {
		// e.g. pageX 2 and sizeX 16 give 32, and getEndX gives 48, the x of the last vertex
		// column.
		return key.pageX * sizeX;
	}
		
	public long getEndX() {
		return key.pageX * sizeX + sizeX;
	}

	public long getStartY() {
		return key.pageY * sizeY;
	}
	
	public long getEndY() {
		return key.pageY * sizeY + sizeY;
	}
	
	public Iterator<Vertex3D> windowIterator(int x, int y, int width, int height) {
		// The raw cast lets the raw WindowIterator be returned as the generic iterator type.
		return (Iterator<Vertex3D>) (Iterator) new WindowIterator(x, y, width, height);
	}
	
	private final class WindowIterator implements Iterator {
		private int index;
		private int end;
		/**
		 * Counts the points already taken from the current window row, whose start is index.
		 */
		private int consumed = 0;
		private int rowLength;
		
		public WindowIterator(int sx, int sy, int rowLength, int nRows) {
			// The row stride is sizeX+1. Example: sizeX 4, sx 1, sy 1 start at index 6. end is
			// column sx of row sy+nRows, the first row past the window.
			index = (sizeX + 1) * sy + sx;
			
			end = sx + (sy + nRows) * (sizeX + 1);
			
			this.rowLength = rowLength;
		}

		/**
		 * Trace for sizeX 4, sx 1, sy 1, width 2 and height 2: yields indices 6, 7, 11 and 12,
		 * then index reaches 16, equal to end, and iteration stops.
		 */
		public Vertex3D nextPoint() {
			if (index >= end)
				throw new NoSuchElementException();
			
			// Reads at an offset of consumed from the row start, and once rowLength points are
			// taken index jumps one full stride to the same column of the next row.
			Vertex3D point = points[index + consumed++];

			if (consumed >= rowLength) {
				index += sizeX + 1;
				consumed = 0;
			}
			
			return point;
		}

		public boolean hasNext() {
			return index < end; 
		}

		public Object next() {
			return nextPoint();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}		
	}
	
	public Vertex3D pointAt(int x, int y) {
		// Valid for x from 0 to sizeX and y from 0 to sizeY, with only the array's own bounds
		// check.
		int index = (sizeX + 1) * (y) + x;
		
		return points[index];
	}
	
	protected MeshData buildLine(Iterator<Vertex3D> iterator, boolean horizontal, double min, double max, float scale) {
		// n is the number of vertices on one line, sizeX+1 for a row or sizeY+1 for a column, and
		// the 10 spare slots mean a line holds at most 10 edge points before the arrays overflow.
		int n = (horizontal ? sizeX : sizeY) + 1;
		int pointCount = n + 10;
		float coords[] = new float[pointCount];
		float values[] = new float[pointCount];
		float normalsX[] = new float[pointCount];
		float normalsY[] = new float[pointCount];
		boolean visible[] = new boolean[pointCount];
		PointFlags triangles[] = new PointFlags[pointCount];
		// Maps each grid vertex's position on the line to its slot in the point arrays, skipping
		// edge slots.
		int indices[] = new int[n];
		int point = 0;
		int i = 0;
		
		while (iterator.hasNext()) {
			Vertex3D p = iterator.next();

			coords[point] = (float) (horizontal ? p.x : p.y) * scale;
			values[point] = (float) p.value;
			normalsX[point] = (float) p.slopeX;
			normalsY[point] = (float) p.slopeY;
			
			// A vertex without a face gets a new primary PointFlags stored back on it, so when
			// buildLines visits the same vertex again for its row or column, both lines share one
			// object.
			if (p.face == null) {
				p.face = new PointFlags();
				p.face.primary = true;
			}

			triangles[point] = p.face;
			// e.g. with an edge after the first vertex, the vertices land in slots 0, 2, 3 and so
			// on.
			indices[i] = point++;
			
			// Horizontal lines take horizontalEdge and vertical lines take verticalEdge.
			Edge3D in = horizontal ? p.horizontalEdge : p.verticalEdge;
			
			// An edge adds an extra point right after the grid point
			if ((in != null)) {
				// Edge points take the edge's delta as their coordinate without applying scale,
				// and reuse the vertex's slopes.
				coords[point] = (float) in.delta;
				values[point] = (float) in.value;
				normalsX[point] = (float) p.slopeX;
				normalsY[point] = (float) p.slopeY;
				// Edge points get their own new PointFlags, never the vertex's face.
				triangles[point] = new PointFlags();

				point++;
			}
			
			i++;
		}
		
		MeshData meshData = new MeshData();

		meshData.coords = coords;
		meshData.values = values;
		meshData.normalsX = normalsX;
		meshData.normalsY = normalsY;
		meshData.visible = visible;
		meshData.pointIndex = indices;
		meshData.points = triangles;
		// pointCount is the number of slots used; the arrays are longer.
		meshData.pointCount = point;		
		
		return meshData;
	}
	
	public void buildLines(double min, double max, float xScale, float yScale) {
		// Room for sizeX+1 column lines plus sizeY+1 row lines.
		MeshData lines[] = new MeshData[sizeX + sizeY + 2];
		
		for (int gridX = 0; gridX <= sizeX; gridX++) {
			// The vertex in row 0 of column gridX supplies the column's x for its position.
			Vertex3D p = points[gridX];
			Iterator<Vertex3D> iterator = columnIterator(gridX, 0);
			// A column runs along y, so buildLine reads y and scales it by yScale.
			MeshData line = buildLine(iterator, false, min, max, yScale);

			// position is the column's fixed x coordinate scaled by xScale; rows below use y and
			// yScale.
			line.position = p.x * xScale;

			lines[gridX] = line;
		}
		
		for (int gridY = 0; gridY <= sizeY; gridY++) {
			// The first vertex of row gridY supplies the row's y.
			Vertex3D p = points[(sizeX + 1) * gridY];
			Iterator<Vertex3D> iterator = rowIterator(0, gridY);
			MeshData line = buildLine(iterator, true, min, max, xScale);

			line.position = p.y * yScale;

			// Row lines follow the column lines, starting at sizeX+1.
			lines[sizeX + 1 + gridY] = line;
		}
		
		this.lines = lines;
		this.lowerBound = min;
		this.upperBound = max;
	}
	
	public Iterator<Vertex3D> rowIterator(int sx, int y) {
		return new RowIterator(sx, y);
	}

	private final class RowIterator implements Iterator {
		private int index;
		private int start;
		
		public RowIterator(int sx, int y) {
			index = sx;
			// start is the base index of row y, and index runs from sx through sizeX inclusive.
			start = (sizeX + 1) * (y);
		}

		public Vertex3D nextPoint() {
			if (index > sizeX)
				throw new NoSuchElementException();
			
			return points[start + index++];
		}

		public boolean hasNext() {
			return index <= sizeX;
		}

		public Object next() {
			return nextPoint();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	public Iterator<Vertex3D> columnIterator(int sx, int sy) {
		return new ColumnIterator(sx, sy);
	}

	private final class ColumnIterator implements Iterator {
		private int column;
		private int y;
		
		public ColumnIterator(int sx, int sy) {
			column = sx;
			y = sy;
		}

		public Vertex3D nextPoint() {
			if (y > sizeY)
				throw new NoSuchElementException();
			
			// Moves one stride per call, so a column started at sy yields sizeY+1-sy points.
			return points[column + (sizeX + 1) * (y++)];
		}

		public boolean hasNext() {
			return y <= sizeY;
		}

		public Object next() {
			return nextPoint();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public void allocatePoints() {
		long y = getStartY();
		
		Vertex3D points[];
		
		// e.g. sizeX 2 and sizeY 1 allocate 3 by 2, that is 6 vertices.
		points = new Vertex3D[(sizeX + 1) * (sizeY + 1)];
		
		for (int i = 0, gridY = 0; gridY <= sizeY; gridY++) {
			long x = getStartX();
			
			for (int gridX = 0; gridX <= sizeX; gridX++) {
				// Vertices get absolute integer coordinates counted from the page's start corner.
				points[i++] = new Vertex3D(x, y);
				x++;
			}
			
			y++;
		}
		
		this.points = points;
	}
	
	public String toString() {
		return "Page3D [key=" + key + ", sizeX=" + sizeX + ", sizeY=" + sizeY + "]";
	}

	/**
	 * Value key for the page map, and equals and hashCode use all three fields, so the same page
	 * coordinates on different surfaces give different keys.
	 */
	public static class PageKey {
		public final long pageX;
		public final long pageY;
		public final int surface;
		
		public PageKey(long pageX, long pageY, int surface) {
			this.pageX = pageX;
			this.pageY = pageY;
			this.surface = surface;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof PageKey))
				return false;
			PageKey other = (PageKey) obj;
			if (pageX != other.pageX)
				return false;
			if (pageY != other.pageY)
				return false;
			if (surface != other.surface)
				return false;
			
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds each long's high and low halves together, as Long.hashCode does.
			result = prime * result + (int) (pageX ^ (pageX >>> 32));
			result = prime * result + (int) (pageY ^ (pageY >>> 32));
			result = prime * result + surface;
			
			return result;
		}

		@Override
		public String toString() {
			return "PageKey [pageX=" + pageX + ", pageY=" + pageY + ", surface=" + surface + "]";
		}
	}
}
