/*
 * Models a sum as an ordered list of expression terms and implements arithmetic, formatting,
 * comparison and node conversion over that list. add, subtract and multiply each take a copy via
 * asSimplified, change the copy with addOperand or multiplyEach, and return its fix() result,
 * leaving the receiver's list as it was. addOperand flattens nested sums, merges polynomials whose
 * canonical strings match by combining their coefficients, appends quotients, and routes any other
 * expression through a polynomial. asNode builds a node in which numeric terms are folded into one
 * number and quotients are combined into one where possible.
 */
package us.evveno.algebra.roots;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import us.evveno.expr.Node;
import us.evveno.expr.node.ExprLists;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;

public class Sum extends Expression {

    /**
     * Term order is significant: format2, appendTo, isSameAs and hashCode all depend on it, and
     * the list is exposed directly by getTerms.
     */
    protected List<Expression> terms = new ArrayList<Expression>();

    public Sum() {
    }

    public Sum(Expression... exprs) {
        for (Expression e : exprs)
            terms.add(e);
    }

    /**
     * Quotients are never merged with existing terms; each is appended as its own term, negated
     * first when subtracting.
     */
    private void addQuotient(Quotient expr, boolean isSubtract) {
        if (isSubtract) {
            terms.add(expr.negated());
        } else {
            terms.add(expr);
        }
    }

    /**
     * Only the first polynomial with an equal canonical string absorbs the new one, because the
     * method returns after that replacement; with no match the polynomial is appended, negated
     * when subtracting.
     */
    private void addTerm(Polynomial poly, boolean isSubtract) {
        String hash = poly.toCanonicalString();
        for (int i = 0; i < terms.size(); i++) {
            Expression expr = terms.get(i);
            if (expr instanceof Polynomial) {
                Polynomial poly1 = (Polynomial) expr;
                String hash1 = poly1.toCanonicalString();
                if (hash1.equals(hash)) {
                    Polynomial poly2 = (Polynomial) poly1.asSimplified();
                    AbstractNumber coeff = poly.getCoefficient();
                    if (isSubtract) {
                        poly2.coefficient = coeff.convert(poly2.coefficient).subtract2(coeff);
                    } else {
                        poly2.coefficient = coeff.convert(poly2.coefficient).add2(coeff);
                    }
                    terms.set(i, poly2.fix());
                    return;
                }
            }
        }
        if (isSubtract) {
            terms.add(poly.negated());
        } else {
            terms.add(poly);
        }
    }

    @Override
    public String format2(boolean mixedNotation) {
        // An empty sum formats as "0" and a single term formats exactly as that term would on its
        // own.
        if (terms.size() == 0) {
            return "0";
        } else if (terms.size() == 1) {
            return terms.get(0).format2(mixedNotation);
        } else {
            StringBuilder builder = new StringBuilder();
            for (Expression term : terms) {
                String s = term.format2(mixedNotation);
                // A term whose text already starts with "-" supplies its own sign, so terms x and
                // -3 give "x-3" while x and 3 give "x+3".
                if (builder.length() != 0 && !s.startsWith("-")) {
                    builder.append("+");
                }
                builder.append(s);
            }
            return builder.toString();
        }
    }

    @Override
    public Expression add(Expression other) {
        // Mutating the copy from asSimplified rather than this sum keeps the receiver unchanged;
        // the same pattern is used in subtract and multiply.
        Sum temp = (Sum) asSimplified();
        temp.addOperand(other, false);
        return temp.fix();
    }

    @Override
    public void appendTo(StringBuilder buf, int level) {
        // A single term is written at the caller's level, unlike several terms.
        if (terms.size() == 0) {
            buf.append("0");
        } else if (terms.size() == 1) {
            terms.get(0).appendTo(buf, level);
        } else {
            boolean isFirst = true;
            for (Expression term : terms) {
                // Terms whose text starts with "-" get no "+"; every term is written at level 120,
                // the precedence this sum reports for several terms.
                StringBuilder part = new StringBuilder();
                term.appendTo(part, 120);
                if (!isFirst && !part.toString().startsWith("-")) {
                    buf.append("+");
                }
                buf.append(part);
                isFirst = false;
            }
        }
    }

    void addOperand(Expression expr, boolean isSubtract) {
        // Nested sums are flattened by recursing on each of their terms with the same isSubtract
        // flag, so subtracting a sum negates every one of its terms.
        if (expr instanceof Polynomial) {
            addTerm((Polynomial) expr, isSubtract);
        } else if (expr instanceof Sum) {
            for (Expression term : ((Sum) expr).getTerms()) {
                addOperand(term, isSubtract);
            }
        } else if (expr instanceof Quotient) {
            addQuotient((Quotient) expr, isSubtract);
        } else {
            // Any other expression is first made into a polynomial by multiplying a new Polynomial
            // by it, so it reaches addTerm and can merge with an equal existing term.
            addOperand(new Polynomial().multiply(expr), isSubtract);
        }
    }

    @Override
    public int precedence() {
        int level;
        // An empty sum reports 200 and a single term reports its own precedence, matching how
        // appendTo writes those cases.
        if (terms.size() == 0) {
            level = 200;
        } else if (terms.size() == 1) {
            level = terms.get(0).precedence();
        } else {
            level = 120;
        }
        return level;
    }

    @Override
    public Expression subtract(Expression other) {
        Sum temp = (Sum) asSimplified();
        temp.addOperand(other, true);
        return temp.fix();
    }

    @Override
    public Expression multiply(Expression other) {
        Sum temp = (Sum) asSimplified();
        temp.multiplyEach(other);
        return temp.fix();
    }

    @Override
    public Node simplify() {
        return asNode();
    }

