/*
 * Mutable holder of public arrays for mesh coordinates, values, normals, visibility and points,
 * with a count.
 */
package us.evveno.graph;

public class MeshData
{
    public float position;
    public float[] coords;
    public float[] values;
    public float[] normalsX;
    public float[] normalsY;
    public boolean[] visible;
    public int[] pointIndex;
    public PointFlags[] points;
    public int pointCount;
}
