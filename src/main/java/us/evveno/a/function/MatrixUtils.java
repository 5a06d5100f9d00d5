package us.evveno.a.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Difference;
import us.evveno.expr.function.Expression;
import us.evveno.function.PowerOpNode;
import us.evveno.function.Product;
import us.evveno.function.Quotient;
import us.evveno.function.RangeExpression;
import us.evveno.function.Reciprocal;
import us.evveno.core.number.AbstractNumber;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.node.Wrapped;

/**
 * Static helpers over MatrixExpression rows and cells. Most of them read a null or EmptyExpression
 * cell as zero. A null CalcContext keeps results symbolic instead of evaluating them.
 */
public class MatrixUtils {

    /**
     * Return the pivot rank of a matrix.
     *
     * @param rows a vector of rows
     * @param cols the number of columns of the matrix
     * @param ctx the calculation context
     *
     * @return the rank of the matrix
     *
     * @throws CalcException if an element is not a number
     */
    public static int pivotRank(List<VectorExpression> rows, int cols, CalcContext ctx) throws CalcException {
        // The list is changed in place: rows are swapped and replaced by their reduced forms, so
        // callers pass a copy.
        int rowCount = rows.size();
        int rank = 0;
        int col = 0; // col == rank when no row reduction needed for this column

        // Each pass either finds a pivot, and rank and col both advance, or finds an all-zero
        // column below rank, and only col advances. The loop ends once every row has a pivot or
        // the columns run out.
        while (rank < rowCount) {
            AbstractNumber pivot = null;
            VectorExpression pivotRow = null;

            for (int row = rank; row < rowCount; row++) {
                VectorExpression vecRow = rows.get(row);

                Expression p = vecRow.get(col);
                if (p == null || (p instanceof EmptyExpression)) {
                    p = IntegerNumber.ZERO;
                } else if (ctx != null) {
                    p = p.evaluateNumeric(ctx);
                }
                // Rank needs numeric zero tests, so any cell still symbolic after evaluation
                // aborts the computation.
                if (!(p instanceof AbstractNumber)) {
                    throw new CalcException("Can't compute rank");
                }

                if (!NumberUtil.isZero(p)) {
                    // The pivot row moves up to position rank, so each row above rank holds
                    // exactly one pivot.
                    if (row != rank) {
                        // Swap the rows
                        rows.set(row, rows.get(rank));
                        rows.set(rank, vecRow);
                    }
                    pivot = (AbstractNumber) p;
                    pivotRow = vecRow;
                    break;
                }
            }
            if (pivotRow == null) {
                // This column is zero, go to next column, but don't increment rank
                col++;
                if (col >= cols) {
                    return rank;
                }
            } else {
                // Eliminate the pivot column from the rows below the current row
                for (int r = rank + 1; r < rowCount; r++) {
                    VectorExpression row = rows.get(r);

                    Expression p = row.get(col);
                    if (p == null || (p instanceof EmptyExpression)) {
                        p = IntegerNumber.ZERO;
                    } else {
                        p = p.evaluateNumeric(ctx);
                    }
                    // Cross-multiplying, row*pivot - pivotRow*p, clears column col without
                    // division. With pivot 2 and p 3, that cell becomes 3*2 - 2*3 = 0.
                    VectorExpression p1 = scaleRow(pivotRow, (AbstractNumber) p, ctx);
                    row = subtractRows(scaleRow(row, pivot, ctx), p1, ctx);

                    rows.set(r, row);
                }
                rank++;
                col++;
            }
        }
        return rank;
    }

    /**
     * Return the transpose of a matrix.
     *
     * @param m the matrix
     * @return the transposed matrix
     */
    public static MatrixExpression transpose(MatrixExpression m) {
        // This builds the transpose: output row i holds column i of m, so the result is count x
        // rowCount. Null or empty cells become zero.
        List<VectorExpression> rows = new ArrayList<VectorExpression>();

        int rowCount = m.rows();
        int count = m.count();

        for (int col = 0; col < count; col++) {
            List<Expression> vals = new ArrayList<Expression>();
            for (int row = 0; row < rowCount; row++) {
                Expression val = m.elementAt(row, col);

                if (val == null || val instanceof EmptyExpression) {
                    val = IntegerNumber.ZERO;
                }
                vals.add(val);
            }
            rows.add(new VectorExpression(vals));
        }

        return new Matrix2(rows);
    }

