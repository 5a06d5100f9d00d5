package us.evveno.algebra.sets;

import us.evveno.expr.CalcException;
import us.evveno.expr.function.Expression;

/**
 * Interface for expressions
 * that can be compared with each other.
 */
public interface Orderable extends Expression
{
   /**
    * Throws CalcException when the two values cannot be ordered.
    */
   public int compareTo2(Orderable range) throws CalcException;
}
