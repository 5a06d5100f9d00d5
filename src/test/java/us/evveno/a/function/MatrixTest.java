/*
 * Tests matrix and vector operations as typed text. Each string is parsed by Parser and evaluated,
 * and the result is checked as a number, as a matrix compared element by element within 1e-9, or
 * as the message of the exception it throws.
 */
package us.evveno.a.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import us.evveno.context.ExecutorContext;
import us.evveno.core.number.NumberUtil;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Evaluated;
import us.evveno.graph.DisplayOptions;
import us.evveno.parser.Parser;

/**
 * Matrices and vectors typed as the calculator reads them, through Parser and evaluate.
 */
public class MatrixTest {
    private CalcContext context = new ExecutorContext();

    private Evaluated evaluate(String text) throws CalcException {
        // Each evaluation swaps in a copy of the context. assertMatrix then evaluates the elements
        // in that same copy.
        context = context.copy();
        return new Parser(context, new DisplayOptions()).parse(text).evaluate(context);
    }

    private void assertNumber(double expected, String text) throws CalcException {
        assertEquals(text, expected, NumberUtil.toDouble(evaluate(text).getNumber()), 1e-9);
    }

    private void assertMatrix(String text, double[]... rows) throws CalcException {
        MatrixExpression m = evaluate(text).getMatrix();
        assertEquals(text, rows.length, m.rows());
        for (int i = 0; i < rows.length; i++) {
            // The length of each row is checked on its own through countAt, so a result with rows
            // of different lengths fails here.
            assertEquals(text, rows[i].length, m.countAt(i));
            for (int j = 0; j < rows[i].length; j++) {
                assertEquals(text, rows[i][j], NumberUtil.toDouble(m.elementAt(i, j).evaluateNumeric(context)), 1e-9);
            }
        }
    }

    private void assertError(String message, String text) {
        try {
            evaluate(text);
            // fail throws an AssertionError, which is not an Exception, so the catch below lets it
            // through and a text that evaluates without error fails the test.
            fail(text);
        } catch (Exception e) {
            assertEquals(text, message, e.getMessage());
        }
    }

    @Test
    public void matrixOperations() throws CalcException {
        String a = "[[1,2],[3,4]]";
        assertNumber(-2, "det(" + a + ")");
        assertMatrix(a + "^T", new double[] {1, 3}, new double[] {2, 4});
        // det is 1·4−2·3 = −2, and the adjugate [[4,−2],[−3,1]] divided by −2 gives
        // [[−2,1],[1.5,−0.5]].
        assertMatrix("inv(" + a + ")", new double[] {-2, 1}, new double[] {1.5, -0.5});
        assertNumber(5, "tr(" + a + ")");
        assertNumber(2, "rank(" + a + ")");
        assertMatrix("adj(" + a + ")", new double[] {4, -2}, new double[] {-3, 1});
        // Trace 5 and determinant −2 give λ²−5λ−2 = 0, with roots (5∓√33)/2, returned as a single
        // row.
        assertMatrix("eigenvalue(" + a + ")", new double[] {(5 - Math.sqrt(33)) / 2, (5 + Math.sqrt(33)) / 2});
        assertMatrix("identity(3)", new double[] {1, 0, 0}, new double[] {0, 1, 0}, new double[] {0, 0, 1});
        assertMatrix(a + "^2", new double[] {7, 10}, new double[] {15, 22});
        assertMatrix(a + "+[[5,6],[7,8]]", new double[] {6, 8}, new double[] {10, 12});
        assertMatrix(a + "-[[5,6],[7,8]]", new double[] {-4, -4}, new double[] {-4, -4});
        assertMatrix(a + "*[[5,6],[7,8]]", new double[] {19, 22}, new double[] {43, 50});
        // Dividing a matrix by itself is expected to give the identity.
        assertMatrix(a + "÷" + a, new double[] {1, 0}, new double[] {0, 1});
        assertMatrix("-" + a, new double[] {-1, -2}, new double[] {-3, -4});
    }

    @Test
    public void scalarsAndVectorsWorkElementWise() throws CalcException {
        String a = "[[1,2],[3,4]]";
        assertMatrix(a + "+1", new double[] {2, 3}, new double[] {4, 5});
        assertMatrix("2*" + a, new double[] {2, 4}, new double[] {6, 8});
        assertMatrix(a + "÷2", new double[] {0.5, 1}, new double[] {1.5, 2});
        assertMatrix("[1,2,3]^2", new double[] {1, 4, 9});
        // Cross product: (2·6−3·5, 3·4−1·6, 1·5−2·4) = (−3, 6, −3).
        assertMatrix("[1,2,3]×[4,5,6]", new double[] {-3, 6, -3});
        // Dot product: 1·4 + 2·5 + 3·6 = 32.
        assertNumber(32, "[1,2,3]·[4,5,6]");
        assertNumber(5, "norm([3,4])");
    }

    @Test
    public void sizesAndSingularMatrices() {
        assertError("Not square", "adj([[1,2,3],[4,5,6]])");
        // The cross product of two 4-vectors must throw, and the exception it throws has a null
        // message.
        assertError(null, "[1,2,3,4]×[5,6,7,8]");
        assertError("Determinant is zero", "inv([[1,2],[2,4]])");
        assertError("Determinant is zero", "[[1,2],[2,4]]^-1");
    }
}
