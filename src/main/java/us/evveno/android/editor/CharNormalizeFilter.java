/*
 * Input filter that rewrites a fixed set of characters as they enter a field: tabs and newlines
 * become spaces, and the other listed code points become short plain strings such as a caret
 * followed by a digit.
 */
package us.evveno.android.editor;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class CharNormalizeFilter implements InputFilter {
    protected String normalizeChar(char c) {
        switch (c) {
            case '\t':
                return " ";
            case '\n':
                return " ";
            case 178:
                return "^2";
            case 179:
                return "^3";
            case 185:
                return "^1";
            case 186:
                return "°";
            case 710:
                return "^";
            case 8722:
                return "-";
            default:
                // Null means the character is kept as it is.
                return null;
        }
    }

    @Override // android.text.InputFilter
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The copy is made only when a character needs rewriting, so input with nothing to change
        // returns null and the platform accepts it unchanged.
        SpannableStringBuilder builder = null;
        int offset = 0;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            String text = normalizeChar(c);
            if (text != null) {
                if (builder == null) {
                    builder = new SpannableStringBuilder(source, start, end);
                }
                builder.replace((i - start) + offset, (i - start) + offset + 1, text);
                // A replacement longer than one character shifts later positions in the copy;
                // after one character becomes "^2", source index i maps to copy index i - start +
                // 1.
                offset += text.length() - 1;
            }
        }
        return builder;
    }
}
