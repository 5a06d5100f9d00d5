package org.apache.a.a.d;

/**
 *  A generic container class which holds a pair of related objects. This class is intended to make
 *  it easier to pass around containers that contain a pair of related data.
 *    
 * @param <K>				The data type of the first member of the pair.
 * @param <V>				The data type of the second member of the pair.
 */
public class g<K,V> {
	
	// The first value.
	private final K a;
	
	// The second value.
	private final V b;

	/**
	 * Create a new pair instance to hold the two classes of type K and V.
	 * 
	 * @param	first			The first class of type K.
	 * @param	second			The second class of type V.
	 */
	public g(K first, V second) {
		this.a = first;
		this.b = second;
	}
	
	/**
	 * Get the first class in the pair.
	 */
	public K a() { return a; }
	
	/**
	 * Get the second class in the pair.
	 */
	public V b() { return b; }
		
	/**
	 * Returns the same field as a().
	 */
	public K c() { return a; }
	
	/**
	 * Returns the same field as b().
	 */
	public V d() { return b; }
	
	/**
	 * Check if the pair is equal to another pair.
	 * 
	 * @param o The object to test for equality.
	 * @return True if both first and second are equal in pair o, otherwise false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof g)) return false;
		final g other = (g) o;
		// instanceof checks the raw type, so pairs with different type arguments but equal members
		// are equal. A null member matches only null.
		return (a == null ? other.a == null : a.equals(other.a))
				&& (b == null ? other.b == null : b.equals(other.b));
	}
	
	/**
	 * Generate a hash code based on fields and the hash multiplier.
	 * 
	 * @return	The integer hash value for the pair's combination of values.
	 */
	@Override
	public int hashCode() {
		final int hashMultiplier = 37;
		final int f = a == null ? 0 : a.hashCode();
		final int s = b == null ? 0 : b.hashCode();
		// + binds tighter than ^, giving ((f*37)+s) ^ (s>>>16). For example, f 1 and s 65536 give
		// 65573 ^ 1 = 65572. Null members count as 0, matching equals.
		return (f * hashMultiplier) + s ^ (s >>> 16);
	}
	
	@Override
	public String toString()
	{
		return "[" + a() + ", " + b() + "]";
	}
	
}
