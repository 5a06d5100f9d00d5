/*
 * Logarithm node with a base; the constructor that takes only a token uses base 10. For a
 * RealNumber2 base, the natural log of the base is cached in logOfBase when the node is built. A
 * symbolic base is evaluated on each evaluateNumeric(ctx) call, which overwrites logOfBase before
 * the per-value routine reads it, so for such a base that call must come first. Values are worked
 * out in doubles as ln(value)/ln(base), with complex results for negative or complex arguments.
 * derivative builds the result itself because derive throws, simplify(arg) must not be called, and
 * asNode folds log_b 1 and exact integer powers of an integer base.
 */
package us.evveno.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcError;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Transformer;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.RealNumber;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber2;
import us.evveno.algebra.sets.EmptySet;
import us.evveno.parser.FunctionToken;

/**
 * The logarithm function
 */
public class LogFunction extends AbstractFunction implements Transformer
{
    /**
     * Shared instance used as the default base. The constructor compares against it by identity to
     * decide whether the name gets a base suffix.
     */
    public static final IntegerNumber TEN = new IntegerNumber(10L);

    /**
     * ln 10, used as logOfBase for the default base.
     */
    private static final double LN_10 = Math.log(10D);

    /**
     * The base may be any expression, including a symbolic one.
     */
    protected Expression base;

    /**
     * Natural log of the base. The constructor leaves it at its default of 0.0 when the base is
     * not a RealNumber2.
     */
    protected double logOfBase;

    // Special case of log base 10
    public LogFunction(final Expression argument, final FunctionToken token) {
        super("log", argument, token);
        base = TEN;
        logOfBase = LN_10;
    }

    public LogFunction(final Expression argument, final Expression base) {
        this(argument, base, null);
    }

    public LogFunction(final Expression argument, final Expression base, final FunctionToken token) {
        super("log", argument, token);
        this.base = base;
        // A zero base gives negative infinity here and a negative base gives NaN. evaluateNumeric
        // rejects both before using the value.
        if (base instanceof RealNumber2) {
            logOfBase = Math.log(NumberUtil.toDouble((RealNumber2) base));
        }
        // Adds a "[base]" suffix to the name unless the base is the TEN instance itself. An equal
        // but separate IntegerNumber 10 still gives "log[10]".
        if (base instanceof IntegerNumber) {
            if (base != TEN) {
                name = "log[" + base + "]";
            }
        }
        else {
            name = "log[" + base + "]";
        }
    }

    /**
     * Calculates the log.
     */
    protected double logWithBase(final RealNumber2 value, final double logBase) {
        // Within 0.01 of 1, log1p keeps precision. A base equivalent to 10 uses Math.log10, which
        // gives exact results for powers of ten, such as 3 for 1000. Any other base divides
        // Math.log by logBase.
        final double val = NumberUtil.toDouble(value);
        if (Math.abs(val - 1D) < 0.01D) {
            return Math.log1p(NumberUtil.toDouble(value.subtract3(IntegerNumber.ONE))) / logBase;
        }
        return base.equivalent(TEN) ? Math.log10(val) : Math.log(val) / logBase;
    }

    @Override
    public LimitValue limitAt(final LimitPoint limit) throws CalcException {
        // A positive numeric base uses this node's own limit rule. Any other base is rewritten as
        // ln(argument)/ln(base), and the limit of that quotient is taken.
        final LimitValue argLimit = argument.limitAt(limit);
        return (base instanceof RealNumber2) && (((RealNumber2) base).sign() > 0) ?
            evaluate(argLimit, limit) :
            new Quotient(new LnFunction(argument), new LnFunction(base)).limitAt(limit);
    }

    /**
     * logOfBase < 0 means a base between 0 and 1. Any side other than the right gives NaN.
     */
    @Override
    protected LimitValue evaluate(final LimitValue argument, final LimitPoint limit) {
        // From the right of zero: negative infinity, or positive infinity for a base below one
        return (NumberUtil.isZero(argument.getValue())) ?
            (limit.isRight() ? (logOfBase < 0 ? LimitValue.POS_INFINITY : LimitValue.NEG_INFINITY) : LimitValue.NAN) :
            new LimitValue(evaluateNumeric(argument.getValue()));
    }

    @Override
    protected Expression derive(Expression arg) throws CalcException {
        // The one-argument derivative hook is not used here because derivative(Variable) has to
        // account for the base as well.
        throw new CalcException();
    }

    /**
     * Returns the derivative with respect to the variable.
     */
    @Override
    @SneakyThrows
    public Expression derivative(final Variable key) {
        if (argument == null) {
            throw new CalcException();
        }
        // Treats log_b u as ln u / ln b, with u the argument and b the base.
        final Expression arg = argument.derivative(key);
        final Expression b = base.derivative(key);
        final LnFunction ln = new LnFunction(base);
        Expression res;
        // A base that doesn't depend on the variable gives u' / (u·ln b), or 0 when u' is also
        // zero.
        if (NumberUtil.isZero(b)) {
            res = (NumberUtil.isZero(arg)) ?
                IntegerNumber.ZERO :
                new Quotient(arg, new ComposedFunction(argument, ln));
        }
        else {
            final PowerOpNode den = new PowerOpNode(ln, IntegerNumber.TWO);
            final ComposedFunction num2 = new ComposedFunction(new LnFunction(argument), new Quotient(b, base));
            if (NumberUtil.isZero(arg)) {
                res = new Quotient(new Reciprocal(num2), den);
            }
            else {
                // General case, by the quotient rule: (u'/u·ln b − ln u·b'/b) / (ln b)².
                final ComposedFunction num1 = new ComposedFunction(new Quotient(arg, argument), ln);
                res = new Quotient(new Difference(num1, num2), den);
            }
        }
        return res;
    }

