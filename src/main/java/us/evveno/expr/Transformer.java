package us.evveno.expr;

public interface Transformer {
	/**
	 * The parameter is us.evveno.expr.function.Expression, not this package's Expression.
	 */
	public Equality toEquality(us.evveno.expr.function.Expression f);

	public Equality defaultEquality();
}
