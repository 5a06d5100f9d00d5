/*
 * Holds text styling for a text node: an optional font size, given as a named size or a length,
 * and a font variant that defaults to Normal.
 */
package us.evveno.android.layout;

import us.evveno.android.layout.style.Length;

/**
 * Attributes for MathML mtext element
 */
public class TextAttributes extends Attributes {

	/**
	 * Font size given either as a named size or as a length.
	 */
	public static class FontSize {

		public enum SizeKind {
			Small, Normal, Big
		}

		public static final FontSize small = new FontSize(SizeKind.Small);

		public static final FontSize normal = new FontSize(SizeKind.Normal);

		public static final FontSize big = new FontSize(SizeKind.Big);

		/**
		 * Each constructor sets one of kind and length and leaves the other null; small, normal
		 * and big are shared instances.
		 */
		public FontSize(SizeKind kind) {
			this.kind = kind;
		}

		public FontSize(Length length) {
			this.length = length;
		}

		public SizeKind kind;

		public Length length;

	}

    public enum FontVariant {
        Normal, Bold, Italic, BoldItalic, DoubleStruck, BoldFractur, Script, BoldScript, Fractur, SansSerif, BoldSansSerif, SansSerifItalic, SansSerifBoldItalic, Monospace, Initial, Tailed, Looped, Stretched
    }

    public FontSize size;

    public FontVariant variant = FontVariant.Normal;

}
