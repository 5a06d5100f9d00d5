/*
 * Base for parsers that turn markup into a tree of layout nodes and then resolve placeholder stubs
 * into operator nodes. A subclass implements parse and createStyle. process walks the tree
 * breadth-first from the root, and each container hands its children to enqueue with a fixity
 * chosen by position: prefix first, postfix last, infix between. enqueue converts a stub on the
 * spot through the operator dictionary and the subclass's style hook, and the container stores the
 * resulting operator in the stub's place. Any other node is queued so its own children are visited
 * later. Conversion also updates namedElements and elements to point at the new operator nodes.
 */
package us.evveno.android.layout;

import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.xmlpull.v1.XmlPullParserException;

import us.evveno.android.layout.OperatorNode.Fixity;
import us.evveno.android.layout.TextAttributes.FontSize;
import us.evveno.android.layout.style.Length;
import us.evveno.android.layout.style.LineStyle;
import us.evveno.android.layout.style.Spacing;

public abstract class MathmlParser {
    protected OperatorDictionary factory;

    /**
     * Maps node text to the node carrying it; convert moves an entry from a stub's text to the
     * operator that replaces the stub.
     */
    protected Map<String, LayoutNode> namedElements = new HashMap<String, LayoutNode>();
    /**
     * Holds parsed nodes; convert puts an operator into the slot its stub held when the operator
     * has bounds.
     */
    protected List<LayoutNode> elements = new ArrayList<LayoutNode>();

    public MathmlParser(OperatorDictionary factory) {
        this.factory = factory;
    }

    public abstract RowBox parse() throws IOException, XmlPullParserException;

    protected LayoutNode convert(MathStub stub, Fixity fixity) {
        AttributeMap parameters = stub.getAttributes();

        String name = stub.getName();

        // Get the style
        OperatorStyle style = factory.lookup(name, fixity);
        // The dictionary entry for this name and fixity is the starting point, and createStyle
        // applies the stub's attributes over it.
        style = createStyle(parameters, style);

        // Create the operator node
        OperatorNode node = createOperator(name, fixity, style);
        // The stub's key is removed before the node's key is added, so when a stub and its
        // operator share the same text, the operator ends up mapped.
        if (stub.text != null) {
            namedElements.remove(stub.text);
        }
        if (node.text != null) {
            namedElements.put(node.text, node);
        }
        // Only operators with bounds replace their stub in elements.
        if (node.bounds != null) {
            int index = elements.indexOf(stub);
            elements.set(index, node);
        }

        return node;
    }

    protected abstract OperatorStyle createStyle(AttributeMap parameters, OperatorStyle style);

    /**
     * Returns null for null text and for an unrecognized word, and the latter also logs a warning,
     * so callers must supply their own default.
     */
    protected Fixity parseFixity(String text) {
        Fixity fixity = null;
        if (text != null) {
            if ("prefix".equals(text)) {
                fixity = Fixity.Prefix;
            } else if ("infix".equals(text)) {
                fixity = Fixity.Infix;
            } else if ("postfix".equals(text)) {
                fixity = Fixity.Postfix;
            }
            else {
                Log.w("MathParser", "Unexpected form: " + text);
            }
        }
        return fixity;
    }

    protected OperatorStyle.LineBreak parseLineBreak(String text) {
        // Null or unrecognized text falls back to Auto.
        OperatorStyle.LineBreak lineBreak = OperatorStyle.LineBreak.Auto;
        if ("auto".equals(text)) {
            lineBreak = OperatorStyle.LineBreak.Auto;
        } else if ("newline".equals(text)) {
            lineBreak = OperatorStyle.LineBreak.NewLine;
        } else if ("nobreak".equals(text)) {
            lineBreak = OperatorStyle.LineBreak.NoBreak;
        } else if ("goodbreak".equals(text)) {
            lineBreak = OperatorStyle.LineBreak.GoodBreak;
        } else if ("badbreak".equals(text)) {
            lineBreak = OperatorStyle.LineBreak.BadBreak;
        }
        return lineBreak;
    }

