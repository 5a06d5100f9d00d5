/*
 * Stands for one fixed number, so each operation falls back to the value a subclass gives from
 * toValue. Limits wrap that value and the derivative is zero. Substitution and simplification
 * return the same object unless withSubstitution or normalized is overridden. equals, matches and
 * hashCode go through toValue and sameValue, while equivalent uses isEqualTo.
 */
package us.evveno.function;

import us.evveno.expr.CalcContext;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.function.Expression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;

public abstract class AbstractExpression implements Expression, ClosingInfo {
	protected Execution props;

	public AbstractExpression() {
	}
	
	public AbstractExpression(Execution props) {
		this.props = props;
	}

    @Override
    public LimitValue limitAt(LimitPoint p) {
    	// The value contains no variable, so its limit at any point, from either side, is the
    	// value itself.
    	return new LimitValue(toValue());
    }

	@Override
	public Expression derivative(Variable var) {
		return constantDerivative(var);
	}
	
	@Override
	public Expression substitute(Variable var, Node value) {
		return withSubstitution(var, value);
	}
	
	@Override
	public AbstractNumber evaluateNumeric(CalcContext info) {
		return toValue();
	}
	
	public abstract AbstractNumber toValue();
	
	public boolean isSameValueAs(AbstractExpression arg) {
		return toValue().sameValue(arg.toValue());
	}
	
	@Override
	public boolean equals(Object arg) {
		if (arg instanceof AbstractExpression) {
			return isSameValueAs((AbstractExpression) arg);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the number rather than the object, because equals also looks only at the toValue
		// results.
		return toValue().hashCode();
	}
	
	@Override
	public boolean matches(Node arg) {
		if (arg instanceof AbstractExpression) {
			return isSameValueAs((AbstractExpression) arg);
		}
		return false;
	}

	@Override
	public Node.ValueType type() {
		return Node.ValueType.Number;
	}
	
	@Override
	public int precedence() {
		return 200;
	}
	
	@Override
	public String toString() {
		return format2(false);
	}

	@Override
	public Expression asNode() {
		return normalized();
	}

	/**
	 * Evaluates the expression
	 * @param context the variable context
	 * @return the evaluated value
	 */
	@Override
	public Evaluated evaluate(CalcContext context) {
    	return evaluateNumeric(context);
	}

    public boolean isNumericallyEqual(AbstractExpression arg) {
    	return toValue().isEqualTo(arg.toValue());
    }

    @Override
    public boolean equivalent(Node arg) {
    	if (arg instanceof AbstractExpression) {
    		return isNumericallyEqual((AbstractExpression) arg);
    	}
    	return false;
    }
	
    /**
     * A constant does not change with any variable, so var is ignored and the result is
     * IntegerNumber.ZERO unless a subclass overrides this.
     */
    public AbstractNumber constantDerivative(Variable var){
    	return IntegerNumber.ZERO;
    }

	@Override
	public Node replace(Variable var, Node expression) {
		return withSubstitution(var, expression);
	}
	
	@Override
	public Execution getLocation() {
		return props;
	}
	
    /**
     * With no variable inside, var and expression are ignored and this is returned. Both
     * substitute and replace route here.
     */
    public AbstractExpression withSubstitution(Variable var, Node expression) {
    	return this;
    }

	@Override
	public Node simplify() {
		return normalized();
	}
	
	/**
	 * Returns this by default. asNode and simplify both return this result, so overriding it
	 * changes both.
	 */
	public AbstractExpression normalized() {
		return this;
	}
}
