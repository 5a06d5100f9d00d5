/*
 * Holds an ordered, mutable list of child nodes together with optional opening, closing and
 * separator strings. The static factories fix these settings: braces and commas for of and ofList,
 * a bare separator for the two separator factories, and an opening string only for ofOpen. format2
 * and toString write only the delimiters that are set, while appendTo falls back to braces and
 * commas. replace builds a new set with the same settings, whereas insert, append, addAll and
 * addUnlessRepeat change this set in place. A set cannot be evaluated directly.
 */
package us.evveno.algebra.sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.node.ExprLists;

/**
 * Represents a list or a set of values, e.g. {1,2,3}.
 * <p>
 * Separator is usually "," but can be other characters.
 */
public class ExpressionSet implements Node
{
   /**
    * Live list shared with getElements, so changes made through that getter alter this set.
    */
   protected List<Node> elements;

   protected String open;
   protected String close;
   protected String separator;
   protected boolean collapsible;
   protected boolean inline;

   protected ExpressionSet()
   {
   }

   /**
    * No brackets; items are joined only by the given separator.
    */
   static public ExpressionSet ofSeparator(String sep)
   {
      ExpressionSet list = new ExpressionSet();
      list.elements = new ArrayList<Node>();
      list.open = null;
      list.close = null;
      list.separator = sep;
      list.collapsible = false;
      list.inline = false;
      return list;
   }

   static public ExpressionSet ofList(List<? extends Node> list)
   {
      ExpressionSet result = new ExpressionSet();
      // Copies the caller's list, so later changes to either list stay separate.
      result.elements = new ArrayList<Node>(list);
      result.open = "{";
      result.close = "}";
      result.separator = ",";
      result.collapsible = false;
      result.inline = false;
      return result;
   }

   static public ExpressionSet of(Node... nodes)
   {
      ExpressionSet result = new ExpressionSet();
      result.elements = new ArrayList<Node>(Arrays.asList(nodes));
      result.open = "{";
      result.close = "}";
      result.separator = ",";
      result.collapsible = false;
      result.inline = false;
      return result;
   }

   /**
    * Same as ofSeparator except that the collapsible flag is set for callers that read
    * isCollapsible.
    */
   static public ExpressionSet ofCollapsibleSeparator(String sep)
   {
      ExpressionSet list = new ExpressionSet();
      list.elements = new ArrayList<Node>();
      list.open = null;
      list.close = null;
      list.separator = sep;
      list.collapsible = true;
      list.inline = false;
      return list;
   }

   /**
    * Opening string only, with no separator; the inline flag raises precedence to 190.
    */
   static public ExpressionSet ofOpen(String open)
   {
      ExpressionSet list = new ExpressionSet();
      list.elements = new ArrayList<Node>();
      list.open = open;
      list.close = null;
      list.separator = null;
      list.collapsible = false;
      list.inline = true;
      return list;
   }

   /**
    * A "," separator is followed by a space and a null separator becomes a single space. For
    * example, two items in braces print as "{1, 2}", while ofSeparator(";") with a and b prints
    * "a;b".
    */
   @Override
   public String format2(boolean display)
   {
      StringBuilder outbuf = new StringBuilder();
      if (open != null)
      {
         outbuf.append(open);
      }
      boolean first = true;
      for (Node element : elements)
      {
         if (!first)
         {
            if (separator != null)
            {
               outbuf.append(separator);
               if (",".equals(separator))
               {
                  outbuf.append(" ");
               }
            }
            else
            {
               outbuf.append(" ");
            }
         }
         outbuf.append(element.format2(display));
         first = false;
      }
      if (close != null)
      {
         outbuf.append(close);
      }
      return outbuf.toString();
   }

   public ExpressionSet insert(int index, Node element)
   {
      elements.add(index, element);
      return this;
   }

