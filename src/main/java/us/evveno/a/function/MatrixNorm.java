/*
 * Computes the Euclidean norm of a scalar or vector. For a scalar or a one-entry vector the result
 * is an absolute value; for longer vectors the squared magnitudes of the entries are summed, and a
 * numeric sum is raised to the power 1/2. normOf builds an exact expression from the entries,
 * while evaluateMatrixNumeric works on their numeric values. For other matrices, normOf keeps an
 * unevaluated norm node and the numeric path throws.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Variable;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.function.ComposedFunction;
import us.evveno.expr.function.AbsoluteValue;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

public class MatrixNorm extends FunctionExpression {
	/**
	 * The exponent 1/2. The sum is first passed through this value's convert before pow raises it
	 * to this power.
	 */
	private static Fraction powerRatio = new Fraction(1, 2);

	public MatrixNorm(us.evveno.a.function.Expression arg) {
		super("norm", arg);
	}

	public MatrixNorm(us.evveno.a.function.Expression arg, FunctionToken meta) {
		super("norm", arg, meta);
	}

	protected Expression normOf(MatrixExpression x) throws CalcException {
		if (x instanceof ScalarExpression) {
			ScalarExpression s = (ScalarExpression) x;
			return new AbsoluteValue(s.getValue());
		} else if (x instanceof VectorExpression) {
			VectorExpression v = (VectorExpression) x;
			int n = v.count();
			if (n == 1) {
				return new AbsoluteValue(v.get(0));
			}
			// accumulate the squared magnitudes of all entries
			Expression e = IntegerNumber.ZERO;
			for (int k = 0; k < n; k++) {
				Expression xk = v.get(k);
				Expression xsqr = null;
				// A complex entry uses c times its conjugate, the squared modulus, so 3+4i
				// contributes 25. A real entry is squared directly, and anything else becomes a
				// ComposedFunction of the entry with itself.
				if (xk instanceof ComplexNumber) {
					ComplexNumber c = (ComplexNumber) xk;
					xsqr = c.multiplyComplex(c.conjugate());
				} else if (xk instanceof RealNumber2) {
					RealNumber2 r = (RealNumber2) xk;
					xsqr = r.multiply3(r);
				} else {
					ComposedFunction ck = new ComposedFunction(xk, xk);
					xsqr = ck.asNode();
				}
				e = MatrixUtils.addExpr(e, xsqr, null);
			}
			// When every square reduced to a number, the sum is numeric and the root is taken at
			// once: entries 3 and 4 give 9+16=25, raised to 1/2.
			if (e instanceof AbstractNumber) {
				AbstractNumber s = powerRatio.convert((AbstractNumber) e).pow(powerRatio);
				return s;
			}
			return new AbsoluteValueNode(e).asNode();
		}
		return new MatrixNorm(x);
	}

	@SneakyThrows
	protected Expression applyToMatrix(MatrixExpression m, Variable v) {
		// Always throws a CalcException with no message, for every matrix and variable.
		throw new CalcException();
	}

	protected Expression applyToArg(us.evveno.a.function.Expression arg) throws CalcException {
		if (arg instanceof MatrixExpression) {
			return normOf((MatrixExpression) arg);
		}
		return new MatrixNorm(arg);
	}

	protected AbstractNumber evaluateMatrixNumeric(MatrixExpression m, CalcContext context) throws CalcException {
		if (m instanceof ScalarExpression) {
			ScalarExpression s = (ScalarExpression) m;
			AbstractNumber aval = s.getValue().evaluateNumeric(context);
			return AbsoluteValue.EVALUATOR.apply(aval);
		} else if (m instanceof VectorExpression) {
			VectorExpression v = (VectorExpression) m;
			int n = v.count();
			if (n == 1) {
				Expression av = v.get(0);
				AbstractNumber aval = av.evaluateNumeric(context);
				return AbsoluteValue.EVALUATOR.apply(aval);
			}
			// accumulate the squared magnitudes of all entries
			AbstractNumber e = IntegerNumber.ZERO;
			for (int k = 0; k < n; k++) {
				Expression ak = v.get(k);
				AbstractNumber xk = ak.evaluateNumeric(context);
				AbstractNumber xksqr = null;
				if (xk instanceof ComplexNumber) {
					ComplexNumber c = (ComplexNumber) xk;
					xksqr = c.multiplyComplex(c.conjugate());
				} else {
					xksqr = xk.multiply2(xk);
				}
				e = e.add2(xksqr);
			}
			return powerRatio.convert(e).pow(powerRatio);
		}
		// Matrices that are neither scalars nor vectors have no numeric norm here.
		throw new CalcException("Expected scalar or vector");
	}

	protected Expression wrapArg(us.evveno.a.function.Expression a) {
		return new MatrixNorm(a);
	}
}
