/*
 * A chain of relational terms that is checked as a conjunction. Each term after the first prints
 * only its operator and right operand, so terms a<b and b<=c print as a<b<=c. substitute builds a
 * new Sum only when some term changed. check returns FALSE at the first term that fails. matches
 * and equals compare the terms in order, while equivalent uses ExprLists.sameElements.
 */
package us.evveno.expr;

import java.util.ArrayList;
import java.util.List;

import us.evveno.core.number.BooleanConstant;
import us.evveno.expr.node.ExprLists;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;

public class Sum implements Expression, ClosingInfo {
    /**
     * The two-term constructors fill this list, while the protected constructor adopts the given
     * list without copying it.
     */
    private List<RelationalOperator> terms = new ArrayList<>();

    private Execution metadata;

    protected Sum(List<RelationalOperator> terms)
    {
        this.terms = terms;
    }

    public Sum(final RelationalOperator left, final RelationalOperator right)
    {
        terms.add(left);
        terms.add(right);
    }

    public Sum(final RelationalOperator left, final RelationalOperator right, final Execution metadata)
    {
        this.metadata = metadata;
        terms.add(left);
        terms.add(right);
    }

    @Override
    public String format2(boolean to_sym)
    {
        final StringBuilder sb = new StringBuilder();
        for(int i = 0; i < terms.size(); i++) {
            final RelationalOperator term = terms.get(i);
            if(i == 0) {
                sb.append(term.format2(to_sym));
            } else {
                // The left side is not printed again, because it is read as the previous term's
                // right side.
                sb.append(term.getOperator());
                final us.evveno.expr.function.Expression expr = term.getRight();
                // The right side goes unbracketed only when it binds tighter than the relation;
                // for example, with relation precedence 100, a right side of precedence 100 or
                // less gets brackets.
                if(expr.precedence() > term.precedence()) {
                    sb.append(expr.format2(to_sym));
                } else {
                    sb.append("(");
                    sb.append(expr.format2(to_sym));
                    sb.append(")");
                }
            }
        }

        return sb.toString();
    }

    @Override
    public Expression substitute(Variable name, Node node)
    {
        List<RelationalOperator> results = new ArrayList<>(terms.size());
        boolean changed = false;
        for(RelationalOperator term : terms) {
            RelationalOperator rep = term.substitute2(name, node);
            results.add(rep);
            // Compared by identity: substitute2 returning the same term object counts as
            // unchanged.
            changed = changed || (rep != term);
        }

        if(changed) {
            return new Sum(results);
        } else {
            // With nothing changed, the original Sum is returned and the tree stays shared.
            return this;
        }
    }

    @Override
    public BooleanConstant check(CalcContext ctx)
    {
        for(RelationalOperator term : terms) {
            // Stops at the first failing term, so later terms are never checked; with no terms the
            // result is TRUE.
            if(!term.check(ctx).getValue()) return BooleanConstant.FALSE;
        }
        return BooleanConstant.TRUE;
    }

    @Override
    public void appendTo(final StringBuilder sb, int before_terms_prec)
    {
        for(int i = 0; i < terms.size(); i++) {
            final RelationalOperator term = terms.get(i);
            if(i == 0) {
                term.appendTo(sb, before_terms_prec);
            } else {
                sb.append(term.getOperator());
                final us.evveno.expr.function.Expression expr = term.getRight();
                if(expr.precedence() > term.precedence()) {
                    // The unbracketed right side is given relation precedence + 1 as its context,
                    // while inside brackets 0 is passed because the brackets already group it.
                    expr.appendTo(sb, term.precedence() + 1);
                } else {
                    sb.append("(");
                    expr.appendTo(sb, 0);
                    sb.append(")");
                }
            }
        }
    }

    /**
     * Order matters: the same terms in a different order do not match.
     */
    protected boolean sameTerms(Sum another) {
        final int terms_size = terms.size();
        if(terms_size != another.terms.size()) {
            return false;
        }
        for(int i = 0; i < terms_size; i++) {
            if(!terms.get(i).matches(another.terms.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean matches(Node another) {
        return (another instanceof Sum) && sameTerms((Sum)another);
    }

    @Override
    public int precedence() {
        return 90;
    }

    @Override
    public Node replace(Variable name, Node replacement) {
        return substitute(name, replacement);
    }

    @Override
    public Evaluated evaluate(CalcContext ctx) {
        return check(ctx);
    }

    @Override
    public boolean equivalent(Node another) {
        return (another instanceof Sum) && ExprLists.sameElements(terms, ((Sum)another).terms);
    }

    @Override
    public Execution getLocation() {
        return metadata;
    }

    @Override
    public Node simplify() {
        return simplified();
    }

    @Override
    public Expression simplified() {
        return this;
    }

    public List<RelationalOperator> relations()
    {
        // Returns the live list, so changes made by callers alter this Sum.
        return terms;
    }

    @Override
    public ValueType type() {
        return ValueType.Boolean;
    }

    @Override
    public String toString() {
        return format2(false);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Sum && sameTerms((Sum)obj);
    }

    @Override
    public int hashCode() {
        // The hash is just the term count, which agrees with equals because sums that match always
        // have the same size.
        return terms.size();
    }
}
