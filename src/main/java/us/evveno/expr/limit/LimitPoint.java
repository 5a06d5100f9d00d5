/*
 * Describes where a limit is taken: the variable, the value it approaches, the side (right when
 * true), and a nesting level. deeper returns a copy one level down, or null once the level has
 * reached 5, so at most five deeper points follow from a level-0 point.
 */
package us.evveno.expr.limit;

import us.evveno.expr.Variable;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber;

public class LimitPoint {

	protected Variable variable;
	protected AbstractNumber value;
	protected boolean right;
	protected int level;

	public LimitPoint(Variable variable, AbstractNumber value, boolean right) {
		this.variable = variable;
		this.value = value;
		this.right = right;
	}

	public LimitPoint(Variable variable, AbstractNumber value, boolean right, int level) {
		this.variable = variable;
		this.value = value;
		this.right = right;
		this.level = level;
	}

	public Variable getVariable() {
		return variable;
	}

	public AbstractNumber getValue() {
		return value;
	}

	public boolean isRight() {
		return right;
	}

	public int getLevel() {
		return level;
	}

	public boolean isInfinite() {
		// Only a RealNumber holding a double infinity counts; any other number type is never
		// infinite here.
		return value instanceof RealNumber && Double.isInfinite(((RealNumber) value).getValue());
	}

	public LimitPoint deeper() {
		return level < 5 ? new LimitPoint(variable, value, right, level + 1) : null;
	}

	@Override
	public String toString() {
		return "LimitPoint [variable=" + variable + ", value=" + value + ", right=" + right + ", level=" + level + "]";
	}
}
