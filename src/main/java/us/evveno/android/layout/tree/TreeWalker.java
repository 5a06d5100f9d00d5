/*
 * Visits a tree of Layoutable nodes in post-order without recursion, keeping an explicit stack of
 * node and child-iterator pairs. Each node is visited after all its descendants. One pass applies
 * a TextStyle scope and the other runs layout. Because each iterator keeps its own position, a
 * parent resumes after the child subtree it paused for.
 */
package us.evveno.android.layout.tree;

import android.util.Pair;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import us.evveno.android.layout.LayoutContext;
import us.evveno.android.layout.LayoutNode;
import us.evveno.android.layout.Layoutable;
import us.evveno.android.layout.TextStyle;

public class TreeWalker {

    /**
     * Trace: root R with children [A, C], where C has [B]. A is applied, then C's children force a
     * descent. B is applied, C finishes and is applied, then R's iterator runs out and R is
     * applied. The order is A, B, C, R.
     */
    public static void walk(Layoutable node, TextStyle style) {
        Stack<WalkState> stack = new Stack<>();

        if (node instanceof Container) {
            stack.push(WalkState.of(node,
                    ((Container) node).getChildren().iterator()));
            while (!stack.isEmpty()) {
                WalkState state = stack.pop();
                boolean childrenDone = true;
                while (state.second.hasNext()) {
                    Layoutable child = state.second.next();
                    if (child instanceof Container) {
                        List<? extends Layoutable> children =
                                ((Container) child).getChildren();
                        // A container with no children is treated like a leaf and applied in
                        // place.
                        if (children.size() > 0) {
                            // The parent goes back under the child; its iterator has already
                            // consumed the child, so iteration resumes after it. The child is
                            // applied later, when its own state finishes.
                            stack.push(state);
                            stack.push(WalkState.of(child,
                                    children.iterator()));
                            childrenDone = false;
                            break;
                        }
                    }
                    child.applyScope(style);
                }
                // True only when the iterator ran out without a descent, meaning every child is
                // done, so the node itself is applied now.
                if (childrenDone) {
                    state.first.applyScope(style);
                }
            }
        } else {
            // A root that is not a container has nothing to visit below it.
            node.applyScope(style);
        }
    }

    public static void walk(Layoutable node, LayoutContext context) {
        Stack<WalkState> stack = new Stack<>();

        if (node instanceof Container) {
            stack.push(WalkState.of(node,
                    ((Container) node).getChildren().iterator()));
            while (!stack.isEmpty()) {
                WalkState state = stack.pop();
                boolean childrenDone = true;
                while (state.second.hasNext()) {
                    Layoutable child = state.second.next();
                    if (child instanceof Container) {
                        List<? extends Layoutable> children =
                                ((Container) child).getChildren();
                        if (children.size() > 0) {
                            stack.push(state);
                            stack.push(WalkState.of(child,
                                    children.iterator()));
                            childrenDone = false;
                            break;
                        }
                    }
                    // Leaf children, including empty containers, get the node being iterated as
                    // their parent.
                    child.layout(context, (LayoutNode) state.first);
                }
                if (childrenDone) {
                    // A container that had children is laid out with a null parent once its own
                    // children are done, the root included.
                    state.first.layout(context, null);
                }
            }
        } else {
            node.layout(context, null);
        }
    }

    /**
     * first is the node and second is the iterator over its children; the iterator's position is
     * the resume point.
     */
    private static class WalkState extends Pair<Layoutable, Iterator<? extends Layoutable>> {

        public WalkState(Layoutable first,
                Iterator<? extends Layoutable> second) {
            super(first, second);
        }

        public static WalkState of(Layoutable first, Iterator<? extends Layoutable> second) {
            return new WalkState(first, second);
        }
    }
}
