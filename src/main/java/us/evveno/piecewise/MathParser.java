package us.evveno.piecewise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import us.evveno.core.number.NumberUtil;
import us.evveno.core.number.RealNumber;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Equality;
import us.evveno.expr.Node;
import us.evveno.expr.Variable;
import us.evveno.expr.function.Expression;
import us.evveno.function.ConstantDefinition;
import us.evveno.graph.DisplayOptions;
import us.evveno.graph.Graph3DBranch;
import us.evveno.graph.Graph3DTask;
import us.evveno.graph.GraphParams;
import us.evveno.graph.Page3D;
import us.evveno.graph.Vertex3D;
import us.evveno.mathml.FormatterFactory;
import us.evveno.parser.Parser;

/**
 * Reads a surface, "z = f(x, y)" or a bare f(x, y), into a Graph3DTask, and evaluates the vertices
 * of its mesh pages. Vertex (i, j) lies at var0 = i·stepX and var1 = j·stepY.
 */
public class MathParser {
    private final MathService service = new MathService(new DisplayOptions());

    /**
     * A variable alone on the left of "=" is the dependent one, z by default. The other two free
     * variables follow it in the order x, y, z: z goes with (x, y), y with (z, x) and x with (y, z).
     * Blank text gives a task without branches. formatted holds the parsed input in the given
     * output format.
     */
    public Graph3DTask parse(String text, CalcContext ctx, DisplayOptions.OutputFormat format) {
        Graph3DTask task = new Graph3DTask();
        task.input = text;
        String js = text == null ? "" : text.trim();
        if (js.startsWith("=")) {
            js = js.substring(1).trim();
        }
        if (js.length() == 0) {
            task.func = new EmptyExpression();
            task.formatted = "";
            return task;
        }
        Parser parser = new Parser(ctx);
        Node node = service.parseWith(js, parser);
        task.func = node;
        task.formatted = FormatterFactory.create(new DisplayOptions(format)).format(node);
        TreeSet<ConstantDefinition> free = new TreeSet<ConstantDefinition>();
        for (Variable v : parser.getVariables()) {
            if (!ctx.hasVariable(v)) {
                free.add(v.asNumberVariable());
            }
        }
        task.vars = free;
        if (node instanceof Equality && ((Equality) node).getLeft() instanceof ConstantDefinition) {
            task.leftVar = (ConstantDefinition) ((Equality) node).getLeft();
            free.remove(task.leftVar);
            node = ((Equality) node).getRight();
        } else {
            task.leftVar = new ConstantDefinition("z", null);
        }
        List<ConstantDefinition> axes = new ArrayList<ConstantDefinition>(free);
        for (String name : new String[] {"x", "y", "z"}) {
            ConstantDefinition axis = new ConstantDefinition(name, null);
            if (axes.size() < 2 && !axis.equals(task.leftVar) && !axes.contains(axis)) {
                axes.add(axis);
            }
        }
        Collections.sort(axes);
        task.type = Graph3DTask.SurfaceType.detect(axes.get(0), axes.get(1), task.leftVar, false);
        if (task.type == Graph3DTask.SurfaceType.Y_fZX) {
            Collections.reverse(axes);
        }
        task.var0 = axes.get(0);
        task.var1 = axes.get(1);
        if (node instanceof Expression) {
            Expression expr = (Expression) node;
            task.branches = Collections.singletonList(
                    new Graph3DBranch(expr, slope(expr, task.var0), slope(expr, task.var1)));
        }
        return task;
    }

    protected Expression slope(Expression expr, Variable var) {
        try {
            return expr.derivative(var).asNode();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fills the vertices of page with the values and slopes of the branch its surface index
     * names; points outside the bounds, or where the surface has no real value, get NaN. The mesh
     * lines are built when params ask for them.
     */
    public void evaluate(Page3D page, GraphParams params, CalcContext ctx, Graph3DTask task) throws CalcException {
        page.allocatePoints();
        if (task.branches == null || page.key.surface >= task.branches.size()) {
            return;
        }
        Graph3DBranch branch = task.branches.get(page.key.surface);
        page.flipped = branch.downSurface;
        double stepX = number(params.stepX, ctx, 0.1);
        double stepY = number(params.stepY, ctx, 0.1);
        double min0 = number(params.start0, ctx, Double.NEGATIVE_INFINITY);
        double max0 = number(params.end0, ctx, Double.POSITIVE_INFINITY);
        double min1 = number(params.start1, ctx, Double.NEGATIVE_INFINITY);
        double max1 = number(params.end1, ctx, Double.POSITIVE_INFINITY);
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Vertex3D p : page.points) {
            double x = p.x * stepX;
            double y = p.y * stepY;
            if (x < min0 || x > max0 || y < min1 || y > max1) {
                p.value = p.slopeX = p.slopeY = Double.NaN;
                continue;
            }
            ctx.setVariable(task.var0, new RealNumber(x));
            ctx.setVariable(task.var1, new RealNumber(y));
            p.value = value(branch.expr, ctx);
            p.slopeX = value(branch.slopeX, ctx);
            p.slopeY = value(branch.slopeY, ctx);
            if (!Double.isNaN(p.value) && !Double.isInfinite(p.value)) {
                min = Math.min(min, p.value);
                max = Math.max(max, p.value);
            }
            if (ctx.isDone()) {
                return;
            }
        }
        page.hasData = min <= max;
        if (params.buildLines) {
            page.buildLines(min, max, (float) stepX, (float) stepY);
        }
    }

    protected double value(Expression expr, CalcContext ctx) {
        try {
            return expr == null ? Double.NaN : NumberUtil.toDouble(expr.evaluateNumeric(ctx));
        } catch (Exception ex) {
            return Double.NaN;
        }
    }

    /**
     * The real value of text, or fallback for empty text or text without one.
     */
    protected double number(String text, CalcContext ctx, double fallback) {
        if (text == null || text.trim().length() == 0) {
            return fallback;
        }
        try {
            Node node = new Parser(ctx).parse(text);
            double d = node instanceof Expression ? NumberUtil.toDouble(((Expression) node).evaluateNumeric(ctx)) : Double.NaN;
            return Double.isNaN(d) ? fallback : d;
        } catch (Exception ex) {
            return fallback;
        }
    }
}
