/*
 * Exact constant expressions built from numbers, powers, functions, sums and products, with
 * arithmetic done through a nested Builder that holds one working expression and changes it in
 * place. Each arithmetic method on Expression starts a Builder from the receiver, applies one step
 * and returns the fixed result of build(). The level counter is the shared state: fix() raises it,
 * and unfixed() normalizes any expression with a positive level into a new one before a Builder
 * modifies it. As a Node, every instance acts as a constant: it evaluates through toNumber(), has
 * a zero derivative, ignores substitution and takes its own value as its limit.
 */
package us.evveno.algebra.roots;

import us.evveno.algebra.sets.Orderable;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.function.AbstractExpression;

public abstract class Expression implements us.evveno.expr.function.Expression, Orderable {
	/**
	 * Built through Builder.constant, so each of these shared constants already has a positive
	 * level, and a Builder wrapping one works on a normalized copy.
	 */
	public static final Expression ZERO = Builder.constant(IntegerNumber.ZERO);
	public static final Expression ONE = Builder.constant(IntegerNumber.ONE);
	public static final Expression TWO = Builder.constant(IntegerNumber.TWO);
	public static final Expression SQRT_TWO = Builder.power(2, IntegerNumber.TWO);
	public static final Expression SQRT_THREE = Builder.power(2, IntegerNumber.THREE);

	/**
	 * Holds a single mutable expression, a Polynomial or a Sum, that add, subtract, multiply and
	 * divide rewrite; build() fixes it before handing it out.
	 */
	public static class Builder {
		private Expression expr;

		public Builder() {
			expr = new Polynomial();
		}
		
		public Builder(int power, AbstractNumber coefficient) {
			expr = new Polynomial(power, coefficient);
		}
		
		public Builder(Expression expr) {
			// The input goes through unfixed() so that later in-place changes in this Builder
			// leave a fixed, possibly shared input untouched.
			this.expr = expr.asTerm().unfixed();
		}
				
		public Builder(AbstractNumber number) {
			expr = new Polynomial(number);
		}
		
		public static Expression power(int power, Expression base) {
			return new Polynomial(power, base).fix();
		}
		
		public static Expression power(int power, AbstractNumber base) {
			return new Polynomial(power, base).fix();
		}
		
		public static Expression fromFunction(AbstractExpression function) {
			return new Polynomial(function).fix();
		}
		
		public static Expression fromFunction(AbstractExpression function, Expression exponent) {
			return new Polynomial(function, exponent).fix();
		}
		
		public static Expression fromFunction(AbstractExpression function, AbstractNumber exponent) {
			return new Polynomial(function, constant(exponent)).fix();
		}
		
		public static Expression constant(AbstractNumber number) {
			return new Polynomial(number).fix();
		}

		public Builder add(Expression expr) {
			// An existing Sum takes the new operand directly. Anything else is fixed and becomes
			// the first operand of a new Sum. The flag passed to addOperand is false here and true
			// in subtract.
			if (this.expr instanceof Sum) {
				((Sum) this.expr).addOperand(expr, false);
			} else {
				this.expr = new Sum(this.expr.fix());
				((Sum) this.expr).addOperand(expr, false);
			}
			return this;
		}

		public Builder divideBy(AbstractNumber number) {
			expr = expr.divide(number);
			return this;
		}

		public Expression build() {
			return expr.fix();
		}

		public Builder subtract(Expression expr) {
			if (this.expr instanceof Sum) {
				((Sum) this.expr).addOperand(expr, true);
			} else {
				this.expr = new Sum(this.expr.fix());
				((Sum) this.expr).addOperand(expr, true);
			}
			return this;
		}

		public Builder multiply(Expression expr) {
			// r stays this in every branch, because the recursive call for a one-term Sum also
			// returns this Builder.
			Builder r = this;
			if (this.expr instanceof Sum) {
				((Sum) this.expr).multiplyEach(expr);
			} else if (expr instanceof Sum) {
				// A Sum with one term is unwrapped, and that term is multiplied in through the
				// other branches.
				if (((Sum) expr).termCount() == 1) {
					r = multiply(((Sum) expr).getTerms().get(0));
				} else {
					// The argument is copied so the caller's Sum is not changed by multiplyEach.
					Sum e2 = ((Sum) expr).copy();
					// The copied Sum takes the fixed current expression as a factor of each term
					// and then becomes the working expression.
					e2.multiplyEach(this.expr.fix());
					this.expr = e2;
				}
			} else if (this.expr instanceof Polynomial) {
				this.expr = ((Polynomial) this.expr).combine(expr);
			} else {
				// A non-Polynomial, non-Sum expression is rebuilt as a new Polynomial multiplied
				// first by the fixed current expression and then by the argument.
				this.expr = (new Polynomial().multiply(this.expr.fix())).multiply(expr);
			}
			return r;
		}

