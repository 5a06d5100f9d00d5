/*
 * Holds a one-row matrix as a list of entry expressions, optionally with GroupInfo bracket
 * metadata that getLocation reports. Indexing, counting and iteration read that list directly.
 * Substitution and copying always build a new vector through the one-list constructor, which drops
 * the metadata. Formatting wraps the row in square brackets and parenthesises entries whose
 * precedence is 10 or less. Numeric evaluation is left to MatrixUtils.evaluate.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.ExprLists;
import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.GroupInfo;
import us.evveno.parser.Execution;

public class VectorExpression extends MatrixExpression {
	protected List<Expression> items;
	protected GroupInfo meta;

	public VectorExpression(List<? extends Expression> items) {
		// Copies into a new ArrayList, so later changes to the caller's list do not reach this
		// vector.
		this.items = new ArrayList<Expression>(items);
	}

	public VectorExpression(List<Expression> items, GroupInfo meta) {
		// Stores the given list itself, so this vector shares it with the caller.
		this.items = items;
		this.meta = meta;
	}

	public VectorExpression(Expression p) {
		// singletonList gives an immutable one-item list.
		items = Collections.singletonList(p);
	}

	public VectorExpression(Expression... items) {
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		this.items = Arrays.asList(items);
	}

	@Override
	public int countAt(int dim) {
		return dim > 0 ? 0 : items.size();
	}

	@Override
	public String format2(boolean latex) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(' ');
			}
			Expression xi = items.get(i);
			int precedence = xi.precedence();
			// Low-precedence entries are bracketed so each reads as one item. For example, entries
			// x of precedence 5 and y of precedence 190 format as "[(x) y]".
			if (precedence <= 10) {
				sb.append('(');
			}
			sb.append(xi.format2(latex));
			if (precedence <= 10) {
				sb.append(')');
			}
		}
		sb.append(']');
		return sb.toString();
	}

	public MatrixExpression evaluate2(CalcContext context) {
		return MatrixUtils.evaluate(this, context);
	}

	public us.evveno.a.function.Expression substitute(Variable v, Node value) {
		return substituteAll(v, value);
	}

	@Override
	public Expression elementAt(int i, int j) {
		return i > 0 ? null : get(j);
	}

	@Override
	public void appendTo(StringBuilder sb, int pre) {
		sb.append('[');
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			Expression xi = items.get(i);
			// Unlike format2, entries are separated by commas; bracketed entries are appended with
			// pre 0 and the rest with pre 11.
			if (xi.precedence() <= 10) {
				sb.append('(');
				xi.appendTo(sb, 0);
				sb.append(')');
			} else {
				xi.appendTo(sb, 11);
			}
		}
		sb.append(']');
	}

	protected boolean sameItems(VectorExpression other) {
		// Uses List.equals, which compares elements in order with equals, whereas equivalent
		// defers to ExprLists.sameElements.
		return items.equals(other.items);
	}

	@Override
	public boolean matches(Node n) {
		return (n instanceof VectorExpression) ? sameItems((VectorExpression) n) : false;
	}

	@Override
	public int precedence() {
		return 190;
	}

	@Override
	public VectorExpression rowAt(int i) {
		// The vector is its own only row; any index above 0 gives null.
		return i > 0 ? null : this;
	}

	@Override
	public Node replace(Variable v, Node value) {
		return substituteAll(v, value);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluate2(context);
	}

	public VectorExpression substituteAll(Variable v, Node value) {
		List<Expression> list = new ArrayList<Expression>();
		// Every entry is substituted and a new vector returned even if nothing changed, unlike
		// ScalarExpression, which keeps itself.
		for (Expression x : items) {
			list.add(x.substitute(v, value));
		}
		return new VectorExpression(list);
	}

	@Override
	public boolean equivalent(Node n) {
		return (n instanceof VectorExpression) ? ExprLists.sameElements(items, ((VectorExpression) n).items) : false;
	}

	public Expression get(int j) {
		// An index past the end gives null; a negative j still reaches List.get, which throws
		// IndexOutOfBoundsException.
		return j >= items.size() ? null : items.get(j);
	}

	@Override
	public Execution getLocation() {
		return getBracket();
	}

	@Override
	public MatrixExpression substituteMatrix(Variable v, Node value) {
		return substituteAll(v, value);
	}

	@Override
	public Node simplify() {
		return copyVector();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof VectorExpression) ? sameItems((VectorExpression) obj) : false;
	}

	@Override
	@SneakyThrows
	public AbstractNumber getNumber() {
		int n = count();
		// Only a one-entry vector whose entry is already Evaluated yields a number; anything else
		// throws the Matrixable CalcException.
		if (n == 1) {
			Expression x = get(0);
			if (x instanceof Evaluated) {
				return ((Evaluated) x).getNumber();
			}
		}
		throw new CalcException("Matrixable");
	}

	@Override
	public MatrixExpression getMatrix() {
		return this;
	}

	@Override
	public int rows() {
		return 1;
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	public int count() {
		return items.size();
	}

	public Iterator<Expression> iterator() {
		return new Iterator<Expression>() {
			int index = 0;

			public Expression nextItem() {
				if (index < items.size()) {
					index += 1;
					return items.get(index - 1);
				}

				throw new NoSuchElementException();
			}

			public boolean hasNext() {
				return index < items.size();
			}

			@Override
			public Expression next() {
				return nextItem();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		};
	}

	@SneakyThrows
	public VectorExpression copyVector() {
		// Each entry is copied through asNode; the Bracket meta is not carried over.
		List<Expression> list = new ArrayList<Expression>();
		for (Expression x : items) {
			list.add(x.asNode());
		}
		return new VectorExpression(list);
	}

	public List<Expression> getItems() {
		// Returns the live list, not a copy.
		return items;
	}

	public GroupInfo getBracket() {
		return meta;
	}

	public MatrixExpression copy() {
		return copyVector();
	}

	public us.evveno.a.function.Expression simplify2() {
		return copyVector();
	}

	public String toString() {
		return format2(false);
	}

	public MatrixExpression expand() {
		// Returns this instance rather than a copy.
		return this;
	}
}
