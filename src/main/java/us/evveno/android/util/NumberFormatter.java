package us.evveno.android.util;

import android.icu.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class formats numbers in various ways.
 * 
 */
public class NumberFormatter {
	/**
	 * Formats the number so that it fits into the given number of characters,
	 * using significant digits or scientific notation when it is too long.
	 * 
	 * @param num
	 *            The double to format.
	 * @param numFractionDigits
	 *            The number of characters to fit into.
	 * @return The formatted String.
	 */
	public static String formatSignificant(Double num, int numFractionDigits) {
		// Double.toString switches to "E" notation for magnitudes of at least 1e7 or below 1e-3.
		// s1 counts characters without a leading minus.
		String s = num.toString();
		
		// quick case
		int s1 = s.length();
		boolean s1n = false;
		if (s.charAt(0) == '-') {
			s1n = true;
			s1 -= 1;
		}
		int e1 = s.indexOf('E');
		String result;
		// The digit count is the width minus the exponent text minus one. For 1.2345678E10 at
		// width 8: 8 - 3 - 1 = 4, pattern "@@@@E0", giving "1.235E10". At least one digit is
		// always kept.
		if (e1 != -1 && s1 > numFractionDigits) {
			StringBuilder buffer = new StringBuilder(numFractionDigits);
			int numDigits = numFractionDigits - (s.length() - e1) - 1;
			if (numDigits < 1) {
				numDigits = 1;
			}
			for (int k = 0; k < numDigits; k++) {
				buffer.append('@');
			}
			buffer.append("E0");
			result = (new DecimalFormat(buffer.toString())).format(num);
		} else {
			int e2 = s.indexOf('.');
			if (e2 != -1 && s1 > numFractionDigits) {
				// '@' is DecimalFormat's significant-digit symbol. The separator here comes from
				// the default locale.
				if (e2 < numFractionDigits - 1) {
					// find how many digits to include
					StringBuilder buffer = new StringBuilder(numFractionDigits);
					int numDigits = numFractionDigits - 1;
					int idx = s1n ? 1 : 0;
					// Each zero after "0." uses a character, so fewer significant digits fit. For
					// 0.00123456 at width 6: 4 digits minus two zeros leaves "@@", giving
					// "0.0012".
					if (s.charAt(idx) == '0') {
						idx += 2;
						numDigits -= 1;
						while (numDigits > 0 && s.charAt(idx) == '0') {
							numDigits -= 1;
							idx += 1;
						}
					}
					for (int k = 0; k < numDigits; k++) {
						buffer.append('@');
					}
					String result1 = (new DecimalFormat(buffer.toString())).format(num);
					// Shorter results that have a '.' get one trailing zero.
					if (result1.length() - (s1n ? 1 : 0) < numFractionDigits && result1.indexOf('.') != -1) {
						result = result1 + '0';
					} else {
						result = result1;
					}
				} else if (e2 <= numFractionDigits) {
					// The integer part fits but the fraction does not, so the value is rounded.
					// For 12345.678 at width 6 this gives "12346".
					result = Long.toString(Math.round(num));
				} else {
					// too many integer digits, use scientific notation
					StringBuilder buffer = new StringBuilder(numFractionDigits);
					// Width minus 3 significant digits leaves room for the exponent.
					for (int k = 0; k < numFractionDigits - 3; k++) {
						buffer.append('@');
					}
					buffer.append("E0");
					result = (new DecimalFormat(buffer.toString())).format(num);
				}
			} else if (s1 > numFractionDigits) {
				StringBuilder buffer = new StringBuilder(numFractionDigits);
				for (int k = 0; k < numFractionDigits - 3; k++) {
					buffer.append('@');
				}
				buffer.append("E0");
				result = (new DecimalFormat(buffer.toString())).format(num);
			} else if (decimalSeparator != '.') {
				result = s.replace('.', decimalSeparator);
			} else {
				result = s;
			}
		}
		return result;
	}
	
	/**
	 * Localize the decimal point in the String rep of a number.
	 * 
	 * @param result a String representation
	 * @return the String with a localized decimal point
	 */
	public static String localizeDecimal(String result) {
		if (decimalSeparator != '.' && result.indexOf('.') != -1) {
			result = result.replace('.', decimalSeparator);
		}
		return result;
	}