    protected OperatorStyle.Placement parsePlacement(String text) {
        // Null or unrecognized text falls back to Before.
        OperatorStyle.Placement placement = OperatorStyle.Placement.Before;
        if ("before".equals(text)) {
            placement = OperatorStyle.Placement.Before;
        } else if ("after".equals(text)) {
            placement = OperatorStyle.Placement.After;
        } else if ("duplicate".equals(text)) {
            placement = OperatorStyle.Placement.Duplicate;
        } else if ("infixlinebreakstyle".equals(text)) {
            placement = OperatorStyle.Placement.InfixLineBreakStyle;
        }
        return placement;
    }

    protected OperatorNode createOperator(String name, Fixity fixity, OperatorStyle style) {
        OperatorNode node;
        // U+2061, U+2062 and U+2063 produce nodes with empty text. The first also forbids a line
        // break and adds a medium left space, the second only forbids a break, and the third keeps
        // the style as given. These edits change the style object that was passed in.
        if ("\u2061".equals(name)) {
            node = new OperatorNode(style, "", fixity);
            style.lineBreak = OperatorStyle.LineBreak.NoBreak;
            style.leftSpace = new Length("mediummathspace");
        } else if ("\u2062".equals(name)) {
            node = new OperatorNode(style, "", fixity);
            style.lineBreak = OperatorStyle.LineBreak.NoBreak;
        } else if ("\u2063".equals(name)) {
            node = new OperatorNode(style, "", fixity);
        } else {
            node = new OperatorNode(style, name, fixity);
        }
        return node;
    }

    protected void processQueue(Queue<Pair<LayoutNode, Fixity>> nodeQueue) {
        Queue<Pair<LayoutNode, Fixity>> queue = nodeQueue;
        // processNode may add more pairs while this loop runs, so the walk continues until every
        // queued container has been visited.
        while (!queue.isEmpty()) {
            Pair<LayoutNode, Fixity> pair = queue.poll();
            LayoutNode node = pair.first;
            Fixity defaultFixity = pair.second;
            processNode(node, defaultFixity, queue);
        }
    }

