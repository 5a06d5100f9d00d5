/*
 * A container of numbers whose items can be read as a list, counted, or given anew through
 * withItems.
 */
package us.evveno.algebra.sets;

import java.util.List;

import us.evveno.core.number.AbstractNumber;

public interface Sequence extends Container<AbstractNumber> {

	Sequence withItems(List<? extends AbstractNumber> list);
	List<AbstractNumber> getItems();
	int size();

}
