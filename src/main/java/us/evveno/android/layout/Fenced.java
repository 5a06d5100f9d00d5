/*
 * Builds a row from an opening fence, the content and a closing fence, and inserts separator
 * operators between content items when there is more than one item. Separator text comes from a
 * string, one character per gap, and the last character is reused once the string runs out. When
 * the inherited bounds mark a group, the constructor also gives each fence its own EditInfo,
 * derived from the group's start and end. A separator gets an EditInfo only when the children on
 * both sides of it have bounds.
 */
package us.evveno.android.layout;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.layout.OperatorNode.Fixity;
import us.evveno.android.layout.decor.EditInfo;
import us.evveno.android.layout.style.Color2;

public class Fenced extends RowBox {
    private OperatorNode openFence;
    private OperatorNode closeFence;
    private RowBox separators;

    public Fenced(RowStyle style, List<LayoutNode> children, OperatorNode openFence, OperatorNode closeFence, String separator,
            OperatorDictionary factory) {
        super(style);
        this.openFence = openFence;
        this.closeFence = closeFence;

        this.children = new ArrayList<LayoutNode>();
        this.children.add(openFence);
        // Two or more items go into a nested row with separators interleaved, so children ends up
        // as open fence, that row, close fence. A single item sits directly between the fences,
        // and an empty list leaves just the two fences.
        if (children.size() > 1) {
            separators = new RowBox(new RowStyle());
            separators.children = new ArrayList<LayoutNode>();

            // This local shadows the separators field, which is why the row is reached as
            // this.separators below.
            String separators;
            if (separator == null) {
                separators = ",";
            } else {
                // Spaces are stripped, so ", ;" yields ",;".
                separators = separator.replace(" ", "");
            }

            for (int i = 0; i < children.size(); i++) {
                if (i > 0) {
                    String separatorText;
                    // Gap i uses the i-th separator character. With ",;" and four items the gaps
                    // get ",", ";", ";", because gaps beyond the string's length repeat its last
                    // character.
                    if (i <= separators.length()) {
                        separatorText = separators.substring(i - 1, i);
                    } else {
                        separatorText = separators.substring(separators.length() - 1);
                    }
                    OperatorStyle separatorStyle = factory.lookup(separatorText, Fixity.Infix);
                    // The style is marked as a separator after the lookup and before the node is
                    // built from it.
                    separatorStyle.separator = true;
                    OperatorNode separatorNode = new OperatorNode(separatorStyle, separatorText, Fixity.Infix);
                    this.separators.children.add(separatorNode);
                }
                this.separators.children.add(children.get(i));
            }
            this.separators.updateSimple();
            this.children.add(this.separators);
        } else if (children.size() == 1) {
            this.children.add(children.get(0));
        }
        this.children.add(closeFence);

        // Nothing below runs unless bounds, inherited from the row, exists and is marked as a
        // group.
        if (bounds != null && bounds.group) {
            if (bounds.wrapped) {
                if (openFence.style.color == null) {
                    openFence.style.color = TextStyle.defaultColor;
                }
                if (bounds.start == -1) {
                } else {
                    openFence.bounds = new EditInfo(bounds.start, bounds.start);
                    if (!bounds.multiline) {
                        int position = bounds.end - 1;
                        // Packs a position into the caret above bit 12. With bounds.end of 10 and
                        // not multiline, position is 9 and the caret is 0x6000000 | 0x9000 =
                        // 0x6009000.
                        openFence.bounds.caret = 0x6000000 | (position << 12);
                    } else {
                        int position = bounds.end;
                        openFence.bounds.caret = 0x6000000 | (position << 12);
                    }
                }
            } else {
                // Existing open-fence bounds are kept; new ones cover the single position after
                // bounds.start.
                if (openFence.bounds == null) {
                    openFence.bounds = new EditInfo(bounds.start, bounds.start + 1);
                    if (bounds.readOnly) {
                        openFence.style.color = TextStyle.defaultColor;
                    }
                    openFence.bounds.enabled = bounds.enabled;
                }
            }

            if (bounds.multiline) {
                if (closeFence.style.color == null) {
                    closeFence.style.color = TextStyle.defaultColor;
                }
                if (bounds.end == -1) {
                } else {
                    closeFence.bounds = new EditInfo(bounds.end, bounds.end);
                    closeFence.bounds.modified = true;
                    if (!bounds.wrapped) {
                        // Addition binds tighter than the shift, so this packs (start + 1) << 12;
                        // a start of 4 gives 0x9000000 | 0x5000.
                        closeFence.bounds.anchor = 0x9000000 | (bounds.start + 1 << 12);
                        closeFence.bounds.caret = closeFence.bounds.anchor;
                    } else {
                        closeFence.bounds.anchor = 0x9000000 | (bounds.start << 12);
                        closeFence.bounds.caret = closeFence.bounds.anchor;
                    }
                }
            } else {
                if (closeFence.bounds == null) {
                    // Covers the one position just before bounds.end.
                    closeFence.bounds = new EditInfo(bounds.end - 1, bounds.end);
                    if (bounds.focused) {
                        closeFence.style.color = TextStyle.defaultColor;
                    }
                    closeFence.bounds.visible = bounds.visible;
                }
            }

            if (bounds.dirty) {
                if (openFence.bounds != null) {
                    openFence.bounds.dirty = true;
                }
                if (closeFence.bounds != null) {
                    closeFence.bounds.dirty = true;
                }

                // A dirty group hides both fences by making them transparent, which overrides any
                // color set above.
                openFence.style.color = Color2.TRANSPARENT;
                closeFence.style.color = Color2.TRANSPARENT;
            }

            if (this.separators != null) {
                // Children of the separator row alternate item, separator, item, so separators sit
                // at odd indices and i - 1 and i + 1 are always in range. A separator between an
                // item ending at 5 and one starting at 7 gets bounds 5 to 7.
                for (int i = 1; i < this.separators.children.size(); i += 2) {
                    EditInfo data1 = this.separators.children.get(i - 1).getBounds();
                    EditInfo data2 = this.separators.children.get(i + 1).getBounds();
                    if (data1 != null && data2 != null) {
                        OperatorNode separatorNode = (OperatorNode) this.separators.children.get(i);
                        separatorNode.bounds = new EditInfo(data1.end, data2.start);
                    }
                }
            }
        }
    }

    public OperatorNode getOpenFence() {
        return openFence;
    }

    public OperatorNode getCloseFence() {
        return closeFence;
    }

    public RowBox getSeparators() {
        return separators;
    }

    /**
     * @see us.evveno.android.layout.LayoutNode#isAtomic()
     */
    @Override
    public boolean isAtomic() {
        // Always false, so a fenced row counts as non-atomic when MathmlParser assigns fixities
        // within a parent row.
        return false;
    }

}
