/*
 * Holds the operator dictionary properties OperatorNode reads: fence and separator flags, left and
 * right spacing, stretching, large-operator, limits, accent and line-break placement. The
 * no-argument constructor gives fixed defaults with thick spacing on both sides; the TypedArray
 * constructor reads each property from styled attributes, with false as the default for flags.
 * Space strings become Length values through a cache shared by every instance.
 */
package us.evveno.android.layout;

import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Map;

import us.evveno.android.layout.style.Length;

public class OperatorStyle extends TextAttributes {
	public static enum Placement { Before, After, Duplicate, InfixLineBreakStyle };
	public static enum LineBreak { Auto, NewLine, NoBreak, GoodBreak, BadBreak };
	
	/**
	 * Static, so every OperatorStyle gets the same Length instance for equal space strings.
	 */
	private static final Map<String, Length> spaceCache = new HashMap<String, Length>();
	
	public boolean fence, separator;
	public Length leftSpace, rightSpace;
	public Length defaultSpace = Length.ZERO;
	public boolean stretchy, symmetric;
	public Length maxSize, unitSpace;
	public boolean largeOperator;
	public boolean movableLimits;
	public boolean accent;
	public Placement placement;
    public LineBreak lineBreak;
	
	public OperatorStyle() {
	    fence = false;
	    separator = false;
	    leftSpace = getSpace("thickmathspace");
	    rightSpace = getSpace("thickmathspace");
	    stretchy = false;
	    symmetric = false;
	    maxSize = getSpace("infinity");
	    unitSpace = getSpace("1em");
	    largeOperator = false;
	    movableLimits = false;
	    accent = false;
        placement = Placement.Before;
        lineBreak = LineBreak.Auto;
	}
	
	public OperatorStyle(TypedArray attrs) {
		fence = attrs.getBoolean(AttributeIds.Attr.Dictionary_Attributes_fence, false);
		separator = attrs.getBoolean(AttributeIds.Attr.Dictionary_Attributes_separator, false);
		leftSpace = getSpace(attrs.getString(AttributeIds.Attr.Dictionary_Attributes_lspace));
		rightSpace = getSpace(attrs.getString(AttributeIds.Attr.Dictionary_Attributes_rspace));
		stretchy = attrs.getBoolean(AttributeIds.Attr.Dictionary_Attributes_stretchy, false);
		symmetric = attrs.getBoolean(AttributeIds.Attr.Dictionary_Attributes_symmetric, false);
        maxSize = getSpace("infinity");
        unitSpace = getSpace("1em");
        largeOperator = attrs.getBoolean(AttributeIds.Attr.Dictionary_Attributes_largeop, false);
		movableLimits = attrs.getBoolean(AttributeIds.Attr.Dictionary_Attributes_movablelimits, false);
		accent = attrs.getBoolean(AttributeIds.Attr.Dictionary_Attributes_accent, false);
		// The stored integer is used as a Placement ordinal, so it must be 0 to 3 or the array
		// index throws.
		placement = Placement.values()[attrs.getInt(AttributeIds.Attr.Dictionary_Attributes_linebreakstyle, 0)];
        lineBreak = LineBreak.Auto;
	}

	/**
	 * Parses each distinct string once; later calls with it return the cached Length.
	 */
	protected Length getSpace(String input) {
        Length result = spaceCache.get(input);
        if (result == null) {
            result = new Length(input);
            spaceCache.put(input, result);
        }
        
        return result;
    }
}