    /**
     * Returns a new matrix with the specified row and column removed.
     * Note that an empty matrix is a legitimate result.
     *
     * @param m the matrix
     * @param row the row to remove / ignore
     * @param col the column to remove / ignore
     * @return the minor
     */
    public static MatrixExpression minor(MatrixExpression m, int row, int col) {
        Matrix2 expr;

        // If either dimension is zero, the result is an empty matrix. An index outside the range
        // drops nothing on that axis. A 1 x 1 input yields an empty matrix. Cells are copied as
        // they are, without zero-filling or evaluation.
        int rows = m.rows();
        int count = m.count();
        if (rows <= 0 || count <= 0) {
            expr = new Matrix2(Collections.<VectorExpression>emptyList());
        } else {
            List<VectorExpression> vectors = new ArrayList<VectorExpression>(rows - 1);
            for (int r = 0; r < rows; r++) {
                if (r == row) {
                    continue;
                }
                List<Expression> vals = new ArrayList<Expression>(count - 1);
                for (int c = 0; c < count; c++) {
                    if (c == col) {
                        continue;
                    }
                    vals.add(m.elementAt(r, c));
                }
                vectors.add(new VectorExpression(vals));
            }
            expr = new Matrix2(vectors);
        }

        return expr;
    }

    /**
     * Raise a matrix to a positive integer power by repeated squaring.
     *
     * @param m the matrix
     * @param p the power
     * @param ctx the evaluation context
     * @return the matrix power, or null if the power is not positive
     */
    public static MatrixExpression power(MatrixExpression m, int p, CalcContext ctx) {
        // even collects the product of the squares picked by the set bits of p. It stays null when
        // p <= 0. For p = 5: even = m, m becomes m^2 then m^4, then even = m * m^4 = m^5.
        MatrixExpression even = null;

        while (p > 0) {
            if ((p & 1) != 0) {
                // odd
                if (even == null) {
                    even = m;
                } else {
                    even = multiply(even, m, ctx);
                }
                // Clearing the low bit before halving keeps p exact. The break skips a last
                // squaring whose result would be unused.
                p--;
                if (p == 0) {
                    break;
                }
            }
            m = multiply(m, m, ctx);
            p /= 2;
        }
        return even;

    }

    /**
     * Evaluate all of the elements of the matrix.
     *
     * @param m the Matrix
     * @param ctx the evaluation context
     * @return the evaluated matrix
     */
    public static MatrixExpression evaluate(MatrixExpression m, CalcContext ctx) {
        // A scalar evaluates itself; everything else is rebuilt cell by cell.
        if (m instanceof ScalarExpression) {
            return m.evaluate2(ctx);
        }

        List<VectorExpression> vectors = new ArrayList<VectorExpression>();

        int rows = m.rows();
        int count = m.count();

        for (int row = 0; row < rows; row++) {
            List<Expression> row2 = new ArrayList<Expression>();
            for (int col = 0; col < count; col++) {
                Expression val = m.elementAt(row, col);
                if (val == null || val instanceof EmptyExpression) {
                    val = IntegerNumber.ZERO;
                } else {
                    val = val.evaluateNumeric(ctx);
                }
                row2.add(val);
            }
            vectors.add(new VectorExpression(row2));
        }
        // A vector result is its single row. This needs at least one row, since get(0) fails on an
        // empty list.
        if (m instanceof VectorExpression) {
            // Return the first row;
            return vectors.get(0);
        }
        return new Matrix2(vectors);
    }

