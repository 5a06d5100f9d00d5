/*
 * Turns a MathML string into a tree of layout nodes by a recursive pull-parser walk. parse treats
 * the root element as a RowBox, and children() reads each child start tag up to the parent's end
 * tag, handing it to element(), which picks a node type by tag name and recurses for nested
 * content. Tables and stacks have their own readers, table, cell and stackChildren, which keep the
 * same rule: each reader consumes its element through its end tag. Attribute helpers keep a
 * default when an attribute is absent. process from the base class then runs over the finished
 * tree, and build turns any parse or runtime failure into null.
 */
package us.evveno.android.layout;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import us.evveno.android.layout.OperatorNode.Fixity;
import us.evveno.android.layout.style.Color2;
import us.evveno.android.layout.style.Length;

/**
 * Builds the box tree of a MathML text: each element becomes its layout node, and operators get
 * their form from their place in the tree (MathmlParser.process).
 */
public class MathBoxBuilder extends MathmlParser {
    /**
     * Shared by every builder, so names from create() stay distinct across instances and threads.
     */
    private static final AtomicInteger names = new AtomicInteger();

    /**
     * Kept whole so the warning in build can show the text that failed.
     */
    private final String mathml;
    /**
     * Replaced by each parse call; every reader below works on this parser's current event.
     */
    private XmlPullParser parser;

    /**
     * @param named map that receives the nodes by their id attribute, or null
     */
    public MathBoxBuilder(String mathml, OperatorDictionary factory, Map<String, LayoutNode> named) {
        super(factory);
        this.mathml = mathml;
        // With a null map the base class's own namedElements is kept.
        if (named != null) {
            namedElements = named;
        }
    }

    /**
     * @return a new element name, for a node split off a named one
     */
    public static String create() {
        // incrementAndGet makes the first name "_n1", the next "_n2", and so on.
        return "_n" + names.incrementAndGet();
    }

    /**
     * @return the root row, or null when the text is not MathML that can be laid out
     */
    public RowBox build() {
        try {
            return parse();
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // RuntimeException covers the valueOf and parseInt calls on bad attribute values, so
            // malformed input gives null instead of crashing the caller.
            Log.w("MathBoxBuilder", "Cannot lay out " + mathml, e);
            return null;
        }
    }

    @Override
    public RowBox parse() throws IOException, XmlPullParserException {
        parser = Xml.newPullParser();
        parser.setInput(new StringReader(mathml));
        // nextTag skips whitespace to the root start tag; the root becomes a row whatever its tag
        // name, and its own attributes style that row.
        parser.nextTag();
        RowBox root = new RowBox(common(new RowStyle(), attributes()));
        root.setChildren(children());
        // Runs only after the whole tree is read, because an operator's form depends on its
        // neighbours in the tree.
        process(root);
        return root;
    }

    @Override
    protected LayoutNode convert(MathStub stub, Fixity fixity) {
        // An explicit form wins over the one given by the operator's place.
        Fixity form = parseFixity(stub.getAttributes().getValue("form"));
        // When parseFixity gives null, the form that comes from the operator's place is kept.
        return super.convert(stub, form != null ? form : fixity);
    }

    @Override
    protected OperatorStyle createStyle(AttributeMap map, OperatorStyle style) {
        // Each helper below keeps the value already in style when the attribute is absent, so only
        // attributes that are given override it.
        common(style, map);
        style.fence = bool(map, "fence", style.fence);
        style.separator = bool(map, "separator", style.separator);
        style.stretchy = bool(map, "stretchy", style.stretchy);
        style.symmetric = bool(map, "symmetric", style.symmetric);
        style.largeOperator = bool(map, "largeop", style.largeOperator);
        style.movableLimits = bool(map, "movablelimits", style.movableLimits);
        style.accent = bool(map, "accent", style.accent);
        style.leftSpace = length(map, "lspace", style.leftSpace);
        style.rightSpace = length(map, "rspace", style.rightSpace);
        style.maxSize = length(map, "maxsize", style.maxSize);
        // Line-break settings are parsed only when present; otherwise they stay as style holds
        // them.
        if (map.getValue("linebreak") != null) {
            style.lineBreak = parseLineBreak(map.getValue("linebreak"));
        }
        if (map.getValue("linebreakstyle") != null) {
            style.placement = parsePlacement(map.getValue("linebreakstyle"));
        }
        return style;
    }

