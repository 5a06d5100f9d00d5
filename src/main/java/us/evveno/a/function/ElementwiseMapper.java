/*
 * Applies a per-element rewrite across a matrix expression. apply sends a scalar straight through
 * mapElement into a new scalar. Any other argument is expanded to a matrix and rebuilt row by row
 * through mapElements. Subclasses supply mapElement and may override mapElements.
 */
package us.evveno.a.function;

import java.util.ArrayList;
import java.util.List;

public abstract class ElementwiseMapper {

    protected abstract us.evveno.expr.function.Expression mapElement(us.evveno.expr.function.Expression arg);

    /**
     * Each row keeps its own length from countAt. A VectorExpression input comes back as only its
     * first rebuilt row, so it needs at least one row.
     */
    protected MatrixExpression mapElements(MatrixExpression matrix) {
        int N = matrix.rows();
        List<VectorExpression> rows = new ArrayList<>(N);
        for (int i = 0; i < N; i++) {
            int M = matrix.countAt(i);
            List<us.evveno.expr.function.Expression> cols = new ArrayList<>(M);
            for (int j = 0; j < M; j++) {
                us.evveno.expr.function.Expression elem = this.mapElement(matrix.elementAt(i, j));
                cols.add(elem);
            }
            VectorExpression vec = new VectorExpression(cols);
            rows.add(vec);
        }
        return matrix instanceof VectorExpression ? rows.get(0) : new Matrix2(rows);
    }

    public MatrixExpression apply(Expression argument) {
        MatrixExpression matrix = argument instanceof ScalarExpression ? (MatrixExpression) argument : argument.expand();
        MatrixExpression result;

        if (matrix instanceof ScalarExpression) {
            us.evveno.expr.function.Expression mat = ((ScalarExpression)matrix).getValue();
            ScalarExpression scalar = new ScalarExpression(this.mapElement(mat));
            result = scalar;
        }
        else {
            result = mapElements(matrix);
        }
        return result;
    }
}
