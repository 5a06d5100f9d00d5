package us.evveno.graph;

/**
 * Plain data holder with public arrays. Nothing here checks that their lengths agree with
 * vertexCount.
 */
public class MeshData
{
    public float tolerance;
    public float[] xCoords;
    public float[] yCoords;
    public float[] zCoords;
    public float[] normals;
    public boolean[] visible;
    public int[] indices;
    public PointFlags[] triangles;
    public int vertexCount;
}
