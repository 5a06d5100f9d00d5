package us.evveno.algebra.roots;

import java.math.BigInteger;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.function.Expression;
import us.evveno.function.ComposedFunction;
import us.evveno.function.PowerOpNode;
import us.evveno.function.Reciprocal;

/**
 * Prime factors of integers, held as arrays of prime and exponent pairs: 72 is {2, 3, 3, 2}.
 */
public class Factors {
	/**
	 * Trial division stops at this prime; a larger cofactor that is not known to be prime gives
	 * null.
	 */
	private static final long LIMIT = 1000000L;

	public static int gcd(int a, int b) {
		return BigInteger.valueOf(a).gcd(BigInteger.valueOf(b)).intValue();
	}

	/**
	 * The prime factors of the magnitude of an integer; null for other numbers, for 0 and ±1, and
	 * for values too large to factor.
	 */
	public static int[] factorize(AbstractNumber number) {
		if (!(number instanceof IntegerNumber) || ((IntegerNumber) number).getValue().bitLength() > 62) {
			return null;
		}
		long n = ((IntegerNumber) number).getValue().abs().longValue();
		if (n < 2) {
			return null;
		}
		long[] pairs = new long[128];
		int count = 0;
		for (long p = 2; p * p <= n; p++) {
			if (p > LIMIT) {
				return null;
			}
			if (n % p == 0) {
				pairs[count++] = p;
				while (n % p == 0) {
					n /= p;
					pairs[count]++;
				}
				count++;
			}
		}
		if (n > 1) {
			if (n > Integer.MAX_VALUE) {
				return null;
			}
			pairs[count++] = n;
			pairs[count++] = 1;
		}
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = (int) pairs[i];
		}
		return result;
	}

	/**
	 * The factors of an index, ended by a pair of zeros.
	 */
	public static int[] indexFactors(int index) {
		int[] factors = factorize(new IntegerNumber(index));
		int length = factors == null ? 0 : factors.length;
		int[] result = new int[length + 2];
		for (int i = 0; i < length; i++) {
			result[i] = factors[i];
		}
		return result;
	}

	/**
	 * The largest k whose index-th power divides the factored number.
	 */
	public static int extractableRoot(int[] factors, int index) {
		int k = 1;
		for (int i = 0; i < factors.length; i += 2) {
			for (int j = factors[i + 1] / index; j > 0; j--) {
				k *= factors[i];
			}
		}
		return k;
	}

	/**
	 * Whether p divides every exponent.
	 */
	public static boolean divides(int[] factors, int p) {
		for (int i = 1; i < factors.length; i += 2) {
			if (factors[i] % p != 0) {
				return false;
			}
		}
		return true;
	}

	public static RealNumber2 fromFactors(int[] factors, int sign) {
		BigInteger n = BigInteger.valueOf(sign);
		for (int i = 0; i < factors.length; i += 2) {
			n = n.multiply(BigInteger.valueOf(factors[i]).pow(factors[i + 1]));
		}
		return new IntegerNumber(n);
	}

	/**
	 * The factored form as a product of prime powers, 12 as 2^2*3; a prime stays an integer.
	 */
	public static Expression rebuild(int[] factors, int sign) {
		Expression result = null;
		for (int i = 0; i < factors.length; i += 2) {
			if (factors[i + 1] == 0) {
				continue;
			}
			Expression f = new IntegerNumber(factors[i]);
			if (factors[i + 1] > 1) {
				f = new PowerOpNode(f, new IntegerNumber(factors[i + 1]));
			}
			result = result == null ? f : new ComposedFunction(result, f);
		}
		if (result == null) {
			result = IntegerNumber.ONE;
		}
		return sign < 0 ? new Reciprocal(result) : result;
	}
}
