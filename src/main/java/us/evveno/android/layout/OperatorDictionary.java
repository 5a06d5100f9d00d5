/*
 * Builds a lookup table of operator styles from an XML resource and answers queries by operator
 * text and form. The constructor walks the parser once and turns every Attributes start tag into
 * an OperatorStyle. Each style is stored in a per-operator array that has one slot per Fixity
 * ordinal. A lookup falls back to other forms of the same operator, then to a shared default
 * entry. Every lookup returns the result of copy(), never the stored object.
 */
package us.evveno.android.layout;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import us.evveno.android.layout.OperatorNode.Fixity;

/**
 * Dictionary of math operators and their default attribute values
 *
 */
public class OperatorDictionary {

    /**
     * The dictionary data. Each operator can appear in multiple forms
     */
    protected Map<String, OperatorStyle[]> attributesByOp = new HashMap<>();

    /**
     * The attribute values that are to be used, absent any overrides, for
     * all operators not explicitly defined.
     */
    protected OperatorStyle defaultEntry = new OperatorStyle();

    public OperatorDictionary(Resources resources, XmlResourceParser parser) {
        // Counts Attributes tags processed, not distinct operators: a repeated op and form
        // overwrites the earlier slot but is still counted.
        int attrCount = 0;
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    if ("Attributes".equals(parser.getName())) {
                        loadAttributes(resources, parser);
                        ++attrCount;
                    }
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            // A parse or read error ends loading early; entries read before it stay in the map,
            // and the count logged below covers only those.
            Log.e("MDictionary", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("MDictionary", e.getMessage(), e);
        }
        Log.i("MDictionary", "Loaded " + attrCount + " ops");
    }

    private void loadAttributes(Resources resources, XmlResourceParser parser) {
        AttributeSet attributeSet = Xml.asAttributeSet(parser);
        // Reads the styled attributes of the current start tag; all reads, including those inside
        // the OperatorStyle constructor, must happen before recycle() is called below.
        TypedArray array = resources.obtainAttributes(attributeSet, R.styleable.Dictionary_Attributes);
        String opName = array.getString(R.styleable.Dictionary_Attributes_op);
        Fixity fixity = Fixity.values()[array.getInt(R.styleable.Dictionary_Attributes_form, -1)];
        OperatorStyle attrs = new OperatorStyle(array);

        // The array is sized to every Fixity value so any form can be stored by ordinal; forms
        // never defined stay null, which the fallback in lookup relies on.
        OperatorStyle[] styles = attributesByOp.get(opName);
        if (styles == null) {
            styles = new OperatorStyle[Fixity.values().length];
            attributesByOp.put(opName, styles);
        }
        styles[fixity.ordinal()] = attrs;
        array.recycle();
    }

    public OperatorStyle lookup(String operator, Fixity fixity) {
        OperatorStyle[] styles = attributesByOp.get(operator);
        OperatorStyle result;
        if (styles == null) {
            result = (OperatorStyle)defaultEntry.copy();
        } else {
            // Fallback order is the requested form, then Infix, Postfix and Prefix; for example,
            // asking for Prefix of an operator defined only as Postfix returns the Postfix style.
            OperatorStyle attrs = styles[fixity.ordinal()];
            if (attrs == null) {
                attrs = styles[Fixity.Infix.ordinal()];
                if (attrs == null) {
                    attrs = styles[Fixity.Postfix.ordinal()];
                    if (attrs == null)
                        attrs = styles[Fixity.Prefix.ordinal()];
                }
            }
            result = (OperatorStyle)(attrs != null ? attrs : defaultEntry).copy();
        }
        return result;
    }

}