	/**
	 * Formats the number to the given width, switching to scientific notation
	 * when it does not fit.
	 *
	 * @param num The double to format.
	 * @param numIntegerDigits The number of digits to display.
	 * @return The formatted String.
	 */
	public static String formatToWidth(Double num, int numIntegerDigits) {
		String s = num.toString();
		
		// quick case
		int s1 = s.length();
		boolean s1n = false;
		if (s.charAt(0) == '-') {
			s1n = true;
			s1 -= 1;
		}
		int e1 = s.indexOf('E');
		String result;
		// Every "E" input uses "0.#…E+0" with numIntegerDigits - 1 optional fraction digits,
		// whatever the input length.
		if (e1 != -1) {
			StringBuilder buffer = new StringBuilder(s1 + 2);
			int numDigits = numIntegerDigits;
			buffer.append("0.");
			for (int k = 0; k < numDigits - 1; k++) {
				buffer.append('#');
			}
			buffer.append("E+0");
			result = (new DecimalFormat(buffer.toString())).format(num);
		} else {
			int e2 = s.indexOf('.');
			if (e2 != -1 && s1 > numIntegerDigits) {
				// The integer digit count excludes the sign. Unlike formatSignificant, the "0."
				// prefix costs no digit here.
				if (e2 - (s1n ? 1 : 0) < numIntegerDigits) {
					// find how many digits to include
					StringBuilder buffer = new StringBuilder(s1 + 2);
					int numDigits = numIntegerDigits;
					int idx = s1n ? 1 : 0;
					if (s.charAt(idx) == '0') {
						idx += 2;
						while (numDigits > 0 && s.charAt(idx) == '0') {
							numDigits -= 1;
							idx += 1;
						}
					}
					for (int k = 0; k < numDigits; k++) {
						buffer.append('@');
					}
					result = (new DecimalFormat(buffer.toString())).format(num);
				} else if (e2 - (s1n ? 1 : 0) == numIntegerDigits) {
					result = Long.toString(Math.round(num));
				} else {
					// too many integer digits, use scientific notation
					StringBuilder buffer = new StringBuilder(s1 + 1);
					buffer.append("0.");
					for (int k = 0; k < numIntegerDigits - 1; k++) {
						buffer.append('#');
					}
					buffer.append("E+0");
					result = (new DecimalFormat(buffer.toString())).format(num);
				}
			} else if (s1 > numIntegerDigits) {
				StringBuilder buffer = new StringBuilder(s1 + 2);
				buffer.append("0.");
				for (int k = 0; k < numIntegerDigits - 1; k++) {
					buffer.append('#');
				}
				buffer.append("E+0");
				result = (new DecimalFormat(buffer.toString())).format(num);
			} else if (decimalSeparator != '.') {
				result = s.replace('.', decimalSeparator);
			} else {
				result = s;
			}
		}
		return result;
	}

	/**
	 * Format a number to the specified number of places after the decimal, using the US locale
	 * and a trailing degree character.
	 */
  public static String formatDegrees(Double value, int scaleFactor) {
		// US locale gives '.', which is then swapped for the local separator. With grouping off,
		// no group separators appear, so 12.5 with 2 places gives "12.50°".
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		nf.setMinimumFractionDigits(scaleFactor);
		nf.setMaximumFractionDigits(scaleFactor);
    nf.setGroupingUsed(false);
		String result = nf.format(value) + "\u00B0";
		if (decimalSeparator != '.') {
			result = result.replace('.', decimalSeparator);
		}
		return result;
	}

	/**
	 * The character used for the decimal separator in localization.
	 */
	public static final char decimalSeparator;
	
	/**
	 * The character used for the grouping separator in localization.
	 */
	public static final char groupingSeparator;
	
	static {
		// get the decimal and grouping separators for this locale
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		// Read once at class load from the default locale. Later locale changes are not seen.
		decimalSeparator = symbols.getDecimalSeparator();
		groupingSeparator = symbols.getGroupingSeparator();
	}

}
