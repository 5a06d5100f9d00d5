package us.evveno.algebra.sets;

/**
 * A value that holds items of type T.
 */
public interface Container<T> {
}