    @Override
    public boolean isSameAs(Expression other) {
        boolean same;
        if (other instanceof Sum) {
            Sum sum = (Sum) other;
            // Term lists are compared with List.equals, so the same terms in a different order are
            // not the same sum; this agrees with hashCode, which also hashes the ordered list.
            same = this == other || terms.equals(sum.terms);
        } else {
            same = false;
        }
        return same;
    }

    @Override
    public Expression normalize() {
        return copy();
    }

    @Override
    public boolean isEquivalentTo(Expression other) {
        boolean same = false;
        if (other instanceof Sum) {
            Sum sum = (Sum) other;
            // Unlike isSameAs, this compares the term lists with ExprLists.sameElements instead of
            // ordered list equality.
            if (this == other || ExprLists.sameElements(terms, sum.terms)) {
                same = true;
            }
        }
        return same;
    }

    @Override
    public int sign() {
        if (terms.size() == 0) {
            return 0;
        } else if (terms.size() == 1) {
            return terms.get(0).sign();
        } else {
            // The sign is taken only from a single term; any sum of several terms reports 0.
            return 0;
        }
    }

    /**
     * Replaces each term in place with its product by r; a product that is itself a Sum is spliced
     * in as separate terms so no nested sum is left.
     */
    protected void multiplyEach(Expression r) {
        for (int i = 0; i < terms.size(); i++) {
            Expression term = terms.get(i);
            Expression prod = term.multiply(r);
            if (prod instanceof Polynomial) {
                terms.set(i, prod);
            } else if (prod instanceof Sum) {
                Sum prod1 = (Sum) prod;
                terms.remove(i);
                List<Expression> items = prod1.getTerms();
                for (int i1 = 0; i1 < items.size(); i1++) {
                    terms.add(i + i1, items.get(i1));
                }
                // Example: with terms [a, b] and a*r giving a sum of x and y, the list becomes [x,
                // y, b] and i moves from 0 to 1, so the loop's increment lands on b and skips the
                // terms just inserted; a product sum with no terms lowers i by one so the term
                // that moved into slot i is still visited.
                i += items.size() - 1;
            } else if (prod instanceof Quotient) {
                terms.set(i, prod);
            } else {
                terms.set(i, prod);
            }
        }
    }

    @Override
    public int hashCode() {
        return terms.hashCode();
    }

    @Override
    public Expression negated() {
        Sum sum = new Sum();
        // Builds a fresh sum and negates every term, so an empty sum stays empty.
        for (Expression expr : terms) {
            sum.terms.add(expr.negated());
        }
        return sum.fix();
    }

    @Override
    public Expression reciprocal() {
        if (terms.size() == 0) {
            return Expression.Builder.constant(new Fraction(1, 0));
        } else if (terms.size() == 1) {
            // A single term delegates to that term; several terms become a quotient with one as
            // numerator and this sum object itself as denominator.
            return terms.get(0).reciprocal();
        } else {
            return new Quotient(Expression.ONE, this).fix();
        }
    }

    @Override
    public Expression asTerm() {
        return this;
    }

    @Override
    public AbstractNumber toNumber() {
        // Starts from zero and adds each term's number in order, so an empty sum yields zero.
        AbstractNumber result = IntegerNumber.ZERO;
        for (Expression term : terms) {
            result = result.add2(term.toNumber());
        }
        return result;
    }

    @Override
    public Expression asSimplified() {
        return copy();
    }

    /**
     * Only the list is new; both sums refer to the same term objects.
     */
    public Sum copy() {
        Sum sum = new Sum();
        sum.terms.addAll(terms);
        return sum;
    }

    public List<Expression> getTerms() {
        return terms;
    }

    public int termCount() {
        return terms.size();
    }

    @Override
    @SneakyThrows
    public us.evveno.expr.function.Expression asNode() {
        if (terms.size() == 0) {
            return IntegerNumber.ZERO;
        } else if (terms.size() == 1) {
            return terms.get(0).asNode();
        } else {
            Sum temp = new Sum();
            AbstractNumber sum = IntegerNumber.ZERO;
            Quotient quot = null;
            // Terms whose node is zero are dropped, numeric nodes are accumulated into sum, and
            // other nodes are put into canonical form and sorted into quotients and ordinary
            // operands.
            for (Expression e : terms) {
                us.evveno.expr.function.Expression e1 = e.asNode();
                if (!NumberUtil.isZero(e1)) {
                    if (e1 instanceof AbstractNumber) {
                        sum = sum.add2((AbstractNumber) e1);
                    } else {
                        Expression canonical = Expressions.toCanonical(e1);
                        if (canonical instanceof Quotient) {
                            if (quot == null) {
                                quot = (Quotient) canonical;
                            } else {
                                // A second quotient is added to the pending one; if the canonical
                                // result is no longer a Quotient it becomes an ordinary operand
                                // and the pending quotient is cleared.
                                Expression frac = Expressions.toCanonical(quot.addQuotient((Quotient) canonical).asNode());
                                if (frac instanceof Quotient) {
                                    quot = (Quotient) frac;
                                } else {
                                    temp.addOperand(frac, false);
                                    quot = null;
                                }
                            }
                        } else {
                            temp.addOperand(canonical, false);
                        }
                    }
                }
            }
            // The folded number and any pending quotient are added after all other terms, so for
            // terms 2, x and 3 the result holds x followed by 5.
            if (!NumberUtil.isZero(sum)) {
                temp.addOperand(Expressions.toCanonical(sum), false);
            }
            if (quot != null) {
                temp.addOperand(quot, false);
            }
            if (temp.terms.size() == 0) {
                return IntegerNumber.ZERO;
            } else if (temp.terms.size() == 1) {
                return temp.terms.get(0);
            } else {
                return temp.fix();
            }
        }
    }
}
