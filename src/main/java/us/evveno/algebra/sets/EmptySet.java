/*
 * Single shared empty sequence that absorbs every arithmetic operand: add, subtract, multiply,
 * divide, pow and negate all return the same object. It counts as equal to any Sequence of size
 * zero. convert wraps a non-sequence value in an ItemSequence so that set operations can take it.
 */
package us.evveno.algebra.sets;

import java.util.Collections;
import java.util.List;

import us.evveno.expr.Node;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Execution;

/**
 * A single shared instance. Arithmetic with it returns the empty set itself, and convert turns the
 * other operand into a set.
 */
public class EmptySet extends AbstractNumber implements Sequence
{
   /**
    * The constructor is private, so this is the only instance.
    */
   static public final EmptySet INSTANCE = new EmptySet();

   private EmptySet()
   {
   }

   @Override
   public String format2(boolean display)
   {
      return "{}";
   }

   @Override
   public boolean isApproximate()
   {
      return false;
   }

   @Override
   public int size()
   {
      return 0;
   }

   public AbstractNumber simplified()
   {
      return this;
   }

   public Expression asNode()
   {
      return simplified();
   }

   public AbstractNumber negate()
   {
      return this;
   }

   @Override
   public Sequence withItems(List<? extends AbstractNumber> items)
   {
      // Stays with the shared instance when the new item list is empty; any other list becomes an
      // ItemSequence.
      return items.size() == 0 ? EmptySet.INSTANCE : ItemSequence.fromList(items);
   }

   @Override
   public List<AbstractNumber> getItems()
   {
      return Collections.<AbstractNumber> emptyList();
   }

   public AbstractNumber pow(AbstractNumber value)
   {
      return this;
   }

   @Override
   public void appendTo(StringBuilder outbuf, int precedence)
   {
      outbuf.append("{}");
   }

   protected boolean isEmptySequence(Sequence other)
   {
      return other.size() == 0;
   }

   @Override
   public int precedence()
   {
      return 200;
   }

   public boolean sameValue(AbstractNumber value)
   {
      // Any value that is not a Sequence, numbers included, is unequal; any zero-size Sequence
      // counts as equal.
      return (value instanceof Sequence) ? isEmptySequence((Sequence) value) : false;
   }

   public AbstractNumber convert(AbstractNumber v)
   {
      // A plain value becomes a one-item ItemSequence, while a Sequence is returned unchanged.
      return !(v instanceof Sequence) ? new ItemSequence(v) : v;
   }

   public Execution getLocation()
   {
      // The shared instance has no source location.
      return null;
   }

   public Node simplify()
   {
      return simplified();
   }

   public AbstractNumber add2(AbstractNumber value)
   {
      return this;
   }

   public AbstractNumber subtract2(AbstractNumber value)
   {
      return this;
   }

   public AbstractNumber multiply2(AbstractNumber value)
   {
      return this;
   }

   public AbstractNumber divide2(AbstractNumber value)
   {
      return this;
   }

   @Override
   public boolean isEqualTo(AbstractNumber o)
   {
      return sameValue(o);
   }

   @Override
   public int hashCode()
   {
      // A constant is consistent with isEqualTo, since every equal value here is this one
      // instance.
      return 0;
   }

   @Override
   public int sign()
   {
      // Zero is reported as the sign; arithmetic never changes the value.
      return 0;
   }
}
