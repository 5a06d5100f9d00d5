package us.evveno.mathml;

import java.math.BigInteger;

import us.evveno.core.number.Fraction;
import us.evveno.expr.Node;
import us.evveno.expr.limit.IntegralExpr;
import us.evveno.expr.limit.LimitExpr;
import us.evveno.expr.node.BinaryNode;
import us.evveno.expr.node.ExprWrapper;
import us.evveno.expr.node.PrefixNode;
import us.evveno.expr.node.UnaryFunction;
import us.evveno.function.SumFunction;

/**
 * Writes a node as presentation MathML for the layout engine: fractions and quotients as mfrac,
 * powers as msup, square roots as msqrt, function calls as name and bracketed argument, other
 * operators in a row with brackets where the precedence needs them. A node of another kind, and a
 * sum, integral or limit with its bounds, is written from its text, token by token.
 */
public class MathMLFormatter implements Formatter {
    private final boolean math;
    private final String grouping;

    /**
     * @param math whether the result is a whole math element
     */
    public MathMLFormatter(boolean math) {
        this(math, null);
    }

    /**
     * @param grouping the separator written between each three digits before the point, or null
     */
    public MathMLFormatter(boolean math, String grouping) {
        this.math = math;
        this.grouping = grouping;
    }

    @Override
    public String format(Node node) {
        StringBuilder sb = new StringBuilder();
        if (math) {
            sb.append("<math>");
        }
        write(node, sb, 0);
        if (math) {
            sb.append("</math>");
        }
        return sb.toString();
    }

    /**
     * @param outer the precedence of the operator around the node; a node binding less tightly is
     *              bracketed
     */
    protected void write(Node node, StringBuilder sb, int outer) {
        if (node == null) {
            return;
        }
        if (node instanceof ExprWrapper) {
            write(((ExprWrapper<?>) node).getWrapped(), sb, outer);
        } else if (node instanceof Fraction && !BigInteger.ONE.equals(((Fraction) node).getDenominator())) {
            Fraction f = (Fraction) node;
            BigInteger numerator = f.getNumerator();
            sb.append("<mrow>");
            if (numerator.signum() < 0) {
                sb.append("<mo>-</mo>");
            }
            sb.append("<mfrac><mn>").append(group(numerator.abs().toString())).append("</mn><mn>")
                    .append(group(f.getDenominator().toString())).append("</mn></mfrac></mrow>");
        } else if (node instanceof BinaryNode) {
            BinaryNode<?, ?> b = (BinaryNode<?, ?>) node;
            String op = b.getOperator();
            int p = node.precedence();
            if ("/".equals(op)) {
                sb.append("<mfrac>");
                write(b.getLeft(), sb, 0);
                write(b.getRight(), sb, 0);
                sb.append("</mfrac>");
            } else if ("^".equals(op)) {
                sb.append("<msup>");
                write(b.getLeft(), sb, p + 1);
                write(b.getRight(), sb, 0);
                sb.append("</msup>");
            } else {
                sb.append("<mrow>");
                open(sb, p < outer);
                write(b.getLeft(), sb, p);
                sb.append("<mo>").append(escape(op)).append("</mo>");
                write(b.getRight(), sb, p + 1);
                close(sb, p < outer);
                sb.append("</mrow>");
            }
        } else if (node instanceof PrefixNode) {
            PrefixNode<?, ?> u = (PrefixNode<?, ?>) node;
            int p = node.precedence();
            sb.append("<mrow>");
            open(sb, p < outer);
            // isPrefix() true puts the operator before the operand, as UnaryPrefix writes it
            if (!u.isPrefix()) {
                write(u.getOperand(), sb, p + 1);
                sb.append("<mo>").append(escape(u.getOperator())).append("</mo>");
            } else {
                sb.append("<mo>").append(escape(u.getOperator())).append("</mo>");
                write(u.getOperand(), sb, p + 1);
            }
            close(sb, p < outer);
            sb.append("</mrow>");
        } else if (node instanceof UnaryFunction && !(node instanceof IntegralExpr || node instanceof SumFunction
                || node instanceof LimitExpr)) {
            UnaryFunction<?, ?> f = (UnaryFunction<?, ?>) node;
            String name = f.getName();
            if ("sqrt".equals(name) || "\u221a".equals(name)) {
                sb.append("<msqrt>");
                write(f.getArgument(), sb, 0);
                sb.append("</msqrt>");
            } else {
                sb.append("<mrow><mi>").append(escape(name)).append("</mi><mo>(</mo>");
                write(f.getArgument(), sb, 0);
                sb.append("<mo>)</mo></mrow>");
            }
        } else {
            writeText(node.format2(true), sb, node.precedence() < outer);
        }
    }

    /**
     * Numbers as mn, names as mi, a space as mtext, every other character as mo.
     */
    protected void writeText(String text, StringBuilder sb, boolean bracket) {
        sb.append("<mrow>");
        open(sb, bracket);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isDigit(c) || c == '.') {
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                sb.append("<mn>").append(group(text.substring(i, j))).append("</mn>");
            } else if (Character.isLetter(c)) {
                while (j < text.length() && Character.isLetter(text.charAt(j))) {
                    j++;
                }
                sb.append("<mi>").append(escape(text.substring(i, j))).append("</mi>");
            } else {
                sb.append(Character.isWhitespace(c) ? "<mtext> </mtext>" : "<mo>" + escape(String.valueOf(c)) + "</mo>");
            }
            i = j;
        }
        close(sb, bracket);
        sb.append("</mrow>");
    }

    /**
     * The digits with the grouping separator between each three before the point.
     */
    private String group(String digits) {
        StringBuilder sb = new StringBuilder(digits);
        int point = digits.indexOf('.');
        for (int k = (point < 0 ? digits.length() : point) - 3; grouping != null && k > 0; k -= 3) {
            sb.insert(k, grouping);
        }
        return escape(sb.toString());
    }

    private static void open(StringBuilder sb, boolean bracket) {
        if (bracket) {
            sb.append("<mo>(</mo>");
        }
    }

    private static void close(StringBuilder sb, boolean bracket) {
        if (bracket) {
            sb.append("<mo>)</mo>");
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
