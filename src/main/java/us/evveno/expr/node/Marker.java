package us.evveno.expr.node;

/**
 * Marker interface.
 */
public interface Marker {

}
