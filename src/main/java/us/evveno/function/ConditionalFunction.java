/*
 * Piecewise function held as two parallel lists, where the value at index i applies when the
 * condition at index i holds. Evaluation takes the first branch whose condition is true.
 * Substitution and asNode drop branches whose condition becomes BooleanConstant.FALSE, giving
 * EmptySet when none are left. The derivative differentiates each value and keeps the conditions.
 * The single-argument hooks inherited from AbstractFunction throw CalcException.
 */
package us.evveno.function;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.LimitPoint;
import us.evveno.expr.limit.LimitValue;
import us.evveno.expr.node.ExprLists;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.BooleanConstant;
import us.evveno.algebra.sets.EmptySet;
import us.evveno.algebra.sets.Sequence;
import us.evveno.algebra.sets.ItemSequence;
import us.evveno.expr.function.Expression;

public class ConditionalFunction extends AbstractFunction {
	
	/**
	 * Each loop indexes conditions by a value's index, so conditions needs at least as many
	 * entries as values.
	 */
	private List<Expression> values;
	private List<us.evveno.expr.Expression> conditions;

	public ConditionalFunction(List<Expression> values, List<us.evveno.expr.Expression> conditions) {
		// The single argument is null because the branches live in the two lists. Methods of the
		// parent that would use it are overridden here.
		super("cond", null);
		this.values = values;
		this.conditions = conditions;
	}
	
	@Override
	public String format2(boolean parseInput) {
		StringBuilder builder = new StringBuilder();
		builder.append(name);
		builder.append("(");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(values.get(i).format2(parseInput));
			// Each branch prints as value|condition, for example cond(x|x>0, -x|x<=0).
			builder.append("|");
			builder.append(conditions.get(i).format2(parseInput));
		}
		builder.append(")");
		return builder.toString();
	}
	
    @Override
    protected LimitValue evaluate(LimitValue expr, LimitPoint limit) throws CalcException {
    	throw new CalcException("Not supported");
    }

    @Override
    protected Expression derive(Expression expr) throws CalcException {
    	throw new CalcException("Not allowed");
    }

	@Override
	public Expression derivative(Variable var) {
		// The new function shares this same conditions list object, since only the values change
		// under differentiation.
		List<Expression> results = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			results.add(values.get(i).derivative(var));
		}
		return new ConditionalFunction(results, conditions);
	}
	
	@Override
	public Expression substitute(Variable var, Node value) {
		// Raw list, because each substituted condition may come back as a BooleanConstant or
		// another node.
		List checks = new ArrayList<>();
		for (int i = 0; i < conditions.size(); i++) {
			checks.add(conditions.get(i).substitute(var, value));
		}
		List<Expression> results = new ArrayList<>();
		// i walks the values and j walks the checks. Removing a FALSE check shifts later checks
		// down, so j stays put. For checks [FALSE, c2], value 0 is dropped, and value 1 then pairs
		// with c2 at j = 0.
		for (int i = 0, j = 0; i < values.size(); i++) {
			// Identity comparison: only the BooleanConstant.FALSE instance drops a branch. A
			// condition that is merely undecided keeps its value.
			if (checks.get(j) == BooleanConstant.FALSE) {
				checks.remove(j);
			} else {
				results.add(values.get(i).substitute(var, value));
				j++;
			}
		}
		if (results.size() == 0) return EmptySet.INSTANCE;
		return new ConditionalFunction(results, checks);
	}

	@Override
	public AbstractNumber evaluateNumeric(CalcContext context) {
		List<AbstractNumber> results = new ArrayList<>();
		// The first true condition decides. A plain number is returned at once. A Sequence has its
		// items collected, with nested sequences flattened one level, and the loop then stops.
		for (int i = 0; i < values.size(); i++) {
			if (conditions.get(i).check(context).getValue()) {
				AbstractNumber result = values.get(i).evaluateNumeric(context);
				if (result instanceof Sequence) {
					Sequence sequence = (Sequence) result;
					for (AbstractNumber item : sequence.getItems()) {
						AbstractNumber value = evaluateNumeric(item);
						if (value instanceof Sequence) {
							results.addAll(((Sequence) value).getItems());
						} else {
							results.add(value);
						}
					}
					break;
				}
				return evaluateNumeric(result);
			}
		}
		// With no true condition, results is empty and an empty ItemSequence comes back. A single
		// collected item is returned bare.
		return results.size() == 1 ? results.get(0) : new ItemSequence(results);
	}
	
	@Override
	protected AbstractNumber evaluateNumeric(AbstractNumber i) {
		return i;
	}

	@Override
	public void appendTo(StringBuilder builder, int priority) {
		builder.append(name);
		builder.append("(");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				builder.append(",");
			}
			values.get(i).appendTo(builder, 11);
			builder.append("|");
			conditions.get(i).appendTo(builder, 11);
		}
		builder.append(")");
	}
	
	@Override
	protected boolean sameStructure(UnaryFunction<?, ?> right) {
		if (right instanceof ConditionalFunction) {
			ConditionalFunction other = (ConditionalFunction) right;
			// Compares with list equals, while equivalentStructure below compares with
			// ExprLists.sameElements.
			return values.equals(other.values)
					&& conditions.equals(other.conditions);
		}
		return false;
	}

	@Override
	protected Expression simplify(Expression expr) throws CalcException {
		throw new CalcException("Not allowed");
	}

	@Override
	public Node replace(Variable var, Node value) {
		return substitute(var, value);
	}

	@Override
	public Evaluated evaluate(CalcContext context) {
		return evaluateNumeric(context);
	}
	
	@Override
	protected boolean equivalentStructure(UnaryFunction<?, ?> right) {
		if (right instanceof ConditionalFunction) {
			ConditionalFunction other = (ConditionalFunction) right;
			return ExprLists.sameElements(values, other.values)
					&& ExprLists.sameElements(conditions, other.conditions);
		}
		return false;
	}
	
	@Override
	protected Expression withArgument(Expression orig) {
		// CalcException is checked, so it is rethrown without being declared
		try {
			throw new CalcException("Not allowed");
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	@SneakyThrows
	public Node simplify() {
		return asNode();
	}
	
	public List<Expression> getValues() {
		return values;
	}

	public List<us.evveno.expr.Expression> getConditions() {
		return conditions;
	}

	@Override
	public int hashCode() {
		// Cached in hashCache, with zero meaning "not computed yet", so a hash that is really zero gets
		// recomputed on every call.
		if (hashCache == 0) {
			hashCache = values.hashCode() ^ conditions.hashCode();
		}
		return hashCache;
	}

	@Override
    public Expression asNode() throws CalcException {
        List checks = new ArrayList<>();
        for (int i = 0; i < conditions.size(); i++) {
            // Conditions are simplified first so that any reducing to FALSE drop their branch,
            // using the same index walk as substitute.
            checks.add(conditions.get(i).simplified());
        }
        List<Expression> results = new ArrayList<>();
        for (int i = 0, j = 0; i < values.size(); i++) {
            if (checks.get(j) == BooleanConstant.FALSE) {
                checks.remove(j);
            } else {
                results.add(values.get(i).asNode());
                j++;
            }
        }
        if (results.size() == 0) return EmptySet.INSTANCE;
        return new ConditionalFunction(results, checks);
    }

	/**
	 * The unchecked cast to T passes the checked exception through unchanged. The RuntimeException
	 * return type lets callers write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
