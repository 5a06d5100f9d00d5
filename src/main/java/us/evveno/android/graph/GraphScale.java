/*
 * Lists the scale kinds a graph can use, with a test method for each one except standard.
 */
package us.evveno.android.graph;

public enum GraphScale {
	standard, degrees, radians, logarithmic, fixed;

	public boolean isDegrees() {
		return this == degrees;
	}

	public boolean isRadians() {
		return this == radians;
	}

	public boolean isLogarithmic() {
		return this == logarithmic;
	}

	public boolean isFixed() {
		return this == fixed;
	}
}
