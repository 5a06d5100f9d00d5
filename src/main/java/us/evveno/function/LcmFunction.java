/*
 * Node for a function of exactly two integers, the least common multiple by default. compute and
 * copyWith are hooks that a subclass can override to reuse the same checks and rebuilding for
 * another function of two integers. evaluateNumeric evaluates both arguments and converts integral
 * values to IntegerNumber before handing them to compute. asNode simplifies each argument and,
 * when every one is an IntegerNumber literal, replaces the node with its value. Limits and
 * derivatives are rejected with CalcException.
 */
package us.evveno.function;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Node.ValueType;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.FunctionCall;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.parser.FunctionToken;

/**
 * The least common multiple function
 */
public class LcmFunction
    extends FunctionCall<Expression, AbstractNumber>
    implements Expression
{
    public LcmFunction(final List<Expression> arguments) {
        super("lcm", arguments);
    }

    public LcmFunction(final List<Expression> arguments, final FunctionToken token) {
        super("lcm", arguments, token);
    }

    /** Returns the least common multiple of the given integers. */
    protected static AbstractNumber lcm(final IntegerNumber x, final IntegerNumber y) {
        // Computes |x / gcd · y|, dividing before multiplying. For example, x=4 and y=6 give gcd
        // 2, q 2 and product 12; x=-4 and y=6 give -12, which is negated to 12.
        BigInteger xval = x.getValue();
        BigInteger yval = y.getValue();
        final BigInteger gcd = xval.gcd(yval);
        IntegerNumber r;
        // BigInteger.gcd is zero only when both inputs are zero, so this branch avoids dividing by
        // zero. If only one input is zero, the product below is zero.
        if (gcd.signum() == 0) {
            r = IntegerNumber.ZERO;
        }
        else {
            final BigInteger q = xval.divide(gcd);
            final BigInteger product = q.multiply(yval);
            // The sign is dropped, so the result is never negative, whatever the signs of the
            // inputs.
            xval = (product.signum() < 0) ? product.negate() : product;
            r = new IntegerNumber(xval);
        }
        return r;
    }

    /**
     * The value for two integers: their lcm here; a subclass gives another function of two
     * integers, such as gcd or nCr.
     */
    protected AbstractNumber compute(final IntegerNumber x, final IntegerNumber y) throws CalcException {
        return lcm(x, y);
    }

    /** The same function of other arguments, without the source location. */
    protected LcmFunction copyWith(final List<Expression> arguments) {
        return new LcmFunction(arguments);
    }

    @Override
    public LimitValue limitAt(final LimitPoint limit) throws CalcException {
        throw new CalcException("Not supported");
    }

    /** Returns the derivative with respect to the variable. */
    @Override
    @SneakyThrows
    public Expression derivative(final Variable v) {
        // @SneakyThrows lets the checked CalcException escape from an override that declares none.
        // The same applies in evaluateNumeric and asNode.
        throw new CalcException("Not supported");
    }

    /** Substitutes the variable for another node. */
    @Override
    public Expression substitute(final Variable v, final Node node) {
        // A new node is always built through copyWith, so a subclass keeps its own type. The
        // source token is not carried over.
        final List<Expression> list = new ArrayList<Expression>(arguments.size());
        for (final Expression arg : arguments) {
            list.add(arg.substitute(v, node));
        }
        return copyWith(list);
    }

    @Override
    @SneakyThrows
    public AbstractNumber evaluateNumeric(final CalcContext ctx) {
        // Needs exactly two arguments. A null list or any other count throws a CalcException with
        // no message.
        if ((arguments == null) || (arguments.size() != 2)) {
            throw new CalcException();
        }
        final List<Evaluated> args = new ArrayList<Evaluated>(arguments.size());
        for (final Expression arg : arguments) {
            args.add(arg.evaluateNumeric(ctx));
        }
        AbstractNumber x = (AbstractNumber) args.get(0);
        AbstractNumber y = (AbstractNumber) args.get(1);

        // An integral value of another number type becomes an IntegerNumber. A value that isn't
        // integral stays as it is and ends in "Expected integer".
        if (NumberUtil.isInteger(x)) {
            x = NumberUtil.toIntegerNumber(x);
        }
        if (NumberUtil.isInteger(y)) {
            y = NumberUtil.toIntegerNumber(y);
        }
        if ((x instanceof IntegerNumber) && (y instanceof IntegerNumber)) {
            return compute((IntegerNumber) x, (IntegerNumber) y);
        }
        throw new CalcException("Expected integer");
    }

    /** Substitutes the variable for another node. */
    @Override
    public Node replace(final Variable v, final Node node) {
        return substitute(v, node);
    }

    @Override
    public Evaluated evaluate(final CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public ValueType type() {
        return ValueType.Number;
    }

    @Override
    public Node simplify() {
        return asNode();
    }

    @Override
    @SneakyThrows
    public Expression asNode() {
        // Only null arguments are rejected here. The two-argument rule is checked when the folded
        // node is evaluated.
        if (arguments == null) {
            throw new CalcException();
        }
        boolean allInteger = true;
        final List<Expression> args = new ArrayList<Expression>(arguments.size());
        for (final Expression e : arguments) {
            final Expression arg = e.asNode();
            // An argument counts as integer only if its simplified form is an IntegerNumber
            // instance. Any other argument keeps the whole call symbolic.
            allInteger = allInteger && (arg instanceof IntegerNumber);
            args.add(arg);
        }
        final LcmFunction lcm = copyWith(args);
        // The null context depends on every argument already being a literal. With a count other
        // than two, evaluateNumeric throws from here.
        return (allInteger) ? lcm.evaluateNumeric(null) : lcm;
    }
}