    /**
     * Multiply two matrices.
     *
     * @param lhs the first matrix
     * @param rhs the second matrix
     * @param ctx the evaluation context, or null
     *
     * @return the product matrix
     */
    @SneakyThrows
    public static MatrixExpression multiply(MatrixExpression lhs, MatrixExpression rhs,
            CalcContext ctx) {
        // Each cell sums lhs row r times rhs column c over the shorter of that row's length and
        // rhs's row count. Mismatched sizes are therefore truncated rather than rejected, and
        // missing cells count as zero.
        int lrows = lhs.rows();

        int rcols = rhs.count();

        List<VectorExpression> rows = new ArrayList<VectorExpression>(lrows);

        // Compute each value of the matrix
        for (int r = 0; r < lrows; r++) {
            int match = Math.min(lhs.countAt(r), rhs.rows());
            List<Expression> row = new ArrayList<Expression>(match);
            for (int c = 0; c < rcols; c++) {
                Expression elem = IntegerNumber.ZERO;

                for (int col = 0; col < match; col++) {
                    Expression v1 = lhs.elementAt(r, col);
                    Expression v2 = rhs.elementAt(col, c);
                    if (v1 == null || v1 instanceof EmptyExpression) {
                        v1 = IntegerNumber.ZERO;
                    } else if (ctx != null) {
                        v1 = v1.evaluateNumeric(ctx);
                    }
                    if (v2 == null || v2 instanceof EmptyExpression) {
                        v2 = IntegerNumber.ZERO;
                    } else if (ctx != null) {
                        v2 = v2.evaluateNumeric(ctx);
                    }

                    Expression prod;

                    // Numeric pairs are combined at once, so a fully numeric product stays a plain
                    // number. Only symbolic terms build expression nodes.
                    if (v1 instanceof AbstractNumber && v2 instanceof AbstractNumber) {
                        // Evaluate now, don't accumulate
                        AbstractNumber n1 = (AbstractNumber) v1;
                        AbstractNumber n2 = (AbstractNumber) v2;

                        prod = n2.convert(n1).multiply2(n2);
                    } else {
                        prod = new ComposedFunction(v1, v2);
                    }
                    if (elem instanceof AbstractNumber && prod instanceof AbstractNumber) {
                        // Evaluate now, don't accumulate
                        AbstractNumber n1 = (AbstractNumber) elem;
                        AbstractNumber n2 = (AbstractNumber) prod;

                        elem = n1.add2(n2);
                    } else {
                        elem = new Product(elem, prod).asNode();
                    }
                }
                row.add(elem);
            }
            rows.add(new VectorExpression(row));
        }

        return new Matrix2(rows);
    }

    /**
     * Subtract two rows with equal number of columns.
     *
     * @param lhs the first row
     * @param rhs the second row
     * @param ctx the evaluation context, or null
     * @return the resulting row
     */
    @SneakyThrows
    public static VectorExpression subtractRows(VectorExpression lhs, VectorExpression rhs, CalcContext ctx) {
        // Returns lhs minus rhs cell by cell, with the length of the longer row. Missing, null or
        // empty cells count as zero. Without ctx the difference stays symbolic.
        int cols = Math.max(lhs.count(), rhs.count());

        List<Expression> elems = new ArrayList<Expression>(cols);
        for (int i = 0; i < cols; i++) {
            Expression v1 = lhs.get(i);
            if (v1 == null || v1 instanceof EmptyExpression) {
                v1 = IntegerNumber.ZERO;
            }
            Expression v2 = rhs.get(i);
            if (v2 == null || v2 instanceof EmptyExpression) {
                v2 = IntegerNumber.ZERO;
            }

            Expression n3;

            if (ctx == null) {
                n3 = new Difference(v1, v2).asNode();
            } else {
                v1 = v1.evaluateNumeric(ctx);
                v2 = v2.evaluateNumeric(ctx);

                n3 = ((AbstractNumber) v1).subtract2((AbstractNumber) v2);
            }
            elems.add(n3);
        }
        return new VectorExpression(elems);
    }

