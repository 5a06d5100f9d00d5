package us.evveno.measure;

/**
 * {@link Measure}类型
 */
public enum MeasureType {
	/**
	 * Unitless; convert accepts a None quantity into any measure type.
	 */
	None,

	/**
	 * @see AngleMeasure
	 */
	Angle
}
