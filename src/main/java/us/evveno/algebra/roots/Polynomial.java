/*
 * Models a product of a numeric coefficient, powers of bases and radicals, where a radical of
 * index 1 holds a plain factor. Bases live in a map ordered by their printed form, and radicals in
 * a map ordered by index. The public arithmetic (multiply, divide, negated) takes a shallow copy
 * through asSimplified, mutates that copy with the protected multiply and divide helpers, and
 * passes the result through fix(); reciprocal instead starts from a new Polynomial. The helpers
 * themselves change the receiver in place. asNode builds the reduced form: it merges numeric
 * radicals into one radical, pulls perfect powers into the coefficient and lowers the radical
 * index where it can.
 */
package us.evveno.algebra.roots;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.SneakyThrows;

import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcError;
import us.evveno.expr.Node;
import us.evveno.expr.node.ExprLists;
import us.evveno.function.AbstractExpression;

/**
 * Implements a polynomial expression: a product of a numeric coefficient,
 * powers of terms and radicals.
 * 
 */

public class Polynomial extends Expression
{
	/**
	 * Terms are keyed by their string form. TreeMap treats two bases with the same toString as one
	 * key, so multiplyTerm merges their exponents.
	 */
	protected static final Comparator<AbstractExpression> termOrder = new Comparator()
			{
				// Compares by toString only, so the order is lexicographic on the printed form,
				// e.g. "x10" sorts before "x2".
				public int compareTerms( AbstractExpression f1, AbstractExpression f2 )
				{
					return f1.toString().compareTo( f2.toString() );
				}

				@Override
				public int compare( Object o1, Object o2 )
				{
					// The raw Comparator interface hands over Objects; these casts throw
					// ClassCastException for a key that is not an AbstractExpression.
					return compareTerms( (AbstractExpression)o1, (AbstractExpression)o2 );
				}

			};

	/**
	 * Maps each base to its exponent, and the value includes base^exponent for every entry.
	 * Entries with a zero exponent can sit here; only asNode drops them.
	 */
	protected SortedMap<AbstractExpression,Expression>	terms	= new TreeMap<AbstractExpression,Expression>( termOrder );
	/**
	 * Maps a radical index to its radicand, and index 1 stands for a plain factor. Ascending index
	 * order drives both rendering and the merging in asNode.
	 */
	protected SortedMap<Integer,Expression>             roots   = new TreeMap<Integer,Expression>();

	/**
	 * One by default, so an empty polynomial equals one; a zero here makes asNode return zero
	 * whatever terms and roots hold.
	 */
	protected AbstractNumber							coefficient = IntegerNumber.ONE;

	/**
	 * Default constructor that creates the constant one.
	 * 
	 */
	public Polynomial()
	{
		super();
	}

	/**
     * Initializing constructor.  Create this polynomial from a root and a radical.
     *
     * @param index Index of the radical (1 means plain value)
     * @param value Value of the radical
     */
    public Polynomial( int index, Expression value )
    {
        super();
        // The radicand is stored as given, whereas the AbstractNumber overload wraps it and passes
        // it through fix() first.
        roots.put( index, value );
    }

	/**
     * Initializing constructor.  Create this polynomial from a root and a radical.
     *
     * @param index Index of the radical (1 means plain value)
     * @param number Value of the radical
     */
    public Polynomial( int index, AbstractNumber number )
    {
        super();
        roots.put( index, new Polynomial( number ).fix() );
    }

	/**
	 * Initializing constructor for a monomial.
	 * 
	 * @param base
	 *            the base of the term, raised to the power one
	 */
	public Polynomial( AbstractExpression base )
	{
		super();
		// Power ONE makes this base^1, and both renderers omit an exponent that is one.
		terms.put( base, ONE );
	}

	/**
	 * Initializing constructor for a monomial.
	 * 
	 * @param base
	 *            the base of the term
	 * @param pwr
	 *            the power of the base
	 */
	public Polynomial( AbstractExpression base, Expression pwr )
	{
		super();
		terms.put( base, pwr );
	}

