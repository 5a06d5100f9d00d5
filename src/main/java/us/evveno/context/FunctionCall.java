/*
 * A node for a user-defined function: its name, its parameter variables and the source text of its
 * body statements, parsed into nodes only when needed. Printing parses the text without a context;
 * evaluation parses it again in a child context in which the parameters are declared but unset.
 * Evaluation runs the statements in order, turning an equality on an undefined variable into an
 * assignment, and returns the last result. The node matches and is equivalent only to itself, and
 * replace and simplify return it unchanged.
 */
package us.evveno.context;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Equality;
import us.evveno.expr.Evaluated;
import us.evveno.expr.Node;
import us.evveno.expr.Placeholder;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.expr.node.Wrapped;
import us.evveno.parser.ClosingInfo;
import us.evveno.parser.Execution;
import us.evveno.parser.FunctionDefinition;
import us.evveno.parser.Parser;

/**
 * Connects a function call (name and arguments) to its definition
 *
 */
public class FunctionCall implements Node, ClosingInfo {

    /**
     * Values are either given with a definition or parsed lazily from argumentStrings. After a
     * parse they are cached; values parsed without a context are parsed again once a context is given.
     */
    private String name;
    /**
     * Parameter variables, printed inside the parentheses.
     */
    private List<Variable> arguments;
    /**
     * Source text of each body statement; the two-argument constructor leaves it empty.
     */
    private List<String> argumentStrings;
    private List<Node> values;
    /**
     * True when the last parse had no context, so the next call to resolveValues that has a
     * context parses again.
     */
    private boolean valuesWithoutContext;
    private FunctionDefinition definition;

    public FunctionCall(String name, List<Variable> arguments) {
        this.name = name;
        this.arguments = arguments;
        this.argumentStrings = new ArrayList<String>();
    }

    /**
     * The given nodes are kept and their toString text stored, so a later evaluateArgs can parse
     * them again; resolveValues does not parse them again by itself.
     */
    public FunctionCall(String name, List<Variable> arguments, List<Node> values, FunctionDefinition definition) {
        this.name = name;
        this.arguments = arguments;
        this.values = values;
        this.definition = definition;
        this.argumentStrings = new ArrayList<String>();
        for (Node node : values) {
            this.argumentStrings.add(node.toString());
        }
    }

    @Override
    public String format2(boolean useImag) {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append("(");
        boolean first = true;
        for (Variable v : arguments) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(v);
        }
        sb.append(")");
        // Parses without a context only if nothing has been parsed yet; values parsed with a
        // context are kept.
        List<Node> values = resolveValues(null);
        if (values.size() != 0) {
            if (values.size() == 1) {
                sb.append("=");
                Node v = values.get(0);
                sb.append(v.format2(useImag));
            } else {
                sb.append("{;");
                for (Node v : values) {
                    sb.append(v.format2(useImag));
                    sb.append(";");
                }
                sb.append("}");
            }
        }
        return sb.toString();
    }

    /**
     * Values parsed for printing (null) are parsed again when evaluate supplies a context.
     */
    public List<Node> resolveValues(CalcContext parentContext) {
        // Example: toString first parses with null and sets the flag; evaluate then parses again
        // with its context, after which printing reuses those nodes.
        if (values == null || (valuesWithoutContext && parentContext != null)) {
            evaluateArgs(parentContext);
        }
        return values;
    }

    @Override
    public void appendTo(StringBuilder sb, int parentPrecedence) {
        sb.append(name);
        sb.append("(");
        boolean first = true;
        for (Variable v : arguments) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            v.appendTo(sb, 10);
        }
        sb.append(")");
        List<Node> values = resolveValues(null);
        if (values.size() != 0) {
            if (values.size() == 1) {
                sb.append("=");
                Node v = values.get(0);
                v.appendTo(sb, 20);
            } else {
                sb.append("{;");
                for (Node v : values) {
                    v.appendTo(sb, 10);
                    sb.append(";");
                }
                sb.append("}");
            }
        }
    }

    @Override
    public boolean matches(Node other) {
        // Identity only, so two calls with the same text do not match.
        return this == other;
    }

    @Override
    public int precedence() {
        return 20;
    }

    @Override
    public Node replace(Variable from, Node to) {
        // Variables inside the body are not substituted.
        return this;
    }

    @Override
    @SneakyThrows
    public Evaluated evaluate(CalcContext context) {
        List<Node> values = resolveValues(context);
        Evaluated result = null;
        for (int i = 0; i < values.size(); i++) {
            Node v = values.get(i);
            if (v instanceof Equality) {
                Equality eq = (Equality) v;
                Expression var = eq.getLeft();
                // A variable on the left that the context does not know yet is assigned: "y=3"
                // with y unknown stores 3 and yields 3. If y is known, the whole equality is
                // evaluated as a node.
                if (var instanceof Variable && !context.hasVariable((Variable) var)) {
                    result = eq.getRight().evaluate(context);
                    context.setVariable((Variable) var, result);
                } else {
                    result = v.evaluate(context);
                }
            } else {
                result = v.evaluate(context);
            }
        }
        // An empty body gives no result; @SneakyThrows lets this exception, and any from
        // evaluating a statement, leave evaluate.
        if (result == null) {
            throw new CalcException("No result");
        }
        return result;
    }

    @Override
    public boolean equivalent(Node other) {
        return this == other;
    }

    @Override
    public Execution getLocation() {
        // Null for calls built with the two-argument constructor.
        return getDefinition();
    }

    /**
     * Parses the argument strings into the nodes used for the function.
     * 
     * Without a context the arguments are parsed against the argument variables;
     * otherwise the argument variables are declared unset in a child of the given
     * context. A string that fails to parse is kept as a placeholder.
     * 
     * @param parentContext context to parse in, or null
     */
    public void evaluateArgs(CalcContext parentContext) {
        List<Node> argNodes = new ArrayList<Node>();
        Parser argParser;
        if (parentContext == null) {
            argParser = new Parser(arguments);
        } else {
            // Declaring each parameter as null in a child context hides outer variables with the
            // same name during parsing and leaves the parent unchanged.
            CalcContext cloneContext = new ChildContext(parentContext);
            for (Variable v : arguments) {
                cloneContext.setVariable(v, null);
            }
            argParser = new Parser(cloneContext);
        }
        for (String v : argumentStrings) {
            Node node;
            try {
                node = argParser.parse(v);
                if (node instanceof Wrapped) {
                    node = ((Wrapped) node).getWrapped();
                }
            } catch (CalcException e) {
                // Text that fails to parse is kept verbatim, so the remaining statements still
                // parse.
                node = new Placeholder(v);
            }
            argNodes.add(node);
        }
        values = argNodes;
        valuesWithoutContext = parentContext == null;
    }

    @Override
    public Node simplify() {
        return this;
    }

    public String getName() {
        return name;
    }

    public List<Variable> getArguments() {
        return arguments;
    }

    public List<String> getArgumentStrings() {
        return argumentStrings;
    }

    public FunctionDefinition getDefinition() {
        return definition;
    }

    public FunctionCall copy() {
        // The copy shares the parameter list and argument strings but not the parsed values or the
        // definition, so it parses again when needed.
        FunctionCall result = new FunctionCall(name, arguments);
        result.argumentStrings = argumentStrings;
        return result;
    }

    @Override
    public ValueType type() {
        return ValueType.Any;
    }

    @Override
    public String toString() {
        return format2(false);
    }

}
