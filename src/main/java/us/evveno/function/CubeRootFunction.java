/*
 * Cube root built on DerivativeNode with IntegerNumber.THREE and the name cbrt. Values of type
 * RealNumber2 are computed with Math.cbrt, and other number kinds are left to the parent.
 */
package us.evveno.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.parser.FunctionToken;

/**
 * A cube root function
 */
public class CubeRootFunction extends DerivativeNode {

	public CubeRootFunction(Expression expr) {
		super(expr, IntegerNumber.THREE);
		name = "cbrt";
	}
	
	public CubeRootFunction(Expression expr, FunctionToken token) {
		super(expr, IntegerNumber.THREE, token);
		name = "cbrt";
	}

	@Override
	public String format2(boolean parseInput) {
		return "cbrt" + "(" + argument.format2(parseInput) + ")";
	}

	@Override
	protected AbstractNumber evaluateWithContext(AbstractNumber n, CalcContext context) {
		if (n instanceof RealNumber2) {
			// Math.cbrt accepts negative input, so cbrt(-8) gives -2.0, though precision is
			// limited to a double.
			double d = NumberUtil.toDouble(n);
			return new RealNumber(Math.cbrt(d));
		}
		return super.evaluateWithContext(n, context);
	}

	@Override
	public void appendTo(StringBuilder builder, int priority) {
		builder.append("cbrt(");
		argument.appendTo(builder, 0);
		builder.append(")");
	}
}
