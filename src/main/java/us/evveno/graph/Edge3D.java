/*
 * Mutable pair of doubles, delta and value, with a debugging toString.
 */
package us.evveno.graph;

public class Edge3D
{
    public double delta;
    public double value;

    @Override
    public String toString()
    {
        return "Edge3D [delta=" + delta + ", value=" + value + "]";
    }
}