   /**
    * Unlike format2, missing delimiters fall back to "{", "}" and "," with no spaces. Each child
    * is written at precedence 11, so ofSeparator(";") with a and b gives "{a;b}".
    */
   @Override
   public void appendTo(StringBuilder outbuf, int laststate)
   {
      if (open != null)
      {
         outbuf.append(open);
      }
      else
      {
         outbuf.append('{');
      }
      boolean first = true;
      for (Node element : elements)
      {
         if (!first)
         {
            if (separator != null)
            {
               outbuf.append(separator);
            }
            else
            {
               outbuf.append(",");
            }
         }
         element.appendTo(outbuf, 11);
         first = false;
      }
      if (close != null)
      {
         outbuf.append(close);
      }
      else
      {
         outbuf.append('}');
      }
   }

   /**
    * Order-sensitive, element by element through matches; different sizes fail at once.
    */
   protected boolean sameElements(ExpressionSet other)
   {
      int count = elements.size();
      if (count == other.elements.size())
      {
         for (int i = 0; i < count; i++)
         {
            if (!elements.get(i).matches(other.elements.get(i)))
            {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   @Override
   public boolean matches(Node node)
   {
      return (node instanceof ExpressionSet) ? sameElements((ExpressionSet) node) : false;
   }

   @Override
   public int precedence()
   {
      // Bracketed or inline sets are atomic at 190. A bare one-element set takes its element's
      // precedence, and any other bare list is 10.
      return (inline || ((open != null) && (close != null))) ? 190
         : elements.size() == 1 ? elements.get(0).precedence() : 10;
   }

   @Override
   public Node replace(Variable var, Node e)
   {
      // Each child is replaced in turn, and the copy keeps all delimiter and flag settings.
      List<Node> list = new ArrayList<Node>();
      for (Node element : elements)
      {
         list.add(element.replace(var, e));
      }
      ExpressionSet result = new ExpressionSet();
      result.elements = list;
      result.open = open;
      result.close = close;
      result.separator = separator;
      result.collapsible = collapsible;
      result.inline = inline;
      return result;
   }

   @Override
   public Evaluated evaluate(CalcContext context)
   {
      // CalcException is thrown through sneakyThrow, since evaluate does not declare it.
      throw sneakyThrow(new CalcException("ExpressionSet"));
   }

   /**
    * Goes through addUnlessRepeat, so only back-to-back duplicates are dropped: a, a, b, a becomes
    * a, b, a.
    */
   public void addAll(List<Node> list)
   {
      for (Node e : list)
      {
         addUnlessRepeat(e);
      }
   }

   @Override
   public boolean equivalent(Node e)
   {
      boolean ret = false;
      if (e instanceof ExpressionSet)
      {
         ExpressionSet list = (ExpressionSet) e;
         // Unlike matches, the comparison is left to ExprLists.sameElements.
         ret = ExprLists.sameElements(elements, list.elements);
      }
      return ret;
   }

   public int size()
   {
      return elements.size();
   }

   public boolean addUnlessRepeat(Node e)
   {
      // Compares the text of the last element only, so equal-looking nodes separated by others are
      // still added. A false return means the node was skipped.
      if ((elements.size() > 0) && (elements.get(elements.size() - 1).toString().equals(e.toString())))
      {
         return false;
      }
      return elements.add(e);
   };

   public ExpressionSet append(Node element)
   {
      elements.add(element);
      return this;
   }

   @Override
   public Node simplify()
   {
      return this;
   }

   public List<Node> getElements()
   {
      return elements;
   }

   public String getOpen()
   {
      return open;
   }

   public String getClose()
   {
      return close;
   }

   public String getSeparator()
   {
      return separator;
   }

   public boolean isCollapsible()
   {
      return collapsible;
   }

   public boolean isInline()
   {
      return inline;
   }

   public int count()
   {
      return elements.size();
   }

   public ValueType type()
   {
      return ValueType.Set;
   }

   @Override
   public String toString()
   {
      return format2(false);
   }

   @Override
   public int hashCode()
   {
      // Derived from the element list only; delimiters and flags do not affect it.
      return elements.hashCode();
   }

   // throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // Generic erasure turns the cast into a no-op, so a checked exception leaves without a
      // throws clause. The declared return type lets callers write "throw sneakyThrow(...)".
      throw (T) thrown;
   }
}
