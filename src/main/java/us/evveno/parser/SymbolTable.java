package us.evveno.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * The symbols that the tokenizer recognises, by their text. The constants are the built-in
 * symbols; Tokenizer hands out these very instances. A table starts with all of them, and the
 * parser adds the names of the environment's functions and variables to its own table.
 */
public class SymbolTable {
    /**
     * Built-in symbols by the text that selects them.
     */
    public static final Map<String, Token> SYMBOLS = new HashMap<>();

    // brackets and separators
    public static final Token LEFT_PAREN = symbol("(");
    public static final Token RIGHT_PAREN = symbol(")");
    public static final Token LEFT_BRACKET = symbol("[");
    public static final Token RIGHT_BRACKET = symbol("]");
    public static final Token COMMA = symbol(",");
    public static final Token SEMICOLON = symbol(";");
    public static final Token SPACE = symbol(" ");
    public static final Token NEWLINE = symbol("\n");
    public static final Token UNDERSCORE = symbol("_");
    /** Starts a comment that runs to the end of the input. */
    public static final Token COMMENT = symbol("//");

    // operators
    public static final Token PLUS = symbol("+");
    public static final Token MINUS = symbol("-");
    public static final Token MULTIPLY = symbol("*");
    public static final Token DOT = symbol("\u00b7"); // ·
    /** Stacked division. */
    public static final Token SLASH = symbol("/");
    public static final Token DIVIDE = symbol("\u00f7"); // ÷
    public static final Token DIVIDE_ALT = symbol(":");
    public static final Token POWER = symbol("^");
    public static final Token PERCENT = symbol("%");
    public static final Token FACTORIAL = symbol("!");
    /**
     * Written with its spaces, which would otherwise each be a token: the space branch of the
     * parser would read "7 mod 3" as 7 times (mod 3).
     */
    public static final Token MOD = symbol(" mod ");
    public static final Token DEGREE = symbol("\u00b0"); // °
    /** Minutes after degrees, otherwise a derivative. */
    public static final Token PRIME = symbol("'");
    public static final Token PRIME_ALT = symbol("\u2032"); // ′
    /** Seconds after degrees or minutes, otherwise a second derivative. */
    public static final Token DOUBLE_PRIME = symbol("''");
    public static final Token DOUBLE_PRIME_ALT = symbol("\u2033"); // ″

    // relations, printed the same way by the relation nodes
    public static final Token EQUALS = relation("=");
    public static final Token NOT_EQUAL = relation("<>");
    public static final Token LESS = relation("<");
    public static final Token LESS_EQUAL = relation("<=");
    public static final Token GREATER = relation(">");
    public static final Token GREATER_EQUAL = relation(">=");

    // constants
    public static final Token PI = symbol("\u03c0"); // π
    public static final Token PI_ALT = symbol("pi");
    public static final Token EULER = symbol("e");
    public static final Token IMAGINARY = symbol("i");
    public static final Token INFINITY = symbol("\u221e"); // ∞
    public static final Token ANS = symbol("ans");

    // calculus: the derivative ∂^n f/∂x^k∂y..., lim[x=a], int[a,b] f dx, and the ranged sum and
    // product
    public static final Token PARTIAL = symbol("\u2202"); // ∂
    public static final Token LIMIT = symbol("lim");
    public static final Token INTEGRAL = symbol("int");
    /** Without a following [ the name is read as a variable. */
    public static final Token SUM_RANGE = variable("\u03a3"); // Σ
    public static final Token PRODUCT_RANGE = variable("\u03a0"); // Π

    // functions of one argument
    public static final Token ABS = function("abs");
    public static final Token ABS_ALT = function("Abs");
    public static final Token SQRT = function("sqrt");
    public static final Token CBRT = function("cbrt");
    public static final Token SIN = function("sin");
    public static final Token COS = function("cos");
    public static final Token TAN = function("tan");
    public static final Token COT = function("cot");
    public static final Token SEC = function("sec");
    public static final Token CSC = function("csc");
    public static final Token ASIN = function("arcsin");
    public static final Token ACOS = function("arccos");
    public static final Token ATAN = function("arctan");
    public static final Token ACOT = function("arccot");
    public static final Token ASEC = function("arcsec");
    public static final Token ACSC = function("arccsc");
    public static final Token SINH = function("sinh");
    public static final Token COSH = function("cosh");
    public static final Token TANH = function("tanh");
    public static final Token COTH = function("coth");
    public static final Token SECH = function("sech");
    public static final Token CSCH = function("csch");
    public static final Token ASINH = function("arsinh");
    public static final Token ACOSH = function("arcosh");
    public static final Token ATANH = function("artanh");
    public static final Token ACOTH = function("arcoth");
    public static final Token ASECH = function("arsech");
    public static final Token ACSCH = function("arcsch");
    public static final Token VERSIN = function("versin");
    public static final Token COVERSIN = function("coversin");
    public static final Token HAVERSIN = function("haversin");
    public static final Token FLOOR = function("floor");
    public static final Token CEIL = function("ceil");
    public static final Token ROUND = function("round");
    public static final Token SIGN = function("sign");
    public static final Token FRAC = function("frac");
    public static final Token INT = function("trunc");
    public static final Token TO_RAD = function("rad");
    public static final Token TO_DEG = function("deg");
    public static final Token EXP = function("exp");
    public static final Token GAMMA = function("gamma");
    public static final Token LN = function("ln");
    public static final Token LG = function("lg");
    public static final Token LOG2 = function("log\u2082"); // log₂
    public static final Token LB = function("lb");
    public static final Token RE = function("Re");
    public static final Token IM = function("Im");
    public static final Token ARG = function("arg");
    public static final Token CONJ = function("conj");
    /** Natural and common logarithm, only when a ( follows; otherwise a variable. */
    public static final Token LN_CALL = variable("Ln");
    public static final Token LG_CALL = variable("Lg");