    /**
     * Multiply every value by a given value.
     *
     * @param row the row to multiply
     * @param n the multiply constant
     * @param ctx the evaluation context, or null
     * @return the scaled row
     */
    @SneakyThrows
    public static VectorExpression scaleRow(VectorExpression row, AbstractNumber n, CalcContext ctx) {
        // Null or empty cells stay zero without multiplying. With ctx, each cell is evaluated
        // before scaling by n.
        int cols = row.count();

        List<Expression> elems = new ArrayList<Expression>(cols);
        for (int i = 0; i < cols; i++) {
            Expression v1 = row.get(i);
            if (v1 == null || v1 instanceof EmptyExpression) {
                // Ignore multiply by zero
                elems.add(IntegerNumber.ZERO);
                continue;
            }

            Expression n3;

            if (ctx == null) {
                n3 = new ComposedFunction(v1, n).asNode();
            } else {
                v1 = v1.evaluateNumeric(ctx);

                n3 = ((AbstractNumber) v1).multiply2(n);
            }
            elems.add(n3);
        }
        return new VectorExpression(elems);
    }

    /**
     * Return an identity matrix.
     *
     * @param n the size of the matrix.
     * @return the Identity matrix
     */
    public static Matrix2 identity(int n) {
        return diagonal(n, IntegerNumber.ONE);
    }

    /**
     * Return a diagonal matrix of dimension n * n.
     * @param n the size of the matrix.
     * @param val the value to place on the diagonal
     * @return the diagonal matrix
     */
    public static Matrix2 diagonal(int n, Expression val) {
        // n <= 0 gives an empty matrix. The same val instance is placed on every diagonal cell.
        List<VectorExpression> rows = new ArrayList<VectorExpression>();

        for (int r = 0; r < n; r++) {
            List<Expression> elems = new ArrayList<Expression>();
            for (int c = 0; c < n; c++) {
                if (r == c) {
                    elems.add(val);
                } else {
                    elems.add(IntegerNumber.ZERO);
                }
            }
            rows.add(new VectorExpression(elems));
        }
        return new Matrix2(rows);
    }

    /**
     * Convert a node to a Matrix
     *
     * @param node the Node
     * @return the matrix node
     */
    public static us.evveno.a.function.Expression asMatrix(Node node) {
        // A matrix node is tested first, so matrix nodes, MatrixVariable included, come back
        // unchanged. Wrapped nodes are unwrapped recursively, and anything unmatched is put in a
        // MatrixWrapper.
        if (node instanceof us.evveno.a.function.Expression) {
            return (us.evveno.a.function.Expression) node;
        }

        if (node instanceof Expression) {
            return new ScalarExpression((Expression) node);
        }

        if (node instanceof Variable) {
            return ((Variable) node).asMatrixVariable();
        }

        if (node instanceof Wrapped) {
            Node n2 = ((Wrapped) node).getWrapped();
            return asMatrix(n2);
        }

        return new MatrixWrapper(node);
    }