    /**
     * Substitutes the key for another node.
     */
    @Override
    public Expression substitute(final Variable key, final Node node) {
        final Expression arg = argument.substitute(key, node);
        final Expression b = base.substitute(key, node);
        // Compares by identity and returns this when neither part changed, so an unchanged tree
        // stays shared. A rebuilt node drops the source token.
        return ((arg != argument) || (b != base)) ? new LogFunction(arg, b) : this;
    }

    @Override
    @SneakyThrows
    public AbstractNumber evaluateNumeric(final CalcContext ctx) {
        // A symbolic base must evaluate to a positive RealNumber2, and its log replaces logOfBase
        // before the per-value evaluation reads it.
        if (!(base instanceof RealNumber2)) {
            // Evaluate a non-numeric base
            final AbstractNumber val = base.evaluateNumeric(ctx);
            if (!(val instanceof RealNumber2)) {
                throw new CalcException("Invalid base: " + base);
            }
            final double x = NumberUtil.toDouble(val);
            if (x <= 0D) {
                throw new CalcException("Invalid base: " + base);
            }
            logOfBase = Math.log(x);
        }
        else if (((RealNumber2) base).sign() <= 0) {
            throw new CalcException("Invalid base: " + base);
        }
        return super.evaluateNumeric(ctx);
    }

    @Override
    protected AbstractNumber evaluateNumeric(final AbstractNumber arg) {
        AbstractNumber result;
        // Complex argument: log_b|z| + i·atan2(y, x)/ln b. For example, base 10 and z = 10i give 1
        // + i·(π/2)/ln 10.
        if (arg instanceof ComplexNumber) {
            final double x = NumberUtil.toDouble(((ComplexNumber) arg).getReal());
            final double y = NumberUtil.toDouble(((ComplexNumber) arg).getImag());
            final double r = Math.hypot(x, y);
            final double theta = Math.atan2(y, x);
            double magnitude = logWithBase(new RealNumber(r), logOfBase);
            if (Math.abs(magnitude) < 1E-14) {
                magnitude = 0D;
            }
            result = new ComplexNumber(new RealNumber(magnitude), new RealNumber(theta / logOfBase));
        }
        else if (arg.sign() < 0) {
            double magnitude = logWithBase((RealNumber2) arg.negate(), logOfBase);
            if (Math.abs(magnitude) < 1E-14) {
                magnitude = 0D;
            }
            result = new ComplexNumber(new RealNumber(magnitude), new RealNumber(Math.PI / logOfBase));
        }
        else {
            // Zero reaches logWithBase and gives an infinite double.
            double value = logWithBase((RealNumber2) arg, logOfBase);
            if (Math.abs(value) < 1E-14) {
                value = 0D;
            }
            result = new RealNumber(value);
        }
        return result;
    }

    @Override
    protected boolean sameStructure(final UnaryFunction<?, ?> f) {
        // Two log nodes match only if their bases also match, so log[2] x and log x differ.
        return (f instanceof LogFunction) && super.sameStructure(f) &&
               (base.matches(((LogFunction) f).getBase()));
    }

    @Override
    public Equality toEquality(final Expression t) {
        return new Equality(argument, new PowerOpNode(base, t));
    }

    @Override
    protected Expression simplify(Expression arg) {
        // Simplification goes through asNode, which handles both argument and base. This hook
        // throws a CalcError if it is reached.
        throw new CalcError("Do not call");
    }

    @Override
    protected boolean equivalentStructure(final UnaryFunction<?, ?> f) {
        return (f instanceof LogFunction) && super.equivalentStructure(f) &&
               (base.equivalent(((LogFunction) f).getBase()));
    }

    @Override
    protected Expression withArgument(Expression arg) {
        return new LogFunction(arg, base);
    }

    @Override
    public Node simplify() {
        return asNode();
    }

    public Expression getBase() {
        return base;
    }

    @Override
    @SneakyThrows
    public Expression asNode() {
        if (argument == null) {
            throw new CalcException();
        }
        final Expression arg = argument.asNode();
        final Expression b = base.asNode();
        if (b instanceof RealNumber2) {
            final RealNumber2 bas = (RealNumber2) b;
            // Folding needs a positive numeric base other than 1 and a numeric argument. Leaving
            // out base 1 also keeps the division loop below from running forever. log_b 1 = 0 for
            // any such base.
            if ((bas.sign() > 0) && !(bas.sameValue(IntegerNumber.ONE)) &&
                (arg instanceof AbstractNumber)) {
                if (NumberUtil.isOne(arg)) {
                    return IntegerNumber.ZERO;
                }
                else if (NumberUtil.isInteger(arg) && NumberUtil.isInteger(b)) {
                    final IntegerNumber y = NumberUtil.toIntegerNumber(arg);
                    if (y.sign() > 0) {
                        // This local base shadows the field for the rest of the block.
                        final IntegerNumber base = NumberUtil.toIntegerNumber(b);
                        RealNumber2 rem = y;
                        long val = 0;
                        while (rem instanceof IntegerNumber) {
                            if (rem.sameValue(IntegerNumber.ONE)) {
                                return new IntegerNumber(val);
                            }
                            rem = rem.divide3(base);
                            val++;
                        }
                    }
                }
            }
        }
        // When nothing folds, the result is a new log node of the simplified parts, with no source
        // token.
        return new LogFunction(arg, b);
    }

    @Override
    public Evaluated evaluate(final CalcContext ctx) {
        return evaluateNumeric(ctx);
    }

    @Override
    public Node replace(final Variable v, final Node node) {
        return substitute(v, node);
    }

    @Override
    public Equality defaultEquality() {
        return new Equality(argument, EmptySet.INSTANCE);
    }
}