		public Builder divide(Expression expr) {
			// Division is multiplication by the argument's reciprocal, so it follows the same Sum
			// and Polynomial cases as multiply.
			return multiply(expr.reciprocal());
		}
	}

	/**
	 * Number of fix() calls on this instance. A value above 0 marks the expression as possibly
	 * shared, so it must not be changed in place.
	 */
	protected int level;

	public abstract boolean isSameAs(Expression expr);

	public abstract Expression normalize();

	// A fixed expression may be shared, so it is normalized into a new one before being modified
	public Expression unfixed() {
		return (level > 0) ? normalize() : this;
	}

	public abstract boolean isEquivalentTo(Expression expr);

	public abstract int sign();

	/**
	 * Marks this instance rather than copying it, and returns it so calls can be chained.
	 */
	public Expression fix() {
		level++;
		return this;
	}

	public abstract Expression negated();

	public abstract Expression reciprocal();

	public abstract Expression asTerm();

	public abstract AbstractNumber toNumber();

	/**
	 * The receiver passes through Builder(Expression), which copies it only when fixed, and the
	 * result comes back fixed.
	 */
	public Expression add(Expression other) {
		return (new Builder(this)).add(other).build();
	}

	public Expression subtract(Expression other) {
		return (new Builder(this)).subtract(other).build();
	}

	public Expression multiply(Expression other) {
		return (new Builder(this)).multiply(other).build();
	}

	public Expression divide(Expression other) {
		return (new Builder(this)).divide(other).build();
	}

	public Expression multiply(AbstractNumber number) {
		return multiply(Builder.constant(number));
	}

	public Expression divide(AbstractNumber number) {
		return divide(Builder.constant(number));
	}

	public Expression asSimplified() {
		return normalize();
	}

	public Expression asFixed() {
		return fix();
	}

	public int compare2(Expression other) throws CalcException {
		// Compares by evaluating this minus other numerically with an empty context and returning
		// the sign of that difference. A difference that is not a RealNumber2 throws
		// CalcException.
		AbstractNumber d = fix().subtract(other.fix()).asNode().evaluateNumeric(new CalcContext());
		if (!(d instanceof RealNumber2)) {
			throw new CalcException("Cannot compare");
		}
		return d.sign();
	}

	@Override
	public us.evveno.expr.function.Expression derivative(Variable variable) {
		return constantDerivative(variable);
	}

	public AbstractNumber constantDerivative(Variable variable) {
		return IntegerNumber.ZERO;
	}

	@Override
	public us.evveno.expr.function.Expression substitute(Variable variable, Node node) {
		return this;
	}

	@Override
	public Node.ValueType type() {
		return Node.ValueType.Number;
	}

	@Override
	public int compareTo2(Orderable obj) throws CalcException {
		// A real number is wrapped as a constant Expression first. Any other Orderable does the
		// comparison itself, and its result is negated to keep the order from this side.
		return (obj instanceof RealNumber2) ? compare2(Builder.constant((RealNumber2) obj))
				: (obj instanceof Expression) ? compare2((Expression) obj) : -obj.compareTo2(this);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Expression) ? isSameAs((Expression) o) : false;
	}

	@Override
	public String toString() {
		return format2(false);
	}

	@Override
	public Node replace(Variable variable, Node node) {
		return substitute(variable, node);
	}

	@Override
	public boolean equivalent(Node node) {
		return (node instanceof Expression) ? isEquivalentTo((Expression) node) : false;
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluateNumeric(context);
	}

	@Override
	public boolean matches(Node node) {
		return (node instanceof Expression) ? isSameAs((Expression) node) : false;
	}

	@Override
	public AbstractNumber evaluateNumeric(CalcContext context) {
		return toNumber();
	}

	@Override
	public LimitValue limitAt(LimitPoint limit) {
		// An empty context is enough because the value does not depend on the limit point.
		AbstractNumber c = evaluateNumeric(new CalcContext());
		return new LimitValue(c);
	}
}