    /**
     * Reads the element at the current start tag through its end tag.
     */
    protected LayoutNode element() throws IOException, XmlPullParserException {
        String tag = parser.getName();
        // Attributes are read first because they can be read only while the parser stands on the
        // start tag, and nextText or children() moves it on.
        AttributeMap map = attributes();
        LayoutNode node;
        switch (tag) {
            case "mi": {
                IdentifierNode mi = new IdentifierNode(text(new TextAttributes(), map));
                // nextText leaves the parser on the end tag, which is where children() expects
                // each element to end. Identifiers and numbers are trimmed, but mtext and ms keep
                // their spaces.
                mi.setText(parser.nextText().trim());
                node = mi;
                break;
            }
            case "mn": {
                TextNode mn = new TextNode(text(new TextAttributes(), map));
                mn.setText(parser.nextText().trim());
                node = mn;
                break;
            }
            case "mtext":
            case "ms": {
                TextBox mtext = new TextBox(text(new TextAttributes(), map));
                String value = parser.nextText();
                // ms gets quote marks around its text, so <ms>ab</ms> shows as "ab" with the
                // quotes included.
                mtext.setText("ms".equals(tag) ? "\"" + value + "\"" : value);
                node = mtext;
                break;
            }
            case "mo":
                // Operators stay as stubs holding their raw attributes until process gives each
                // one its form and converts it.
                node = new MathStub(common(new Attributes(), map), parser.nextText().trim(), map);
                break;
            case "mspace": {
                SpaceAttrs attrs = text(new SpaceAttrs(), map);
                attrs.leftLabel = length(map, "width", null);
                attrs.topLabel = length(map, "height", null);
                attrs.bottomLabel = length(map, "depth", null);
                if (map.getValue("linebreak") != null) {
                    attrs.align = parseLineBreak(map.getValue("linebreak"));
                }
                // mspace has no content of its own; skip consumes everything through its end tag.
                skip();
                node = new MathSpace(attrs);
                break;
            }
            case "mfrac": {
                FractionStyle attrs = common(new FractionStyle(), map);
                if (map.getValue("linethickness") != null) {
                    attrs.rule = parseThickness(map.getValue("linethickness"));
                }
                attrs.numeratorAlign = alignment(map.getValue("numalign"), attrs.numeratorAlign);
                attrs.denominatorAlign = alignment(map.getValue("denomalign"), attrs.denominatorAlign);
                Fraction mfrac = new Fraction(attrs);
                List<LayoutNode> parts = children();
                // part fills a missing child with EmptyNode.EMPTY and ignores extra children, so
                // an mfrac with one child gets an empty denominator.
                mfrac.setNumerator(part(parts, 0));
                mfrac.setDenominator(part(parts, 1));
                node = mfrac;
                break;
            }
            case "msqrt": {
                MathSqrt msqrt = new MathSqrt(common(new Attributes(), map));
                // Several children under msqrt become one inferred row; a single child is used as
                // is.
                msqrt.setBase(row(children()));
                node = msqrt;
                break;
            }
            case "mroot": {
                RootBox mroot = new RootBox(common(new Attributes(), map));
                List<LayoutNode> parts = children();
                mroot.setBase(part(parts, 0));
                mroot.setIndex(part(parts, 1));
                node = mroot;
                break;
            }
            case "msub": {
                SubAttrs attrs = common(new SubAttrs(), map);
                attrs.minShift = length(map, "subscriptshift", null);
                MathSub msub = new MathSub(attrs);
                List<LayoutNode> parts = children();
                msub.setBase(part(parts, 0));
                msub.setSubscript(part(parts, 1));
                node = msub;
                break;
            }
            case "msup": {
                SuperscriptAttributes attrs = common(new SuperscriptAttributes(), map);
                attrs.minShift = length(map, "superscriptshift", null);
                SuperscriptBox msup = new SuperscriptBox(attrs);
                List<LayoutNode> parts = children();
                msup.setBase(part(parts, 0));
                msup.setSuperscript(part(parts, 1));
                node = msup;
                break;
            }
            case "msubsup": {
                SubSupAttrs attrs = common(new SubSupAttrs(), map);
                attrs.subscriptShift = length(map, "subscriptshift", null);
                attrs.superscriptShift = length(map, "superscriptshift", null);
                MathSubSup msubsup = new MathSubSup(attrs);
                List<LayoutNode> parts = children();
                msubsup.setBase(part(parts, 0));
                msubsup.setSubscript(part(parts, 1));
                msubsup.setSuperscript(part(parts, 2));
                node = msubsup;
                break;
            }
            case "munder": {
                UnderscriptAttributes attrs = common(new UnderscriptAttributes(), map);
                attrs.horizontalAlignment = alignment(map.getValue("align"), attrs.horizontalAlignment);
                // accentunder falls back to false rather than to a value from the attributes
                // object.
                attrs.accentUnder = bool(map, "accentunder", false);
                UnderscriptBox munder = new UnderscriptBox(attrs);
                List<LayoutNode> parts = children();
                munder.setBase(part(parts, 0));
                munder.setUnderscript(part(parts, 1));
                node = munder;
                break;
            }
            case "mover": {
                ScriptStyle attrs = common(new ScriptStyle(), map);
                attrs.alignment = alignment(map.getValue("align"), attrs.alignment);
                // The accent attribute is stored in the cramped field of the script style.
                attrs.cramped = bool(map, "accent", false);
                OverscriptBox mover = new OverscriptBox(attrs);
                List<LayoutNode> parts = children();
                mover.setBase(part(parts, 0));
                mover.setOverscript(part(parts, 1));
                node = mover;
                break;
            }
            case "munderover": {
                UnderOverOptions attrs = common(new UnderOverOptions(), map);
                attrs.alignment = alignment(map.getValue("align"), attrs.alignment);
                attrs.accent = bool(map, "accent", false);
                UnderOver munderover = new UnderOver(attrs);
                List<LayoutNode> parts = children();
                munderover.setBase(part(parts, 0));
                munderover.setUnderscript(part(parts, 1));
                munderover.setOverscript(part(parts, 2));
                node = munderover;
                break;
            }
            case "mfenced": {
                // Without open or close attributes the fence uses "(" and ")", each looked up in
                // the operator dictionary with its own fixity.
                String open = map.getValue("open", "(");
                String close = map.getValue("close", ")");
                node = new Fenced(common(new RowStyle(), map), children(),
                        new OperatorNode(factory.lookup(open, Fixity.Prefix), open, Fixity.Prefix),
                        new OperatorNode(factory.lookup(close, Fixity.Postfix), close, Fixity.Postfix),
                        map.get("separators"), factory);
                break;
            }
            case "menclose": {
                EncloseOptions attrs = common(new EncloseOptions(), map);
                String notation = map.getValue("notation");
                if (notation != null) {
                    // A given notation replaces the whole default set. Names are lowercased and
                    // looked up, and names with no entry are dropped, so a list with only unknown
                    // names leaves an empty set.
                    attrs.notations = EnumSet.noneOf(EncloseOptions.EncloseNotation.class);
                    for (String name : notation.trim().split("\\s+")) {
                        EncloseOptions.EncloseNotation n = EncloseOptions.EncloseNotation.notationsByName.get(name.toLowerCase(Locale.US));
                        if (n != null) {
                            attrs.notations.add(n);
                        }
                    }
                }
                MEnclose menclose = new MEnclose(attrs);
                menclose.setEnclosed(row(children()));
                node = menclose;
                break;
            }
            case "mphantom": {
                PhantomBox mphantom = new PhantomBox(common(new Attributes(), map));
                mphantom.setEnclosed(row(children()));
                node = mphantom;
                break;
            }
            case "merror": {
                MError merror = new MError(common(new Attributes(), map));
                merror.setEnclosed(row(children()));
                node = merror;
                break;
            }
            case "mstyle": {
                MathStyleBox mstyle = new MathStyleBox(common(new TextStyle(), map));
                mstyle.setEnclosed(row(children()));
                node = mstyle;
                break;
            }
            case "mtable":
                node = table(map);
                break;
            case "mstack":
            case "mlongdiv": {
                StackAttrs attrs;
                if ("mlongdiv".equals(tag)) {
                    NotationStyle style = new NotationStyle();
                    // A missing longdivstyle is looked up as the empty string, and a null result
                    // keeps the style's default arrangement.
                    NotationStyle.Arrangement arrangement = NotationStyle.Arrangement.fromName(map.getValue("longdivstyle", ""));
                    if (arrangement != null) {
                        style.arrangement = arrangement;
                    }
                    attrs = style;
                } else {
                    attrs = new StackAttrs();
                }
                common(attrs, map);
                String align = map.getValue("stackalign");
                if (align != null) {
                    // valueOf needs the exact constant name; any other value throws, and build
                    // then returns null.
                    attrs.columnAlign = StackAttrs.ColumnAlign.valueOf(align);
                }
                if (map.getValue("charspacing") != null) {
                    attrs.spacing = parseSpacing(map.getValue("charspacing"));
                }
                // Only mlongdiv gets a NotationBox; mstack gets a plain MathStack with the same
                // stack attributes.
                MathStack mstack = attrs instanceof NotationStyle ? new NotationBox((NotationStyle) attrs) : new MathStack(attrs);
                mstack.getGroup().setChildren(stackChildren());
                node = mstack;
                break;
            }
            case "semantics":
            case "maction": {
                // Only the first child is shown (the annotation or the selected action).
                node = part(children(), 0);
                break;
            }
            case "none":
            case "mprescripts":
                // These mark places in a script list; their content is skipped and they become the
                // shared empty node.
                skip();
                node = EmptyNode.EMPTY;
                break;
            // Any tag not listed here, including mrow itself, becomes a row of its children.
            default: {
                // mrow, and the elements without a box of their own (mpadded, mmultiscripts ...)
                RowBox mrow = new RowBox(common(new RowStyle(), map));
                mrow.setChildren(children());
                node = mrow;
                break;
            }
        }
        // A node with text set is registered under that text, so a later node with the same text
        // replaces the earlier entry.
        if (node.text != null) {
            namedElements.put(node.text, node);
        }
        // Only nodes that report bounds go into the base class's element list.
        if (node.hasBounds()) {
            elements.add(node);
        }
        return node;
    }

