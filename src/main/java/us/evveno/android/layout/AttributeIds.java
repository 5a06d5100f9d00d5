/*
 * Named integer indices into the Dictionary_Attributes array, one for each operator-dictionary
 * attribute, so code reads an entry as Dictionary_Attributes[Dictionary_Attributes_lspace], which
 * is position 4. Each of the indices 0 through 13 appears exactly once.
 */
package us.evveno.android.layout;

public final class AttributeIds {
	public static final class Attr {
		public static final int Dictionary_Attributes_accent = 0x0000000c;

		public static final int Dictionary_Attributes_fence = 0x00000002;

		public static final int Dictionary_Attributes_form = 0x00000001;

		public static final int Dictionary_Attributes_largeop = 0x0000000a;

		public static final int Dictionary_Attributes_linebreakstyle = 0x0000000d;

		public static final int Dictionary_Attributes_lspace = 0x00000004;

		public static final int Dictionary_Attributes_maxsize = 0x00000008;

		public static final int Dictionary_Attributes_minsize = 0x00000009;

		public static final int Dictionary_Attributes_movablelimits = 0x0000000b;

		public static final int Dictionary_Attributes_op = 0x00000000;

		public static final int Dictionary_Attributes_rspace = 0x00000005;

		public static final int Dictionary_Attributes_separator = 0x00000003;

		public static final int Dictionary_Attributes_stretchy = 0x00000006;

		public static final int Dictionary_Attributes_symmetric = 0x00000007;

		/**
		 * Fourteen entries, matching the fourteen index constants above. Inserting or reordering
		 * entries here changes what every constant selects, so the array and the constants must
		 * change together.
		 */
		public static final int[] Dictionary_Attributes = {
			0x7f0100d3, 0x7f0100d4, 0x7f0100d5, 0x7f0100d6,
			0x7f0100d7, 0x7f0100d8, 0x7f0100d9, 0x7f0100da,
			0x7f0100db, 0x7f0100dc, 0x7f0100dd, 0x7f0100de,
			0x7f0100df, 0x7f0100e0
		};
	}
}
