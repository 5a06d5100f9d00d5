/*
 * Collects real values from every argument, sorts them ascending and returns them as a vector
 * expression of matrix type. A plain argument is evaluated numerically into one value each. A
 * range is unwrapped, its inner expression is evaluated to a sequence, and each non-null element
 * of that sequence is evaluated in turn. simplify2 reduces each argument with asNode and, when all
 * of them are numbers, sorts at once with a null context. substitute and replace rebuild the call
 * with substituted arguments, and checked exceptions are rethrown unchecked.
 */
package us.evveno.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.function.RangeExpression;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.VectorExpression;
import us.evveno.expr.node.FunctionCall;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * sort(v) returns the values of all arguments in ascending order
 */
public class SortFunction
    extends FunctionCall<Expression, MatrixExpression>
    implements us.evveno.a.function.Expression {

  public SortFunction(List<Expression> args) {
    super("sort", args);
  }

  public SortFunction(List<Expression> args, FunctionToken token) {
    super("sort", args, token);
  }


  protected MatrixExpression sortValues(List<RealNumber2> values){
    // Sorts the given list in place before wrapping it.
    Collections.sort(values);
    return new VectorExpression(values);
  }

  @Override
  public MatrixExpression evaluate2(CalcContext cc) {
    try {
      // At least one argument is required; a null or empty list fails.
      if (arguments == null || arguments.size() == 0) {
        throw new CalcException();
      }
      // The capacity is only a starting size, since ranges can add more values than there are
      // arguments.
      List<RealNumber2> values = new ArrayList<RealNumber2>(arguments.size());
      for (Expression e:arguments)
        collectValues(cc, values, e);

      return sortValues(values);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public us.evveno.a.function.Expression substitute(Variable v, Node node) {
    List<Expression> newArgs = new ArrayList<Expression>(arguments.size());
    for (Expression e:arguments)
      newArgs.add(e.substitute(v, node));
    return withArgs(newArgs);
  }

  protected void collectValues(CalcContext cc, List<RealNumber2> values, Expression argument)
      throws CalcException {
    if (argument instanceof RangeExpression) {
      collectValues(cc, values, (RangeExpression) argument);
    } else {
      AbstractNumber result = argument.evaluateNumeric(cc);
      if (result instanceof RealNumber2) {
        values.add((RealNumber2) result);
      } else {
        throw new CalcException("Expected real value");
      }
    }
  }


  protected void collectValues(CalcContext cc, List<RealNumber2> values, RangeExpression rangeFunc)
      throws CalcException {
    Node range = rangeFunc.getWrapped();

    if (range instanceof us.evveno.a.function.Expression) {
      for (Expression element : ((us.evveno.a.function.Expression) range).evaluate2(cc)) {
        // Null elements of the range are skipped rather than rejected.
        if (element != null) {
          AbstractNumber result = element.evaluateNumeric(cc);
          if (result instanceof RealNumber2) {
            values.add((RealNumber2) result);
          } else {
            throw new CalcException("Expected real value");
          }
        }
      }
    } else {
      // Any wrapped node that is not a us.evveno.a.function.Expression fails, with the node named
      // in the message.
      throw new CalcException("Not supported: " + range);
    }
  }

  @Override
  public Node replace(Variable v, Node node) {
    // Same as substitute; the result is a new SortFunction.
    return substitute(v, node);
  }

  protected SortFunction withArgs(List<Expression> newArgs) {
    return new SortFunction(newArgs);
  }

  @Override
  public Evaluated evaluate(CalcContext c) {
    return evaluate2(c);
  }

  @Override
  public Node simplify() {
    return simplify2();
  }

  @Override
  public Node.ValueType type() {
    // Always Matrix, matching the MatrixExpression that evaluate2 returns.
    return Node.ValueType.Matrix;
  }

  @Override
  public us.evveno.a.function.Expression simplify2() {
    try {
      if (arguments == null) {
        throw new CalcException();
      }
      boolean allNum = true;
      List<Expression> newArgs = new ArrayList<Expression>(arguments.size());
      for (Expression e:arguments) {
        Expression n = e.asNode();
        // allNum stays true only while each reduced argument is a RealNumber2. With no arguments
        // it also stays true, and evaluate2 then throws.
        allNum = allNum && n instanceof RealNumber2;
        newArgs.add(n);
      }
      SortFunction newFunc = withArgs(newArgs);
      // Sort right away when every argument is already a number
      return allNum?newFunc.evaluate2((CalcContext) null):newFunc;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public MatrixExpression expand() {
    // Expansion sorts at once, evaluating with a null context.
    return evaluate2((CalcContext) null);
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
