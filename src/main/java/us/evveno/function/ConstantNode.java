package us.evveno.function;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.RealNumber;
import us.evveno.parser.Execution;

/**
 * A named constant such as pi or e: it prints as its name and stands for its value.
 */
public class ConstantNode extends AbstractExpression {
    /**
     * The value of pi.
     */
    public static final RealNumber PI = new RealNumber(Math.PI);

    protected String name;
    protected AbstractNumber value;

    public ConstantNode(String name, AbstractNumber value) {
        this.name = name;
        this.value = value;
    }

    public ConstantNode(String name, AbstractNumber value, Execution props) {
        super(props);
        this.name = name;
        this.value = value;
    }

    @Override
    public AbstractNumber toValue() {
        return value;
    }

    @Override
    public String format2(boolean parseInput) {
        return name;
    }

    @Override
    public void appendTo(StringBuilder builder, int priority) {
        builder.append(name);
    }
}
