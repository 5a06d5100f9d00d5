/*
 * Pairs an expression with a numeric fallback so that it can be ordered. Comparisons use the
 * wrapped expression when it is Orderable, then the fallback, and otherwise throw CalcException,
 * which COMPARATOR turns into 0. Evaluation always yields the fallback, whatever the context,
 * while limits, derivatives and substitutions go to the wrapped expression alone.
 */
package us.evveno.algebra.sets;

import java.util.Comparator;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.ExprWrapper;
import us.evveno.core.number.AbstractNumber;

public class OrderedWrapper extends ExprWrapper<Expression> implements Orderable
{
   /**
    * Raw Comparator that casts both arguments to Orderable, so a non-Orderable element gives a
    * ClassCastException.
    */
   static public final Comparator<Orderable> COMPARATOR = new Comparator()
   {
      private int compareOrderable(Orderable r1, Orderable r2)
      {
         int ret = 0;
         try
         {
            ret = r1.compareTo2(r2);
         }
         catch (CalcException e)
         {
            // values that cannot be compared are treated as equal
         }
         return ret;
      }

      @Override
      public int compare(Object e1, Object e2)
      {
         return compareOrderable((Orderable) e1, (Orderable) e2);
      }
   };

   /**
    * Value returned by evaluation, and the second choice for ordering.
    */
   private AbstractNumber fallback;

   public OrderedWrapper(Expression wrapped, AbstractNumber fallback)
   {
      super(wrapped);
      this.fallback = fallback;
   }

   /**
    * The wrapped expression takes priority. The fallback is used only when the wrapped one is not
    * Orderable.
    */
   @Override
   public int compareTo2(Orderable range) throws CalcException
   {
      int ret;
      if (wrapped instanceof Orderable)
      {
         ret = ((Orderable) wrapped).compareTo2(range);
      }
      else if (fallback instanceof Orderable)
      {
         ret = ((Orderable) fallback).compareTo2(range);
      }
      else
      {
         throw new CalcException("Not comparable");
      }
      return ret;
   }

   @Override
   public LimitValue limitAt(LimitPoint point) throws CalcException
   {
      // These delegations return the wrapped result itself, so limit, derivative, substitution and
      // replace drop the wrapper and its fallback.
      return wrapped.limitAt(point);
   }

   @Override
   public Expression derivative(Variable var)
   {
      return wrapped.derivative(var);
   }

   @Override
   public Expression substitute(Variable var, Node e)
   {
      return wrapped.substitute(var, e);
   }

   @Override
   public AbstractNumber evaluateNumeric(CalcContext context)
   {
      // Returns the stored value as is and never reads the context.
      return fallback;
   }

   @Override
   public Evaluated evaluate(CalcContext context)
   {
      return evaluateNumeric(context);
   }

   @Override
   public Node replace(Variable var, Node e)
   {
      // Routed through substitute, so the result is the wrapped expression's substitution without
      // this wrapper.
      return substitute(var, e);
   }

   public Node simplify()
   {
      return asNode();
   }

   public Expression asNode()
   {
      return this;
   }
}
