/*
 * Named variable node that may carry an index value, which turns it into a reference to an element
 * of a bound vector or matrix. Evaluation first looks the variable itself up in the context. If
 * that misses and an index is present, it resolves the element from the value bound under the bare
 * name. Equality, matching and equivalence use the kind, the name and the index, while ordering
 * sorts by kind, then name, then the index text. Conversions give number-constant or matrix views
 * of the same variable.
 */
package us.evveno.expr;

import lombok.SneakyThrows;
import us.evveno.expr.function.Expression;
import us.evveno.function.ConstantDefinition;
import us.evveno.a.function.Matrix2;
import us.evveno.a.function.MatrixExpression;
import us.evveno.a.function.MatrixVariable;
import us.evveno.a.function.VectorExpression;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;
import us.evveno.parser.ResultInfo;

public class Variable implements Comparable, Node, ClosingInfo {
    protected String name;
    /**
     * Index part: null for a plain variable, a single expression for one index, or a vector for
     * several. arity is derived from it.
     */
    protected Node value;
    /**
     * Parser result data returned as the location.
     */
    protected ResultInfo extra;

    public Variable(String name, Node value) {
        this.name = name;
        this.value = value;
    }
    public Variable(String name, Node value, ResultInfo ext) {
        this.name = name;
        this.value = value;
        this.extra = ext;
    }

    /**
     * Returns integer value of function arguments
     *
     * @param index Argument number (zero based)
     * @return Result
     */
    public int intArgument(CalcContext cx, int index) {
        // A missing index, a non-integer result and an out-of-range position all yield 0, which
        // resolveMember treats as selecting nothing.
        if (value == null) return 0;
        // A single-expression index answers only position 0; a vector index answers each of its
        // positions.
        if (value instanceof Expression && index == 0) {
            AbstractNumber n = ((Expression)value).evaluateNumeric(cx);
            if (n instanceof IntegerNumber) {
                return ((IntegerNumber)n).getValue().intValue();
            }
        }
        else if (value instanceof VectorExpression) {
            VectorExpression vex = (VectorExpression)value;
            if (index < vex.count()) {
                AbstractNumber n = vex.get(index).evaluateNumeric(cx);
                if (n instanceof IntegerNumber) {
                    return ((IntegerNumber) n).getValue().intValue();
                }
            }
        }
        return 0;
    }

    @Override
    public String format2(boolean pretty) {
        // An index of precedence 190, such as Placeholder, or a non-negative integer is appended
        // directly after the name. Anything else, such as a negative integer, is bracketed.
        if (value == null) return name;
        else if (value.precedence() == 190) return name + value.format2(pretty);
        else if ((value instanceof IntegerNumber) &&
                 ((IntegerNumber)value).sign() >= 0) return name + value.format2(pretty);
        return name + "[" + value.format2(pretty) + "]";
    }

    protected Node resolveMember(
            Variable var,
            CalcContext context) {
        Node n = context.getVariable(var);
        if (n instanceof us.evveno.a.function.Expression) {
            // The bound value is expanded to a matrix before indexing.
            MatrixExpression m = ((us.evveno.a.function.Expression)n).expand();
            int arity = arity();
            // Indexes are one-based. One index selects a vector element or a matrix row, and two
            // select a matrix element, so indexes 2,3 read elementAt(1, 2). Zero or negative
            // indexes, and any other shape, return null.
            if (arity == 1) {
                int index = intArgument(context, 0);
                if (index > 0) {
                    if (m instanceof VectorExpression) {
                        return ((VectorExpression)m).get(index - 1);
                    } else if (m instanceof Matrix2) {
                        return m.rowAt(index - 1);
                    }
                }
            } else if (arity == 2 && m instanceof Matrix2) {
                int row = intArgument(context, 0);
                int column = intArgument(context, 1);
                if (row > 0 && column > 0) {
                    return m.elementAt(row - 1, column - 1);
                }
            }
        }
        return null;
    }

    @Override
    public void appendTo(StringBuilder buf, int precedence) {
        buf.append(name);
        if (value != null) {
            // Applies the same direct-or-bracketed choice as format2.
            if (value.precedence() == 190) {
                value.appendTo(buf, 190);
            }
            else if ((value instanceof IntegerNumber) &&
                     ((IntegerNumber) value).sign() >= 0) {
                value.appendTo(buf, 190);
            } else {
                buf.append("[");
                value.appendTo(buf, 0);
                buf.append("]");
            }
        }
    }

    @Override
    public boolean matches(Node expr) {
        if (expr instanceof Variable) {
            return sameAs((Variable) expr);
        }
        return false;
    }