    /**
     * Compute the determinate of a partial matrix represented by a starting row
     *
     * @param m the matrix
     * @param n the size of the matrix
     * @return the determinate
     */
    @SneakyThrows
    protected static Expression determinantExpr(MatrixExpression m, int n) {
        // This is the recursion base. Each level removes one row and one column, so callers must
        // pass n >= 2.
        if (n == 2) {
            return determinant2x2(m.elementAt(0, 0), m.elementAt(0, 1), m.elementAt(1, 0),
                    m.elementAt(1, 1));
        }

        // Condensation about the first row: for r >= 1 and c != col, the new cell is m[r][c]*first
        // - m[r][col]*m[0][c]. The determinant of these (n-1) x (n-1) cells equals det(m) times
        // first^(n-2), which is divided out below.
        int col = 0;

        /*
         * Subtract the first cell of each row from every cell to reduce the determinate
         * the first row + 1 column set at zero. Then compute the determinate of this matrix
         * and divide by that first cell raised to the n - 2'nd power.
         */
        Expression first = null;

        // Find first non-zero column of the first row to perform calculation
        for (col = 0; col < n; col++) {
            // The pivot is the first non-zero cell of row 0; null and empty cells count as zero.
            first = m.elementAt(0, col);
            if (first == null || first instanceof EmptyExpression) {
                first = null;
            } else if (NumberUtil.isZero(first)) {
                first = null;
            } else {
                break;
            }
        }
        // First row is zero? If so, return zero
        if (first == null) {
            return IntegerNumber.ZERO;
        }
        final int m2 = n - 1;

        final boolean even = (col & 1) == 0;

        List<VectorExpression> rows = new ArrayList<VectorExpression>(m2);

        // Skip the first row and the pivot column
        for (int r = 1; r < n; r++) {
            Expression shift = m.elementAt(r, col);

            List<Expression> row2 = new ArrayList<Expression>(m2);
            for (int c = 0; c < n; c++) {
                if (c == col) {
                    continue;
                }
                // Eliminate the pivot column from this row
                Expression first2 = m.elementAt(0, c);
                Expression n3 = new Difference(
                        new ComposedFunction(m.elementAt(r, c), first),
                        new ComposedFunction(shift, first2)).asNode();
                row2.add(n3);
            }
            rows.add(new VectorExpression(row2));
        }

        Expression result = determinantExpr(new Matrix2(rows), m2);

        // This divides by first^(m2-1), which is first^(n-2). When m2 is 2 the exponent is 1, so a
        // plain quotient is used. For example, n = 4 divides by first^2 and n = 3 by first.
        if (m2 > 2) {
            result = new Quotient(result, new PowerOpNode(first, new IntegerNumber(m2 - 1)));
        } else {
            result = new Quotient(result, first);
        }
        // if column is odd, negate
        if (!even) {
            result = new Reciprocal(result);
        }
        // Evaluate if possible
        return result.asNode();
    }

    /**
     * Return the negation of an expression
     * @param expr the expression
     * @param ctx the evaluation context, or null
     * @return the negated expression
     */
    @SneakyThrows
    public static Expression negateExpr(Expression expr, CalcContext ctx) {
        // Null or empty input becomes zero first. Numbers are inverted directly; anything else
        // builds a simplified Reciprocal node.
        if (expr == null || expr instanceof EmptyExpression) {
            expr = IntegerNumber.ZERO;
        } else if (ctx != null) {
            expr = expr.evaluateNumeric(ctx);
        }
        if (expr instanceof AbstractNumber) {
            return ((AbstractNumber) expr).negate();
        }

        return new Reciprocal(expr).asNode();
    }

    /**
     * Raise a value to the power of another.
     * @param base the base
     * @param exponent the exponent
     * @param ctx the evaluation context, or null
     * @return the power
     */
    @SneakyThrows
    public static Expression powerElement(Expression base, Expression exponent, CalcContext ctx) {
        // Returns base raised to the power exponent. Null or empty operands count as zero.
        if (base == null || base instanceof EmptyExpression) {
            base = IntegerNumber.ZERO;
        } else if (ctx != null) {
            base = base.evaluateNumeric(ctx);
        }
        if (exponent == null || exponent instanceof EmptyExpression) {
            exponent = IntegerNumber.ZERO;
        } else if (ctx != null) {
            exponent = exponent.evaluateNumeric(ctx);
        }

        if (base instanceof AbstractNumber && exponent instanceof AbstractNumber) {
            // Compute now
            return ((AbstractNumber) exponent).convert((AbstractNumber) base).pow((AbstractNumber) exponent);
        }
        // These shortcuts apply only when an operand is still symbolic. A zero exponent gives one
        // whatever the base, and an exponent of one gives the simplified base.
        if (NumberUtil.isZero(exponent)) {
            return IntegerNumber.ONE;
        }
        if (NumberUtil.isOne(exponent)) {
            return base.asNode();
        }
        return new PowerOpNode(base, exponent).asNode();
    }

