/*
 * Stands for an unknown matrix written as a name. It formats as "?name?", or "?" when the name is
 * null or empty, and fails with "Unknown expression" on evaluation or expansion. Substitution and
 * simplification return the same instance, and matches, equivalent and hashCode all work on the
 * formatted text.
 */
package us.evveno.a.function;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;

public class PlaceholderMatrix implements Expression, ClosingInfo {
	private String name;
	private Execution format;

	public PlaceholderMatrix(String name, Execution format) {
		this.name = name;
		this.format = format;
	}

	public String format2(boolean latex) {
		// The flag is ignored, and the name "A" gives "?A?".
		return (name == null || name.length() == 0) ? "?" : ("?" + name + "?");
	}

	@SneakyThrows
	public MatrixExpression evaluate2(CalcContext context) {
		throw new CalcException("Unknown expression");
	}

	public Expression substitute(Variable v, Node value) {
		return this;
	}

	@Override
	public void appendTo(StringBuilder sb, int pre) {
		// Only the bare name is appended, without question marks, and nothing at all for a null or
		// empty name.
		if (name != null && name.length() > 0) {
			sb.append(name);
		}
	}

	@Override
	public boolean matches(Node n) {
		// A null name and an empty name both format as "?", so such placeholders match each other.
		return (n instanceof PlaceholderMatrix) ? format2(false).equals(n.format2(false)) : false;
	}

	@Override
	public int precedence() {
		return 190;
	}

	@Override
	public Node replace(Variable v, Node value) {
		return substitute(v, value);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	@Override
	public boolean equivalent(Node n) {
		return (n instanceof PlaceholderMatrix) ? format2(false).equals(n.format2(false)) : false;
	}

	@Override
	public Execution getLocation() {
		return format;
	}

	@Override
	public Node simplify() {
		return simplify2();
	}

	@Override
	public int hashCode() {
		return format2(false).hashCode();
	}

	public String getName() {
		return name;
	}

	public ValueType type() {
		return ValueType.Matrix;
	}

	public Expression simplify2() {
		return this;
	}

	public String toString() {
		return format2(false);
	}

	@SneakyThrows
	public MatrixExpression expand() {
		throw new CalcException("Unknown expression");
	}
}
