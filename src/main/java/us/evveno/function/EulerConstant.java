/*
 * Names the constant e with the double value Math.E; the shared instance E supplies the base that
 * Exponential raises.
 */
package us.evveno.function;

import us.evveno.core.number.RealNumber;
import us.evveno.parser.Execution;

/**
 * Euler's number e.
 */
public class EulerConstant extends ConstantNode {
    public static final EulerConstant E = new EulerConstant();

    public EulerConstant() {
        super("e", new RealNumber(Math.E));
    }

    public EulerConstant(Execution props) {
        super("e", new RealNumber(Math.E), props);
    }
}