    protected void processNode(LayoutNode node, Fixity defaultFixity, Queue<Pair<LayoutNode, Fixity>> queue) {
        Fixity fixity;
        // Atomic children are skipped and not counted. With three non-atomic children, the first
        // gets Prefix, the middle one Infix and the last Postfix, and a lone non-atomic child gets
        // the row's default fixity.
        if (node instanceof RowBox) {
            List<LayoutNode> nodes = ((RowBox) node).getChildren();
            int size = 0;
            for (LayoutNode child: nodes) {
                if (!child.isAtomic()) {
                    size++;
                }
            }
            int pos = 0;
            // index counts every child, atomic ones included, so set replaces the right list slot,
            // while pos counts only non-atomic children.
            int index = 0;
            for (LayoutNode child: nodes) {
                if (!child.isAtomic()) {
                    if (pos == 0 && size > 1) {
                        child = enqueue(child, Fixity.Prefix, queue);
                    } else if (pos == size - 1 && size > 1) {
                        child = enqueue(child, Fixity.Postfix, queue);
                    } else if (size == 1) {
                        child = enqueue(child, defaultFixity, queue);
                    } else {
                        child = enqueue(child, Fixity.Infix, queue);
                    }
                    if (child != null) {
                        nodes.set(index, child);
                    }
                    pos++;
                }
                index++;
            }
        } else if (node instanceof MathSub) {
            MathSub munder = (MathSub) node;
            // Bases keep the enclosing fixity, while scripts are treated as postfix.
            munder.setBase(enqueue(munder.getBase(), defaultFixity, queue));
            munder.setSubscript(enqueue(munder.getSubscript(), Fixity.Postfix, queue));
        } else if (node instanceof MathSubSup) {
            MathSubSup munder = (MathSubSup) node;
            munder.setBase(enqueue(munder.getBase(), defaultFixity, queue));
            munder.setSubscript(enqueue(munder.getSubscript(), Fixity.Postfix, queue));
            munder.setSuperscript(enqueue(munder.getSuperscript(), Fixity.Postfix, queue));
        } else if (node instanceof SuperscriptBox) {
            SuperscriptBox msup = (SuperscriptBox) node;
            msup.setBase(enqueue(msup.getBase(), defaultFixity, queue));
            msup.setSuperscript(enqueue(msup.getSuperscript(), Fixity.Postfix, queue));
        } else if (node instanceof UnderOver) {
            UnderOver munderover = (UnderOver) node;
            munderover.setBase(enqueue(munderover.getBase(), defaultFixity, queue));
            munderover.setUnderscript(enqueue(munderover.getUnderscript(), Fixity.Postfix, queue));
            munderover.setOverscript(enqueue(munderover.getOverscript(), Fixity.Postfix, queue));
        } else if (node instanceof OverscriptBox) {
            OverscriptBox mover = (OverscriptBox) node;
            mover.setBase(enqueue(mover.getBase(), defaultFixity, queue));
            mover.setOverscript(enqueue(mover.getOverscript(), Fixity.Postfix, queue));
        } else if (node instanceof UnderscriptBox) {
            UnderscriptBox munder = (UnderscriptBox) node;
            munder.setBase(enqueue(munder.getBase(), defaultFixity, queue));
            munder.setUnderscript(enqueue(munder.getUnderscript(), Fixity.Postfix, queue));
        } else if (node instanceof Fraction) {
            Fraction frac = (Fraction) node;
            // Numerator and denominator are each treated as infix, whatever the context.
            fixity = Fixity.Infix;
            frac.setNumerator(enqueue(frac.getNumerator(), fixity, queue));
            frac.setDenominator(enqueue(frac.getDenominator(), fixity, queue));
        } else if (node instanceof RootBox) {
            RootBox mroot = (RootBox) node;
            mroot.setBase(enqueue(mroot.getBase(), Fixity.Infix, queue));
            mroot.setIndex(enqueue(mroot.getIndex(), Fixity.Infix, queue));
        } else if (node instanceof MathSqrt) {
            MathSqrt msqrt = (MathSqrt) node;
            msqrt.setBase(enqueue(msqrt.getBase(), Fixity.Infix, queue));
        } else if (node instanceof MEnclose) {
            MEnclose menclose = (MEnclose) node;
            menclose.setEnclosed(enqueue(menclose.getEnclosed(), defaultFixity, queue));
        } else if (node instanceof PhantomBox) {
            PhantomBox mphantom = (PhantomBox) node;
            mphantom.setEnclosed(enqueue(mphantom.getEnclosed(), defaultFixity, queue));
        } else if (node instanceof TableBox) {
            TableBox mtable = (TableBox) node;
            for (TableRow mtr: mtable.getRows()) {
                // Rows, cells, stack groups, group members and carries are passed as Infix, and
                // enqueue's result is not written back.
                enqueue(mtr, Fixity.Infix, queue);
            }
        } else if (node instanceof TableRow) {
            TableRow mtr = (TableRow) node;
            for (TableCell mtd: mtr.getCells()) {
                enqueue(mtd, Fixity.Infix, queue);
            }
        } else if (node instanceof TableCell) {
            TableCell mtd = (TableCell) node;
            enqueue(mtd.getContent(), Fixity.Infix, queue);
        } else if (node instanceof MathStack) {
            MathStack mstack = (MathStack) node;
            enqueue(mstack.getGroup(), Fixity.Infix, queue);
        } else if (node instanceof Group) {
            Group group = (Group) node;
            for (Node child: group.getChildren()) {
                enqueue(child, Fixity.Infix, queue);
            }
        } else if (node instanceof MathRow) {
            MathRow mlong = (MathRow) node;
            List<Data> entries = mlong.getColumns();
            for (int i = 0; i < entries.size(); i++) {
                Data entry = entries.get(i);
                LayoutNode node2 = entry.getElement();
                if (node2 != null) {
                    // Column position decides fixity, and null entries still count toward it. A
                    // single column gets Prefix because the first-index test comes before the
                    // last-index test.
                    if (i == 0) {
                        fixity = Fixity.Prefix;
                    } else if (i == entries.size() - 1) {
                        fixity = Fixity.Postfix;
                    } else {
                        fixity = Fixity.Infix;
                    }
                    node2 = enqueue(node2, fixity, queue);
                    entry.setElement(node2);
                }
            }
        } else if (node instanceof CarryBox) {
            CarryBox mcarry = (CarryBox) node;
            for (Carry entry: mcarry.getColumns()) {
                if (entry.getData() != null) {
                    enqueue(entry.getData(), Fixity.Infix, queue);
                }
            }
        } else if (node instanceof MathStyleBox) {
            MathStyleBox mstyle = (MathStyleBox) node;
            mstyle.setEnclosed(enqueue(mstyle.getEnclosed(), defaultFixity, queue));
        }
    }

