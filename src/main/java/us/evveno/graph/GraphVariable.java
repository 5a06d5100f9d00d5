package us.evveno.graph;

/**
 * Constant order fixes the ordinal values; reordering changes them.
 */
public enum GraphVariable
{
    X, Y, XY, T, A, P
}