    /**
     * Compute the determinate of a 2 x 2 matrix.
     *
     * @param a the top-left element
     * @param b the top-right element
     * @param c the bottom-left element
     * @param d the bottom-right element
     * @return the determinate
     */
    @SneakyThrows
    protected static Expression determinant2x2(Expression a, Expression b, Expression c, Expression d) {
        return new Difference(new ComposedFunction(a, d), new ComposedFunction(b, c)).asNode();
    }

    /**
     * Return a new matrix with the negation of each value
     * @param m the matrix
     * @param ctx the evaluation context, or null
     * @return the result matrix
     */
    @SneakyThrows
    public static MatrixExpression negateEntries(MatrixExpression m, CalcContext ctx) {
        // Numbers are negated and symbolic cells are wrapped in Reciprocal, the negation node. A vector input
        // returns its single row, so it needs at least one row.
        List<VectorExpression> rows = new ArrayList<VectorExpression>();

        int rowCount = m.rows();
        int count = m.count();

        for (int row = 0; row < rowCount; row++) {
            List<Expression> row2 = new ArrayList<Expression>();
            for (int col = 0; col < count; col++) {
                Expression val = m.elementAt(row, col);

                if (val == null || val instanceof EmptyExpression) {
                    val = IntegerNumber.ZERO;
                } else if (ctx != null) {
                    val = val.evaluateNumeric(ctx);
                }
                if (val instanceof AbstractNumber) {
                    val = ((AbstractNumber) val).negate();
                } else {
                    val = new Reciprocal(val).asNode();
                }
                row2.add(val);
            }
            rows.add(new VectorExpression(row2));
        }

        if (m instanceof VectorExpression) {
            // Return the first row
            return rows.get(0);
        }

        return new Matrix2(rows);
    }

    public static Expression determinant(MatrixExpression m) {
        // A non-square matrix yields zero rather than an error. A 0 x 0 determinant is one, the
        // empty product, and a 1 x 1 returns its cell unevaluated.
        int rows = m.rows();
        if (m.count() != rows) {
            return IntegerNumber.ZERO;
        }
        if (rows == 0) {
            return IntegerNumber.ONE;
        }
        if (rows == 1) {
            // 1 x 1
            return m.elementAt(0, 0);
        }

        return determinantExpr(m, rows);
    }

    /**
     * Add two expressions.
     *
     * @param lhs the first value
     * @param rhs the second value
     * @param ctx the evaluation context, or null
     * @return the sum expression
     */
    public static Expression addExpr(Expression lhs, Expression rhs, CalcContext ctx) {
        // Two numbers are added now. Otherwise a Product node is returned, and unlike most helpers
        // here it is not simplified.
        if (lhs == null || lhs instanceof EmptyExpression) {
            lhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            lhs = lhs.evaluateNumeric(ctx);
        }
        if (rhs == null || rhs instanceof EmptyExpression) {
            rhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            rhs = rhs.evaluateNumeric(ctx);
        }

        if (lhs instanceof AbstractNumber && rhs instanceof AbstractNumber) {
            return ((AbstractNumber) lhs).add2((AbstractNumber) rhs);
        } else {
            return new Product(lhs, rhs);
        }
    }

    /**
     * Convert a node to scalar.
     *
     * @param n the Node to convert
     * @return the scalar value
     */
    public static Expression toExpression(Node n) {
        // Nodes other than expressions, scalars and wrappers become a RangeExpression.
        if (n instanceof Expression) {
            return (Expression) n;
        }
        if (n instanceof ScalarExpression) {
            return ((ScalarExpression) n).getValue();
        }
        if (n instanceof Wrapped) {
            return toExpression(((Wrapped) n).getWrapped());
        }

        return new RangeExpression(n);
    }