    @Override
    public int precedence() {
        return 200;
    }

    @Override
    public Node replace(Variable var, Node expr) {
        // Only a variable matching by kind, name and index is replaced, so an element reference
        // with another index is left alone.
        if (!sameAs(var)) return this;
        return expr;
    }

    @SneakyThrows
    @Override
    public Evaluated evaluate(CalcContext context) {
        Node n = context.getVariable(this);
        Variable var;
        // When an indexed variable is not bound directly, the element is resolved through the bare
        // matrix variable, which then becomes the binding hidden below.
        if (n == null && value != null) {
            var = new MatrixVariable(name, null);
            n = resolveMember(var, context);
        } else {
            var = this;
        }
        if (n == null) throw new UndefinedVariableException(this);
        // An already evaluated value is returned through its own evaluate, with no binding change.
        if (n instanceof Evaluated) {
            return n.evaluate(context);
        }
        // The binding is removed while an unevaluated value is evaluated, so a reference to the
        // same variable inside it does not find that value again. It is restored in finally, even
        // when evaluation throws.
        Node saved = context.getVariable(var);
        try {
            context.removeVariable(var);
            return n.evaluate(context);
        } finally {
            context.setVariable(var, saved);
        }
    }

    @Override
    public boolean equivalent(Node exp) {
        if (exp instanceof Variable) {
            Variable v = (Variable)exp;
            if (getKind().equals(v.getKind())) {
                if (name.equals(v.name)) {
                    // Indexes are compared with equivalent, and a null index equals only another
                    // null index.
                    return value == v.value || (value != null && value.equivalent(v.value));
                }
            }
        }
        return false;
    }

    protected boolean sameAs(Variable expr) {
        if (getKind().equals(expr.getKind())) {
            if (name.equals(expr.name)) {
                return value == expr.value || (value != null && value.matches(expr.value));
            }
        }
        return false;
    }

    public int compareToVariable(Variable expr) {
        int ret = getKind().compareTo(expr.getKind());
        if (ret == 0) {
            ret = name.compareTo(expr.name);
            if (ret == 0) {
                // A plain variable sorts before an indexed one of the same kind and name. Two
                // indexes compare by their toString text, not numerically.
                if (value == null) {
                    ret = (expr.value == null) ? 0 : -1;
                } else {
                    ret = (expr.value == null) ? 1 : value.toString().compareTo(expr.value.toString());
                }
            }
        }
        return ret;
    }

    public Node resolve(CalcContext cx) {
        Node n = cx.getVariable(this);
        if (n == null && value != null) {
            n = resolveMember(new MatrixVariable(name, null), cx);
        }
        return n;
    }

    @Override
    public Execution getLocation() {
        return getAttributes();
    }

    @Override
    public int compareTo(Object rhs) {
        // The cast throws ClassCastException for an argument that is not a Variable.
        return compareToVariable(((Variable)rhs));
    }

    @Override
    public Node simplify() {
        return this;
    }

    @Override public boolean equals(Object v) {
        if (v instanceof Variable) {
            // Equality follows sameAs, so the kind, the name and the index must all match.
            return sameAs((Variable) v);
        }
        return false;
    }

    public int arity() {
        if (value != null) {
            // A single-expression index counts as one and a vector counts its entries. No index,
            // or any other value, gives 0.
            if (value instanceof Expression) {
                return 1;
            } else if (value instanceof VectorExpression) {
                return ((VectorExpression)value).count();
            }
        }
        return 0;
    }

    public VariableKind getKind() {
        return VariableKind.Normal;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashing only the name keeps equal variables, which always share a name, in the same
        // bucket.
        return name.hashCode();
    }

    public Node getValue() {
        return value;
    }

    public ResultInfo getAttributes() {
        return extra;
    }

    public ConstantDefinition asNumberVariable() {
        // Returns this when it already is that subtype; otherwise it wraps this variable.
        return (this instanceof ConstantDefinition ?
                (ConstantDefinition)this :
                new ConstantDefinition(this));
    }

    public MatrixVariable asMatrixVariable() {
        return (this instanceof MatrixVariable ?
                (MatrixVariable)this :
                new MatrixVariable(this));
    }

    @Override public ValueType type() {
        return ValueType.Variable;
    }

    @Override
    public String toString() {
        return format2(false);
    }

    /**
     * Kind is compared first in equality and ordering, so variables of different kinds never
     * match.
     */
    public enum VariableKind {
        Normal,
        Substitute,
        Fixed,
    }
}
