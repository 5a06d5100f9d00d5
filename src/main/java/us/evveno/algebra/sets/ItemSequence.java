/*
 * Represents a sequence of numbers as a single AbstractNumber, with brackets that formatting
 * reproduces. Every arithmetic operation goes through apply, which builds a new sequence as long
 * as this one and keeps its brackets. There are two notions of equality: sameValue needs another
 * ItemSequence with an equal list, while isEqualTo accepts any Sequence of the same size whose
 * items are isEqualTo pairwise.
 */
package us.evveno.algebra.sets;

import java.util.ArrayList;
import java.util.List;

import us.evveno.core.number.AbstractNumber;
import us.evveno.parser.Execution;

/**
 * A list of numbers as one value, such as the two sides of a limit, {-1, 1}, or a tuple (1, 2).
 * Arithmetic applies to each item: with another sequence item by item, with a number to every item.
 */
public class ItemSequence extends AbstractNumber implements Sequence {
	/**
	 * The list constructors keep the given list itself, while fromList and withItems copy it
	 * first; getItems returns this same list.
	 */
	protected List<AbstractNumber> items;
	protected String open = "{";
	protected String close = "}";

	public ItemSequence(List<AbstractNumber> items) {
		this.items = items;
	}

	public ItemSequence(List<AbstractNumber> items, String open, String close) {
		this(items);
		this.open = open;
		this.close = close;
	}

	public ItemSequence(AbstractNumber item) {
		this(new ArrayList<AbstractNumber>());
		items.add(item);
	}

	public static ItemSequence fromList(List<? extends AbstractNumber> list) {
		return new ItemSequence(new ArrayList<AbstractNumber>(list));
	}

	@Override
	public Sequence withItems(List<? extends AbstractNumber> list) {
		return new ItemSequence(new ArrayList<AbstractNumber>(list), open, close);
	}

	@Override
	public List<AbstractNumber> getItems() {
		return items;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public String format2(boolean display) {
		StringBuilder sb = new StringBuilder(open);
		for (int i = 0; i < items.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(items.get(i).format2(display));
		}
		return sb.append(close).toString();
	}

	@Override
	public void appendTo(StringBuilder sb, int precedence) {
		sb.append(open);
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			// Items are separated by a bare comma here, unlike the ", " used by format2, and each
			// item is appended at precedence 11.
			items.get(i).appendTo(sb, 11);
		}
		sb.append(close);
	}

	/**
	 * op 0 to 4: add, subtract, multiply, divide, power.
	 */
	protected AbstractNumber apply(AbstractNumber other, int op) {
		List<AbstractNumber> result = new ArrayList<AbstractNumber>();
		for (int i = 0; i < items.size(); i++) {
			AbstractNumber a = items.get(i);
			// A shorter other sequence repeats its last item, so {1,2,3}+{10,20} gives {11,22,23}
			// and {1}+{1,2} gives {2}. When this sequence has items and the other is empty, the
			// index becomes -1 and get throws. A plain number is used for every item, so {1,2}*3
			// gives {3,6}.
			AbstractNumber b = other instanceof Sequence ? ((Sequence) other).getItems().get(Math.min(i, ((Sequence) other).size() - 1)) : other;
			// Any op above 3 is treated as power.
			result.add(op == 0 ? a.add2(b) : op == 1 ? a.subtract2(b) : op == 2 ? a.multiply2(b) : op == 3 ? a.divide2(b) : a.pow(b));
		}
		return new ItemSequence(result, open, close);
	}

	@Override
	public AbstractNumber add2(AbstractNumber other) {
		return apply(other, 0);
	}

	@Override
	public AbstractNumber subtract2(AbstractNumber other) {
		return apply(other, 1);
	}

	@Override
	public AbstractNumber multiply2(AbstractNumber other) {
		return apply(other, 2);
	}

	@Override
	public AbstractNumber divide2(AbstractNumber other) {
		return apply(other, 3);
	}

	@Override
	public AbstractNumber pow(AbstractNumber other) {
		return apply(other, 4);
	}

	@Override
	public AbstractNumber convert(AbstractNumber other) {
		// A sequence is passed back unchanged. Any other number becomes a one-item sequence with
		// default brackets, so 5 becomes {5}.
		return other instanceof Sequence ? other : new ItemSequence(other);
	}

	@Override
	public AbstractNumber negate() {
		return apply(new us.evveno.core.number.IntegerNumber(-1), 2);
	}

	@Override
	public int sign() {
		// Zero for every sequence, whatever its items.
		return 0;
	}

	@Override
	public boolean sameValue(AbstractNumber other) {
		return other instanceof ItemSequence && items.equals(((ItemSequence) other).items);
	}

	@Override
	public boolean isEqualTo(AbstractNumber other) {
		if (!(other instanceof Sequence) || ((Sequence) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isEqualTo(((Sequence) other).getItems().get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Execution getLocation() {
		return null;
	}

	@Override
	public boolean isApproximate() {
		return false;
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}
}