    /**
     * Compute the cofactor matrix of a matrix.
     *
     * @param m the matrix
     * @return the cofactor matrix
     * @throws CalcException if the matrix is not square
     */
    public static MatrixExpression cofactorMatrix(MatrixExpression m) throws CalcException {
        MatrixExpression expr;
        // Each entry is the determinant of the minor at (r, c), adjusted when r + c is odd. The
        // result is not transposed; inverse does that. Unlike determinant, non-square input throws
        // here.
        int rows = m.rows();
        if (m.count() != rows) {
            throw new CalcException("Not square");
        }
        if (rows == 0) {
            expr = new Matrix2(Collections.<VectorExpression>emptyList());
        } else if (rows == 1) {
            // 1 x 1
            if (m.elementAt(0, 0) instanceof EmptyExpression) {
                // An empty cell leaves the matrix as it is. Otherwise the cofactor is one, the
                // determinant of the empty minor.
                expr = m;
            } else {
                expr = new Matrix2(
                        Collections.<VectorExpression>singletonList(new VectorExpression(IntegerNumber.ONE)));
            }
        } else {
            // Calculate the determinate of each minor
            List<VectorExpression> validRows = new ArrayList<VectorExpression>(rows - 1);
            for (int r = 0; r < rows; r++) {
                List<Expression> trows = new ArrayList<Expression>(rows - 1);

                for (int c = 0; c < rows; c++) {
                    // Apply minor
                    MatrixExpression minor = minor(m, r, c);
                    Expression det = determinant(minor);

                    Expression inner = ((r + c) & 1) != 0 ? new Reciprocal(det) : det;
                    trows.add(inner.asNode());
                }
                validRows.add(new VectorExpression(trows));
            }
            expr = new Matrix2(validRows);
        }
        return expr;
    }

