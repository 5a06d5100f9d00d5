package org.apache.a.a.d;

import java.util.Iterator;

import org.apache.commons.math3.exception.NotStrictlyPositiveException;
import org.apache.commons.math3.exception.NullArgumentException;

public class d {
	
	/**
	 * An iterator designed to move over a specified range of numbers.
	 * 
	 * <p>
	 * The bounds of this iterator are immutable, though its methods
	 * update the value of an internal position. It includes several methods
	 * that return new iterators with an adjusted range.
	 */
	public static class a_2 implements Iterator {
		
		/**
		 * This handler is shared by every iterator made by a(), and it throws with the end value.
		 */
		private final static a_3 a = new a_3() {
			@Override
			public void a(int boundary) {
				throw new org.apache.commons.math3.exception.MaxCountExceededException(boundary);
			}
		};
		
		// The starting value for this iterator.
		private final int b;
		
		// The ending value for this iterator.
		private final int c;
		
		// The step value as the iterator advances.
		private final int d;
		
		// The handler for when the iterator advances out of range.
		private final a_3 e;
		
		// The current position
		private int f = 0;
		
		/**
		 * Create a range iterator from a starting value (inclusive), an ending value 
		 * (exclusive), and a step value.
		 * 
		 * @param start		   The starting value in the iterator's sequence.
		 * @param end		   The exclusive end value in the iterator's sequence.
		 * @param step		   The step increment to advance the iterator.
		 * @param handler	   The handler invoked when the iterator advanced out of range.
		 */
		private a_2(int start, int end, int step, a_3 handler) {
			if(handler == null) throw new NullArgumentException();
			this.b = start;
			this.c = end;
			this.d = step;
			this.e = handler;
			// The position starts at start, so a range whose start is already at or past end has
			// hasNext() false from the outset.
			this.f = this.b;
		}

		/**
		 * The default iterator covers the range from 0 to 0, with a unit step, and throws a
		 * {@link org.apache.a.a.b.g} when advanced past the range. 
		 */
		public static a_2 a() {
			return new a_2(0, 0, 1, a);
		}
		
		/**
		 * Creates a new iterator based on this iterator's values with the provided starting value.
		 * 
		 * @param start		The start of the new iterator.
		 */
		public a_2 a(int start) {
			// The new iterator's position is the new start, and this iterator's position is not
			// carried over.
			return new a_2(start, c, d, e);
		}
		
		/**
		 * The end of the iterator's sequence -- an exclusive boundary.
		 * 
		 * @return	The exclusive end value.
		 */
		public int b() {
			return c;
		}
		
		public a_2 b(int end) {
			// The copy starts over at this iterator's start, not at its current position.
			return new a_2(b, end, d, e);
		}
		
		/**
		 * The current position in the sequence.
		 */
		public int c() {
			return f;
		}

    	/**
		 * Is the iterator in the allowed range.
		 * 
		 * @param offset		An offset to allow additional advancement prior to checking.
		 */
		public boolean c(int offset) {
			// Example: position 2, step 3 and offset 1 give 5, which is out of range when end is
			// 5.
			final int next = this.f + (d * offset);
			
			// A negative step counts down, so in range means above end. A zero step uses the
			// upward test, and the position never moves.
			if(d < 0)
				return (next > c);
			else
				return (next < c);
		}
		
		/**
		 * Advance the iterator by one offset.
		 */
		public void d() {
			this.d(1);
		}
		
		/**
		 * Advance the iterator by the specified offset. Handles out of range violations by 
		 * invoking {@link #e}'s out of range method. 
		 */
		public void d(int offset) {
			// Zero or negative offsets are rejected with i.
			if( offset <= 0 ) throw new NotStrictlyPositiveException(offset);
			// This tests the current position, not the target. With start 0, end 2 and step 1,
			// advancing from 1 lands on 2 without the handler, and the next advance calls it. If
			// the handler returns, the position still moves.
			if( !this.c(0)) e.a(c);
			this.f += (d * offset);
		}

		/**
		 * Gets the current value in the range as an Integer, then advances.
		 */
		public Integer e() { 
			// The value is read before advancing, so the caller gets the position that was
			// checked.
			int value = f;
			this.d();
			return value;
		}

		@Override
		public boolean hasNext(){  return c(0);  }

		@Override
		public Object next() { 
			return e();
		}
		
		/**
		 * Removal of an item is not supported by this iterator.
		 * @throws {@link org.apache.commons.math3.exception.MathUnsupportedOperationException}
		 */
		@Override
		public void remove() {
			throw new org.apache.commons.math3.exception.MathUnsupportedOperationException();
		}
		
		/**
		 * An action taken when the iterator reaches the end of its range.
		 */
		public interface a_3 {
			/**
			 * Invoked when the iterator advances out of range.
			 */
			public void a(int end);
		}

	}

}
