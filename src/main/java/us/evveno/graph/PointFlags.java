package us.evveno.graph;

/**
 * One drawn point of a mesh line. The grid point's PointFlags is shared by the row and the column
 * line through it; primary is set for grid points and left false for the extra points at edges.
 * x, y, z and shade are filled in by the view when it projects the mesh.
 */
public class PointFlags
{
    public boolean primary;
    public float x;
    public float y;
    public float z;
    public float shade;
}
