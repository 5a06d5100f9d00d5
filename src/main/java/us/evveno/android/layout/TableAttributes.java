package us.evveno.android.layout;

import java.util.ArrayList;
import java.util.List;

import us.evveno.android.layout.style.Length;

/**
 * Attributes for MathML mtable element
 */
public class TableAttributes extends Attributes {

	/**
	 * Possible values for a vertical alignment
	 */
	public static enum VerticalAlignment {
		top, bottom, center, baseline, axis
	};

	/**
	 * Possible values for column alignment values.
	 */
	public static enum ColumnAlignment {
		left, center, right
	}

    /**
     * These defaults are shared by every instance that keeps them. Replace a list rather than
     * modify it.
     */
    public static final AlignmentSpec defaultAxisAlign = new AlignmentSpec(VerticalAlignment.axis);

    public static final List<VerticalAlignment> defaultRowAligns = new DefaultingList<VerticalAlignment>(VerticalAlignment.baseline);

    public static final List<ColumnAlignment> defaultColumnAligns = new DefaultingList<ColumnAlignment>(ColumnAlignment.center);

    public static final List<Length> defaultRowSpacings = new DefaultingList<Length>(new Length("0.5ex"));

    public static final List<Length> defaultColumnSpacings = new DefaultingList<Length>(new Length("0.4em"));

    private static final Length defaultHorizontalPadding = new Length("0.2em");

    private static final Length defaultVerticalPadding = new Length("0.25ex");

    public AlignmentSpec alignment = defaultAxisAlign;

    public List<VerticalAlignment> rowAligns = defaultRowAligns;

    public List<ColumnAlignment> columnAligns = defaultColumnAligns;

    public List<Length> rowSpacings = defaultRowSpacings;

    public List<Length> columnSpacings = defaultColumnSpacings;

    public Length horizontalPadding = defaultHorizontalPadding;

    public Length verticalPadding = defaultVerticalPadding;

	/**
	 * A List that uses the final element in the list if a value for a given
	 * index does not exist.
	 */
	public static class DefaultingList<T> extends ArrayList<T> {

		public DefaultingList() {
			super();
		}

		public DefaultingList(T initialValue) {
			super();
			add(initialValue);
		}

		@Override
		public T get(int i) {
			return i < size() ? super.get(i) : super.get(size() - 1);
		}

	}

	/**
	 * Alignment specifier holding either a line number or a vertical
	 * alignment value.
	 */
	public static class AlignmentSpec {

		public AlignmentSpec(int lineNumber) {
			this.lineNumber = lineNumber;
		}

		public AlignmentSpec(VerticalAlignment alignment) {
			this.alignment = alignment;
		}

		public int lineNumber;

		public VerticalAlignment alignment;

	}

}