	/**
	 * Initializing constructor for a constant.
	 * 
	 * @param cnst
	 *            a constant value
	 */
	public Polynomial( AbstractNumber cnst )
	{
		super();
		coefficient = cnst;
	}

	@Override
    public String format2(boolean poly)
	{
		// Unlike appendTo, no '*' separates factors, so coefficient 3, term x^2 and sqrt(5) print
		// run together as "3x^2sqrt(5)".
		StringBuilder buf = new StringBuilder();
		String coef = coefficient.format2( poly );
		boolean first = true;
		// A bare constant prints its coefficient even when it is 1 or -1; otherwise a coefficient
		// of 1 is omitted and -1 becomes a lone minus sign.
		if ( terms.size() == 0 && roots.size() == 0 )
		{
			buf.append( coef );
			first = true;
		}
		else if ( "-1".equals( coef ) )
		{
			buf.append( "-" );
			first = true;
		}
		else if ( !"1".equals( coef ) )
		{
			buf.append( coef );
			first = false;
		}
		for ( Map.Entry<AbstractExpression,Expression> entry : terms.entrySet() )
		{
			first = first ? false : first;
			AbstractExpression base = entry.getKey();
			Expression pwr = entry.getValue();
			buf.append( base.format2( poly ) );
			if ( !NumberUtil.isOne( pwr ) )
			{
				buf.append( "^" );
				// An exponent whose precedence is below 180 is wrapped in parentheses so it reads
				// as one exponent.
				int pwrPriority = pwr.precedence();
				if ( pwrPriority < 180 )
					buf.append( "(" );
				buf.append( pwr.format2( poly ) );
				if ( pwrPriority < 180 )
					buf.append( ")" );
			}
		}
		for ( Map.Entry<Integer,Expression> entry : roots.entrySet() )
		{
			first = first ? false : first;
			int rootIndex = entry.getKey();
			Expression value = entry.getValue();
			// Index 1 prints as a parenthesized factor, 2 and 3 as sqrt and cbrt, and any other
			// index n as root[n](...).
			if ( rootIndex == 1 )
				buf.append( "(" );
			else if ( rootIndex == 2 )
				buf.append( "sqrt(" );
			else if ( rootIndex == 3 )
				buf.append( "cbrt(" );
			else
				buf.append( "root[" ).append( rootIndex ).append( "](" );
			buf.append( value.format2( poly ) );
			buf.append( ")" );
		}
		return buf.toString();
	}

	@SneakyThrows
	protected Expression multiplyProduct( Product prod )
	{
		// Mutates this polynomial: the product's coefficient and its base radical under prod.index
		// are merged first, then prod.rest is folded in. When rest is an Expression, the returned
		// value comes from combine, which works on a copy of this already-updated polynomial;
		// otherwise this itself is returned.
		Expression ret = this;
		multiplyCoefficient( prod.coefficient );
		multiplyRoot( Builder.constant( prod.base ), prod.index );
		us.evveno.expr.function.Expression newFac = prod.rest.asNode();
		if ( newFac instanceof AbstractNumber )
		{
			multiplyCoefficient( (AbstractNumber)newFac );
		}
		else if ( newFac instanceof Expression )
		{
			ret = combine( (Expression)newFac );
		}
		else
		{
			// Any other node type raises CalcError, thrown unchecked through @SneakyThrows.
			throw new CalcError( "Missing multiply case: " + newFac.getClass() );
		}
		return ret;
	}

	@Override
	public Expression multiply( AbstractNumber mult )
	{
		// asSimplified() must yield a Polynomial here, or the cast throws ClassCastException.
		Polynomial self = (Polynomial)asSimplified();
		self.multiplyCoefficient( mult );
		return self.fix();
	}

