/*
 * Holds a 2D graph's range as unparsed start, end and step strings plus the output format, all
 * fixed at construction. printSpecials, printTails and shifted are mutable fields that start as
 * false, 0 and false.
 */
package us.evveno.graph;

public class Graph2DOptions
{
    public final String start, end, step;
    public final DisplayOptions.OutputFormat format;
    public boolean printSpecials;
    public int printTails;
    public boolean shifted;

    /**
     * No argument is checked; null strings or format are stored as given.
     */
    public Graph2DOptions(String start, String end, String step, DisplayOptions.OutputFormat format)
    {
        this.start = start;
        this.end = end;
        this.step = step;
        this.format = format;
    }

    @Override
    public String toString()
    {
        return "Graph2DOptions [start=" + start + ", end=" + end + ", step=" + step + ", format=" + format
                        + ", printSpecials=" + printSpecials + ", printTails=" + printTails + ", shifted=" + shifted
                        + "]";
    }
}
