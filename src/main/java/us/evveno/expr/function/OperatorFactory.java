package us.evveno.expr.function;

/**
 * Builds the node of an operation on two expressions, already folded where the operands allow it.
 */
public interface OperatorFactory {
    Expression create(Expression left, Expression right);
}
