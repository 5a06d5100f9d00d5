/*
 * Holds display and evaluation settings as one mutable, serializable object: output format, number
 * and complex formats, angle unit, percent and power modes, rounding, separators, flags and two
 * EngineSettings styles. Nested enums supply the allowed values. NumberFormat2 and AngleUnit can
 * be built from one-letter codes, and getAbbreviation returns a constant's first letter. Every
 * field has a getter. format is set only through the constructor and secondaryStyle has no setter,
 * so both keep their construction values.
 */
package us.evveno.graph;

import java.io.Serializable;

import us.evveno.mathml.EngineSettings;

/**
 * Serializable bundle of output and graph settings. groupingSeparator and decimalSeparator start
 * as null, historySize as 0 and scale as 0.0f. Setters store values without any range check.
 */
public class DisplayOptions
                implements Serializable
{
    /**
     * Fixed per instance, because it is passed to the second constructor and has no setter.
     */
    public static enum OutputFormat
    {
        TEXT, UTF, MATHML, NONE
    }

    public static enum NumberFormat2
    {
        AUTO, DECIMAL, ENGINEERING, SCIENTIFIC, BINARY, OCTAL, HEXADECIMAL;

        /**
         * Case-insensitive: "a", "d", "s" and "e" give AUTO, DECIMAL, SCIENTIFIC and ENGINEERING,
         * and any other code, including "B", "O" or "H", falls back to AUTO. A null code throws
         * NullPointerException at toUpperCase.
         */
        public static NumberFormat2 fromCode(String code)
        {
            NumberFormat2 result = AUTO;

            code = code.toUpperCase();
            if (code.equals("A"))
                result = AUTO;
            else if (code.equals("D"))
                result = DECIMAL;
            else if (code.equals("S"))
                result = SCIENTIFIC;
            else if (code.equals("E"))
                result = ENGINEERING;

            return result;
        }

        /**
         * Returns the first letter of the name, e.g. ENGINEERING gives "E" and HEXADECIMAL gives
         * "H". fromCode maps back only A, D, S and E, so HEXADECIMAL does not round-trip.
         */
        public String getAbbreviation()
        {
            return name().substring(0, 1);
        }
    }

    public static enum ComplexFormat
    {
        AUTO, RECT, POLAR;

        /**
         * Yields "A", "R" or "P". ComplexFormat has no matching parser.
         */
        public String getAbbreviation()
        {
            return name().substring(0, 1);
        }
    }

    public static enum AngleUnit
    {
        RADIANS, DEGREES;

        /**
         * Case-insensitive: "r" gives RADIANS, "d" gives DEGREES, and any other non-null code
         * defaults to RADIANS.
         */
        public static AngleUnit fromCode(String code)
        {
            AngleUnit result = RADIANS;

            code = code.toUpperCase();
            if (code.equals("R"))
                result = RADIANS;
            else if (code.equals("D"))
                result = DEGREES;

            return result;
        }

        /**
         * Returns "R" or "D", the same codes fromCode accepts, so abbreviations round-trip.
         */
        public String getAbbreviation()
        {
            return name().substring(0, 1);
        }
    }

    public static enum Toggle
    {
        OFF, ON;
        /**
         * Returns the constant name, "OFF" or "ON".
         */
        public String asString()
        {
            return name();
        }
    }

    public static enum Sign
    {
        NEG, POS;
        public String asString()
        {
            return name();
        }
    }

    /**
     * OFF plus nine named rounding modes. asString returns the name unchanged, e.g. "HALFTOEVEN".
     */
    public static enum Rounding
    {
        OFF, CEILING, FLOOR, HALFDOWN, HALFTOEVEN, HALFTOINFINITY,
        HALFTOODD, HALFTOZERO, HALFUP, TRUNCATE;
        public String asString()
        {
            return name();
        }
    }

    /**
     * TEXT unless another format is passed to the second constructor.
     */
    private OutputFormat format = OutputFormat.TEXT;

    private NumberFormat2 numberFormat = NumberFormat2.AUTO;

    private ComplexFormat complexFormat = ComplexFormat.AUTO;

    private AngleUnit angleUnit = AngleUnit.RADIANS;

    private Toggle percentMode = Toggle.OFF;

    private Sign powerMode = Sign.POS;

    private boolean showAnswer = true;

    private boolean showSteps = false;

    private boolean visualEditing = false;

    private boolean matchParentheses = false;

    private boolean localEvaluation = true;

    private boolean noAlgebra = false;

    private Rounding rounding = Rounding.OFF;

    private int roundingDigits = 0;

    /**
     * Defaults to 16, while roundingDigits starts at 0.
     */
    private int roundingPrecision = 16;

    private String groupingSeparator;

    private String decimalSeparator;

    private int historySize;

    private float scale;

    /**
     * The two styles start as mirror images: every flag passed for secondaryStyle is the negation
     * of the matching flag here.
     */
    private EngineSettings primaryStyle =
                    new EngineSettings(true, false, true, true, true);

    private EngineSettings secondaryStyle =
                    new EngineSettings(false, true, false, false, false);

    /**
     * Keeps every field initialiser, so format is TEXT.
     */
    public DisplayOptions()
    {
    }

    /**
     * Stores the format as given, null included; all other fields keep their defaults.
     */
    public DisplayOptions(OutputFormat format)
    {
        this.format = format;
    }

    public OutputFormat getFormat()
    {
        return format;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public void setRoundingDigits(int roundingDigits)
    {
        this.roundingDigits = roundingDigits;
    }

    public void setGroupingSeparator(String groupingSeparator)
    {
        this.groupingSeparator = groupingSeparator;
    }

    /**
     * Replaces the style object itself; the previous reference is dropped and null is stored as
     * given.
     */
    public void setPrimaryStyle(EngineSettings primaryStyle)
    {
        this.primaryStyle = primaryStyle;
    }

    public void setComplexFormat(ComplexFormat complexFormat)
    {
        this.complexFormat = complexFormat;
    }

    public void setNumberFormat(NumberFormat2 numberFormat)
    {
        this.numberFormat = numberFormat;
    }

    public void setPercentMode(Toggle percentMode)
    {
        this.percentMode = percentMode;
    }

    public void setPowerMode(Sign powerMode)
    {
        this.powerMode = powerMode;
    }

    public void setRounding(Rounding rounding)
    {
        this.rounding = rounding;
    }

    public void setAngleUnit(AngleUnit angleUnit)
    {
        this.angleUnit = angleUnit;
    }

    public void setShowAnswer(boolean showAnswer)
    {
        this.showAnswer = showAnswer;
    }

    public void setRoundingPrecision(int roundingPrecision)
    {
        this.roundingPrecision = roundingPrecision;
    }

    public void setDecimalSeparator(String decimalSeparator)
    {
        this.decimalSeparator = decimalSeparator;
    }

    public void setShowSteps(boolean showSteps)
    {
        this.showSteps = showSteps;
    }

    public void setHistorySize(int historySize)
    {
        this.historySize = historySize;
    }

    public void setLocalEvaluation(boolean localEvaluation)
    {
        this.localEvaluation = localEvaluation;
    }

    public void setNoAlgebra(boolean noAlgebra)
    {
        this.noAlgebra = noAlgebra;
    }

    public void setVisualEditing(boolean visualEditing)
    {
        this.visualEditing = visualEditing;
    }

    public void setMatchParentheses(boolean matchParentheses)
    {
        this.matchParentheses = matchParentheses;
    }

    public boolean isShowAnswer()
    {
        return showAnswer;
    }

    public NumberFormat2 getNumberFormat()
    {
        return numberFormat;
    }

    public AngleUnit getAngleUnit()
    {
        return angleUnit;
    }

    public Toggle getPercentMode()
    {
        return percentMode;
    }

    public boolean isShowSteps()
    {
        return showSteps;
    }

    public boolean isLocalEvaluation()
    {
        return localEvaluation;
    }

    public boolean isNoAlgebra()
    {
        return noAlgebra;
    }

    public Rounding getRounding()
    {
        return rounding;
    }

    public int getRoundingDigits()
    {
        return roundingDigits;
    }

    public int getRoundingPrecision()
    {
        return roundingPrecision;
    }

    public String getGroupingSeparator()
    {
        return groupingSeparator;
    }

    public String getDecimalSeparator()
    {
        return decimalSeparator;
    }

    public int getHistorySize()
    {
        return historySize;
    }

    public float getScale()
    {
        return scale;
    }

    public EngineSettings getPrimaryStyle()
    {
        return primaryStyle;
    }

    /**
     * Returns the stored object directly. It is the instance created at construction, since
     * nothing here reassigns it.
     */
    public EngineSettings getSecondaryStyle()
    {
        return secondaryStyle;
    }

    public Sign getPowerMode()
    {
        return powerMode;
    }

    public boolean isVisualEditing()
    {
        return visualEditing;
    }

    public boolean isMatchParentheses()
    {
        return matchParentheses;
    }

    public ComplexFormat getComplexFormat()
    {
        return complexFormat;
    }
}
