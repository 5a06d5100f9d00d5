package us.evveno.graph;

/**
 * Side of a curve that an inequality shades: Up for greater, Down for less.
 */
public enum ArrowDirection {
	Up,
	Down
}
