package org.apache.a.a.d;

import org.apache.commons.math3.exception.NullArgumentException;

/**
 *	A deprecated utility class that provides a basic counter that has an upper limit.
 *
 */
@Deprecated
public class c {
	
	// The current count.
	private int b = 0;
	// The upper limit of the counter.
	private int a;
	// The overflow handler.
	private final a_2 c;
	
	/**
	 * The counter has an upper limit of 0, and when the upper limit is exceeded, the counter
	 * will throw an {@link org.apache.a.a.b.g}.
	 */
	public c() {
		// With a limit of 0, the first call to a() already exceeds it, so the default handler
		// throws.
		this(0);
	}
	
	/**
	 * The counter has an upper limit, and when the upper limit is exceeded, the counter
	 * will throw an {@link org.apache.a.a.b.g}.
	 */
	public c(int limit) {
		this(limit, new a_2() {
			@Override
			public void a(int limit) {
				// The default handler throws with the limit it was given, so counting stops at the
				// first step past the limit.
				throw new org.apache.commons.math3.exception.MaxCountExceededException(limit);
			}
		});
	}
	
	/**
	 * Create a counter which has an upper limit, and when the upper limit is exceeded, the
	 * counter will invoke the provided {@link a_2}.
	 * 
	 * @param limit				The maximum value the counter is allowed to reach.
	 * @param handler 			The handler invoked when an attempt to advance the counter beyond
	 * 							the allowed upper limit is made.
	 */
	public c(int limit, a_2 handler) {
		// A null handler is rejected here, so a() can call it without a check.
		if(handler == null) throw new NullArgumentException();
		this.a = limit;
		this.c = handler;
	}

	/**
	 * Creates a counter based on a range iterator. The counter's limit is the end of the
	 * range, and advancing the counter also advances the iterator.
	 * 
	 * @param range		The range iterator that will be used to determine the 
	 * 					state of the counter.
	 */
	public static c a(final d.a_2 range) { 
		return new c() { 
    		// This field initializer runs before the block below, and that block's calls reach
    		// this field.
    		private d.a_2 b = range;
    		{
    			super.a(b.b());
    			// b() calls the overridden a(), so this moves the count to the iterator's position
    			// and also steps the iterator once per count.
    			super.b(b.c());
    		}
    		
    		@Override
    		public void a() {
    			super.a();
    			b.d();
    		} 
    		
    		@Override
    		public void a(int limit) { 
				super.a(limit);
				// The new iterator keeps start, step and handler, but its position is back at the
				// start.
				b = b.b(limit);
			}
    	};
	} 
    
	/**
	 * Advance the counter by one.
	 */
	public void a() {
		// The count is incremented before the test. With limit 3, the fourth call invokes the
		// handler, and if the handler returns, the count stays incremented.
		if(++b > a) c.a(a);
	} 
	
	/**
	 * Set the counter's limit to a new value.
	 * 
	 * @param limit		Set the upper limit for the counter.
	 */
	public void a(int limit) {
		this.a = limit;
	}
	
	/**
	 * Advance the counter by value.
	 * @param value		The number of single steps to advance the counter by.
	 */
	public void b(int value) {
		// A zero or negative value leaves the count unchanged. Each single step may invoke the
		// handler.
		for(int i = 0; i < value; i++ ) { a(); }
	}
	
	/*
	 * Public API	
	 */
	/**
	 * Action that will be taken when the limit is exceeded.
	 *
	 */
	public interface a_2 {
		
		/**
		 * The operation that will be performed when the counter overflows the limit.
		 * 
		 * @param overflow	The limit of the counter that was overflowed.
		 */
		public void a(int overflow);
		
	}
	
	
}
