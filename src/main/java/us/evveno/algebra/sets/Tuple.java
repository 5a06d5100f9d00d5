package us.evveno.algebra.sets;

import java.util.ArrayList;
import java.util.List;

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

/**
 * An ordered list of expressions, printed as "(a, b)".
 */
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
		// The list is stored without copying, so later changes to it show through.
		this.items = items;
		openBracket = "(";
		closeBracket = ")";
		separator = ",";
	}

	@Override
	public String format(boolean full) {
		StringBuilder sb = new StringBuilder();
		sb.append(openBracket);
		boolean first = true;
		for (Expression e : items) {
			if (!first) {
				sb.append(separator).append(" ");
			}
			sb.append(e.format(full));
			first = false;
		}
		sb.append(closeBracket);
		return sb.toString();
	}

	@Override
	public LimitValue toExpression(LimitPoint var) throws CalcException {
		throw new CalcException("Not supported");
	}

	@Override
	public Expression substitute(Variable v) {
		Expression e;
		// A one-item tuple acts as parentheses and unwraps to its item. toNumber and simplify do
		// the same, but substituteWith always keeps a Tuple.
		if (size() == 1) {
			e = items.get(0).substitute(v);
		} else {
			List<Expression> l = new ArrayList<Expression>(items.size());
			Expression e2;
			for (int i = 0; i < items.size(); i++) {
				e2 = items.get(i).substitute(v);
				l.add(e2);
			}
			e = new Tuple(l);
		}
		return e;
	}

	@Override
	public Expression substituteWith(Variable v, Node n) {
		Expression e;
		List<Expression> l = new ArrayList<Expression>(items.size());
		Expression e2;
		for (int i = 0; i < items.size(); i++) {
			e2 = items.get(i).substituteWith(v, n);
			l.add(e2);
		}
		e = new Tuple(l);
		return e;
	}

	@Override
	public AbstractNumber toNumber(CalcContext ctx) {
		AbstractNumber r;
		if (size() == 1) {
			r = items.get(0).toNumber(ctx);
		} else {
			List<AbstractNumber> l = new ArrayList<AbstractNumber>(items.size());
			AbstractNumber r2;
			for (int i = 0; i < items.size(); i++) {
				r2 = items.get(i).toNumber(ctx);
				l.add(r2);
			}
			r = new NumberTuple(l);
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
			// Items are joined without the space that format adds.
			e.appendTo(b, 11);
			first = false;
		}
		b.append(closeBracket);
	}

	protected boolean sameItems(Tuple tuple) {
		// List.equals compares items with equals; equivalent uses ExprLists.sameElements instead.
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
		return substituteWith(variable, value);
	}

	@Override
	public Evaluated evaluate(CalcContext ctx) {
		return toNumber(ctx);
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
	public Node simplified() {
		return simplify();
	}
	
	public int size() {
		return items.size();
	}

	@Override
	public ValueType type() {
		// Reports Number even when it holds several items.
		return ValueType.Number;
	}

	@Override
	public Expression simplify() {
		Expression e;
		if (size() == 1) {
			e = items.get(0).simplify();
		} else {
			List<Expression> l = new ArrayList<Expression>(items.size());
			for (int i = 0; i < items.size(); i++) {
				l.add(items.get(i).simplify());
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
	
	@Override
	public int hashCode() {
		// Matches equals, which compares the same items list.
		return items.hashCode();
	}

	@Override
	public String toString() {
		return format(false);
	}

}