	@Override
    public void appendTo( StringBuilder buf, int priority )
	{
		// Same layout as format2, but with '*' between factors and operands rendered at priority
		// 130: coefficient 3 with x^2 gives "3*x^2". For -1, first stays true after the minus, so
		// no '*' follows and the result is "-x^2".
		String coef = coefficient.toString();
		boolean first = true;
		if ( terms.size() == 0 && roots.size() == 0 )
		{
			// A bare constant stands alone, so it is appended at the caller's priority.
			coefficient.appendTo( buf, priority );
			first = true;
		}
		else if ( "-1".equals( coef ) )
		{
			buf.append( "-" );
			first = true;
		}
		else if ( !"1".equals( coef ) )
		{
			coefficient.appendTo( buf, 130 );
			first = false;
		}
		for ( Map.Entry<AbstractExpression,Expression> entry : terms.entrySet() )
		{
			if ( !first )
			{
				buf.append( "*" );
			}
			else
				first = false;
			AbstractExpression base = entry.getKey();
			Expression pwr = entry.getValue();
			base.appendTo( buf, 130 );
			if ( !NumberUtil.isOne( pwr ) )
			{
				buf.append( "^" );
				if ( pwr.precedence() < 180 )
				{
					buf.append( "(" );
					// Inside explicit brackets the exponent is rendered at priority 0, since the
					// brackets already group it.
					pwr.appendTo( buf, 0 );
					buf.append( ")" );
				}
				else
					pwr.appendTo( buf, 130 );
			}
		}
		for ( Map.Entry<Integer,Expression> entry : roots.entrySet() )
		{
			if ( !first )
			{
				buf.append( "*" );
			}
			else
				first = false;
			int rootIndex = entry.getKey();
			Expression value = entry.getValue();
			if ( rootIndex == 1 )
				buf.append( "(" );
			else if ( rootIndex == 2 )
				buf.append( "sqrt(" );
			else if ( rootIndex == 3 )
				buf.append( "cbrt(" );
			else
			{
				buf.append( "root[" );
				buf.append( rootIndex );
				buf.append( "](" );
			}
			// The radical's own brackets enclose the radicand, hence priority 0.
			value.appendTo( buf, 0 );
			buf.append( ")" );
		}
	}

	/**
	 * Multiply in a power of a term.<br/><br/> 
	 * 
	 * The power is added to the exponent the term already has
	 * in this polynomial.
	 * 
	 * @param base
	 *            the variable basis
	 * @param pwr
	 *            the additional power of the variable
	 */
	protected void multiplyTerm( AbstractExpression base, Expression pwr )
	{
		Expression oldTerm = terms.get( base );
		if ( oldTerm == null )
			terms.put( base, pwr );
		else
		{
			// x^2 times x^3 stores x^(2+3) via add; because keys compare by printed form, two
			// distinct bases that print alike share one exponent.
			Expression newPower = oldTerm.add( pwr );
			terms.put( base, newPower );
		}
	}

	protected void multiplyRoot( Expression x, int root )
	{
		// Radicands under the same index multiply, so sqrt(2) times sqrt(3) stores sqrt(2*3); a
		// radicand new to this index is stored after fix().
		Expression oldTerm = roots.get( root );
		if ( oldTerm == null )
			roots.put( root, x.fix() );
		else
		{
			Expression newPower = oldTerm.multiply( x );
			roots.put( root, newPower );
		}
	}

	/**
	 * Multiply this polynomial expression into the receiver.<br/><br/>
	 * 
	 * The target of this call is modified, it is not copied, 
	 * if you want a copied polynomial, take a copy() before
	 * applying.
	 *  
	 * @param p A polynomial expression.
	 */
	protected void multiplyPolynomial( Polynomial p )
	{
		// Only this receiver changes; p is read, and its keys and exponent values become shared
		// with this.
		multiplyCoefficient( p.coefficient );
		for ( Map.Entry<AbstractExpression,Expression> entry : p.terms.entrySet() )
		{
			AbstractExpression base = entry.getKey();
			Expression pwr = entry.getValue();
			multiplyTerm( base, pwr );
		}
		for ( Map.Entry<Integer,Expression> entry : p.roots.entrySet() )
		{
			// Radicals merge index by index; different indices stay separate here and are combined
			// only by asNode.
			multiplyRoot( entry.getValue(), entry.getKey() );
		}
	}

