/*
 * Lets a tree walk descend into a node through its child list.
 */
package us.evveno.android.layout.tree;

import java.util.List;

import us.evveno.android.layout.Layoutable;

public interface Container {
    List<? extends Layoutable> getChildren();
}