    // names with their own syntax: log[b] x, log2 x, root[n] x, √3 x
    public static final Token LOG = symbol("log");
    public static final Token ROOT = symbol("root");
    public static final Token ROOT_DIGIT = symbol("\u221a"); // √

    // functions of several arguments
    public static final Token MAX = symbol("maximum");
    public static final Token GCD = symbol("gcd");
    public static final Token LCM = symbol("lcm");
    public static final Token NCR = symbol("nCr");
    public static final Token NPR = symbol("nPr");
    public static final Token RANDINT = symbol("randint");

    // statistics; the flag that the parser passes picks the plain name or the one ending in p
    public static final Token MEAN = symbol("mean");
    public static final Token MEDIAN = symbol("median");
    public static final Token MODE = symbol("mode");
    public static final Token LIST_SUM = symbol("sum");
    public static final Token LIST_PRODUCT = symbol("prod");
    public static final Token LIST_MIN = symbol("min");
    public static final Token LIST_MAX = symbol("max");
    public static final Token PERCENTILE = symbol("quantile");
    public static final Token STDEV_POPULATION = symbol("stdevp");
    public static final Token STDEV_SAMPLE = symbol("stdev");
    public static final Token VAR = symbol("var");
    public static final Token VAR_POPULATION = symbol("varp");
    public static final Token MAD = symbol("mad");
    public static final Token MAD_POPULATION = symbol("madp");
    public static final Token COV = symbol("cov");
    public static final Token COV_POPULATION = symbol("covp");
    public static final Token CORR = symbol("corr");
    public static final Token CORR_POPULATION = symbol("corrp");

    // matrices
    public static final Token DET = symbol("det");
    public static final Token NORM = symbol("norm");
    public static final Token TRACE = symbol("tr");
    public static final Token INV = symbol("inv");
    public static final Token RANK = symbol("rank");
    public static final Token ADJ = symbol("adj");
    public static final Token IDENTITY = symbol("identity");
    public static final Token EIGENVALUE = symbol("eigenvalue");

    // the same symbols under the names that other callers use
    public static final Token EQUAL = EQUALS;
    public static final Token LESS_THAN = LESS;
    public static final Token LESS_OR_EQUAL = LESS_EQUAL;
    public static final Token GREATER_THAN = GREATER;
    public static final Token GREATER_OR_EQUAL = GREATER_EQUAL;
    public static final Token DEGREE_SIGN = DEGREE;
    public static final Token DEGREE_SUFFIX = DEGREE;
    /** The derivative sign that FunctionType prints. */
    public static final Token FUNCTION = PARTIAL;
    public static final Map<String, Token> entries = SYMBOLS;

    // operator signs that the nodes print but the parser does not read
    public static final Token ANGLE = new Token("\u2220", TokenType.SYMBOL); // ∠
    public static final Token IMPLICIT_MULTIPLY = new Token("\u00b7", TokenType.SYMBOL);
    public static final Token CROSS = new Token("\u00d7", TokenType.SYMBOL); // ×
    public static final Token DOT_PRODUCT = new Token("\u00b7", TokenType.SYMBOL);
    public static final Token MATRIX_OP = new Token("\u00f7", TokenType.SYMBOL);
    public static final Token MATRIX_OP_STACKED = new Token("/", TokenType.SYMBOL);
    public static final Token ELEMENTWISE_DIVIDE = new Token("./", TokenType.SYMBOL);

    static {
        // × is read as the same operator as *
        SYMBOLS.put("\u00d7", MULTIPLY);
    }

    /**
     * The table without names of an environment. Nothing is added to it.
     */
    public static final SymbolTable BASE_TOKENS = new SymbolTable();

    private final Map<String, Token> tokens;
    private int longest;

    public SymbolTable() {
        tokens = new HashMap<>(SYMBOLS);
        for (String text : tokens.keySet()) {
            longest = Math.max(longest, text.length());
        }
    }

    /**
     * Adds a name. A name that is already there now selects the new token.
     */
    public void add(Token token) {
        tokens.put(token.getText(), token);
        longest = Math.max(longest, token.getLength());
    }

    /**
     * Returns the token of the longest text in the table that starts at start, or null.
     */
    Token match(String text, int start) {
        for (int length = Math.min(longest, text.length() - start); length > 0; length--) {
            Token token = tokens.get(text.substring(start, start + length));
            if (token != null) {
                return token;
            }
        }
        return null;
    }

    private static Token symbol(String text) {
        return register(text, TokenType.SYMBOL);
    }

    private static Token function(String text) {
        return register(text, TokenType.FUNCTION);
    }

    private static Token variable(String text) {
        return register(text, TokenType.VARIABLE);
    }

    private static Token relation(String text) {
        return register(text, TokenType.RELATION);
    }

    private static Token register(String text, TokenType type) {
        Token token = new Token(text, type);
        SYMBOLS.put(text, token);
        return token;
    }
}