	@Override
    public int precedence()
	{
		// Any radical gives 130, and a bare constant takes its coefficient's precedence. A single
		// term with coefficient one takes its base's precedence, even when the exponent is not
		// one; every other product reports 140.
		return roots.size() == 0 ? ( terms.size() == 0 ? coefficient.precedence() : terms.size() == 1 && NumberUtil.isOne( coefficient ) ? terms.firstKey()
				.precedence() : 140 ) : 130;
	}

	@Override
	public Expression divide( AbstractNumber denom )
	{
		// Works on a copy like multiply(AbstractNumber), and the cast likewise needs asSimplified
		// to return a Polynomial.
		Polynomial self = (Polynomial)asSimplified();
		self.divideCoefficient( denom );
		return self.fix();
	}

	protected void divideTerm( AbstractExpression base, Expression pwr )
	{
		// Subtracts the exponent; a base absent here gets the negated power, so dividing one by
		// x^2 stores x^(-2).
		Expression oldTerm = terms.get( base );
		if ( oldTerm == null )
			terms.put( base, pwr.negated() );
		else
		{
			Expression newPower = oldTerm.subtract( pwr );
			terms.put( base, newPower );
		}
	}

	protected void divideRoot( Expression x, int root )
	{
		// Division by a radicand is multiplication by its reciprocal under the same index: sqrt(2)
		// divided by sqrt(3) stores sqrt(2 times 1/3).
		multiplyRoot( x.reciprocal(), root );
	}

	protected void dividePolynomial( Polynomial p )
	{
		// Mirror of multiplyPolynomial, mutating this receiver: the coefficient is divided,
		// exponents are subtracted and radicands are multiplied by reciprocals.
		divideCoefficient( p.coefficient );
		for ( Map.Entry<AbstractExpression,Expression> entry : p.terms.entrySet() )
		{
			divideTerm( entry.getKey(), entry.getValue() );
		}
		for ( Map.Entry<Integer,Expression> entry : p.roots.entrySet() )
		{
			divideRoot( entry.getValue(), entry.getKey() );
		}
	}

	@Override
    public Expression multiply( Expression fctr2 )
	{
		// combine performs the type dispatch, and fix() is applied to whatever it returns.
		return combine( fctr2 ).fix();
	}

	protected void multiplyCoefficient( AbstractNumber mulVal )
	{
		// The current coefficient is first passed through mulVal.convert, multiply2 is called on
		// that result, and the field is rebound to the new number.
		coefficient = mulVal.convert( coefficient ).multiply2( mulVal );
	}

	@Override
    public Node simplify()
	{
		// Simplification here is the reduction that asNode performs.
		return asNode();
	}

	protected void divideCoefficient( AbstractNumber mulVal )
	{
		coefficient = mulVal.convert( coefficient ).divide2( mulVal );
	}

