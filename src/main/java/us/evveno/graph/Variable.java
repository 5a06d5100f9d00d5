/*
 * Enum of six named constants, with no fields or methods.
 */
package us.evveno.graph;

public enum Variable
{
    X, Y, XY, T, A, P
}
