/*
 * Grid vertex at fixed integer coordinates x and y. It carries a mutable value, slopes along x and
 * y, optional horizontal and vertical edges and a face flag.
 */
package us.evveno.graph;

public class Vertex3D
{
    public final long x, y;
    public double value;

    public double slopeX;
    public double slopeY;
    public Edge3D horizontalEdge;
    public Edge3D verticalEdge;
    public PointFlags face;

    public Vertex3D(long x, long y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString()
    {
        return "Vertex3D [x=" + x + ", y=" + y + ", value=" + value + "]";
    }
}