	@Override
    public boolean isSameAs( Expression other )
	{
		// Stricter than isEquivalentTo: coefficients compare with sameValue and both maps with
		// Map.equals, which looks up terms keys through termOrder, that is, by printed form.
		boolean ret = false;
		if ( other instanceof Polynomial )
		{
			Polynomial p1 = (Polynomial)other;
			if ( coefficient.sameValue( p1.coefficient ) )
			{
				if ( terms.equals( p1.terms ) && roots.equals( p1.roots ) )
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
    public Expression normalize()
	{
		// A shallow copy is enough, because both maps keep themselves sorted.
		return copy();
	}

	@Override
    public boolean isEquivalentTo( Expression other )
	{
		// Coefficients compare with isEqualTo, and the maps compare through ExprLists.sameEntries
		// rather than equals.
		boolean ret = false;
		if ( other instanceof Polynomial )
		{
			Polynomial p1 = (Polynomial)other;
			if ( coefficient.isEqualTo( p1.coefficient ) )
			{
				if ( ExprLists.sameEntries( terms, p1.terms ) && ExprLists.sameEntries( roots, p1.roots ) )
				{
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
    public int sign()
	{
		return coefficient.sign();
	}

	protected Expression combine( Expression factor )
	{
		// The Polynomial, Product and fallback branches mutate a copy from asSimplified, not this
		// receiver.
		Expression result;
		if ( factor instanceof Polynomial )
		{
			result = asSimplified();
			((Polynomial)result).multiplyPolynomial( (Polynomial)factor );
		}
		else if ( factor instanceof Product )
		{
			result = ((Polynomial)asSimplified()).multiplyProduct( (Product)factor );
		}
		else if ( factor instanceof Sum )
		{
			// A sum is distributed: multiplyEach on the normalized sum multiplies each summand by
			// this polynomial, and the cast needs normalize to return a Sum.
			result = factor.normalize();
			((Sum)result).multiplyEach( fix() );
		}
		else if ( factor instanceof Quotient )
		{
			Quotient quot = (Quotient)factor;
			// Only the numerator takes the factor: p*(a/b) becomes (p*a)/b.
			Expression numer = multiply( quot.getNumerator() );
			result = new Quotient( numer, quot.getDenominator() );
		}
		else
		{
			// Any other expression becomes a plain factor under radical index 1 and multiplies
			// into one already stored there.
			result = asSimplified();
			((Polynomial)result).multiplyRoot( factor, 1 );
		}
		return result;
	}

	@Override
    public int hashCode()
	{
		return coefficient.hashCode() ^ terms.hashCode() ^ roots.hashCode();
	}

	@Override
    public Expression negated()
	{
		// Copy with the coefficient negated; terms and roots keep the same value objects as this.
		Polynomial self = (Polynomial)asSimplified();
		self.coefficient = self.coefficient.negate();
		return self.fix();
	}

	@Override
    public Expression reciprocal()
	{
		// A new Polynomial equals one, so dividing it by this inverts each part: 2*x^3*sqrt(5)
		// becomes (1/2)*x^(-3)*sqrt(1/5).
		Polynomial self = new Polynomial();
		self.dividePolynomial( this );
		return self.fix();
	}

	@Override
    public Expression asTerm()
	{
		return this;
	}

	@Override
    public AbstractNumber toNumber()
	{
		// Evaluates the product: the coefficient times base^power for each term (base via toValue,
		// power via toNumber) times radicand^(1/index) for each radical, so 3*sqrt(2) yields 3 *
		// 2^(1/2).
		AbstractNumber ret = coefficient;
		if ( terms.size() > 0 )
		{
			for ( Map.Entry<AbstractExpression,Expression> entry : terms.entrySet() )
			{
				AbstractNumber pwr = entry.getValue().toNumber();
				AbstractNumber base = entry.getKey().toValue();
				ret = ret.multiply2( base.pow( pwr ) );
			}
		}
		if ( roots.size() > 0 )
		{
			for ( Map.Entry<Integer,Expression> entry : roots.entrySet() )
			{
				Fraction pwr = new Fraction( 1, entry.getKey() );
				// The radicand goes through the exponent fraction's convert before pow is applied.
				AbstractNumber base = pwr.convert( entry.getValue().toNumber() );
				ret = ret.multiply2( base.pow( pwr ) );
			}
		}
		return ret;
	}

	@Override
    public Expression asSimplified()
	{
		return copy();
	}

	public Polynomial copy()
	{
		// The default constructor builds fresh maps ordered by termOrder. The copy's maps can
		// change without touching this, but the coefficient, keys and values are the same objects.
		Polynomial ret = new Polynomial();
		ret.coefficient = coefficient;
		ret.roots.putAll( roots );
		ret.terms.putAll( terms );
		return ret;
	}

	public String toCanonicalString()
	{
		// The coefficient is left out and every exponent is written: x^2 with sqrt(3) gives
		// "x^2*3_2*" whatever the coefficient.
		StringBuilder sb = new StringBuilder();
		for ( Map.Entry<AbstractExpression,Expression> entry : terms.entrySet() )
		{
			AbstractExpression base = entry.getKey();
			Expression pwr = entry.getValue();
			sb.append( base.toString() );
			sb.append( "^" );
			sb.append( pwr.toString() );
			sb.append( "*" );
		}
		for ( Map.Entry<Integer,Expression> entry : roots.entrySet() )
		{
			int rootIndex = entry.getKey() ;
			sb.append( entry.getValue().toString() );
			sb.append( "_" );
			sb.append( rootIndex );
			sb.append( "*" );
		}
		return sb.toString();
	}

    public AbstractNumber getCoefficient()
    {
        return coefficient;
    }

    public SortedMap<AbstractExpression,Expression> getTerms()
    {
        return terms;
    }

    public SortedMap<Integer, Expression> getRoots()
    {
        return roots;
    }

    /**
     * The index of the first radical, 1 when there is none.
     */
    public int getIndex()
    {
        // firstKey is the smallest index, because the map is sorted.
        return roots.size() > 0 ? roots.firstKey() : 1;
    }

    /**
     * The value under the first radical, 1 when there is none.
     */
    public AbstractNumber getRadicand()
    {
        return roots.size() > 0 ? roots.get( roots.firstKey() ).toNumber() : IntegerNumber.ONE;
    }

    @Override
    @SneakyThrows
    public us.evveno.expr.function.Expression asNode()
    {
        us.evveno.expr.function.Expression ret;
        boolean changed = false;
        // A zero coefficient collapses the whole product to zero before the other parts are read.
        if ( NumberUtil.isZero( (us.evveno.expr.function.Expression)coefficient ) )
        {
            ret = IntegerNumber.ZERO;
        }
        else if ( terms.size() == 0 && roots.size() == 0 )
        {
            ret = coefficient.simplified();
        }
        else
        {
            // newExpr accumulates the reduced form; the receiver is only read.
            Polynomial newExpr = new Polynomial();
            newExpr.coefficient = coefficient.simplified();
            // common and prevIndex hold one running radical, root[prevIndex](common), into which
            // every integer or fraction radicand is merged; common stays null until the first one
            // arrives.
            AbstractNumber common = null;
            int prevIndex = 0;
            for ( Map.Entry<Integer,Expression> entry : roots.entrySet() )
            {
                int index = entry.getKey();
                us.evveno.expr.function.Expression value = entry.getValue().asNode();
                // A numeric value under index 1 is a plain factor and goes straight into the
                // coefficient.
                if ( value instanceof AbstractNumber && index == 1 )
                {
                    newExpr.coefficient = newExpr.coefficient.multiply2( (AbstractNumber)value );
                }
                else if ( value instanceof IntegerNumber || value instanceof Fraction )
                {
                    AbstractNumber number = (AbstractNumber)value;
                    if ( common == null )
                    {
                        common = number;
                        prevIndex = index;
                    }
                    else
                    {
                        // Merging raises both radicands to the lcm of the indices. For
                        // sqrt(2)*cbrt(3) the gcd is 1, so common becomes 2^3 = 8, number becomes
                        // 8*3^2 = 72, and the result is root[6](72).
                        int indexGcd = Factors.gcd( prevIndex, index );
                        if ( index / indexGcd > 1 )
                        {
                            common = common.pow( new IntegerNumber( index / indexGcd ) );
                        }
                        if ( prevIndex / indexGcd > 1 )
                        {
                            number = common.multiply2( number.pow( new IntegerNumber( prevIndex / indexGcd ) ) );
                        }
                        else
                            number = common.multiply2( number );
                        common = number;
                        // prevIndex*index/gcd is the lcm: 2*3/1 = 6 in that example.
                        prevIndex = prevIndex * index / indexGcd;
                    }
                }
                else
                {
                    // Non-numeric radicands stay separate, each under its own index, in canonical
                    // form.
                    Expression valExpr = Expressions.toCanonical(value);
                    newExpr.roots.put(index, valExpr.fix());
                }
            }
            if ( common != null )
            {
                if ( common instanceof Fraction )
                {
                    // (a/b)^(1/n) equals root[n](a*b^(n-1))/b, so sqrt(2/3) becomes sqrt(6) with
                    // the coefficient divided by 3.
                    Fraction fract = (Fraction)common;
                    IntegerNumber numer = new IntegerNumber( fract.getNumerator() );
                    IntegerNumber denom = new IntegerNumber( fract.getDenominator() );
                    // Clear the denominator of a fractional radicand into the coefficient
                    if ( prevIndex == 2 )
                        common = numer.multiply3( denom );
                    else
                        common = numer.multiply2( denom.pow( (AbstractNumber)new IntegerNumber( prevIndex - 1 ) ) );
                    newExpr.coefficient = newExpr.coefficient.divide2( denom );
                }
                // factorize may return null. In that case common is kept as is, with no
                // extraction and no index reduction.
                int[] factors = Factors.factorize( common );
                if ( factors != null )
                {
                    // Dividing prevIndex times by coef takes coef^prevIndex out of the radicand.
                    // With index 2 and a root of 3, the coefficient gains a factor 3 and common is
                    // divided by 9.
                    int root = Factors.extractableRoot( factors, prevIndex );
                    if ( root > 1 )
                    {
                        IntegerNumber coef = new IntegerNumber( root );
                        newExpr.coefficient = newExpr.coefficient.multiply2( coef );
                        for ( int i = 0; i < prevIndex; i++ )
                        {
                            common = common.divide2( coef );
                        }
                    }
                    // Check for roots removable from the root index
                    if ( !NumberUtil.isOne( common ) )
                    {
                        // Each divisor listed for prevIndex is tested against the radicand's
                        // exponents. When every exponent divides by it, both the exponents and the
                        // index shrink, so root[4](9), with 9 as 3^2, becomes sqrt(3).
                        common = common.simplified();
                        int k = 0;
                        int[] expns = Factors.factorize( common );
                        int[] powers = Factors.indexFactors( prevIndex );
                        // powers is read in pairs from position k: a divisor p followed by a
                        // remaining count. The loop stops at the first nonpositive divisor entry.
                        while ( powers[k] > 0 )
                        {
                            int p = powers[k];
                            if ( Factors.divides( expns, p ) )
                            {
                                // Only entries at odd positions of expns are divided, so those
                                // positions act as exponents.
                                for ( int i = 1; i < expns.length; i += 2 )
                                    expns[i] = expns[i] / p;
                                powers[k + 1] = powers[k + 1] - 1;
                                prevIndex = prevIndex / p;
                                changed = true;
                                // Retry the same prime while it still divides the index
                                if ( powers[k + 1] > 0 )
                                    continue;
                            }
                            k += 2;
                        }
                        if ( changed )
                        {
                            // Rebuilt from the reduced exponents, keeping the radicand's sign;
                            // without a change, common stays as simplified.
                            common = Factors.fromFactors( expns, common.sign() );
                        }
                    }
                }
                // A radicand reduced to one vanishes. At index 1 the remainder is an ordinary
                // factor; otherwise multiplyRoot multiplies it into any symbolic radicand already
                // kept at that index.
                if ( !NumberUtil.isOne( common ) )
                {
                    common = common.simplified();
                    if ( prevIndex == 1 )
                        newExpr.coefficient = newExpr.coefficient.multiply2( common );
                    else
                        newExpr.multiplyRoot( Expressions.toCanonical( common ), prevIndex );
                }
            }
            newExpr.coefficient = newExpr.coefficient.simplified();
            // Terms are copied with zero exponents dropped, since x^0 contributes one.
            for ( Map.Entry<AbstractExpression,Expression> entry : terms.entrySet() )
            {
                Expression oldVal = entry.getValue();
                if ( !NumberUtil.isZero( oldVal ) )
                {
                    AbstractExpression tempVar = entry.getKey();
                    newExpr.terms.put( tempVar, oldVal );
                }
            }
            // A lone base with coefficient one, no radical and exponent one is returned bare,
            // skipping fix().
            if ( NumberUtil.isOne( newExpr.coefficient ) && newExpr.terms.size() == 1 && newExpr.roots.size() == 0 )
            {
                AbstractExpression base = newExpr.terms.firstKey();
                Expression tempPwr = newExpr.terms.get( base );
                if ( NumberUtil.isOne( tempPwr ) )
                {
                    return base;
                }
                else
                    ret = newExpr.fix();
            }
            else
                ret = newExpr.fix();
        }
        return ret;
    }
}
