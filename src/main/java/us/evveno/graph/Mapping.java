/*
 * Maps a grid coordinate, given as a double or a long, to a RealNumber2 value, with an optional
 * offset set afterwards through setOffset. Each nested subclass gets the value its own way:
 * evaluating an expression with the coordinate bound to a variable, raising a base to a power,
 * scaling and dividing, multiplying by a slope, or multiplying a BigDecimal factor. The three
 * double-based forms convert the offset to a double and add it to the result. The expression and
 * BigDecimal forms keep it as a number and subtract it.
 */
package us.evveno.graph;

import java.math.BigDecimal;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;

public abstract class Mapping {
	public abstract RealNumber2 valueAt(double x);
	public abstract RealNumber2 valueAt(long x);
	public abstract void setOffset(RealNumber2 offset);

	public static class ExpressionMapping extends Mapping {
		private Expression evaluator;
		private Variable variable;
		private CalcContext context;
		/**
		 * Stays null until setOffset is called, and while null valueAt returns the evaluated
		 * result unchanged.
		 */
		private RealNumber2 offset;
		
		public ExpressionMapping(Expression evaluator, CalcContext context, Variable variable) {
			this.evaluator = evaluator;
			this.context = context;
			this.variable = variable;
		}
		
		public RealNumber2 valueAt(double x) {
			// Binds the coordinate to the variable as a RealNumber before evaluating; the long
			// overload binds an IntegerNumber instead.
			context.setVariable(variable, new RealNumber(x));
			try {
				AbstractNumber n = evaluator.evaluateNumeric(context);
				
				if (offset != null)
					n = n.subtract2(offset);
				
				// A result that is not a RealNumber2, or any exception thrown while evaluating or
				// subtracting, makes the method fall through and return null.
				if (n instanceof RealNumber2)
					return (RealNumber2) n;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		public RealNumber2 valueAt(long x) {
			context.setVariable(variable, new IntegerNumber(x));
			try {
				AbstractNumber n = evaluator.evaluateNumeric(context);
				
				if (offset != null)
					n = n.subtract2(offset);
				
				if (n instanceof RealNumber2)
					return (RealNumber2) n;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		public void setOffset(RealNumber2 offset) {
			this.offset = offset;
		}
	}
	
	public static class ExponentialMapping extends Mapping {
		private double base;
		private double exponent;
		/**
		 * Holds 0 until setOffset converts a number to double.
		 */
		private double offset;
		
		public ExponentialMapping(double base, double exponent) {
			this.base = base;
			this.exponent = exponent;
		}
		
		public RealNumber2 valueAt(double x) {
			// Computes base raised to exponent times x, then adds the offset; e.g. base 2,
			// exponent 0.5 and x 4 give 2 to the power 2, that is 4, plus the offset.
			return new RealNumber(Math.pow(base, exponent * x) + offset);
		}
		
		public RealNumber2 valueAt(long x) {
			return new RealNumber(Math.pow(base, exponent * x) + offset);
		}
		
		public void setOffset(RealNumber2 offset) {
			this.offset = NumberUtil.toDouble(offset);
		}
	}
	
	public static class RatioMapping extends Mapping {
		private double scale;
		private long divisor;
		private double offset;
		
		public RatioMapping(double scale, long divisor) {
			this.scale = scale;
			this.divisor = divisor;
		}
		
		public RealNumber2 valueAt(double x) {
			// scale times x is already a double, so the division is floating-point; e.g. scale 3,
			// divisor 2 and x 5 give 7.5 plus the offset, and a divisor of 0 gives infinity or NaN
			// instead of throwing.
			return new RealNumber((scale * x) / divisor + offset);
		}
		
		public RealNumber2 valueAt(long x) {
			return new RealNumber((scale * x) / divisor + offset);
		}
		
		public void setOffset(RealNumber2 offset) {
			this.offset = NumberUtil.toDouble(offset);
		}
	}
	
	public static class LinearMapping extends Mapping {
		private double slope;
		private double offset;
		
		public LinearMapping(double slope) {
			this.slope = slope;
		}
		
		public RealNumber2 valueAt(double x) {
			// e.g. slope 2, offset 1 and x 3 give 7.
			return new RealNumber(slope * x + offset);
		}
		
		public RealNumber2 valueAt(long x) {
			// The long is widened to double here, so values beyond 2 to the power 53 lose their
			// low digits.
			return new RealNumber(slope * x + offset);
		}
		
		public void setOffset(RealNumber2 offset) {
			this.offset = NumberUtil.toDouble(offset);
		}
	}
	
	public static class BigDecimalMapping extends Mapping {
		private BigDecimal factor;
		private RealNumber2 offset;
		
		public BigDecimalMapping(BigDecimal factor) {
			this.factor = factor;
		}
		
		public RealNumber2 valueAt(double x) {
			// BigDecimal.valueOf uses the double's canonical string form, so x 0.1 multiplies as
			// exactly 0.1 rather than as its binary expansion.
			RealNumber2 n = new DecimalNumber(factor.multiply(BigDecimal.valueOf(x)));
			
			return offset != null ? n.subtract3(offset) : n;
		}

		public RealNumber2 valueAt(long x) {
			// A long converts to BigDecimal exactly, so this overload keeps every digit of x.
			RealNumber2 n = new DecimalNumber(factor.multiply(BigDecimal.valueOf(x)));
			
			return offset != null ? n.subtract3(offset) : n;
		}

		@Override
		public void setOffset(RealNumber2 offset) {
			this.offset = offset;
		}
	}
}
