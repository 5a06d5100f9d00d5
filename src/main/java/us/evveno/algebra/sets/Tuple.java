/*
 * Represents an ordered list of expressions, written in brackets with separators between the
 * items. Operations walk the items one by one and collect the results into a new Tuple, or into an
 * ItemSequence of numbers when evaluated numerically, except where a single item is returned
 * unwrapped. equals, hashCode and matches all compare the item lists, while equivalent defers to
 * ExprLists.sameElements.
 */
package us.evveno.algebra.sets;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.ExprLists;
import us.evveno.core.number.AbstractNumber;

public class Tuple implements Expression {

	protected List<Expression> items;
	protected String openBracket;
	protected String closeBracket;
	protected String separator;

	/**
	 * Creates a new {@link Tuple} from a {@link List} of {@link Expression}s.
	 * 
	 * @param items The {@link List} of {@link Expression}s containing the
	 * 		{@link Tuple}'s members.
	 */
	public Tuple(List<Expression> items) {
		// The given list is stored itself, not copied, so later changes to it show up in this
		// tuple.
		this.items = items;
		openBracket = "(";
		closeBracket = ")";
		separator = ",";
	}

	@Override
	public String format2(boolean full) {
		StringBuilder sb = new StringBuilder();
		sb.append(openBracket);
		boolean first = true;
		for (Expression e : items) {
			if (!first) {
				// format2 puts a space after each separator, while appendTo writes the separator
				// alone.
				sb.append(separator).append(" ");
			}
			sb.append(e.format2(full));
			first = false;
		}
		sb.append(closeBracket);
		return sb.toString();
	}

	@Override
	public LimitValue limitAt(LimitPoint var) throws CalcException {
		throw new CalcException("Not supported");
	}

	@Override
	public Expression derivative(Variable v) {
		Expression e;
		// A one-item tuple acts as parentheses and unwraps to its item. evaluateNumeric and asNode
		// do the same, but substitute always keeps a Tuple.
		if (size() == 1) {
			e = items.get(0).derivative(v);
		} else {
			List<Expression> l = new ArrayList<Expression>(items.size());
			Expression e2;
			for (int i = 0; i < items.size(); i++) {
				e2 = items.get(i).derivative(v);
				l.add(e2);
			}
			e = new Tuple(l);
		}
		return e;
	}

	@Override
	public Expression substitute(Variable v, Node n) {
		Expression e;
		List<Expression> l = new ArrayList<Expression>(items.size());
		Expression e2;
		for (int i = 0; i < items.size(); i++) {
			e2 = items.get(i).substitute(v, n);
			l.add(e2);
		}
		e = new Tuple(l);
		return e;
	}

	/**
	 * Example: items evaluating to 2 and 3 give an ItemSequence printed as (2, 3). A single item
	 * returns its own number rather than a one-element sequence.
	 */
	@Override
	public AbstractNumber evaluateNumeric(CalcContext ctx) {
		AbstractNumber r;
		if (size() == 1) {
			r = items.get(0).evaluateNumeric(ctx);
		} else {
			List<AbstractNumber> l = new ArrayList<AbstractNumber>(items.size());
			AbstractNumber r2;
			for (int i = 0; i < items.size(); i++) {
				r2 = items.get(i).evaluateNumeric(ctx);
				l.add(r2);
			}
			r = new ItemSequence(l, "(", ")");
		}
		return r;
	}

	@Override
	public void appendTo(StringBuilder b, int level) {
		b.append(openBracket);
		boolean first = true;
		for (Expression e : items) {
			if (!first) {
				b.append(separator);
			}
			e.appendTo(b, 11);
			first = false;
		}
		b.append(closeBracket);
	}

	/**
	 * List.equals compares items pairwise in order using each item's equals, unlike equivalent,
	 * which uses ExprLists.sameElements.
	 */
	protected boolean sameItems(Tuple tuple) {
		return items.equals(tuple.getItems());
	}

	@Override
	public boolean matches(Node node) {
		if (node instanceof Tuple) {
			return sameItems((Tuple) node);
		}
		return false;
	}

	@Override
	public int precedence() {
		return 190;
	}

	@Override
	public Node replace(Variable variable, Node value) {
		return substitute(variable, value);
	}

	@Override
	public Evaluated evaluate(CalcContext ctx) {
		return evaluateNumeric(ctx);
	}
	
	@Override
	public boolean equivalent(Node e) {
		if (e instanceof Tuple) {
			Tuple t = (Tuple) e;
			return ExprLists.sameElements(items, t.items);
		}
		return false;
	}
	
	public List<Expression> getItems() {
		return items;
	}
	
	@Override
	@SneakyThrows
	public Node simplify() {
		return asNode();
	}
	
	public int size() {
		return items.size();
	}

	@Override
	public ValueType type() {
		return ValueType.Number;
	}

	@Override
	public Expression asNode() throws CalcException {
		Expression e;
		if (size() == 1) {
			e = items.get(0).asNode();
		} else {
			List<Expression> l = new ArrayList<Expression>(items.size());
			for (int i = 0; i < items.size(); i++) {
				l.add(items.get(i).asNode());
			}
			e = new Tuple(l);
		}
		return e;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Tuple) return sameItems((Tuple)obj);
		return false;
	}
	
	/**
	 * Hashes the same list that equals compares, so equal tuples get equal hash codes.
	 */
	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return format2(false);
	}

}