    protected TableBox table(AttributeMap map) throws IOException, XmlPullParserException {
        TableAttributes attrs = common(new TableAttributes(), map);
        String align = map.getValue("align");
        if (align != null) {
            String[] parts = align.trim().split("\\s+");
            // The first word of align is the vertical alignment name and an optional second word
            // is a row number read with parseInt, so two words set both.
            attrs.alignment = new TableAttributes.AlignmentSpec(TableAttributes.VerticalAlignment.valueOf(parts[0]));
            if (parts.length > 1) {
                attrs.alignment.lineNumber = Integer.parseInt(parts[1]);
            }
        }
        if (map.getValue("rowalign") != null) {
            attrs.rowAligns = new TableAttributes.DefaultingList<>();
            for (String value : map.getValue("rowalign").trim().split("\\s+")) {
                attrs.rowAligns.add(TableAttributes.VerticalAlignment.valueOf(value));
            }
        }
        if (map.getValue("columnalign") != null) {
            attrs.columnAligns = columnAligns(map.getValue("columnalign"));
        }
        if (map.getValue("rowspacing") != null) {
            attrs.rowSpacings = lengths(map.getValue("rowspacing"));
        }
        if (map.getValue("columnspacing") != null) {
            attrs.columnSpacings = lengths(map.getValue("columnspacing"));
        }
        List<TableRow> rows = new ArrayList<>();
        // nextTag returns END_TAG at the mtable end tag, which ends the loop after the last row.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // A child that is not a row is taken as a row with one cell.
            boolean isRow = "mtr".equals(parser.getName()) || "mlabeledtr".equals(parser.getName());
            // For a bare child, an empty map is used here; its own attributes are read later by
            // element() through cell().
            AttributeMap rowMap = isRow ? attributes() : new AttributeMap();
            RowAttributes rowAttrs = common(new RowAttributes(), rowMap);
            if (rowMap.getValue("rowalign") != null) {
                rowAttrs.verticalAlign = TableAttributes.VerticalAlignment.valueOf(rowMap.getValue("rowalign"));
            }
            if (rowMap.getValue("columnalign") != null) {
                rowAttrs.columnAligns = columnAligns(rowMap.getValue("columnalign"));
            }
            List<TableCell> cells = new ArrayList<>();
            if (isRow) {
                // Every child of mtr or mlabeledtr becomes a cell in order, the label of
                // mlabeledtr included.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    cells.add(cell());
                }
            } else {
                cells.add(cell());
            }
            TableRow row = new TableRow(rowAttrs);
            row.setCells(cells);
            rows.add(row);
        }
        TableBox mtable = new TableBox(attrs);
        mtable.setRows(rows);
        return mtable;
    }

    /**
     * Reads an mtd, or takes any other element as the content of a cell.
     */
    protected TableCell cell() throws IOException, XmlPullParserException {
        boolean isCell = "mtd".equals(parser.getName());
        AttributeMap map = isCell ? attributes() : new AttributeMap();
        CellAttributes attrs = common(new CellAttributes(), map);
        if (map.getValue("rowalign") != null) {
            attrs.verticalAlign = TableAttributes.VerticalAlignment.valueOf(map.getValue("rowalign"));
        }
        if (map.getValue("columnalign") != null) {
            attrs.columnAlign = TableAttributes.ColumnAlignment.valueOf(map.getValue("columnalign"));
        }
        // Missing spans count as 1; a value that is not an integer throws.
        attrs.rowSpan = Integer.parseInt(map.getValue("rowspan", "1"));
        attrs.colSpan = Integer.parseInt(map.getValue("columnspan", "1"));
        // Cell content is always wrapped in a fresh row, even when there is one child or none.
        RowBox content = new RowBox(new RowStyle());
        List<LayoutNode> children = new ArrayList<>();
        if (isCell) {
            children = children();
        } else {
            children.add(element());
        }
        content.setChildren(children);
        TableCell mtd = new TableCell(attrs);
        mtd.setContent(content);
        return mtd;
    }

    /**
     * Reads the rows of an mstack, mlongdiv or msgroup up to its end tag.
     */
    protected List<Node> stackChildren() throws IOException, XmlPullParserException {
        List<Node> rows = new ArrayList<>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            AttributeMap map = attributes();
            switch (parser.getName()) {
                case "msgroup": {
                    Stack2 attrs = common(new Stack2(), map);
                    // position and shift must be integers; a missing one counts as 0.
                    attrs.baseOffset = Integer.parseInt(map.getValue("position", "0"));
                    attrs.gap = Integer.parseInt(map.getValue("shift", "0"));
                    Group msgroup = new Group(attrs);
                    // Groups nest by recursion, and the inner call stops at this msgroup's end
                    // tag.
                    msgroup.setChildren(stackChildren());
                    rows.add(msgroup);
                    break;
                }
                case "msline": {
                    LineStyle attrs = common(new LineStyle(), map);
                    attrs.length = Integer.parseInt(map.getValue("length", "0"));
                    attrs.offset = Integer.parseInt(map.getValue("position", "0"));
                    attrs.leftSpace = length(map, "leftoverhang", attrs.leftSpace);
                    attrs.rightSpace = length(map, "rightoverhang", attrs.rightSpace);
                    if (map.getValue("mslinethickness") != null) {
                        attrs.style = parseThickness(map.getValue("mslinethickness"));
                    }
                    // msline has no content, so skip consumes it through its end tag.
                    skip();
                    rows.add(new Line(attrs));
                    break;
                }
                case "mscarries": {
                    Bracket attrs = carryStyle(common(new Bracket(), map), map);
                    attrs.columnOffset = Integer.parseInt(map.getValue("position", "0"));
                    if (map.getValue("scriptsizemultiplier") != null) {
                        attrs.scaleFactor = Float.parseFloat(map.getValue("scriptsizemultiplier"));
                    }
                    List<Carry> carries = new ArrayList<>();
                    // An mscarry gives a carry styled by its own attributes with its children as
                    // one row; any other element becomes a carry with a plain style.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        Carry carry;
                        if ("mscarry".equals(parser.getName())) {
                            AttributeMap carryMap = attributes();
                            carry = new Carry(carryStyle(common(new Style(), carryMap), carryMap));
                            carry.setElement(row(children()));
                        } else {
                            carry = new Carry(new Style());
                            carry.setElement(element());
                        }
                        carries.add(carry);
                    }
                    CarryBox mscarries = new CarryBox(attrs);
                    mscarries.setColumns(carries);
                    rows.add(mscarries);
                    break;
                }
                case "msrow": {
                    MathRowContext attrs = common(new MathRowContext(), map);
                    attrs.baseOffset = Integer.parseInt(map.getValue("position", "0"));
                    List<Data> columns = new ArrayList<>();
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        // Each child of msrow becomes one column through column(), so an mn can
                        // spread over several columns.
                        columns.add(column(element()));
                    }
                    MathRow msrow = new MathRow(attrs);
                    msrow.setColumns(columns);
                    rows.add(msrow);
                    break;
                }
                default: {
                    // Any other element is a row of its own (the parser still stands on its tag).
                    MathRow msrow = new MathRow(new MathRowContext());
                    List<Data> columns = new ArrayList<>();
                    columns.add(column(element()));
                    msrow.setColumns(columns);
                    rows.add(msrow);
                    break;
                }
            }
        }
        return rows;
    }

    /**
     * A number in a stack row takes one column per character; any other element takes one.
     */
    protected Data column(LayoutNode node) {
        // A node that is already a Number falls through to the plain Data path like any other
        // node.
        if (node instanceof TextNode && !(node instanceof Number)) {
            return new Number((TextNode) node);
        }
        Data data = new Data(new Attributes());
        // An EmptyNode, for example from none, leaves the Data without an element, so the column
        // keeps its place but shows nothing.
        if (!(node instanceof EmptyNode)) {
            data.setElement(node);
        }
        return data;
    }

    private <T extends Style> T carryStyle(T style, AttributeMap map) {
        String location = map.getValue("location");
        if (location != null) {
            // The location value is uppercased before valueOf, so "n" is looked up as "N"; a name
            // with no match throws.
            style.direction = Style.Direction.valueOf(location.toUpperCase(Locale.US));
        }
        String crossout = map.getValue("crossout");
        if (crossout != null) {
            style.strikes = EnumSet.noneOf(Style.Strike.class);
            for (String name : crossout.trim().split("\\s+")) {
                // Crossout names are lowercased and looked up, and unknown ones are dropped from
                // the new set.
                Style.Strike strike = Style.Strike.byName.get(name.toLowerCase(Locale.US));
                if (strike != null) {
                    style.strikes.add(strike);
                }
            }
        }
        return style;
    }

    /**
     * Reads the child elements up to the end tag of the current element.
     */
    protected List<LayoutNode> children() throws IOException, XmlPullParserException {
        List<LayoutNode> children = new ArrayList<>();
        // Each element() call ends on its own end tag, so the next nextTag meets either a sibling
        // start tag or this parent's end tag. nextTag throws on text that is not whitespace, which
        // build turns into null.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            children.add(element());
        }
        return children;
    }

    /**
     * One node stands for itself; several make an inferred row.
     */
    protected LayoutNode row(List<LayoutNode> children) {
        // No children give an empty row, and two or more give an inferred row.
        if (children.size() == 1) {
            return children.get(0);
        }
        RowBox row = new RowBox(new RowStyle());
        row.setChildren(children);
        return row;
    }

    private LayoutNode part(List<LayoutNode> parts, int index) {
        return index < parts.size() ? parts.get(index) : EmptyNode.EMPTY;
    }

    private void skip() throws IOException, XmlPullParserException {
        // Recursing on each nested start tag makes the loop stop only at the end tag of the
        // element where skip began.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                skip();
            }
        }
    }

    private AttributeMap attributes() {
        AttributeMap map = new AttributeMap();
        // The map is filled from the current start tag only, so this must be called before the
        // parser moves on.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return map;
    }

    private <T extends Attributes> T common(T attrs, AttributeMap map) {
        // id is always assigned, so it becomes null when the attribute is absent.
        attrs.id = map.getValue("id");
        if (map.getValue("mathcolor") != null) {
            attrs.color = new Color2(map.getValue("mathcolor"));
        }
        if (map.getValue("mathbackground") != null) {
            attrs.background = new Color2(map.getValue("mathbackground"));
        }
        return attrs;
    }

    private <T extends TextAttributes> T text(T attrs, AttributeMap map) {
        common(attrs, map);
        String variant = map.getValue("mathvariant");
        if (variant != null) {
            // The variant name goes through toCamelCase before valueOf; a name with no matching
            // constant throws.
            attrs.variant = TextAttributes.FontVariant.valueOf(toCamelCase(variant));
        }
        if (map.getValue("mathsize") != null) {
            attrs.size = parseSize(map.getValue("mathsize"));
        }
        return attrs;
    }

    private static boolean bool(AttributeMap map, String name, boolean value) {
        String text = map.getValue(name);
        // parseBoolean gives true only for "true" in any case, so a value such as "yes" reads as
        // false, not as the default.
        return text != null ? Boolean.parseBoolean(text) : value;
    }

    private static Length length(AttributeMap map, String name, Length value) {
        String text = map.getValue(name);
        return text != null ? new Length(text) : value;
    }

    private static Attributes.Alignment alignment(String text, Attributes.Alignment value) {
        // Only the first letter is uppercased, so "left" becomes "Left" before valueOf.
        return text != null ? Attributes.Alignment.valueOf(text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1)) : value;
    }

    private static List<TableAttributes.ColumnAlignment> columnAligns(String text) {
        List<TableAttributes.ColumnAlignment> list = new TableAttributes.DefaultingList<>();
        for (String value : text.trim().split("\\s+")) {
            list.add(TableAttributes.ColumnAlignment.valueOf(value));
        }
        return list;
    }

    private static List<Length> lengths(String text) {
        List<Length> list = new TableAttributes.DefaultingList<>();
        for (String value : text.trim().split("\\s+")) {
            list.add(new Length(value));
        }
        return list;
    }
}