    protected LayoutNode enqueue(LayoutNode node, Fixity fixity, Queue<Pair<LayoutNode, Fixity>> queue) {
        // Stubs are converted immediately and returned for the caller to store. Anything else is
        // queued with the given fixity and returned unchanged.
        if (node instanceof MathStub) {
            MathStub stub = (MathStub) node;
            node = convert(stub, fixity);
        } else {
            queue.add(Pair.create(node, fixity));
        }
        return node;
    }

    protected void process(RowBox root) {
        Queue<Pair<LayoutNode, Fixity>> queue = new LinkedList<Pair<LayoutNode, Fixity>>();
        // The root starts as Infix, so a lone non-atomic child of the root row inherits Infix.
        queue.add(Pair.create((LayoutNode) root, Fixity.Infix));
        processQueue(queue);
    }

    public List<LayoutNode> getElements() {
        return elements;
    }

    protected FontSize parseSize(String size) {
        FontSize fontSize;
        // The named sizes map to shared constants; any other string is parsed as a Length.
        if ("small".equals(size)) {
            fontSize = FontSize.small;
        } else if ("normal".equals(size)) {
            fontSize = FontSize.normal;
        } else if ("big".equals(size)) {
            fontSize = FontSize.big;
        } else {
            fontSize = new FontSize(new Length(size));
        }
        return fontSize;
    }

    protected LineStyle parseThickness(String thickness) {
        LineStyle lineStyle;
        // thin, medium and thick map to shared line styles; any other text is parsed as a Length.
        if ("thin".equals(thickness)) {
            lineStyle = LineStyle.THIN;
        } else if ("medium".equals(thickness)) {
            lineStyle = LineStyle.MEDIUM;
        } else if ("thick".equals(thickness)) {
            lineStyle = LineStyle.THICK;
        } else {
            lineStyle = new LineStyle(new Length(thickness));
        }
        return lineStyle;
    }

    protected Spacing parseSpacing(String text) {
        Spacing spacing;
        // loose, medium and tight map to shared spacings; any other text is parsed as a Length.
        if ("loose".equals(text)) {
            spacing = Spacing.LOOSE;
        } else if ("medium".equals(text)) {
            spacing = Spacing.MEDIUM;
        } else if ("tight".equals(text)) {
            spacing = Spacing.TIGHT;
        } else {
            spacing = new Spacing(new Length(text));
        }
        return spacing;
    }

    // convert from attribute names with dashes to java case convention
    protected String toCamelCase(String text) {
        // Each dash is dropped and upper-cases the character after it, and the first character is
        // upper-cased too, so "font-size" becomes "FontSize". A dash right after another dash is
        // kept as is, so "a--b" becomes "A-b".
        boolean first = true;
        StringBuilder buf = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char c1 = text.charAt(index);
            if (first) {
                c1 = Character.toUpperCase(c1);
                first = false;
                buf.append(c1);
            }
            else if (c1 == '-') {
                first = true;
            }
            else {
                buf.append(c1);
            }
        }
        return buf.toString();
    }

    /**
     * String attributes where an empty value counts as absent: getValue gives null for "", and the
     * two-argument form gives the default for both missing and empty keys.
     */
    @SuppressWarnings("serial")
    protected static class AttributeMap extends HashMap<String, String> {
        String getValue(String name) {
            String value = get(name);
            if (value != null && value.length() == 0) value = null;
            return value;
        }
        String getValue(String name, String defaultValue) {
            String value = get(name);
            if (value == null || value.length() == 0) value = defaultValue;
            return value;
        }
    }
}
