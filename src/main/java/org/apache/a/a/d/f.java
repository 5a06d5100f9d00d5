package org.apache.a.a.d;

import org.apache.commons.math3.exception.NullArgumentException;

public final class f {
	
	/**
	 * Ensures that an object reference passed as a parameter to the calling
	 * method is not null.
	 *
	 * @param obj the object reference to check for nullity
	 * @throws {@code NullArgumentException} if {@code obj} is null
	 */
	public static void a(Object obj) {
		// It throws instead of returning a flag, so the call can stand alone as a guard.
		if(obj == null) throw new NullArgumentException();
	}

}
