package org.apache.a.a.d;

import org.apache.commons.math3.exception.NonMonotonicSequenceException;

public class e {

	/**
	 * An enumeration that holds the different direction modes {@link #a(double[], a_2, boolean, boolean) a}
	 * can check against.
	 * 
	 *
	 */
	public static enum a_2 { INCREASING, DECREASING };
	
	/**
	 * Determine if an array of double is monotonic, either INCREASING or DECREASING. 
	 * 
	 * This method has the option to indicate
	 * whether the array of double values is strictly monotonic, or allows
	 * flat regions.
	 * 
	 * The method also has the option to throw an exception on the identification
	 * of a fault in monotonicity, or simply return a boolean flag indicating if
	 * the double values are monotonic. 
	 * 
	 * @param values	A double array value to check.
	 * @param direction	The direction to check monotonicity against -- INCREASING or DECREASING.
	 * @param IsStrict	TRUE for strict monotonicity (flat regions are not permitted). FALSE if flat
	 * 					regions are allowed in monotonicity.
	 * @param exception	Throw an exception to stop processing and indicate a failure of monotonicity. 
	 * 
	 * 					If the exception flag is set to FALSE, the method instead of throwing an exception
	 * 					on failures returns a boolean value indicating the monotonicity of the array. 
	 * 
	 * @return			TRUE if the array is monotonic. 
	 * 					FALSE if the values are not monotonic and the throw exception flag is not enabled.
	 * 
	 * @throws {@link NonMonotonicSequenceException} An exception is thrown if the non monotonicity of the values is discovered
	 * 					and the 'throw exception' flag is enabled.
	 */
	public static boolean a(final double[] values, final a_2 direction, 
							final boolean IsStrict, final boolean exception)
	{  
    	boolean isMonotonic = true; 
		// values[0] is read unconditionally, so an empty array throws
		// ArrayIndexOutOfBoundsException. A single value is always monotonic.
		double previous = values[0]; 
		int i = 1;
		final int length = values.length;

		for(; i < length; i++ ) {
			switch (direction) {
				case INCREASING: 
					// This break leaves only the switch, while continue skips the loop-ending
					// break below.
					if(IsStrict ? (values[i] <= previous) : (values[i] < previous)) break;
					previous = values[i];
					continue;
				case DECREASING: 
					if(IsStrict ? (values[i] >= previous) : (values[i] > previous)) break;
					previous = values[i];
					continue;
				// This is unreachable for the two enum constants. A null direction fails at the
				// switch once the array has two or more values.
				default: throw new org.apache.commons.math3.exception.MathInternalError(); 
			}
			// This is reached only on a failed comparison, so i keeps the failing index.
			break;
		}
		
		// Some members of the values array were non monotonic.
		if( i != length ) {
			// i equals length only when every pair passed. For example, [1, 3, 2] with INCREASING
			// stops at i 2 with previous 3.
			if(exception) throw new NonMonotonicSequenceException(values[i], previous, i, org.apache.commons.math3.util.MathArrays.OrderDirection.valueOf(direction.name()), IsStrict );
			else isMonotonic = false;
		}
		
		return isMonotonic; 
	}
	
}
