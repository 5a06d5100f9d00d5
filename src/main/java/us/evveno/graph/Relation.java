/*
 * Represents a comparison operator as three flags telling which outcomes (less, equal, greater)
 * satisfy it. parse turns an operator symbol into flags, and accepts tests a comparison result
 * against them.
 */
package us.evveno.graph;

public class Relation
{
    boolean less;
    boolean equal;
    boolean greater;

    public Relation(boolean less, boolean equal, boolean greater)
    {
        this.less = less;
        this.equal = equal;
        this.greater = greater;
    }

    /**
     * Matches exact strings only, so "=<", null or any unknown symbol give all-false flags that
     * accept nothing. "<>" accepts -1 and 1 but not 0.
     */
    public static Relation parse(String relationSym)
    {
        return "<".equals(relationSym)
                        ? new Relation(true, false, false)
                        : "<=".equals(relationSym)
                                        ? new Relation(true, true, false)
                                        : ">".equals(relationSym)
                                                        ? new Relation(false, false, true)
                                                        : ">=".equals(relationSym)
                                                                        ? new Relation(false, true, true)
                                                                        : "<>".equals(relationSym)
                                                                                        ? new Relation(true, false, true)
                                                                                        : "=".equals(relationSym)
                                                                                                        ? new Relation(false, true, false)
                                                                                                        : new Relation(false, false, false);
    }

    // val is a comparison result: -1, 0 or 1
    public boolean accepts(int val)
    {
        // Only exactly -1, 0 and 1 are recognised. A result such as 5 or -2, which compareTo may
        // return, falls through to false.
        switch (val)
        {
            case -1:
                return less;
            case 0:
                return equal;
            case 1:
                return greater;
        }
        return false;
    }
}
