package us.evveno.graph;

/**
 * Range and step texts of a 3D plot. Index 0 belongs to the task's var0 and index 1 to var1; an
 * empty or null bound leaves that side open. buildLines asks for the drawn mesh lines besides the
 * vertex values.
 */
public class GraphParams
{
    public final String start0, start1, end0, end1, stepX, stepY;
    public final DisplayOptions.OutputFormat format;
    public final boolean buildLines;

    public GraphParams(String start0, String start1, String end0, String end1, String stepX, String stepY,
                    DisplayOptions.OutputFormat format, boolean buildLines)
    {
        this.start0 = start0;
        this.start1 = start1;
        this.end0 = end0;
        this.end1 = end1;
        this.stepX = stepX;
        this.stepY = stepY;
        this.format = format;
        this.buildLines = buildLines;
    }
}
