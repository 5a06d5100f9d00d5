package org.apache.a.a.d;

import org.apache.a.a.b.j;

public final class f {
	
	/**
	 * Ensures that an object reference passed as a parameter to the calling
	 * method is not null.
	 *
	 * @param obj the object reference to check for nullity
	 * @throws {@code j} if {@code obj} is null
	 */
	public static void a(Object obj) {
		// It throws instead of returning a flag, so the call can stand alone as a guard.
		if(obj == null) throw new j();
	}

}
