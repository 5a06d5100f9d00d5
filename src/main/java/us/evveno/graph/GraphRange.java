/*
 * Mutable range given as start, end and step strings plus a step count.
 */
package us.evveno.graph;

public class GraphRange
{
    public String start;
    public String end;
    public String step;
    public long steps;

    @Override
    public String toString()
    {
        return "GraphRange [start=" + start + ", end=" + end + ", step=" + step + ", steps=" + steps + "]";
    }
}