    /**
     * Compute the inverse matrix of a matrix.
     *
     * @param m the matrix
     * @param ctx the calculation context
     * @return the inverse matrix
     */
    public static MatrixExpression inverse(MatrixExpression m, CalcContext ctx) {
        // The determinant is evaluated under ctx before the zero test, so without ctx a symbolic
        // determinant passes the test. Any throwable, including CalcException, is rethrown
        // unchanged but undeclared.
        try {
            Expression d = determinant(m);
            if (ctx != null) {
                d = d.evaluateNumeric(ctx);
            }
            if (NumberUtil.isZero(d)) {
                throw new CalcException("Determinant is zero");
            }
            // Transpose the cofactors and scale by the reciprocal of the determinant
            MatrixExpression adjoint = transpose(cofactorMatrix(m));
            Expression scale = new Quotient(IntegerNumber.ONE, d).asNode();

            // With ctx the scaled adjoint is evaluated; without it, it is only simplified, and the
            // cast requires simplify2 to return a MatrixExpression.
            return ctx != null ? new VectorProduct(adjoint, new ScalarExpression(scale)).evaluate2(ctx) : (MatrixExpression) new VectorProduct(adjoint, new ScalarExpression(scale)).simplify2();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Subtract two expressions.
     *
     * @param lhs the first expression
     * @param rhs the expression to subtract
     * @param ctx the evaluation context, or null
     * @return the difference expression
     */
    public static Expression subtractExpr(Expression lhs, Expression rhs, CalcContext ctx) {
        // Numbers are subtracted now; otherwise an unsimplified Difference node is returned.
        if (lhs == null || lhs instanceof EmptyExpression) {
            lhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            lhs = lhs.evaluateNumeric(ctx);
        }
        if (rhs == null || rhs instanceof EmptyExpression) {
            rhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            rhs = rhs.evaluateNumeric(ctx);
        }

        if (lhs instanceof AbstractNumber && rhs instanceof AbstractNumber) {
            return ((AbstractNumber) rhs).convert((AbstractNumber) lhs).subtract2((AbstractNumber) rhs);
        } else {
            return new Difference(lhs, rhs);
        }
    }

    /**
     * Compute the rank of a matrix.
     *
     * @param m the matrix
     * @param ctx the calculation context
     *
     * @return the rank
     *
     * @throws CalcException if an element is not a number
     */
    public static int rank(MatrixExpression m, CalcContext ctx) throws CalcException {
        // Empty matrices have rank 0. Single-row or single-column scalars and vectors are tested
        // directly, without evaluation.
        int rows = m.rows();
        int count = m.count();
        int min0 = Math.min(rows, count);
        if (min0 == 0) {
            return 0;
        }

        if (min0 == 1) {
            if (m instanceof ScalarExpression) {
                return NumberUtil.isZero(((ScalarExpression) m).getValue()) ? 0 : 1;
            }
            if (m instanceof VectorExpression) {
                for (int i = 0; i < count; i++) {
                    if (!NumberUtil.isZero(m.elementAt(0, i))) {
                        return 1;
                    }
                }
                return 0;
            }
        }

        // Built a pivot matrix

        List<VectorExpression> rows2 = new ArrayList<VectorExpression>(((Matrix2) m).getRows());

        // Any other matrix must be a Matrix2 for the cast above. Its rows are copied because
        // pivotRank reorders and overwrites the list it gets.
        return pivotRank(rows2, count, ctx);
    }

    /**
     * Combine the diagonal elements of a matrix.
     *
     * @param m the matrix
     * @return the combined diagonal expression
     */
    @SneakyThrows
    public static Expression trace(MatrixExpression m) {
        // Non-square input uses its square part. The diagonal is summed through Product,
        // skipping null or empty cells after the first. A 1 x 1 returns its cell unevaluated.
        int n = Math.min(m.rows(), m.count());

        if (n == 0) {
            return IntegerNumber.ZERO;
        }
        if (n == 1) {
            // 1 x 1
            return m.elementAt(0, 0);
        }

        Expression prod = m.elementAt(0, 0);

        for (int i = 1; i < n; i++) {
            Expression val = m.elementAt(i, i);

            if (val != null && !(val instanceof EmptyExpression)) {
                prod = new Product(prod, val);
            }
        }
        return prod.asNode();
    }

    /**
     * Divide two expressions.
     *
     * @param lhs the first value
     * @param rhs the second value
     * @param ctx the evaluation context, or null
     * @return the quotient expression
     */
    public static Expression divideExpr(Expression lhs, Expression rhs, CalcContext ctx) {
        // Returns lhs divided by rhs. Null or empty operands count as zero.
        if (lhs == null || lhs instanceof EmptyExpression) {
            lhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            lhs = lhs.evaluateNumeric(ctx);
        }
        if (rhs == null || rhs instanceof EmptyExpression) {
            rhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            rhs = rhs.evaluateNumeric(ctx);
        }

        Expression ret;

        if (lhs instanceof AbstractNumber && rhs instanceof AbstractNumber) {
            // Do the calculation now
            AbstractNumber n1 = (AbstractNumber) lhs;
            AbstractNumber n2 = (AbstractNumber) rhs;

            ret = n2.convert(n1).divide2(n2);
        } else {
            ret = new Quotient(lhs, rhs);
        }
        return ret;
    }

    /**
     * Multiply two expressions.
     *
     * @param lhs the first expression
     * @param rhs the second expression
     * @param ctx the evaluation context, or null
     * @return the product expression
     */
    public static Expression multiplyExpr(Expression lhs, Expression rhs, CalcContext ctx) {
        // Returns lhs times rhs. Numbers are multiplied now; anything else becomes an unsimplified
        // ComposedFunction.
        if (lhs == null || lhs instanceof EmptyExpression) {
            lhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            lhs = lhs.evaluateNumeric(ctx);
        }
        if (rhs == null || rhs instanceof EmptyExpression) {
            rhs = IntegerNumber.ZERO;
        } else if (ctx != null) {
            rhs = rhs.evaluateNumeric(ctx);
        }

        Expression expr;

        if (lhs instanceof AbstractNumber && rhs instanceof AbstractNumber) {
            // Do the multiplication now
            AbstractNumber n1 = (AbstractNumber) lhs;
            AbstractNumber n2 = (AbstractNumber) rhs;

            expr = n2.convert(n1).multiply2(n2);
        } else {
            expr = new ComposedFunction(lhs, rhs);
        }
        return expr;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast is erased, so a checked
        // exception passes through undeclared. The return type lets callers write throw
        // sneakyThrow(...), which ends the statement for the compiler.
        throw (T) thrown;
    }
}
