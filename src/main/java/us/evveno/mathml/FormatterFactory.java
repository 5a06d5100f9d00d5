package us.evveno.mathml;

import us.evveno.expr.Node;
import us.evveno.graph.DisplayOptions;

/**
 * The formatter of the settings' output format: MathML for the math views, its digits grouped
 * with the separator that getGroupingSeparator holds, the node's own text otherwise.
 */
public class FormatterFactory {
    public static Formatter create(DisplayOptions settings) {
        if (settings.getFormat() == DisplayOptions.OutputFormat.MATHML) {
            return new MathMLFormatter(true, settings.getGroupingSeparator());
        }
        return new Formatter() {
            @Override
            public String format(Node node) {
                return node.format2(settings.getFormat() == DisplayOptions.OutputFormat.UTF);
            }
        };
    }
}
