/*
 * Turns one line of calculator text into a tree of expression nodes and records, in parse order,
 * the location objects (GroupInfo, Span, Position, FunctionToken and others) that callers read
 * back through getSpans. parse creates a Tokenizer over the text with the symbol table that
 * initSymbols built. It then calls parseStack, a recursive operator-precedence parser that keeps
 * its own operand stack per call and uses a precedence level from 0 to 5 to decide when a nested
 * call stops and pushes the current token back. Operands left side by side on a stack are joined
 * into implicit products by foldStack or collapseStack. Missing operands, arguments or brackets
 * become EmptyExpression nodes with prompt positions instead of errors. The variables map, the
 * comment label, the span list and the usesRandom flag are shared state that parse fills, so
 * attachLabel, endLocation, getVariables and getSpans are meant to be called after parse.
 */
package us.evveno.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import us.evveno.context.FunctionCall;
import us.evveno.expr.CalcContext;
import us.evveno.expr.CalcException;
import us.evveno.expr.Comment;
import us.evveno.expr.EmptyExpression;
import us.evveno.expr.Equality;
import us.evveno.expr.GreaterOrEqual;
import us.evveno.expr.GreaterThan;
import us.evveno.expr.LessOrEqual;
import us.evveno.expr.LessThan;
import us.evveno.expr.Node;
import us.evveno.expr.NotEqual;
import us.evveno.expr.Placeholder;
import us.evveno.expr.RelationalOperator;
import us.evveno.expr.Variable;
import us.evveno.expr.limit.IntegralExpr;
import us.evveno.expr.limit.LimitExpr;
import us.evveno.expr.limit.FunctionType;
import us.evveno.complex.Arg;
import us.evveno.complex.Conjugate;
import us.evveno.complex.ImaginaryPart;
import us.evveno.complex.RealPart;
import us.evveno.expr.function.AbsoluteValue;
import us.evveno.function.AbstractFunction;
import us.evveno.expr.function.AnswerVariable;
import us.evveno.function.CeilFunction;
import us.evveno.expr.function.Combinations;
import us.evveno.function.CubeRootFunction;
import us.evveno.function.DegreeFunction;
import us.evveno.function.Difference;
import us.evveno.function.EulerConstant;
import us.evveno.function.Exponential;
import us.evveno.expr.function.Expression;
import us.evveno.expr.function.Factorial;
import us.evveno.expr.function.Floor;
import us.evveno.expr.function.FractionalPart;
import us.evveno.expr.function.FunctionEvaluation;
import us.evveno.special.GammaFunction;
import us.evveno.expr.function.Gcd;
import us.evveno.expr.function.GroupedExpression;
import us.evveno.function.TruncFunction;
import us.evveno.function.LcmFunction;
import us.evveno.function.LogFunction;
import us.evveno.function.RangeExpression;
import us.evveno.stats.MaxFunction;
import us.evveno.expr.function.Modulo;
import us.evveno.function.DerivativeNode;
import us.evveno.function.ConstantNode;
import us.evveno.function.PercentNode;
import us.evveno.expr.function.PercentDifference;
import us.evveno.expr.function.PercentSum;
import us.evveno.expr.function.Permutations;
import us.evveno.function.PowerOpNode;
import us.evveno.expr.function.Prime;
import us.evveno.function.ComposedFunction;
import us.evveno.function.Product;
import us.evveno.expr.function.RandomInteger;
import us.evveno.expr.function.RangeProduct;
import us.evveno.function.SumFunction;
import us.evveno.expr.function.Round;
import us.evveno.graph.Sign;
import us.evveno.function.AbsoluteValueNode;
import us.evveno.expr.Sum;
import us.evveno.expr.function.ToDegrees;
import us.evveno.expr.function.ToRadians;
import us.evveno.expr.function.UnaryPlus;
import us.evveno.function.ConstantDefinition;
import us.evveno.expr.hyperbolic.ArCosh;
import us.evveno.expr.hyperbolic.ArCoth;
import us.evveno.expr.hyperbolic.ArCsch;
import us.evveno.expr.hyperbolic.ArSech;
import us.evveno.expr.hyperbolic.ArSinh;
import us.evveno.expr.hyperbolic.ArTanh;
import us.evveno.expr.hyperbolic.Cosh;
import us.evveno.expr.hyperbolic.Coth;
import us.evveno.expr.hyperbolic.Csch;
import us.evveno.expr.hyperbolic.Sech;
import us.evveno.expr.hyperbolic.Sinh;
import us.evveno.expr.hyperbolic.Tanh;
import us.evveno.parser.ExpressionList;
import us.evveno.function.LnFunction;
import us.evveno.a.function.AdjugateMatrix;
import us.evveno.a.function.Determinant;
import us.evveno.a.function.EigenvalueFunction;
import us.evveno.a.function.EmptyMatrix;
import us.evveno.a.function.GroupedMatrix;
import us.evveno.a.function.IdentityMatrix;
import us.evveno.expr.matrix.InverseMatrix;
import us.evveno.a.function.MatrixAnswer;
import us.evveno.a.function.MatrixEquation;
import us.evveno.a.function.Matrix2;
import us.evveno.a.function.MatrixNorm;
import us.evveno.a.function.Power;
import us.evveno.a.function.VectorProduct;
import us.evveno.a.function.MatrixRank;
import us.evveno.a.function.MatrixTrace;
import us.evveno.a.function.MatrixUtils;
import us.evveno.a.function.MatrixVariable;
import us.evveno.a.function.PlaceholderMatrix;
import us.evveno.a.function.ScalarExpression;
import us.evveno.a.function.Transpose;
import us.evveno.a.function.VectorExpression;
import us.evveno.core.number.ComplexNumber;
import us.evveno.core.number.DecimalNumber;
import us.evveno.core.number.RealNumber;
import us.evveno.core.number.Fraction;
import us.evveno.core.number.IntegerNumber;
import us.evveno.core.number.MixedNumber;
import us.evveno.core.number.RealNumber2;
import us.evveno.expr.node.InfixNode;
import us.evveno.expr.node.BinaryNode;
import us.evveno.expr.node.ComparisonNode;
import us.evveno.expr.node.RelationalNode;
import us.evveno.expr.node.NegatableNode;
import us.evveno.stats.CorrFunction;
import us.evveno.stats.CovFunction;
import us.evveno.stats.MinFunction;
import us.evveno.expr.statistics.ListProduct;
import us.evveno.expr.statistics.ListSum;
import us.evveno.stats.MeanFunction;
import us.evveno.expr.statistics.MeanAbsoluteDeviation;
import us.evveno.stats.MedianFunction;
import us.evveno.stats.ModeFunction;
import us.evveno.stats.QuantileFunction;
import us.evveno.expr.statistics.StandardDeviation;
import us.evveno.stats.Variance;
import us.evveno.expr.symbolic.ExpressionVariable;
import us.evveno.expr.trigonometry.ArcCosecant;
import us.evveno.expr.trigonometry.ArcCosine;
import us.evveno.expr.trigonometry.ArcCotangent;
import us.evveno.expr.trigonometry.ArcSecant;
import us.evveno.expr.trigonometry.ArcSine;
import us.evveno.expr.trigonometry.ArcTangent;
import us.evveno.expr.trigonometry.Cosecant;
import us.evveno.expr.trigonometry.Cosine;
import us.evveno.expr.trigonometry.Cotangent;
import us.evveno.expr.trigonometry.Coversine;
import us.evveno.expr.trigonometry.Haversine;
import us.evveno.expr.trigonometry.Secant;
import us.evveno.expr.trigonometry.Sine;
import us.evveno.expr.trigonometry.Tangent;
import us.evveno.expr.trigonometry.Versine;
import us.evveno.measure.AngleMeasure;
import us.evveno.measure.Quantity;
import us.evveno.measure.Measure;
import us.evveno.graph.DisplayOptions;

/**
 * Parses calculator input into expression trees and records the
 * location spans of the parsed elements.
 */
public class Parser {
    /**
     * Token table handed to every Tokenizer. initSymbols replaces it, and parseStack adds a
     * FUNCTION token to it when it accepts a user function definition.
     */
    private SymbolTable symbols;
    /**
     * Created anew by each parse call. Every mark, restore, rewind and pushBack in this class acts
     * on the current input, so a helper called before parse has no input to read.
     */
    private Tokenizer lexer;
    /**
     * Set to true inside parseStack and never cleared, not even by parse, so once set it stays
     * true for the life of this parser; isUsesRandom reports it.
     */
    private boolean usesRandom;

    /**
     * Text label for expression, and its location span
     */
    private String label;
    /**
     * Runs from the start of the comment token to the end of the input. endLocation uses its start
     * as the end of the expression part, and attachLabel passes it to the Comment node.
     */
    private Execution labelSpan;
    private int index;
    /**
     * Each entry maps a variable to itself, so a lookup with an equal Variable returns the stored
     * instance and its type. Names are added as parseStack meets unknown letters, and removed or
     * replaced for transposition, limits and matrix equations.
     */
    private Map<Variable, Variable> variables = new HashMap<>();
    /**
     * Cleared at the start of each parse and appended to by nearly every branch of parseStack and
     * its helpers; getSpans hands out this same list, not a copy.
     */
    private List<Execution> spans = new ArrayList<>();

    /**
     * The calculator environment to use
     */
    private CalcContext environment;

    /**
     * Null unless the display options ask for degrees. applyAngleMode reads it, it is passed to
     * the direct trigonometric functions, and the integral branch sets it to null while the
     * integrand is parsed.
     */
    private Measure angleMode;
    /**
     * When true, a binary plus or minus whose right operand is a PercentNode builds PercentSum or
     * PercentDifference instead of a plain node.
     */
    private boolean percentMode;
    /**
     * True for every power mode except NEG; the unary minus branch of parseStack reads it to
     * decide whether a minus in front of a power goes onto the power's base number.
     */
    private boolean minusOnPowerBase;

    /**
     * Class Constructor
     */
    public Parser() {
        // No environment is set yet, so initSymbols picks the shared BASE_TOKENS table.
        initSymbols();
    }

    /**
     * Class Constructor
     * @param names - a list of allowable variable names
     */
    public Parser(Collection<Variable> names) {
        // Each allowed name is stored as both key and value, so later lookups by an equal Variable
        // return this instance and its type.
        for (Variable variable : names) {
            variables.put(variable, variable);
        }
        initSymbols();
    }

    /**
     * Class Constructor
     * @param environment - the calculator environment
     */
    public Parser(CalcContext environment) {
        // The chained constructor fills variables and runs initSymbols while environment is still
        // null, so that first pass only picks BASE_TOKENS.
        this(environment.variableNames());
        this.environment = environment;
        // Runs initSymbols a second time now that environment is set, which replaces the base
        // table with one holding the environment's function names and the multi-letter variable
        // names just stored.
        initSymbols();
    }

    /**
     * Class Constructor
     * @param environment - the calculator environment
     * @param options - the current display option settings
     */
    public Parser(CalcContext environment, DisplayOptions options) {
        this(environment.variableNames());
        this.environment = environment;
        // angleMode stays null for any other angle unit, which leaves plain numbers without a unit
        // in applyAngleMode.
        if (options.getAngleUnit() == DisplayOptions.AngleUnit.DEGREES) {
            angleMode = AngleMeasure.DEGREE;
        }
        percentMode = options.getPercentMode() == DisplayOptions.Toggle.ON;
        // The options are read before the final initSymbols, which must come after environment is
        // assigned so the table includes the environment's functions.
        minusOnPowerBase = options.getPowerMode() != DisplayOptions.Sign.NEG;
        initSymbols();
    }

    /**
     * Parses an argument list for a function invocation.
     * @param end - the terminating token for the argument list
     * @param minArgs - the minimum number of arguments needed
     * @return a list of expressions, if any
     * @throws CalcException if an error occurred
     */
    private List<Node> parseArgs(Token end, int minArgs, FunctionToken ft) throws CalcException {
        // Reads a function's arguments either from a bracketed, comma-separated list or, if no "("
        // follows, as one bare operand. Missing arguments are padded with EmptyExpression prompts
        // up to minArgs, and the bracket record is stored in ft.argumentBracket as well as in
        // spans.
        List<Node> args;
        // Spaces and newlines before the argument are skipped; the first other token decides the
        // form, a "(" starting a bracketed list and anything else being pushed back for the bare
        // form.
        for (Token token = lexer.next(); token != null; token = lexer.next()) {
            if (token == SymbolTable.LEFT_PAREN) {
                // The "(" has already been consumed, so the lexer position minus one is its offset
                // and becomes the bracket start.
                int start = lexer.position() - 1;
                ArrayList<Execution> separators = new ArrayList<>();
                // parseDelimited stops before the closing token and leaves it in the lexer, which
                // is why the close is read separately on the next line.
                args = parseDelimited(SymbolTable.COMMA, SymbolTable.RIGHT_PAREN, separators);
                Token close = lexer.next();
                // A null close means the input ended inside the list and marks missingClose below;
                // any other token is returned to the lexer and the value pushBack gives back is
                // kept in close.
                if (close != SymbolTable.RIGHT_PAREN && close != null) {
                    // put back the token
                    close = lexer.pushBack(close);
                }
                // ensure we have the minimum number of arguments
                int count = args.size();
                // Example: gcd(4) with minArgs 2 has count 1, so one EmptyExpression with prompt
                // "," is added; with count 0 the first added prompt is empty and the second ",".
                if (minArgs > count) {
                    int pos = lexer.position();
                    // When a close token exists the position is after it, so stepping back one
                    // places the prompts just inside the closing parenthesis instead of after it.
                    if (close != null) {
                        pos--;
                    }
                    // add any additional empty arguments
                    String prompt = "";
                    for (; count < minArgs; count++) {
                        if (count > 0) {
                            prompt = prompt + ",";
                        }
                        Position position = new Position(prompt, pos);
                        spans.add(position);
                        args.add(new EmptyExpression(position));
                    }
                }
                // The bracket spans from the "(" to the current position, which is after the ")"
                // if one was read.
                GroupInfo bracket = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_PAREN,
                        SymbolTable.RIGHT_PAREN);
                bracket.separators = separators;
                if (close == null) {
                    bracket.missingClose = true;
                }
                // The separators collected by parseDelimited are attached so the bracket knows
                // where each comma sits.
                bracket.closeVisible = true;
                bracket.priority = 170;
                bracket.separated = true;
                spans.add(bracket);
                ft.argumentBracket = bracket;
                return args;
            }
            if (token != SymbolTable.SPACE && token != SymbolTable.NEWLINE) {
                lexer.pushBack(token);
                break;
            }
        }
        // No argument list found
        int start = lexer.position();
        // Reached only when no "(" follows; start marks where the bare argument begins.
        args = new ArrayList<>();
        // Only the first argument is read, at precedence 3, so it stops at a space, a binary
        // operator or a slash; "max 3 4" reads only 3 as the argument and leaves " 4" for the
        // caller.
        if (minArgs > 0) {
            // parse the first argument
            args.add(parseStack(end, 3));
            // Remaining arguments become EmptyExpression prompts at the current position with
            // growing prompts, ",", then ",,", so gcd 4 gets one empty second argument with prompt
            // ",".
            if (minArgs > 1) {
                String prompt = "";
                for (int count = 1; count < minArgs; count++) {
                    prompt = prompt + ",";
                    Position position = new Position(prompt, lexer.position());
                    spans.add(position);
                    args.add(new EmptyExpression(position));
                }
            }
        }
        // No parentheses were typed, so the bracket is marked missing at both ends and invisible,
        // but it is still stored in ft.argumentBracket and spans like the bracketed case.
        GroupInfo bracket = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_PAREN, SymbolTable.RIGHT_PAREN);
        bracket.missingOpen = true;
        bracket.missingClose = true;
        bracket.priority = 140;
        bracket.separated = false;
        bracket.invisible = true;
        ft.argumentBracket = bracket;
        spans.add(bracket);
        return args;
    }

    /**
     * Reads the contents of a square bracket up to, but not including, end, ")" or "]", which are
     * pushed back for the caller. In plain mode commas and spaces separate elements and each
     * separator is recorded; a semicolon or a first vector or matrix element switches to row mode,
     * where an empty-text separator after each row marks its end.
     */
    private List<Node> parseRowList(Token end, List<Execution> separators) throws CalcException {
        List<Node> rows = new ArrayList<>();
        boolean hasVector = false;
        while (true) {
            Token token = lexer.next();
            // The closing token is returned to the lexer so the caller reads it and decides
            // whether the bracket was closed.
            if (token == end || token == SymbolTable.RIGHT_PAREN || token == SymbolTable.RIGHT_BRACKET) {
                lexer.pushBack(token);
                return rows;
            }
            // A null token means the input ended inside the bracket; the rows read so far are
            // returned without any close.
            if (token == null) {
                break;
            }
            if (token != SymbolTable.SPACE && token != SymbolTable.COMMA) {
                // A semicolon is recorded as a separator and switches to row mode without reading
                // an element in this pass.
                if (token == SymbolTable.SEMICOLON) {
                    separators.add(new Execution(token, lexer.position()));
                    hasVector = true;
                    continue;
                }
                // put the token back
                lexer.pushBack(token);
            } else {
                // A separator before any element means the first cell is empty, so "[,2]" gives an
                // EmptyExpression at the comma's start followed by 2.
                if (rows.size() == 0 && !hasVector) {
                    Position position = new Position(lexer.position() - token.getLength());
                    rows.add(new EmptyExpression(position));
                }
                // In row mode a space or comma stretches the end of the last recorded separator
                // over itself instead of adding a new separator.
                if (hasVector) {
                    separators.get(separators.size() - 1).end = lexer.position();
                } else {
                    separators.add(new Execution(token, lexer.position()));
                }
            }
            // Parse next expression
            Node node = parseStack(SymbolTable.SPACE, 0);
            // An empty element in row mode, such as the nothing after a trailing semicolon, is
            // dropped rather than stored as a row. Elements are parsed with end SPACE, so each
            // stops at the next space token.
            if (node instanceof EmptyExpression && hasVector) {
                continue;
            }
            // The first vector or matrix element turns on row mode; if the only thing read before
            // it was the empty cell made by a leading separator, that cell and the separators are
            // discarded.
            if ((node instanceof VectorExpression || node instanceof Matrix2) && !hasVector) {
                if (rows.size() == 1 && rows.get(0) instanceof EmptyExpression) {
                    rows.clear();
                    separators.clear();
                }
                hasVector = true;
            }
            rows.add(node);
            // In row mode an empty-text separator at the current position is added after each
            // stored row to mark the end of that row's span.
            if (hasVector) {
                // signal a new row vector span
                separators.add(new Execution("", lexer.position()));
            }
        }
        return rows;
    }

    /**
     * Reads arguments with parseArgs and converts each with toExpression, so matrix nodes arrive
     * as Expressions from MatrixUtils; the list functions in parseStack take their arguments
     * through here.
     */
    private List<Expression> parseArgList(Token end, FunctionToken ft, int minArgs) throws CalcException {
        List<Node> args = parseArgs(end, minArgs, ft);
        List<Expression> expressions = new ArrayList<>(args.size());
        for (Node arg : args) {
            expressions.add(toExpression(arg));
        }
        return expressions;
    }

    /**
     * Reads a list of elements separated by the given separator or a comma up to end, ")" or "]",
     * which are pushed back. Each separator position goes into separators. A semicolon is also
     * recorded and causes one empty element directly after it to be skipped.
     */
    private List<Node> parseDelimited(Token separator, Token end, List<Execution> separators) throws CalcException {
        List<Node> elements = new ArrayList<>();
        boolean afterSemicolon = false;
        while (true) {
            Token token = lexer.next();
            if (token == end || token == SymbolTable.RIGHT_PAREN || token == SymbolTable.RIGHT_BRACKET) {
                lexer.pushBack(token);
                return elements;
            }
            if (token == null) {
                break;
            }
            // Any token that is neither the separator nor a comma is either a semicolon or the
            // start of an element, which is pushed back to be read by parseStack.
            if (token != separator && token != SymbolTable.COMMA) {
                if (token == SymbolTable.SEMICOLON) {
                    separators.add(new Execution(token, lexer.position()));
                    afterSemicolon = true;
                    continue;
                }
                lexer.pushBack(token);
            } else {
                // A separator before any element, and not after a semicolon, stands for an empty
                // first element, so "(,3)" reads as an EmptyExpression at the comma followed by 3.
                if (elements.size() == 0 && !afterSemicolon) {
                    Position position = new Position(lexer.position() - token.getLength());
                    elements.add(new EmptyExpression(position));
                }
                separators.add(new Execution(token, lexer.position()));
            }
            // Each element is parsed with the separator as its end token, so parseStack stops at
            // the next separator and pushes it back for this loop.
            Node node = parseStack(separator, 0);
            // An empty element right after a semicolon is skipped and the flag cleared, so only
            // that one element is dropped.
            if (node instanceof EmptyExpression && afterSemicolon) {
                afterSemicolon = false;
                continue;
            }
            elements.add(node);
        }
        return elements;
    }

    /**
     * Parses a function argument, including any exponent or prime prefix, and converts the result
     * with toExpression; a PowerNode or AssignmentNode prefix that is already an Expression is
     * returned unchanged, so callers can still test it for Lowerable.
     */
    private Expression parseAndWrap(Token end, FunctionToken ft) throws CalcException {
        return toExpression(parseExpression(end, ft));
    }

    /**
     * Parses a stand-alone number.
     * @param token - the token to parse
     * @param plain - true to skip exponent parsing
     * @return the parsed expression
     */
    private Expression parseAtom(Token token, boolean plain) {
        // The first character picks one of three outcomes: a Placeholder for non-numeric text, a
        // decimal, or an integer that may still carry an exponent or radix prefix.
        String text = token.getText();
        Expression result;
        // Text that does not start with a digit or '.' becomes a Placeholder holding the text,
        // which is how callers asking for a number detect that the token was not one.
        if (!Character.isDigit(text.charAt(0)) && text.charAt(0) != '.') {
            result = new Placeholder(text, new Execution(token, lexer.position()));
        } else if (text.indexOf('.') != -1) {
            // A lone "." and any decimal read with plain set become Placeholders, so log and
            // root-digit callers, which pass plain, accept only integer bases. Otherwise an
            // exponent is appended, so "1.5" then "E-3" becomes "1.5E-3".
            if (text.length() != 1 && !plain) {
                String exponent = parseExponent();
                if (exponent != null) {
                    text = text + exponent;
                }
                // The location text includes any appended exponent, so the span covers the full
                // written number.
                result = new DecimalNumber(new BigDecimal(text), new Execution(text, lexer.position()));
            } else {
                result = new Placeholder(text, new Execution(text, lexer.position()));
            }
        } else {
            // An integer followed by an exponent becomes a DecimalNumber, so "3E2" is
            // BigDecimal("3E2"), equal to 300, rather than an IntegerNumber.
            if (!plain) {
                String exponent = parseExponent();
                if (exponent != null) {
                    String full = text + exponent;
                    return new DecimalNumber(new BigDecimal(full), new Execution(full, lexer.position()));
                }
            }
            // Only a lone "0" may start a radix prefix; the mark lets restore undo the lookahead
            // if no prefix follows.
            if (text.length() == 1 && text.charAt(0) == '0') {
                // check whether we have a hex, octal or binary number
                lexer.mark();
                Token prefix = lexer.next();
                // The prefix must be a one-character token. "0x1F" reads digits "1F" as 31, "0o17"
                // gives 15 and "0b101" gives 5, each keeping its format and a location text such
                // as "0x1F".
                if (prefix != null && prefix.getText().length() == 1) {
                    String prefixText = prefix.getText();
                    if (prefixText.charAt(0) == 'x') {
                        Token digits = lexer.nextHex();
                        try {
                            String digitText = digits.getText();
                            BigInteger value = new BigInteger(digitText, 16);
                            Execution location = new Execution(text + prefixText + digitText, lexer.position());
                            return new DecimalNumber(value, DisplayOptions.NumberFormat2.HEXADECIMAL, location);
                        } catch (NumberFormatException e) {}
                    } else if (prefixText.charAt(0) == 'o') {
                        Token digits = lexer.nextOctal();
                        try {
                            String digitText = digits.getText();
                            BigInteger value = new BigInteger(digitText, 8);
                            Execution location = new Execution(text + prefixText + digitText, lexer.position());
                            return new DecimalNumber(value, DisplayOptions.NumberFormat2.OCTAL, location);
                        } catch (NumberFormatException e) {}
                    } else if (prefixText.charAt(0) == 'b') {
                        Token digits = lexer.nextBinary();
                        try {
                            String digitText = digits.getText();
                            BigInteger value = new BigInteger(digitText, 2);
                            Execution location = new Execution(text + prefixText + digitText, lexer.position());
                            return new DecimalNumber(value, DisplayOptions.NumberFormat2.BINARY, location);
                        } catch (NumberFormatException e) {}
                    }
                }
                // Reached when no prefix matched or the digits failed to parse; the lexer returns
                // to just after the "0", which then becomes an IntegerNumber.
                lexer.restore();
            }
            // BigInteger has no size limit, so a long digit string keeps its full value.
            result = new IntegerNumber(new BigInteger(text), new Execution(text, lexer.position()));
        }
        return result;
    }

    /**
     * Folds the whole stack into implicit multiplications.
     * @param stack - the operand stack
     * @param start - the start position of the expression
     * @see #parseStack
     */
    private void foldStack(Stack<Node> stack, int start) {
        // With zero or one node nothing changes. Otherwise the stack is folded left to right into
        // one chain, so [a, b, c] becomes ((a·b)·c), each link built by RelationalNodeFactory from
        // an implicit Span.
        if (stack.size() > 1) {
            Node previous = stack.get(0);
            int i = 1;
            Node result = previous;
            while (i < stack.size()) {
                Node current = stack.get(i);
                // The rank comes from the two adjacent original nodes, not from the chain built so
                // far; a rank of -1 marks the link hidden. For [2, x] the link is hidden, for two
                // numbers it is not.
                int rank = precedenceRank(previous, current);
                Span span = new Span(rank);
                span.hidden = rank == -1;
                span.implicit = true;
                RelationalNode<?, ?> product = RelationalNode.RelationalNodeFactory.create(result, current, span);
                i++;
                result = product;
                previous = current;
            }
            // The whole stack is replaced by the single folded node, so the caller's pop always
            // yields the full product.
            stack.clear();
            stack.push(result);
        }
    }

    /**
     * Parses the argument of a function, with an optional exponent or prime
     * in front of it.
     * @param end - the terminating token
     * @param ft - the function information
     * @return a tree expression for the parsed argument
     * @throws CalcException if an error occurred
     */
    private Node parseExpression(Token end, FunctionToken ft) throws CalcException {
        // Reads the argument of a function together with anything written between the name and the
        // argument: "(" gives a bracketed argument, "^" an exponent prefix, a prime a derivative
        // prefix, and anything else a bare argument. Each path stores the bracket in
        // ft.argumentBracket before returning.
        Node result;
        // Spaces and newlines between the function name and its argument are skipped.
        for (Token token = lexer.next(); token != null; token = lexer.next()) {
            if (token == SymbolTable.LEFT_PAREN) {
                // Process a parenthetical expression
                int start = lexer.position() - 1;
                // The content is parsed up to ")" at precedence 0 and returned without a
                // GroupedExpression wrapper, because the bracket is recorded in ft.argumentBracket
                // instead; in "sin(x)+1" the argument is x and "+1" stays for the caller.
                result = parseStack(SymbolTable.RIGHT_PAREN, 0);
                Token close = lexer.next();
                // last is null only when the input ended before a ")", which is what marks
                // missingClose.
                Token last = close != SymbolTable.RIGHT_PAREN && close != null ? lexer.pushBack(close) : close;
                GroupInfo bracket = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_PAREN,
                        SymbolTable.RIGHT_PAREN);
                if (last == null) {
                    bracket.missingClose = true;
                }
                bracket.closeVisible = true;
                bracket.priority = 170;
                bracket.separated = true;
                spans.add(bracket);
                ft.argumentBracket = bracket;
                return result;
            }
            if (token == SymbolTable.POWER) {
                // an exponent written between the function name and its argument
                Span span = new Span(token, lexer.position());
                // The exponent is parsed at precedence 4, so it stops at a space. "sin^2 x" gives
                // exponent 2, then the argument x, returned as PowerNode(x, 2), which the caller
                // turns into PowerOpNode(sin x, 2); "sin^-1 x" gives exponent -1 and selects the
                // inverse.
                int start = lexer.position();
                Node exponent = parseStack(end, 4);
                // A parenthesized exponent keeps its own group, made boxed and invisible with both
                // parentheses hidden; the exponent location is taken from the group's content.
                if (exponent instanceof GroupedExpression) {
                    GroupedExpression grouped = (GroupedExpression) exponent;
                    GroupInfo group = grouped.getGroup();
                    group.nested = true;
                    group.priority = 170;
                    group.boxed = true;
                    group.invisible = true;
                    group.openVisible = false;
                    group.closeVisible = false;
                    span.right = group;
                    ft.exponentLocation = ((ClosingInfo) grouped.getContent()).getLocation();
                } else {
                    // An unbracketed exponent gets a new invisible group from just after "^" to
                    // the current position, recorded in spans.
                    GroupInfo group = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_PAREN,
                            SymbolTable.RIGHT_PAREN);
                    group.missingOpen = true;
                    group.missingClose = true;
                    group.nested = true;
                    group.priority = 140;
                    group.boxed = true;
                    group.invisible = true;
                    span.right = group;
                    spans.add(group);
                    ft.exponentLocation = ((ClosingInfo) exponent).getLocation();
                }
                ft.exponentGroup = span.right;
                // The argument after the exponent is read by a recursive call, so further prefixes
                // such as another prime are allowed and the same ft receives the argument bracket.
                Node base = parseExpression(end, ft);
                return new PowerNode(toExpression(base), toExpression(exponent), span);
            }
            if (token == SymbolTable.PRIME || token == SymbolTable.PRIME_ALT) {
                // A prime before the argument is kept as an AssignmentNode with a null variable,
                // so "sin' x" later becomes a Prime around the whole function.
                Marker marker = new Marker(token, lexer.position());
                Node operand = parseExpression(end, ft);
                return new AssignmentNode(toExpression(operand), null, marker);
            }
            if (token != SymbolTable.SPACE && token != SymbolTable.NEWLINE) {
                // Save the token so it isn't lost
                lexer.pushBack(token);
                break;
            }
        }
        int start = lexer.position();
        // A bare argument is parsed at precedence 3, so "sin 2x" takes 2x as the argument, while
        // in "sin 2 x" the space stops it after 2 and the result is sin(2) times x.
        result = parseStack(end, 3);
        GroupInfo bracket = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_PAREN, SymbolTable.RIGHT_PAREN);
        // If parseStack returned a GroupedExpression, its missingOpen and missingClose flags move
        // to the argument bracket and its content is unwrapped; any other result gets a bracket
        // marked missing at both ends and invisible.
        if (result instanceof GroupedExpression) {
            GroupedExpression grouped = (GroupedExpression) result;
            GroupInfo group = grouped.getGroup();
            bracket.missingOpen = group.missingOpen;
            bracket.missingClose = group.missingClose;
            result = grouped.getContent();
        } else {
            bracket.missingOpen = true;
            bracket.missingClose = true;
            bracket.invisible = true;
        }
        bracket.priority = 140;
        bracket.separated = false;
        ft.argumentBracket = bracket;
        spans.add(bracket);
        return result;
    }

    /**
     * Folds the top of the stack into implicit multiplications, down to the
     * first grouped expression, fraction or explicitly ranked pair.
     * @param stack - the operand stack
     * @param start - the start position of the expression
     * @see #parseStack
     */
    private void collapseStack(Stack<Node> stack, int start) {
        // Folds only the trailing run of the stack. The scan walks down from the top and stops
        // just above a GroupedExpression or Fraction, or at a node that has a rank with the node
        // below it.
        if (stack.size() > 1) {
            int from = stack.size();
            while (from > 0) {
                from--;
                Node node = stack.get(from);
                // Example: for [(a), b, c] the scan stops above (a), so only b and c are folded
                // and (a) stays below.
                if (node instanceof GroupedExpression || node instanceof Fraction) {
                    from++;
                    break;
                }
                // Example: for [3, 2, x] the pair 3 and 2 has a rank, so the run starts at 2 and
                // only 2 and x are folded, giving [3, 2·x].
                if (from > 0 && precedenceRank(stack.get(from - 1), node) != -1) {
                    break;
                }
            }
            // When fewer than two nodes lie in the run, such as [(a), b], nothing is folded and
            // the stack is left as it was.
            if (from > stack.size() - 2) {
                return;
            }
            Node previous = stack.get(from);
            int i = from + 1;
            Node result = previous;
            while (i < stack.size()) {
                Node current = stack.get(i);
                int rank = precedenceRank(previous, current);
                Span span = new Span(rank);
                span.hidden = rank == -1;
                span.implicit = true;
                RelationalNode<?, ?> product = RelationalNode.RelationalNodeFactory.create(result, current, span);
                i++;
                result = product;
                previous = current;
            }
            // Only the nodes from the run's start upward are removed before the product is pushed;
            // nodes below it stay for the caller.
            while (stack.size() > from) {
                stack.remove(stack.size() - 1);
            }
            stack.push(result);
            return;
        }
    }

    /**
     * Check for an exponent like E-14 after a number.
     * @return a text string, or null if no exponent was found
     */
    private String parseExponent() {
        // The mark lets restore undo the lookahead when no valid exponent follows, so tokens after
        // the number are read normally.
        lexer.mark();
        Token token = lexer.next();
        // Either the EULER token or a token whose text is exactly "E" is accepted as the exponent
        // marker, and its own text is kept in the result.
        if (token == SymbolTable.EULER || token != null && "E".equals(token.getText())) {
            String marker = token.getText();
            // Check whether we have a positive, a negative, or no sign
            String sign = "";
            // One optional sign token may sit between the marker and the digits, so "E-14", "E+14"
            // and "E14" are all accepted.
            Token digits = lexer.next();
            if (digits == SymbolTable.MINUS) {
                digits = lexer.next();
                sign = "-";
            } else if (digits == SymbolTable.PLUS) {
                digits = lexer.next();
                sign = "+";
            }
            if (digits != null) {
                String text = digits.getText();
                // The digits must start with a digit and have no '.'. Integer.parseInt rejects
                // exponents outside the int range, so such a value falls through to restore and
                // the marker is read as a separate token.
                if (Character.isDigit(text.charAt(0)) && text.indexOf('.') == -1) {
                    String exponent = sign + text;
                    try {
                        Integer.parseInt(exponent);
                        return marker + exponent;
                    } catch (NumberFormatException e) {}
                }
            }
        }
        lexer.restore();
        return null;
    }

    /**
     * Determines the precedence between two adjacent items in the stack.
     * @param first - the first element
     * @param second - the second element
     * @return the start position of the second element, or -1 if no rank applies
     */
    protected int precedenceRank(Node first, Node second) {
        // Ranks exist only for these pairs: a number or number constant followed by a fraction, a
        // number, or a power whose base is a number; a division followed by a fraction or a
        // division; and a Fraction followed by a division, which is reached only when that
        // Fraction also counts as a RealNumber2 or ConstantNode. The rank is the start position
        // of the second element. Any other pair, such as 2 followed by x, gives -1.
        int rank = -1;
        // The first branch covers a first element that is neither a RealNumber2 nor a
        // ConstantNode; every other branch below runs only when the first element is one of those
        // two.
        if (!(first instanceof RealNumber2) && !(first instanceof ConstantNode)) {
            if (first instanceof ComparisonNode) {
                if (second instanceof Fraction) {
                    rank = ((Fraction) second).getFractionNotation().numerator.start;
                } else if (second instanceof ComparisonNode) {
                    rank = ((ComparisonNode<?, ?>) second).getInfo().left.start;
                }
            }
        } else if (second instanceof Fraction) {
            rank = ((Fraction) second).getFractionNotation().numerator.start;
        } else if (second instanceof RealNumber2) {
            rank = ((RealNumber2) second).getLocation().start;
        } else if (second instanceof PowerOpNode) {
            PowerOpNode power = (PowerOpNode) second;
            if (power.getLeft() instanceof RealNumber2) {
                rank = ((RealNumber2) power.getLeft()).getLocation().start;
            }
        } else if (first instanceof Fraction && second instanceof ComparisonNode) {
            rank = ((ComparisonNode<?, ?>) second).getInfo().left.start;
        }
        return rank;
    }

    /**
     * Converts a variable to a matrix variable.
     * @param variable - the original variable
     * @return a matrix copy of the variable
     */
    protected MatrixVariable toSymbol(Variable variable) {
        // The copy keeps the name, value and attributes but has matrix type; buildEquation stores
        // it in variables so later lookups by that name see a matrix.
        return new MatrixVariable(variable.getName(), variable.getValue(), variable.getAttributes());
    }

    /**
     * Adds the current angle unit to plain numbers.
     */
    protected Expression applyAngleMode(Expression expression) {
        // Only in degree mode, and only for plain numbers that are not yet a Quantity, is the
        // degree unit attached, so "sin 30" becomes the sine of 30° while a variable argument
        // passes unchanged.
        return angleMode == AngleMeasure.DEGREE && expression instanceof RealNumber2
                && !(expression instanceof Quantity) ? new Quantity((RealNumber2) expression, angleMode) : expression;
    }

    /**
     * Returns an Expression node unchanged. A one-element vector that is not typed Variable
     * becomes a GroupedExpression that reuses the vector's bracket, so "[5]" reads as a bracketed
     * scalar; every other non-Expression node goes through MatrixUtils.toExpression.
     */
    public Expression toExpression(Node node) {
        Expression expression;
        if (node instanceof Expression) {
            expression = (Expression) node;
        } else {
            if (node.type() != Node.ValueType.Variable && node instanceof VectorExpression) {
                VectorExpression vector = (VectorExpression) node;
                if (vector.count() == 1) {
                    return new GroupedExpression(vector.get(0), vector.getBracket());
                }
            }
            expression = MatrixUtils.toExpression(node);
        }
        return expression;
    }

    /**
     * Maps a function token to its one-argument function node and returns null for a token it does
     * not list, which the FUNCTION branch of parseStack turns into a Placeholder. For abs and
     * floor the argument bracket, if present, gets an emptySpan from ft.start to ft.end and
     * hasContent set.
     */
    protected AbstractFunction makeUnaryOp(Token token, Expression argument, FunctionToken ft) {
        AbstractFunction function;
        if (token != SymbolTable.ABS && token != SymbolTable.ABS_ALT) {
            if (token == SymbolTable.SQRT) {
                if (ft.argumentBracket != null) {
                    ft.argumentBracket.emptySpan = new Execution(ft.start, ft.end);
                    ft.argumentBracket.hasContent = true;
                }
                function = new AbsoluteValueNode(argument, ft);
            } else if (token == SymbolTable.CBRT) {
                function = new CubeRootFunction(argument, ft);
            } else if (token == SymbolTable.ROOT) {
                function = new AbsoluteValueNode(argument, ft);
            } else if (token == SymbolTable.SIN) {
                // The six direct trigonometric functions pass their argument through
                // applyAngleMode and also receive angleMode; the inverse, hyperbolic and other
                // functions receive the argument unchanged.
                Expression angle = applyAngleMode(argument);
                function = new Sine(angle, angleMode, ft);
            } else if (token == SymbolTable.COS) {
                Expression angle = applyAngleMode(argument);
                function = new Cosine(angle, angleMode, ft);
            } else if (token == SymbolTable.TAN) {
                Expression angle = applyAngleMode(argument);
                function = new Tangent(angle, angleMode, ft);
            } else if (token == SymbolTable.COT) {
                Expression angle = applyAngleMode(argument);
                function = new Cotangent(angle, angleMode, ft);
            } else if (token == SymbolTable.SEC) {
                Expression angle = applyAngleMode(argument);
                function = new Secant(angle, angleMode, ft);
            } else if (token == SymbolTable.CSC) {
                Expression angle = applyAngleMode(argument);
                function = new Cosecant(angle, angleMode, ft);
            } else if (token == SymbolTable.ASIN) {
                function = new ArcSine(argument, ft);
            } else if (token == SymbolTable.ACOS) {
                function = new ArcCosine(argument, ft);
            } else if (token == SymbolTable.ATAN) {
                function = new ArcTangent(argument, ft);
            } else if (token == SymbolTable.ACOT) {
                function = new ArcCotangent(argument, ft);
            } else if (token == SymbolTable.ASEC) {
                function = new ArcSecant(argument, ft);
            } else if (token == SymbolTable.ACSC) {
                function = new ArcCosecant(argument, ft);
            } else if (token == SymbolTable.SINH) {
                function = new Sinh(argument, ft);
            } else if (token == SymbolTable.COSH) {
                function = new Cosh(argument, ft);
            } else if (token == SymbolTable.TANH) {
                function = new Tanh(argument, ft);
            } else if (token == SymbolTable.COTH) {
                function = new Coth(argument, ft);
            } else if (token == SymbolTable.SECH) {
                function = new Sech(argument, ft);
            } else if (token == SymbolTable.CSCH) {
                function = new Csch(argument, ft);
            } else if (token == SymbolTable.ASINH) {
                function = new ArSinh(argument, ft);
            } else if (token == SymbolTable.ACOSH) {
                function = new ArCosh(argument, ft);
            } else if (token == SymbolTable.ATANH) {
                function = new ArTanh(argument, ft);
            } else if (token == SymbolTable.ACOTH) {
                function = new ArCoth(argument, ft);
            } else if (token == SymbolTable.ASECH) {
                function = new ArSech(argument, ft);
            } else if (token == SymbolTable.ACSCH) {
                function = new ArCsch(argument, ft);
            } else if (token == SymbolTable.FLOOR) {
                if (ft.argumentBracket != null) {
                    ft.argumentBracket.emptySpan = new Execution(ft.start, ft.end);
                    ft.argumentBracket.hasContent = true;
                }
                function = new Floor(argument, ft);
            } else {
                // LG builds a LogFunction with no explicit base, while LOG2 and LB both build one
                // with base TWO; any token not listed here gives null.
                function = token == SymbolTable.CEIL ? new CeilFunction(argument, ft)
                        : token == SymbolTable.RE ? new RealPart(argument, ft)
                        : token == SymbolTable.IM ? new ImaginaryPart(argument, ft)
                        : token == SymbolTable.ARG ? new Arg(argument, ft)
                        : token == SymbolTable.CONJ ? new Conjugate(argument, ft)
                        : token == SymbolTable.VERSIN ? new Versine(argument, ft)
                        : token == SymbolTable.COVERSIN ? new Coversine(argument, ft)
                        : token == SymbolTable.HAVERSIN ? new Haversine(argument, ft)
                        : token == SymbolTable.ROUND ? new Round(argument, ft)
                        : token == SymbolTable.SIGN ? new Sign(argument, ft)
                        : token == SymbolTable.FRAC ? new FractionalPart(argument, ft)
                        : token == SymbolTable.INT ? new TruncFunction(argument, ft)
                        : token == SymbolTable.TO_RAD ? new ToRadians(argument, ft)
                        : token == SymbolTable.TO_DEG ? new ToDegrees(argument, ft)
                        : token == SymbolTable.EXP ? new Exponential(argument, ft)
                        : token == SymbolTable.GAMMA ? new GammaFunction(argument, ft)
                        : token == SymbolTable.LN ? new LnFunction(argument, ft)
                        : token == SymbolTable.LG ? new LogFunction(argument, ft)
                        : token != SymbolTable.LOG2 && token != SymbolTable.LB ? null
                        : new LogFunction(argument, IntegerNumber.TWO, ft);
            }
        } else {
            if (ft.argumentBracket != null) {
                ft.argumentBracket.emptySpan = new Execution(ft.start, ft.end);
                ft.argumentBracket.hasContent = true;
            }
            function = new AbsoluteValue(argument, ft);
        }
        return function;
    }

    /**
     * Resets the per-call state, parses the first expression with no end token and then handles
     * whatever made parseStack stop at top level: relations are chained through buildRelation,
     * commas gather results into an ExpressionList, and any other leftover token is joined as a
     * Placeholder.
     */
    public Node parse(String text) throws CalcException {
        lexer = new Tokenizer(text, symbols);
        index = 0;
        spans.clear();
        label = null;
        labelSpan = null;
        // With no end token and precedence 0, parseStack runs until the input ends or a relation,
        // a comma or an unmatched closing bracket makes it push the token back.
        Node result = parseStack(null, 0);
        for (Token token = lexer.next(); token != null; token = lexer.next()) {
            // pos is the offset just after the token that stopped the previous parse.
            int pos = lexer.position();
            if (token.getType() == TokenType.RELATION) {
                // A relation takes the result so far as its left side, so "1<x<3" becomes a
                // Sum on the second pass.
                result = buildRelation(token, result, parseStack(null, 0), new Span(token, 0, pos, lexer.position()));
            } else if (token == SymbolTable.COMMA) {
                ExpressionList list;
                // The first comma wraps the result so far in a list created from the comma's text;
                // later commas add to the same list, so "1,2,3" gives one list of three items.
                if (result instanceof ExpressionList) {
                    list = (ExpressionList) result;
                } else {
                    list = ExpressionList.create(token.getText());
                    list.add(result);
                    result = list;
                }
                list.add(parseStack(null, 0));
            } else {
                // The span covers only the leftover token. For "2x)" the first parse returns 2·x
                // and stops at ")", which is joined as a Placeholder and then joined again with
                // whatever follows, unless that is empty.
                Span span = new Span(0, pos - token.getLength(), lexer.position());
                result = RelationalNode.RelationalNodeFactory.create(result, new Placeholder(token.getText()), span);
                Node next = parseStack(null, 0);
                if (!(next instanceof EmptyExpression)) {
                    result = RelationalNode.RelationalNodeFactory.create(result, next, new Span(0, pos, lexer.position()));
                }
            }
        }
        return result;
    }

    /**
     * Pops only the top node without folding, unlike popOperand, so postfix operators and the left
     * side of "/" and "^" bind to the last operand: in "2x^2" only x becomes the base. An empty
     * stack yields an EmptyExpression at start, so "^2" alone still parses.
     */
    protected Node popTop(Stack<Node> stack, int start, int pos) {
        Node node;
        if (stack.isEmpty()) {
            Position position = new Position(start);
            node = new EmptyExpression(position);
        } else {
            node = stack.pop();
        }
        return node;
    }

    /**
     * Builds an equation from two sides. Same-typed sides give a MatrixEquation for Matrix, or an
     * Equality for Number or Variable. Mixed types give an Equality unless one side is a matrix,
     * in which case a side that is a Variable instance is copied into a MatrixVariable and
     * registered, so later uses of that name resolve as a matrix.
     */
    public Node buildEquation(Node left, Node right, Span span) {
        Node.ValueType type = left.type();
        // Types other than Matrix, Number and Variable skip the switch even when both sides agree
        // and go through the mixed-type rules below.
        if (type == right.type()) {
            switch (type) {
                case Matrix:
                    return new MatrixEquation(toMatrix(left), toMatrix(right), span);
                case Number:
                    return new Equality(toExpression(left), toExpression(right), span);
                case Variable:
                    return new Equality(toExpression(left), toExpression(right), span);
                default:
                    break;
            }
        }
        BinaryNode<?, ?> result;
        if (type != Node.ValueType.Matrix && right.type() != Node.ValueType.Matrix) {
            result = new Equality(toExpression(left), toExpression(right), span);
        } else {
            us.evveno.a.function.Expression leftMatrix;
            if (left instanceof Variable) {
                leftMatrix = toSymbol((Variable) left);
                ((Map) variables).put(leftMatrix, leftMatrix);
            } else {
                leftMatrix = toMatrix(left);
            }
            us.evveno.a.function.Expression rightMatrix;
            if (right instanceof Variable) {
                rightMatrix = toSymbol((Variable) right);
                ((Map) variables).put(rightMatrix, rightMatrix);
            } else {
                rightMatrix = toMatrix(right);
            }
            result = new MatrixEquation(leftMatrix, rightMatrix, span);
        }
        return result;
    }

    /**
     * Attaches a sign to a number literal.
     * @return the signed number, or null if the node can't take the sign
     */
    protected Node applySign(Node node, Token sign, boolean negate) {
        // Integer and decimal literals are negated or kept, and their location text gets the sign
        // prefixed with its start moved back one, so "-5" spans the sign. The location object is
        // changed in place, so the original node shares the change.
        Execution location;
        Node result;
        if (node instanceof IntegerNumber) {
            location = ((IntegerNumber) node).getLocation();
            result = negate ? new IntegerNumber(((IntegerNumber) node).getValue().negate(), location) : node;
        } else if (node instanceof DecimalNumber) {
            DecimalNumber decimal = (DecimalNumber) node;
            location = decimal.getLocation();
            result = negate ? new DecimalNumber(decimal.getValue().negate(), decimal.getFormat(), location) : node;
        } else {
            // A Quantity passes the sign to its first part by a recursive call, so "-30°" becomes
            // a Quantity whose first part is -30; the list from getParts is modified with set and
            // a new Quantity is built from it.
            if (node instanceof Quantity) {
                Quantity quantity = (Quantity) node;
                List<RealNumber2> values = quantity.getParts();
                if (values != null) {
                    RealNumber2 first = (RealNumber2) applySign(values.get(0), sign, negate);
                    if (first != null) {
                        values.set(0, first);
                        return new Quantity(values, quantity.getMeasure(), quantity.getFormatter());
                    }
                }
            }
            location = null;
            result = node;
        }
        // Null is returned when the node has no location, or when the text already starts with a
        // sign. For "--5" the inner minus gives -5, the outer call returns null, and the outer
        // minus builds a negation node instead.
        if (location != null && location.text.charAt(0) != '-' && location.text.charAt(0) != '+') {
            location.text = sign.getText() + location.text;
            location.start--;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Parses a subscript in square brackets after a function name.
     */
    protected Node parseSubscript(FunctionToken ft) throws CalcException {
        // Called right after "[" has been consumed, so the position minus one is the bracket's
        // start. The content is parsed up to "]" at precedence 0 and returned as a raw node,
        // leaving the log, root and limit callers to convert it.
        int start = lexer.position() - 1;
        Node result = parseStack(SymbolTable.RIGHT_BRACKET, 0);
        Token close = lexer.next();
        // last is null only when the input ended before a "]"; any other token is returned to the
        // lexer, and the bracket is then stored as ft.baseBracket.
        Token last = close != null && close != SymbolTable.RIGHT_BRACKET ? lexer.pushBack(close) : close;
        GroupInfo bracket = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_BRACKET, SymbolTable.RIGHT_BRACKET);
        if (last == null) {
            bracket.missingClose = true;
        }
        bracket.boxed = true;
        ft.baseBracket = bracket;
        spans.add(bracket);
        return result;
    }

    /**
     * Parses a normal expression, terminated by the given token or
     * by a token with lower precedence.
     * @param end - the terminating token, or null if there is none
     * @param precedence - the expression precedence
     * @return a tree expression for the parsed expression
     * @throws CalcException if an error occurred
     */
    protected Node parseStack(Token end, int precedence) throws CalcException {
        // The precedence argument runs from 0 to 5. Each branch stops and pushes its token back
        // when the level is high enough: binary plus and minus at 1 and above, multiply, dot and ÷
        // at 2, slash, mod, function names, prime and space at 3, numbers, names and constants at
        // 4 when the stack is not empty, and "^" and "°" only above 4. A nested call therefore
        // returns just the operand its caller binds.
        Stack stack = new Stack<>();
        // start is the offset where this sub-expression begins; it anchors operator spans and the
        // position of EmptyExpression operands.
        int start = lexer.position();
        Token token = lexer.next();
        Token last;
        while (true) {
            // Stopping on the end token consumes it; last records the token so it can be pushed
            // back after the loop for the caller to match.
            if (token == end || token == null) {
                last = token;
                break;
            }
            // pos is the offset just after the current token.
            int pos = lexer.position();
            if (token == SymbolTable.PLUS) {
                // A plus with nothing before it is unary. Its operand is parsed at precedence 4,
                // so it binds tighter than any binary operator; "+5" keeps the literal 5 with
                // location text "+5", while "+x" becomes a UnaryPlus.
                if (stack.isEmpty()) {
                    Node operand = parseStack(end, 4);
                    Node signed = applySign(operand, token, false);
                    if (signed != null) {
                        stack.push(signed);
                    } else {
                        Marker marker = new Marker(token, true, pos, lexer.position());
                        stack.push(new UnaryPlus(toExpression(operand), marker));
                    }
                } else {
                    // Returning at level 1 or above makes plus left-associative: in "1+2+3" the
                    // right operand call stops at the second plus, giving (1+2), and the outer
                    // loop then adds 3.
                    if (precedence >= 1) {
                        last = lexer.pushBack(token);
                        break;
                    }
                    // popOperand folds everything before the plus into one implicit product, so
                    // "2x+1" has left operand 2·x.
                    Node left = popOperand(stack, start, pos);
                    Node right = parseStack(end, 1);
                    Span span = new Span(token, start, pos, lexer.position());
                    // With percentMode set and a percent as the right operand, as in "200+10%", a
                    // PercentSum is built instead of a plain addition. The minus branch builds a
                    // PercentDifference the same way.
                    stack.push(percentMode && right instanceof PercentNode && left instanceof Expression
                            ? new PercentSum((Expression) left, (Expression) right, span)
                            : InfixNode.InfixNodeFactory.create(left, right, span));
                }
            } else if (token == SymbolTable.MINUS) {
                if (stack.isEmpty()) {
                    // The operand of a unary minus is parsed at precedence 4, so a following power
                    // is taken with it: "-x^2" negates x^2, and "-5" becomes the literal -5
                    // through applySign.
                    Node operand = parseStack(end, 4);
                    Node signed = applySign(operand, token, true);
                    if (signed != null) {
                        stack.push(signed);
                    } else {
                        Object negated;
                        // Only a power whose base is a positive number literal takes the sign onto
                        // its base. With minusOnPowerBase off, "-2^2" parses as -(2^2), which is
                        // -4. With it on, the base becomes -2 and the power reads (-2)^2, which is
                        // 4.
                        if (operand instanceof PowerOpNode && minusOnPowerBase) {
                            // -2^2 keeps the sign on the base number
                            PowerOpNode power = (PowerOpNode) operand;
                            Expression base = power.getLeft();
                            // Only a power whose base is a positive RealNumber2 takes the sign.
                            // applySign is tried first; if it declines, the number's own negate is
                            // used instead.
                            if (base instanceof RealNumber2 && ((RealNumber2) base).sign() > 0) {
                                RealNumber2 number = (RealNumber2) base;
                                Node signedBase = applySign(number, token, true);
                                Node newBase = signedBase == null ? number.negate() : signedBase;
                                // The power's existing span is reused and its left part's start is
                                // moved back by one so it covers the minus sign.
                                Span span = power.getInfo();
                                if (span != null) {
                                    span.left.start--;
                                }
                                negated = new PowerOpNode((Expression) newBase, power.getRight(), span);
                            } else {
                                negated = null;
                            }
                        } else {
                            negated = null;
                        }
                        // Every other operand, including a power with a non-numeric or negative
                        // base, is wrapped by NegatableNodeFactory with a marker spanning the
                        // minus and its operand.
                        if (negated == null) {
                            negated = NegatableNode.NegatableNodeFactory.create(operand,
                                    new Marker(token, true, pos, lexer.position()));
                        }
                        stack.push(negated);
                    }
                } else {
                    if (precedence >= 1) {
                        last = lexer.pushBack(token);
                        break;
                    }
                    // Binary minus follows the same rules as binary plus: left is the folded
                    // stack, right is parsed at precedence 1, and the same percent-mode choice
                    // applies.
                    Node left = popOperand(stack, start, pos);
                    Node right = parseStack(end, 1);
                    Span span = new Span(token, start, pos, lexer.position());
                    stack.push(percentMode && right instanceof PercentNode && left instanceof Expression
                            ? new PercentDifference((Expression) left, (Expression) right, span)
                            : us.evveno.expr.node.PowerNode.PowerNodeFactory.create(left, right, span));
                }
            } else if (token == SymbolTable.MULTIPLY || token == SymbolTable.DOT) {
                // Multiply and dot return at level 2 and parse the right side at 2, so "2×3×4"
                // groups as (2×3)×4 and the right side of "2×3+1" stops before the plus.
                if (precedence >= 2) {
                    last = lexer.pushBack(token);
                    break;
                }
                Node left = popOperand(stack, start, pos);
                Node right = parseStack(end, 2);
                Span span = new Span(token, start, pos, lexer.position());
                // span.dot records whether the dot or the multiply sign was typed.
                span.dot = token == SymbolTable.DOT;
                stack.push(RelationalNode.RelationalNodeFactory.create(left, right, span));
            } else if (token == SymbolTable.SLASH) {
                // Slash stops only at level 3, so it binds tighter than multiply. The left side is
                // only the top node and the right side is parsed at 4: "1/2x" gives the Fraction
                // 1/2, and x is then folded in as a product.
                if (precedence >= 3) {
                    last = lexer.pushBack(token);
                    break;
                }
                Fraction fraction = null;
                Node left = popTop(stack, start, pos);
                Node right = parseStack(end, 4);
                // Process integer division as a fraction
                if (left instanceof IntegerNumber && right instanceof IntegerNumber) {
                    // Two integer literals make a Fraction. Each side gets an invisible nested
                    // group at its own location, recorded in spans, and the notation keeps both
                    // locations.
                    Execution numeratorLocation;
                    IntegerNumber numerator;
                    if (left instanceof IntegerNumber) {
                        IntegerNumber number = (IntegerNumber) left;
                        numeratorLocation = number.getLocation();
                        GroupInfo group = new GroupInfo(numeratorLocation.start, numeratorLocation.end,
                                SymbolTable.LEFT_PAREN, SymbolTable.RIGHT_PAREN);
                        group.missingOpen = true;
                        group.missingClose = true;
                        group.nested = true;
                        group.priority = 170;
                        group.boxed = true;
                        group.invisible = true;
                        spans.add(group);
                        numerator = number;
                    } else {
                        IntegerNumber number = (IntegerNumber) ((GroupedExpression) left).getContent();
                        numeratorLocation = number.getLocation();
                        numerator = number;
                    }
                    IntegerNumber denominator;
                    Execution denominatorLocation;
                    if (right instanceof IntegerNumber) {
                        IntegerNumber number = (IntegerNumber) right;
                        Execution location = number.getLocation();
                        GroupInfo group = new GroupInfo(location.start, location.end, SymbolTable.LEFT_PAREN,
                                SymbolTable.RIGHT_PAREN);
                        group.missingOpen = true;
                        group.missingClose = true;
                        group.nested = true;
                        group.priority = 170;
                        group.boxed = true;
                        group.invisible = true;
                        spans.add(group);
                        denominator = number;
                        denominatorLocation = location;
                    } else {
                        IntegerNumber number = (IntegerNumber) ((GroupedExpression) right).getContent();
                        Execution location = number.getLocation();
                        denominator = number;
                        denominatorLocation = location;
                    }
                    FractionNotation notation = new FractionNotation(token, pos);
                    notation.numerator = numeratorLocation;
                    notation.denominator = denominatorLocation;
                    Fraction simple = new Fraction(numerator, denominator, notation);
                    // An IntegerNumber still on the stack under the new fraction becomes its whole
                    // part: it is popped and a MixedNumber is built, with its location stored in
                    // the notation.
                    if (!stack.isEmpty()) {
                        Node top = (Node) stack.peek();
                        if (top instanceof IntegerNumber) {
                            IntegerNumber whole = (IntegerNumber) top;
                            notation.whole = whole.getLocation();
                            MixedNumber mixed = new MixedNumber(whole, simple, notation);
                            stack.pop();
                            fraction = mixed;
                        } else {
                            fraction = simple;
                        }
                    } else {
                        fraction = simple;
                    }
                }
                if (fraction == null) {
                    // At level 2 and above a matrix left side is given back. The lexer is rewound
                    // to just after the slash, dropping the right operand already read, and the
                    // slash itself is pushed back so a lower-level caller divides the whole
                    // matrix.
                    if (precedence >= 2 && left.type() == Node.ValueType.Matrix) {
                        stack.push(left);
                        lexer.rewind(pos);
                        last = lexer.pushBack(token);
                        break;
                    }
                    // When other nodes remain below, left is put back and popOperandCollapsed
                    // takes the trailing run as the numerator, so "2x/3" divides 2·x by 3, while
                    // in "(a)b/c" only b becomes the numerator and (a) stays on the stack.
                    if (!stack.isEmpty() && !(left instanceof GroupedExpression)) {
                        stack.push(left);
                        left = popOperandCollapsed(stack, start, pos);
                    }
                    GroupInfo numeratorGroup;
                    // A parenthesized numerator reuses its group with the closing parenthesis
                    // hidden; otherwise an invisible group from this call's start to just before
                    // the slash is recorded.
                    if (left instanceof GroupedExpression) {
                        GroupInfo group = ((GroupedExpression) left).getGroup();
                        group.nested = true;
                        group.priority = 170;
                        group.boxed = true;
                        group.invisible = true;
                        group.closeVisible = false;
                        numeratorGroup = group;
                    } else {
                        GroupInfo group = new GroupInfo(start, pos - 1, SymbolTable.LEFT_PAREN,
                                SymbolTable.RIGHT_PAREN);
                        group.missingOpen = true;
                        group.missingClose = true;
                        group.nested = true;
                        group.priority = 170;
                        group.boxed = true;
                        group.invisible = true;
                        group.closeVisible = false;
                        spans.add(group);
                        numeratorGroup = group;
                    }
                    GroupInfo denominatorGroup;
                    // The denominator is treated the same way, but it is the opening parenthesis
                    // that gets hidden, and a new group runs from the slash to the end of the
                    // right operand.
                    if (right instanceof GroupedExpression) {
                        denominatorGroup = ((GroupedExpression) right).getGroup();
                        denominatorGroup.nested = true;
                        denominatorGroup.priority = 170;
                        denominatorGroup.boxed = true;
                        denominatorGroup.invisible = true;
                        denominatorGroup.openVisible = false;
                    } else {
                        denominatorGroup = new GroupInfo(pos, lexer.position(), SymbolTable.LEFT_PAREN,
                                SymbolTable.RIGHT_PAREN);
                        denominatorGroup.missingOpen = true;
                        denominatorGroup.missingClose = true;
                        denominatorGroup.nested = true;
                        denominatorGroup.priority = 170;
                        denominatorGroup.boxed = true;
                        denominatorGroup.invisible = true;
                        denominatorGroup.openVisible = false;
                        spans.add(denominatorGroup);
                    }
                    // The stacked span links the numerator and denominator groups so the division
                    // can be laid out as a fraction.
                    Span span = new Span(token, start, pos, lexer.position());
                    span.stacked = true;
                    span.left = numeratorGroup;
                    span.right = denominatorGroup;
                    spans.add(span);
                    stack.push(ComparisonNode.ComparisonNodeFactory.create(left, right, span));
                } else {
                    stack.push(fraction);
                }
            } else if (token == SymbolTable.DIVIDE || token == SymbolTable.DIVIDE_ALT) {
                // ÷ stops at level 2 like multiply; its left side is the whole folded stack and
                // its right side is parsed at 2.
                if (precedence >= 2) {
                    last = lexer.pushBack(token);
                    break;
                }
                stack.push(ComparisonNode.ComparisonNodeFactory.create(popOperand(stack, start, pos), parseStack(end, 2),
                        new Span(token, start, pos, lexer.position())));
            } else if (token == SymbolTable.MOD) {
                // Mod stops only above level 2, so unlike multiply it is still taken inside a
                // level-2 operand; its right side is parsed at 2.
                if (precedence > 2) {
                    last = lexer.pushBack(token);
                    break;
                }
                Node left = popOperand(stack, start, pos);
                Node right = parseStack(end, 2);
                Span span = new Span(token, start, pos, lexer.position());
                stack.push(new Modulo(toExpression(left), applyAngleMode(toExpression(right)), span));
            } else if (token == SymbolTable.PERCENT) {
                // Percent and factorial are postfix and take only the top node, so "2x!" is 2
                // times the factorial of x; with nothing before them the operand is an
                // EmptyExpression.
                Expression operand = toExpression(popTop(stack, start, pos));
                Marker marker = new Marker(token, false, pos, pos);
                stack.push(new PercentNode(operand, marker));
            } else if (token == SymbolTable.FACTORIAL) {
                Expression operand = toExpression(popTop(stack, start, pos));
                Marker marker = new Marker(token, false, pos, pos);
                stack.push(new Factorial(operand, marker));
            } else if (token.getType() == TokenType.RELATION) {
                // Inside a bounded call, such as a limit subscript or a comma list, a relation is
                // built here with its right side parsed at the same level; at top level the
                // relation is pushed back and parse builds it.
                if (end != null) {
                    stack.push(buildRelation(token, popOperand(stack, start, pos), parseStack(end, precedence),
                            new Span(token, start, pos, lexer.position())));
                } else if (precedence >= 0) {
                    last = lexer.pushBack(token);
                    break;
                }
            } else if (token == SymbolTable.DEGREE) {
                // The degree sign stops only above level 4, so it stays with the number it follows
                // inside an exponent or a unary-minus operand.
                if (precedence > 4 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                Expression value = toExpression(popTop(stack, start, pos));
                // "30°" on a plain number becomes a Quantity in degrees, whose parts list records
                // where the ° sits. Any other operand gets a DegreeFunction operator.
                if (value instanceof RealNumber2 && !(value instanceof Quantity)) {
                    RealNumber2 number = (RealNumber2) value;
                    // The location starts at the number and records the degree sign's position as
                    // its first part, which the minute and second merges below extend.
                    ArgumentInfo location = new ArgumentInfo(number.getLocation().start, pos);
                    location.parts = new ArrayList<>();
                    location.parts.add(new Execution(token, pos));
                    stack.push(new Quantity(Arrays.asList(new RealNumber2[]{number}), AngleMeasure.DEGREE,
                            location));
                } else {
                    Marker marker = new Marker(token, false, pos, pos);
                    stack.push(new DegreeFunction(value, marker));
                }
            } else if (token == SymbolTable.PRIME || token == SymbolTable.PRIME_ALT) {
                // A prime stops above level 2. When the two top nodes are a degree Quantity and a
                // plain number, as in 30°15', they merge into one Quantity with parts 30 and 15 in
                // DEGREE_MINUTE.
                if (precedence > 2) {
                    last = lexer.pushBack(token);
                    break;
                }
                boolean merged = false;
                if (stack.size() > 1) {
                    Node top = (Node) stack.get(stack.size() - 1);
                    if (top instanceof RealNumber2 && !(top instanceof Quantity)) {
                        Node below = (Node) stack.get(stack.size() - 2);
                        if (below instanceof Quantity) {
                            Quantity quantity = (Quantity) below;
                            if (quantity.getMeasure() == AngleMeasure.DEGREE) {
                                // degrees followed by minutes
                                merged = true;
                                stack.pop();
                                stack.pop();
                                List values = new ArrayList<>(quantity.getParts());
                                values.add((RealNumber2) top);
                                ArgumentInfo previous = quantity.getFormatter();
                                ArgumentInfo location = new ArgumentInfo(previous.start, pos);
                                location.parts = new ArrayList<>(previous.parts);
                                location.parts.add(new Execution(token, pos));
                                AngleMeasure unit = AngleMeasure.DEGREE_MINUTE;
                                stack.push(new Quantity(values, unit, location));
                            }
                        }
                    }
                }
                if (!merged) {
                    // Without a merge, the prime applies to the whole folded stack, so "2x'"
                    // primes the product 2·x, and the marker runs from this call's start.
                    Expression operand = toExpression(popOperand(stack, start, pos));
                    Marker marker = new Marker(token, false, start, pos);
                    stack.push(new Prime(operand, null, false, marker));
                }
            } else if (token == SymbolTable.DOUBLE_PRIME || token == SymbolTable.DOUBLE_PRIME_ALT) {
                // The double prime merges onto either a degree or a degree-minute Quantity. From
                // plain degrees, a null is added to both the parts and the location parts for the
                // missing minutes, so 30°20" gives parts 30, null and 20 in DEGREE_MINUTE_SECOND.
                if (precedence > 2) {
                    last = lexer.pushBack(token);
                    break;
                }
                boolean merged = false;
                if (stack.size() > 1) {
                    Node top = (Node) stack.get(stack.size() - 1);
                    if (top instanceof RealNumber2 && !(top instanceof Quantity)) {
                        Node below = (Node) stack.get(stack.size() - 2);
                        if (below instanceof Quantity) {
                            Quantity quantity = (Quantity) below;
                            if (quantity.getMeasure() == AngleMeasure.DEGREE || quantity.getMeasure() == AngleMeasure.DEGREE_MINUTE) {
                                // degrees or minutes followed by seconds
                                merged = true;
                                stack.pop();
                                stack.pop();
                                List values = new ArrayList<>(quantity.getParts());
                                if (quantity.getMeasure() == AngleMeasure.DEGREE) {
                                    values.add(null);
                                }
                                values.add((RealNumber2) top);
                                ArgumentInfo previous = quantity.getFormatter();
                                ArgumentInfo location = new ArgumentInfo(previous.start, pos);
                                location.parts = new ArrayList<>(previous.parts);
                                if (quantity.getMeasure() == AngleMeasure.DEGREE) {
                                    location.parts.add(null);
                                }
                                location.parts.add(new Execution(token, pos));
                                AngleMeasure unit = AngleMeasure.DEGREE_MINUTE_SECOND;
                                stack.push(new Quantity(values, unit, location));
                            }
                        }
                    }
                }
                if (!merged) {
                    Expression operand = toExpression(popOperand(stack, start, pos));
                    Marker marker = new Marker(token, false, start, pos);
                    // Without a merge a Prime is built on the folded stack as for the single
                    // prime, with the flag set to true for the double prime.
                    stack.push(new Prime(operand, null, true, marker));
                }
            } else if (token == SymbolTable.PARTIAL) {
                // A ∂ construct has an optional ^totalOrder and an optional body, then a / and one or
                // more index items. Each index item starts with the same ∂ token and is a variable
                // or a variable^order.
                if (precedence >= 4 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                // The bounds span starts at the first ∂; its left part is the ∂ itself and its
                // right part, if an order follows, the ^ order.
                SumInfo info = new SumInfo(token, pos);
                info.bounds = new Span(pos);
                info.bounds.left = new Execution(token, pos);
                Expression totalOrder = null;
                int mark = lexer.position();
                Token next = lexer.next();
                // "∂^2/∂x^2 f" reads total order 2 here, parsed at level 4 so it stops before the
                // slash.
                if (next == SymbolTable.POWER) {
                    int orderStart = lexer.position();
                    totalOrder = toExpression(parseStack(end, 4));
                    info.bounds.right = new Execution(orderStart, lexer.position());
                    next = lexer.next();
                }
                Expression body;
                // Any token other than the slash starts a body, which is parsed at level 4; an
                // empty body is treated as none, so the operand is read after the index items
                // instead.
                if (next != SymbolTable.SLASH && next != null) {
                    lexer.pushBack(next);
                    info.bodyStart = lexer.position();
                    Expression parsed = toExpression(parseStack(end, 4));
                    if (parsed instanceof EmptyExpression) {
                        parsed = null;
                    } else {
                        info.hasBody = true;
                    }
                    Token after = lexer.next();
                    body = parsed;
                    next = after;
                } else {
                    body = null;
                }
                FunctionType derivative;
                if (next == SymbolTable.SLASH) {
                    List<Variable> itemVariables = new ArrayList<>();
                    List<Expression> orders = new ArrayList<>();
                    info.variableSpans = new ArrayList<>();
                    // Each index item must begin with ∂ and be a variable or a variable raised to
                    // an order; mark is moved past each accepted item so a failed item can be
                    // undone alone.
                    Token item = lexer.next();
                    while (item == SymbolTable.PARTIAL) {
                        Span span = new Span(lexer.position());
                        span.left = new Execution(token, lexer.position());
                        Node term = parseStack(end, 4);
                        Variable variable = null;
                        Expression order;
                        if (term instanceof PowerOpNode) {
                            PowerOpNode power = (PowerOpNode) term;
                            if (power.getLeft() instanceof Variable) {
                                variable = (Variable) power.getLeft();
                            }
                            order = power.getRight();
                        } else if (term instanceof Variable) {
                            variable = (Variable) term;
                            order = null;
                        } else {
                            order = null;
                        }
                        // A term that is not a variable, or a power whose base is not one, rewinds
                        // the lexer to just after the last accepted item and ends the loop.
                        if (variable == null) {
                            lexer.rewind(mark);
                            item = null;
                            break;
                        }
                        itemVariables.add(variable);
                        orders.add(order);
                        info.variableSpans.add(span);
                        int itemPos = lexer.position();
                        item = lexer.next();
                        mark = itemPos;
                    }
                    // With at least one index the derivative is built; the token after the last
                    // item is returned to the lexer.
                    if (itemVariables.size() > 0) {
                        if (item != null && item != SymbolTable.PARTIAL) {
                            lexer.pushBack(item);
                        }
                        Expression operand;
                        // If no body came before the /, the operand is read after the index items at
                        // this level's precedence.
                        if (body == null) {
                            info.bodyStart = lexer.position();
                            // In "∂/∂x x^2" there is no body, so after the index x the operand x^2
                            // is read here at this call's level.
                            operand = toExpression(parseStack(end, precedence));
                        } else {
                            operand = body;
                        }
                        derivative = new FunctionType(operand, totalOrder, itemVariables, orders, info);
                    } else {
                        derivative = null;
                    }
                } else {
                    derivative = null;
                }
                // With no index at all, the construct is undone. The lexer returns to just after
                // the ∂, and the ∂ becomes an ordinary variable registered under its text.
                if (derivative == null) {
                    // fall back on a plain variable
                    lexer.rewind(mark);
                    // The fallback variable is built from the ∂ token's own text and registered in
                    // variables, so getVariables reports it.
                    ResultInfo location = new ResultInfo(token, pos);
                    ConstantDefinition reference = new ConstantDefinition(token.getText(), null, location);
                    stack.push(reference);
                    variables.put(reference, reference);
                } else {
                    stack.push(derivative);
                }
            } else if (token == SymbolTable.INFINITY) {
                // Infinity stops at level 4 when the stack is not empty and becomes a RealNumber
                // holding positive infinity as a double.
                if (precedence >= 4 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                Execution location = new Execution(token, pos);
                stack.push(new RealNumber(Double.POSITIVE_INFINITY, location));
            } else if (token == SymbolTable.POWER) {
                // "^" stops only above level 4 and its exponent is parsed at 4, so a chain nests
                // to the right: "2^3^2" reads as 2^(3^2), which is 512. The base is only the top
                // node, so "2x^2" squares x alone.
                if (precedence > 4) {
                    last = lexer.pushBack(token);
                    break;
                }
                Node base = popTop(stack, start, pos);
                Node exponent = parseStack(end, 4);
                Span span = new Span(token, start, pos, lexer.position());
                // A parenthesized exponent reuses its group with the opening parenthesis hidden;
                // otherwise a new invisible group from the caret to the end of the exponent is
                // recorded.
                if (exponent instanceof GroupedExpression) {
                    GroupInfo group = ((GroupedExpression) exponent).getGroup();
                    group.nested = true;
                    group.priority = 170;
                    group.boxed = true;
                    group.invisible = true;
                    group.openVisible = false;
                    span.right = group;
                } else {
                    GroupInfo group = new GroupInfo(pos, lexer.position(), SymbolTable.LEFT_PAREN,
                            SymbolTable.RIGHT_PAREN);
                    group.missingOpen = true;
                    group.missingClose = true;
                    group.nested = true;
                    group.priority = 180;
                    group.boxed = true;
                    group.invisible = true;
                    group.openVisible = false;
                    span.right = group;
                    spans.add(group);
                }
                spans.add(span);
                Object power;
                // e^x becomes Exponential, exp(x).
                if (base instanceof EulerConstant) {
                    power = new Exponential(toExpression(exponent));
                } else if (base instanceof us.evveno.a.function.Expression) {
                    if (exponent instanceof Variable && ((Variable) exponent).getName().equals("T")) {
                        // transposition
                        Marker marker = new Marker(pos - 1, lexer.position());
                        marker.baseLocation = new Execution(start, pos - 1);
                        variables.remove(exponent);
                        power = new Transpose((us.evveno.a.function.Expression) base, marker);
                    } else {
                        power = new Power((us.evveno.a.function.Expression) base, new ScalarExpression(toExpression(exponent)), span);
                    }
                } else {
                    // Every other base gives a PowerOpNode with both sides converted through
                    // toExpression.
                    power = new PowerOpNode(toExpression(base), toExpression(exponent), span);
                }
                stack.push(power);
            } else if (token == SymbolTable.IMAGINARY) {
                if (precedence >= 4 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                // The unit's start is taken as one before pos, and its imaginary span has no left
                // part.
                int unitStart = pos - 1;
                FormatFlags location = new FormatFlags(unitStart);
                location.imaginary = new Span(unitStart, unitStart, pos);
                location.imaginary.left = null;
                ComplexNumber unit = new ComplexNumber(IntegerNumber.ZERO, IntegerNumber.ONE, location);
                if (stack.isEmpty()) {
                    stack.push(unit);
                } else {
                    Node top = (Node) stack.pop();
                    // A number directly before the unit multiplies it, so "3i" is ComposedFunction(3, i). A
                    // matrix gets a VectorProduct. Anything else stays on the stack beside the
                    // unit and is folded later.
                    if (top instanceof RealNumber2) {
                        RealNumber2 number = (RealNumber2) top;
                        Span span = new Span(number.getLocation().start, unitStart, pos);
                        stack.push(new ComposedFunction(number, unit, span));
                    } else if (top.type() == Node.ValueType.Matrix) {
                        Span span = new Span(start, unitStart, pos);
                        stack.push(new VectorProduct((us.evveno.a.function.Expression) top, toMatrix(unit), span));
                    } else {
                        stack.push(top);
                        stack.push(unit);
                    }
                }
            } else if (token == SymbolTable.PI || token == SymbolTable.PI_ALT) {
                // π and its alternate token become a ConstantNode named by the token's own text;
                // like other operands they stop at level 4 when the stack is not empty.
                if (precedence >= 4 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                stack.push(new ConstantNode(token.getText(), ConstantNode.PI, new Execution(token, pos)));
            } else if (token == SymbolTable.ANS) {
                if (precedence >= 4 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                ResultInfo location = new ResultInfo(token, pos);
                Node value;
                // The answer comes from the environment's stored result. An Expression gives an
                // AnswerVariable holding it, a matrix gives a MatrixAnswer, and no environment or
                // any other result gives an AnswerVariable with no value.
                if (this.environment != null) {
                    value = this.environment.getResult();
                } else {
                    value = null;
                }
                Variable answer = value instanceof Expression
                        ? new AnswerVariable(SymbolTable.ANS.getText(), null, (Expression) value, location)
                        : value instanceof us.evveno.a.function.Expression
                        ? new MatrixAnswer(SymbolTable.ANS.getText(), null, (us.evveno.a.function.Expression) value, location)
                        : new AnswerVariable(SymbolTable.ANS.getText(), null, null, location);
                usesRandom = true;
                stack.push(answer);
            } else if (token.getType() == TokenType.FUNCTION) {
                // Function names stop at level 3 when something precedes them, so inside a bare
                // argument "sin x cos x" the argument of sin ends before cos.
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Object call = null;
                if (this.environment != null) {
                    // user-defined function
                    FunctionCall function = this.environment.findFunction(token.getText());
                    // A user-defined function found in the environment takes its arguments only
                    // from a following "("; the peeked token is pushed back so parseArgs reads it
                    // again.
                    if (function != null) {
                        Token next = lexer.next();
                        if (next != null) {
                            lexer.pushBack(next);
                        }
                        List<Node> args;
                        if (next == SymbolTable.LEFT_PAREN) {
                            int paramCount = function.getArguments().size();
                            args = parseArgs(end, 0, ft);
                            // Fewer arguments than parameters are padded with EmptyExpression
                            // prompts just inside the ")" when it was typed, so f(1) for a
                            // two-parameter f gets one empty argument with prompt ",".
                            if (paramCount > args.size()) {
                                int argPos = lexer.position();
                                if (!ft.argumentBracket.missingClose) {
                                    argPos--;
                                }
                                int given = args.size();
                                String prompt = "";
                                for (int i = given; i < paramCount; i++) {
                                    if (i > 0) {
                                        prompt = prompt + ",";
                                    }
                                    Position position = new Position(prompt, argPos);
                                    args.add(new EmptyExpression(position));
                                    spans.add(position);
                                }
                            } else if (paramCount == 0 && args.size() == 1 && args.get(0) instanceof EmptyExpression) {
                                args.clear();
                            }
                        } else {
                            args = null;
                        }
                        // The call counts as numeric when every argument is an Expression and the
                        // function body resolves to exactly one Expression; no parentheses at all,
                        // where args is null, also counts. Numeric calls become
                        // FunctionEvaluation, others a FunctionCall node over a copy of the
                        // definition.
                        boolean numeric = true;
                        if (args != null && args.size() > 0) {
                            for (Node arg : args) {
                                if (!(arg instanceof Expression)) {
                                    numeric = false;
                                    break;
                                }
                            }
                        }
                        if (numeric) {
                            List<Node> body = function.resolveValues(this.environment);
                            if (body.size() != 1 || !(body.get(0) instanceof Expression)) {
                                numeric = false;
                            }
                        }
                        if (numeric) {
                            call = new FunctionEvaluation(function, args, ft);
                        } else {
                            FunctionCall copy = function.copy();
                            call = new us.evveno.expr.FunctionCall(copy, args, ft);
                        }
                    }
                }
                Object result;
                if (call == null) {
                    // A built-in function reads its argument with any exponent or prime prefix
                    // still attached as a Lowerable.
                    Expression argument = parseAndWrap(end, ft);
                    if (argument instanceof Lowerable) {
                        Lowerable lowerable = (Lowerable) argument;
                        Expression base = lowerable.getBase();
                        // An exponent of -1 selects the inverse: "sin^-1 x" builds ArcSine(x) and
                        // sets ft.inverse. If makeInverseFunction has no inverse for the token,
                        // such as ln, call stays null and the -1 is applied as an ordinary
                        // exponent.
                        if (lowerable.isInverse()) {
                            // an exponent of -1 selects the inverse function
                            AbstractFunction inverse = makeInverseFunction(token, base, ft);
                            if (inverse != null) {
                                ft.inverse = true;
                                Expression exponent = lowerable.getExponent();
                                if (exponent instanceof GroupedExpression) {
                                    Expression content = ((GroupedExpression) exponent).getContent();
                                    call = inverse;
                                } else {
                                    call = inverse;
                                }
                            } else {
                                call = inverse;
                            }
                        }
                        if (call == null) {
                            // Any other prefix becomes part of the function: "sin^2 x" is
                            // PowerOpNode(sin x, 2), and a prime gives Prime. A token
                            // that makeUnaryOp does not know drops the prefix and becomes a
                            // Placeholder below.
                            AbstractFunction function = makeUnaryOp(token, base, ft);
                            // A recognized function gets the prefix applied to it through
                            // asOperator; an unrecognized one leaves result null, which becomes a
                            // Placeholder below.
                            if (function != null) {
                                result = lowerable.asOperator(function);
                            } else {
                                result = call;
                            }
                        } else {
                            result = call;
                        }
                    } else {
                        result = makeUnaryOp(token, argument, ft);
                    }
                    if (result == null) {
                        result = new Placeholder(token.getText(), ft);
                    }
                } else {
                    result = call;
                }
                // The function token is recorded after its argument is parsed, so the argument's
                // spans come before it in the list.
                spans.add(ft);
                stack.push(result);
            } else if (token == SymbolTable.LOG) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Expression result = null;
                Expression argument = null;
                Token next = lexer.next();
                // "log[2] x" takes its base from the brackets and then reads the argument; a
                // prefix such as an exponent is applied to the whole logarithm through
                // withOperand, so "log[2]^2 x" is the square of the logarithm.
                if (next == SymbolTable.LEFT_BRACKET) {
                    // logarithm with the base in brackets
                    Expression base = toExpression(parseSubscript(ft));
                    argument = parseAndWrap(end, ft);
                    if (argument instanceof Lowerable) {
                        Lowerable lowerable = (Lowerable) argument;
                        Expression inner = lowerable.getBase();
                        result = lowerable.withOperand(new LogFunction(inner, base, ft));
                        argument = inner;
                    } else {
                        result = new LogFunction(argument, base, ft);
                    }
                } else if (next != null) {
                    // logarithm with a number as base
                    Expression base = parseAtom(next, true);
                    // An integer token directly after log is its base; any other token, such as a
                    // space or a name, is returned to the lexer and the log keeps no base.
                    if (base instanceof IntegerNumber) {
                        argument = parseAndWrap(end, ft);
                        if (argument instanceof Lowerable) {
                            Lowerable lowerable = (Lowerable) argument;
                            Expression inner = lowerable.getBase();
                            result = lowerable.withOperand(new LogFunction(inner, base, ft));
                            argument = inner;
                        } else {
                            result = new LogFunction(argument, base, ft);
                        }
                    } else {
                        lexer.pushBack(next);
                    }
                }
                Expression value;
                // With neither form of base, the result is a LogFunction with an empty base
                // prompted "[" and an empty argument prompted "[](", and no argument is parsed
                // here, so what follows is read by this loop as a separate operand.
                if (result == null) {
                    Position basePrompt = new Position("[", lexer.position());
                    EmptyExpression emptyBase = new EmptyExpression(basePrompt);
                    Position argumentPrompt = new Position("[](", lexer.position());
                    EmptyExpression emptyArgument = new EmptyExpression(argumentPrompt);
                    value = new LogFunction(emptyArgument, emptyBase, ft);
                    spans.add(basePrompt);
                    spans.add(argumentPrompt);
                } else if (argument instanceof EmptyExpression) {
                    // An empty argument is prompted "[](" when no bracketed base was given, and
                    // "](" when the base bracket was opened but not closed.
                    Position prompt = ((EmptyExpression) argument).getPosition();
                    if (ft.baseBracket == null) {
                        prompt.prompt = "[](";
                        spans.add(prompt);
                        value = result;
                    } else {
                        if (ft.baseBracket.missingClose) {
                            prompt.prompt = "](";
                            spans.add(prompt);
                        }
                        value = result;
                    }
                } else {
                    value = result;
                }
                spans.add(ft);
                stack.push(value);
            } else if (token == SymbolTable.ROOT) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, lexer.position());
                Token next = lexer.next();
                Expression degree;
                // The degree comes from a bracketed subscript such as "root[3] 8"; otherwise the
                // next token is returned to the lexer and the degree is two.
                if (next == SymbolTable.LEFT_BRACKET) {
                    degree = toExpression(parseSubscript(ft));
                } else {
                    lexer.pushBack(next);
                    degree = IntegerNumber.TWO;
                }
                Expression argument = parseAndWrap(end, ft);
                if (argument instanceof EmptyExpression) {
                    Position prompt = ((EmptyExpression) argument).getPosition();
                    // Only an empty argument after an unclosed base bracket gets the "](" prompt
                    // here.
                    if (ft.baseBracket != null && ft.baseBracket.missingClose) {
                        prompt.prompt = "](";
                        spans.add(prompt);
                    }
                }
                // A prefix written before the argument applies to the root itself through
                // asOperator, so an exponent squares the whole root.
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression inner = lowerable.getBase();
                    Expression root = lowerable.asOperator(new DerivativeNode(inner, degree, ft));
                    spans.add(ft);
                    stack.push(root);
                } else {
                    DerivativeNode root = new DerivativeNode(argument, degree, ft);
                    spans.add(ft);
                    stack.push(root);
                }
            } else if (token == SymbolTable.ROOT_DIGIT) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Token next = lexer.next();
                // An integer token right after the root-digit token is its degree; otherwise that
                // token is returned and the root-digit token becomes a Placeholder with its own
                // text.
                if (next != null) {
                    Expression degree = parseAtom(next, true);
                    if (degree instanceof IntegerNumber) {
                        Expression argument = parseAndWrap(end, ft);
                        if (argument instanceof Lowerable) {
                            Lowerable lowerable = (Lowerable) argument;
                            Expression inner = lowerable.getBase();
                            stack.push(lowerable.withOperand(new DerivativeNode(inner, degree, ft)));
                        } else {
                            stack.push(new DerivativeNode(argument, degree, ft));
                        }
                    } else {
                        lexer.pushBack(next);
                        stack.push(new Placeholder(token.getText(), ft));
                    }
                } else {
                    stack.push(new Placeholder(token.getText(), ft));
                }
            } else if (token == SymbolTable.LIMIT) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                IndexInfo info = new IndexInfo(token, pos);
                ConstantDefinition variable = null;
                Expression target = null;
                Variable replaced = null;
                Node condition = null;
                Token next = lexer.next();
                Variable previous;
                Expression approachValue;
                ConstantDefinition limitVariable;
                // If the bracketed subscript parses as a matrix equation with a variable on the
                // left, that name is stored temporarily as a number reference and the subscript is
                // parsed again from just after "[", so "x=0" becomes a plain Equality; the
                // displaced entry is restored once the limit is built.
                if (next == SymbolTable.LEFT_BRACKET) {
                    int mark = lexer.position();
                    Node subscript = parseSubscript(info);
                    if (subscript instanceof MatrixEquation) {
                        // parse again with the variable known as a number
                        MatrixEquation equation = (MatrixEquation) subscript;
                        if (equation.getLeft() instanceof Variable) {
                            ConstantDefinition reference = toReference((Variable) equation.getLeft());
                            Variable old = variables.put(reference, reference);
                            lexer.rewind(mark);
                            subscript = parseSubscript(info);
                            replaced = old;
                        }
                    }
                    // An Equality with a variable on its left gives the limit variable and the
                    // approach value, and the subscript is cleared; if the left side is not a
                    // variable, the whole equality remains as the condition.
                    if (subscript instanceof Equality) {
                        Equality equation = (Equality) subscript;
                        ConstantDefinition reference;
                        Expression value;
                        if (equation.getLeft() instanceof Variable) {
                            reference = toReference((Variable) equation.getLeft());
                            value = equation.getRight();
                            subscript = null;
                        } else {
                            value = null;
                            reference = null;
                        }
                        info.approach = equation.getInfo();
                        variable = reference;
                        target = value;
                    } else if (subscript instanceof MatrixEquation) {
                        MatrixEquation equation = (MatrixEquation) subscript;
                        if (equation.getLeft() instanceof Variable) {
                            variable = toReference((Variable) equation.getLeft());
                            target = toExpression(equation.getRight());
                        } else {
                            condition = subscript;
                        }
                        info.approach = equation.getInfo();
                        subscript = condition;
                    } else if (subscript instanceof Variable) {
                        variable = toReference((Variable) subscript);
                        subscript = null;
                    }
                    condition = subscript;
                    previous = replaced;
                    approachValue = target;
                    limitVariable = variable;
                } else if (next != null) {
                    lexer.pushBack(next);
                    previous = null;
                    approachValue = null;
                    limitVariable = null;
                } else {
                    previous = null;
                    approachValue = null;
                    limitVariable = null;
                }
                int side = 0;
                Node expression;
                Expression approach;
                // One-sided limits: an approach value like "0+" parses as a Product with an empty
                // right side, giving side 1 and approach 0. "0-" gives side -1.
                if (approachValue != null && limitVariable != null) {
                    // one-sided limits like a+ and a-
                    if (approachValue instanceof Product) {
                        // Only a Product whose right side is empty counts as one-sided; any other
                        // Product is used whole as the approach value.
                        if (((Product) approachValue).getRight() instanceof EmptyExpression) {
                            info.side = ((Product) approachValue).getInfo();
                            Expression left = ((Product) approachValue).getLeft();
                            side = 1;
                            expression = condition;
                            approach = left;
                        } else {
                            expression = condition;
                            approach = approachValue;
                        }
                    } else if (approachValue instanceof Difference
                            && ((Difference) approachValue).getRight() instanceof EmptyExpression) {
                        info.side = ((Difference) approachValue).getInfo();
                        Expression left = ((Difference) approachValue).getLeft();
                        side = -1;
                        expression = condition;
                        approach = left;
                    } else {
                        expression = condition;
                        approach = approachValue;
                    }
                } else if (limitVariable != null) {
                    Position prompt;
                    if (info.baseBracket == null) {
                        prompt = new Position("[=", info.end);
                    } else if (info.baseBracket.missingClose) {
                        prompt = new Position("=", info.baseBracket.end);
                    } else {
                        prompt = new Position("=", info.baseBracket.end - 1);
                    }
                    spans.add(prompt);
                    EmptyExpression empty = new EmptyExpression(prompt);
                    expression = condition;
                    approach = empty;
                } else if (condition == null) {
                    // With neither a variable nor a condition, an empty variable and, if needed,
                    // an empty approach value are made, and the condition becomes their Equality,
                    // so the condition form of LimitExpr is used.
                    Position prompt;
                    if (info.baseBracket == null) {
                        prompt = new Position("[", info.end);
                    } else {
                        prompt = new Position(info.baseBracket.start + 1);
                    }
                    spans.add(prompt);
                    EmptyExpression emptyVariable = new EmptyExpression(prompt);
                    if (approachValue == null) {
                        Position valuePrompt;
                        if (info.baseBracket == null) {
                            valuePrompt = new Position("[=", info.end);
                        } else if (info.baseBracket.missingClose) {
                            valuePrompt = new Position("=", info.baseBracket.end);
                        } else {
                            valuePrompt = new Position("=", info.baseBracket.end - 1);
                        }
                        spans.add(valuePrompt);
                        approachValue = new EmptyExpression(valuePrompt);
                    }
                    expression = new Equality(emptyVariable, approachValue);
                    approach = approachValue;
                } else {
                    expression = condition;
                    approach = approachValue;
                }
                Expression argument = parseAndWrap(end, info);
                if (argument instanceof EmptyExpression) {
                    Position prompt = ((EmptyExpression) argument).getPosition();
                    if (info.baseBracket == null) {
                        prompt.prompt = "[](";
                        spans.add(prompt);
                    } else if (info.baseBracket.missingClose) {
                        prompt.prompt = "](";
                        spans.add(prompt);
                    }
                }
                Expression limit;
                // A non-null expression, the condition, selects the LimitExpr form that takes it;
                // otherwise the variable, approach value and side are passed.
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression inner = lowerable.getBase();
                    limit = lowerable.withOperand(expression != null ? new LimitExpr(inner, expression, info)
                            : new LimitExpr(inner, limitVariable, approach, side, info));
                } else {
                    limit = expression != null ? new LimitExpr(argument, expression, info)
                            : new LimitExpr(argument, limitVariable, approach, side, info);
                }
                spans.add(info);
                stack.push(limit);
                // put returned the entry displaced by the temporary number reference; that entry
                // is put back here. When nothing was displaced, previous is null and the reference
                // stays in the map.
                if (previous != null) {
                    variables.put(previous, previous);
                }
            } else if (token == SymbolTable.INTEGRAL) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                BlockInfo info = new BlockInfo(token, pos);
                Token next = lexer.next();
                List bounds;
                ArrayList separators;
                // "∫[0,1] x^2 dx" reads its bounds with parseDelimited. Fewer than two are padded:
                // an empty bracket first gets an empty lower bound, then an empty upper bound
                // prompted ",".
                if (next == SymbolTable.LEFT_BRACKET) {
                    ArrayList<Execution> list = new ArrayList<>();
                    List<Node> limits = parseDelimited(SymbolTable.COMMA, SymbolTable.RIGHT_BRACKET, list);
                    if (limits.size() == 0) {
                        Position position = new Position(lexer.position());
                        limits.add(new EmptyExpression(position));
                    }
                    if (limits.size() == 1) {
                        Position position = new Position(",", lexer.position());
                        spans.add(position);
                        limits.add(new EmptyExpression(position));
                    }
                    Token close = lexer.next();
                    // Any token other than "]" is returned to the lexer; next ends up null only
                    // when the input ended, which marks missingClose on the bracket.
                    if (close != SymbolTable.RIGHT_BRACKET && close != null) {
                        Token pushed = lexer.pushBack(close);
                        bounds = limits;
                        next = pushed;
                        separators = list;
                    } else {
                        bounds = limits;
                        next = close;
                        separators = list;
                    }
                } else {
                    // Without brackets both bounds are empty, prompted "[" and "[,", and a null
                    // separators list marks the bracket's opening as missing.
                    if (next != null) {
                        next = lexer.pushBack(next);
                    }
                    Position lowerPrompt = new Position("[", lexer.position());
                    Position upperPrompt = new Position("[,", lexer.position());
                    spans.add(lowerPrompt);
                    spans.add(upperPrompt);
                    List list = new ArrayList<>();
                    list.add(new EmptyExpression(lowerPrompt));
                    list.add(new EmptyExpression(upperPrompt));
                    bounds = list;
                    separators = null;
                }
                GroupInfo bracket = new GroupInfo(pos, lexer.position(), SymbolTable.LEFT_BRACKET,
                        SymbolTable.RIGHT_BRACKET);
                if (separators == null) {
                    bracket.missingOpen = true;
                }
                if (next == null) {
                    bracket.missingClose = true;
                }
                bracket.separators = separators;
                bracket.boxed = true;
                info.baseBracket = bracket;
                spans.add(bracket);
                // the integrand is parsed without the angle unit
                Measure savedAngleMode = this.angleMode;
                // angleMode is cleared while the integrand is read so a plain number inside it
                // does not become a degree Quantity, and the saved value is put back right after.
                this.angleMode = null;
                Expression integrand = parseAndWrap(end, info);
                Variable outerFactor = null;
                this.angleMode = savedAngleMode;
                // parseExpression sets argumentBracket on each of its paths, so it is non-null
                // here.
                info.argumentBracket.openVisible = false;
                info.argumentBracket.closeVisible = false;
                boolean implicitArgs = info.argumentBracket.missingOpen && info.argumentBracket.missingClose;
                Expression body = null;
                // Without parentheses the differential can end up inside an implicit product. For
                // a product ending in d the body is its left side; for ((f·d)·x) the body is f and
                // x is taken as the variable.
                if (implicitArgs && integrand instanceof ComposedFunction) {
                    // look for the differential "d" inside the product
                    ComposedFunction product = (ComposedFunction) integrand;
                    if (product.getRight() instanceof Variable) {
                        Variable factor = (Variable) product.getRight();
                        if ("d".equals(factor.toString())) {
                            body = product.getLeft();
                            info.differential = factor.getLocation();
                        } else if (product.getLeft() instanceof ComposedFunction) {
                            ComposedFunction inner = (ComposedFunction) product.getLeft();
                            if (inner.getRight() instanceof Variable) {
                                Variable innerFactor = (Variable) inner.getRight();
                                if ("d".equals(innerFactor.toString())) {
                                    body = inner.getLeft();
                                    info.differential = innerFactor.getLocation();
                                    outerFactor = factor;
                                }
                            }
                        }
                    }
                }
                if (body == null) {
                    body = integrand;
                }
                int mark = lexer.position();
                // If no d was found, the next operand is read at level 4; in "∫[0,1] x^2 dx" that
                // reads d, and mark moves past it.
                if (info.differential == null) {
                    Node differential = parseStack(end, 4);
                    if (differential instanceof Variable) {
                        Variable d = (Variable) differential;
                        if (d.getName().equals("d")) {
                            info.differential = d.getLocation();
                            mark = lexer.position();
                        }
                    }
                }
                Node candidate;
                Variable variable;
                // With a differential found and no variable yet, the next operand at level 4 is
                // taken as the variable if it is one, as x in "dx".
                if (outerFactor == null && info.differential != null
                        && (candidate = parseStack(end, 4)) instanceof Variable) {
                    variable = (Variable) candidate;
                    mark = lexer.position();
                } else {
                    variable = outerFactor;
                }
                Variable integrationVariable;
                // With no variable, a non-variable operand already read is undone by rewinding to
                // mark, and an empty integration variable is prompted "()d" when the integrand is
                // empty without parentheses, or "d" when the differential is missing.
                if (variable == null) {
                    if (mark != lexer.position()) {
                        lexer.rewind(mark);
                    }
                    Position prompt;
                    if (integrand instanceof EmptyExpression && implicitArgs) {
                        prompt = new Position("()d", lexer.position());
                        spans.add(prompt);
                    } else if (info.differential == null) {
                        prompt = new Position("d", lexer.position());
                        spans.add(prompt);
                    } else {
                        prompt = new Position(lexer.position());
                    }
                    integrationVariable = new ExpressionVariable(new EmptyExpression(prompt));
                    // A missing differential is marked implicit at the current position, so the
                    // integral still has a differential location.
                    if (info.differential == null) {
                        info.differential = new Position(lexer.position());
                        info.implicit = true;
                    }
                } else {
                    integrationVariable = variable;
                }
                info.argumentBracket.priority = 170;
                info.argumentBracket.boxed = true;
                info.argumentBracket.invisible = true;
                // Only the first two bound entries are used, as lower and upper limit.
                IntegralExpr integral = new IntegralExpr(body, integrationVariable, toExpression((Node) bounds.get(0)),
                        toExpression((Node) bounds.get(1)), info);
                spans.add(info);
                stack.push(integral);
            } else if (token == SymbolTable.MAX) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                // Each list function reads its arguments through parseArgList with a minimum
                // count; max needs one, and missing arguments become EmptyExpression prompts.
                List<Expression> args = parseArgList(end, ft, 1);
                MaxFunction maximum = new MaxFunction(args, ft);
                spans.add(ft);
                stack.push(maximum);
            } else if (token == SymbolTable.GCD) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                // gcd, lcm, nCr, nPr and randint need two arguments, so "gcd(4)" or "gcd 4" gets
                // an empty second argument prompted ",".
                List<Expression> args = parseArgList(end, ft, 2);
                Gcd gcd = new Gcd(args, ft);
                spans.add(ft);
                stack.push(gcd);
            } else if (token == SymbolTable.LCM) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 2);
                LcmFunction lcm = new LcmFunction(args, ft);
                spans.add(ft);
                stack.push(lcm);
            } else if (token == SymbolTable.NCR) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 2);
                Combinations combinations = new Combinations(args, ft);
                spans.add(ft);
                stack.push(combinations);
            } else if (token == SymbolTable.NPR) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 2);
                Permutations permutations = new Permutations(args, ft);
                spans.add(ft);
                stack.push(permutations);
            } else if (token == SymbolTable.RANDINT) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 2);
                RandomInteger random = new RandomInteger(args, ft);
                usesRandom = true;
                spans.add(ft);
                stack.push(random);
            } else if (token == SymbolTable.MEAN) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                MeanFunction mean = new MeanFunction(args, true, ft);
                spans.add(ft);
                stack.push(mean);
            } else if (token == SymbolTable.MEDIAN) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                MedianFunction median = new MedianFunction(args, ft);
                spans.add(ft);
                stack.push(median);
            } else if (token == SymbolTable.MODE) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                ModeFunction mode = new ModeFunction(args, ft);
                spans.add(ft);
                stack.push(mode);
            } else if (token == SymbolTable.LIST_SUM) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                ListSum sum = new ListSum(args, ft);
                spans.add(ft);
                stack.push(sum);
            } else if (token == SymbolTable.LIST_PRODUCT) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                ListProduct product = new ListProduct(args, ft);
                spans.add(ft);
                stack.push(product);
            } else if (token == SymbolTable.STDEV_POPULATION || token == SymbolTable.STDEV_SAMPLE) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                // The flag is true for the sample token and false for the population token.
                StandardDeviation deviation = new StandardDeviation(args, token == SymbolTable.STDEV_SAMPLE, ft);
                spans.add(ft);
                stack.push(deviation);
            } else if (token == SymbolTable.LIST_MIN) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                MinFunction minimum = new MinFunction(args, ft);
                spans.add(ft);
                stack.push(minimum);
            } else if (token == SymbolTable.LIST_MAX) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                MaxFunction maximum = new MaxFunction(args, ft);
                spans.add(ft);
                stack.push(maximum);
            } else if (token == SymbolTable.PERCENTILE) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 2);
                QuantileFunction percentile = new QuantileFunction(args, ft);
                spans.add(ft);
                stack.push(percentile);
            } else if (token == SymbolTable.VAR || token == SymbolTable.VAR_POPULATION) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                // The flag is true for the VAR token, not for VAR_POPULATION. The MAD, COV and CORR
                // branches likewise pass true for their non-population token.
                Variance variance = new Variance(args, token == SymbolTable.VAR, ft);
                spans.add(ft);
                stack.push(variance);
            } else if (token == SymbolTable.MAD || token == SymbolTable.MAD_POPULATION) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 1);
                MeanAbsoluteDeviation deviation = new MeanAbsoluteDeviation(args, token == SymbolTable.MAD, ft);
                spans.add(ft);
                stack.push(deviation);
            } else if (token == SymbolTable.COV || token == SymbolTable.COV_POPULATION) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 2);
                CovFunction covariance = new CovFunction(args, token == SymbolTable.COV, ft);
                spans.add(ft);
                stack.push(covariance);
            } else if (token == SymbolTable.CORR || token == SymbolTable.CORR_POPULATION) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                List<Expression> args = parseArgList(end, ft, 2);
                CorrFunction correlation = new CorrFunction(args, token == SymbolTable.CORR, ft);
                spans.add(ft);
                stack.push(correlation);
            } else if (token == SymbolTable.DET) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                // The argument is read with parseExpression rather than parseAndWrap so a matrix
                // stays a matrix for toMatrix; the argument bracket gets an emptySpan over the
                // function token and hasContent set.
                Node argument = parseExpression(end, ft);
                if (ft.argumentBracket != null) {
                    ft.argumentBracket.emptySpan = new Execution(ft.start, ft.end);
                    ft.argumentBracket.hasContent = true;
                }
                // A prefix applies to the determinant's scalar result through withOperand, so an
                // exponent before the argument raises the determinant itself.
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression base = lowerable.getBase();
                    Expression result = lowerable.withOperand(new Determinant(toMatrix(base), ft));
                    spans.add(ft);
                    stack.push(result);
                } else {
                    Determinant determinant = new Determinant(toMatrix(argument), ft);
                    spans.add(ft);
                    stack.push(determinant);
                }
            } else if (token == SymbolTable.NORM) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Node argument = parseExpression(end, ft);
                if (ft.argumentBracket != null) {
                    ft.argumentBracket.emptySpan = new Execution(ft.start, ft.end);
                    ft.argumentBracket.hasContent = true;
                }
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression base = lowerable.getBase();
                    Expression result = lowerable.withOperand(new MatrixNorm(toMatrix(base), ft));
                    spans.add(ft);
                    stack.push(result);
                } else {
                    MatrixNorm norm = new MatrixNorm(toMatrix(argument), ft);
                    spans.add(ft);
                    stack.push(norm);
                }
            } else if (token == SymbolTable.TRACE) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Node argument = parseExpression(end, ft);
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression base = lowerable.getBase();
                    Expression result = lowerable.withOperand(new MatrixTrace(toMatrix(base), ft));
                    spans.add(ft);
                    stack.push(result);
                } else {
                    MatrixTrace trace = new MatrixTrace(toMatrix(argument), ft);
                    spans.add(ft);
                    stack.push(trace);
                }
            } else if (token == SymbolTable.INV) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Node argument = parseExpression(end, ft);
                // The inverse's result is a matrix, so a prefix is applied with asMatrix, which
                // for an exponent builds a matrix Power.
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression base = lowerable.getBase();
                    us.evveno.a.function.Expression result = lowerable.asMatrix(new InverseMatrix(toMatrix(base), ft));
                    spans.add(ft);
                    stack.push(result);
                } else {
                    InverseMatrix inverse = new InverseMatrix(toMatrix(argument), ft);
                    spans.add(ft);
                    stack.push(inverse);
                }
            } else if (token == SymbolTable.RANK) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Node argument = parseExpression(end, ft);
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression base = lowerable.getBase();
                    Expression result = lowerable.withOperand(new MatrixRank(toMatrix(base), ft));
                    spans.add(ft);
                    stack.push(result);
                } else {
                    MatrixRank rank = new MatrixRank(toMatrix(argument), ft);
                    spans.add(ft);
                    stack.push(rank);
                }
            } else if (token == SymbolTable.ADJ) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Node argument = parseExpression(end, ft);
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression base = lowerable.getBase();
                    us.evveno.a.function.Expression result = lowerable.asMatrix(new AdjugateMatrix(toMatrix(base), ft));
                    spans.add(ft);
                    stack.push(result);
                } else {
                    AdjugateMatrix adjugate = new AdjugateMatrix(toMatrix(argument), ft);
                    spans.add(ft);
                    stack.push(adjugate);
                }
            } else if (token == SymbolTable.EIGENVALUE) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                Node argument = parseExpression(end, ft);
                // The token span is recorded before the node is pushed, as in the other matrix
                // branches.
                spans.add(ft);
                // As for adj, an exponent or prime written before the argument applies to the result.
                stack.push(argument instanceof Lowerable ? ((Lowerable) argument).asMatrix(
                        new EigenvalueFunction(toMatrix(((Lowerable) argument).getBase()), ft))
                        : new EigenvalueFunction(toMatrix(argument), ft));
            } else if (token == SymbolTable.IDENTITY) {
                if (precedence >= 3 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                FunctionToken ft = new FunctionToken(token, pos);
                // The identity matrix's argument is converted with toExpression rather than
                // toMatrix, so it is passed as a scalar expression.
                Node argument = parseExpression(end, ft);
                if (argument instanceof Lowerable) {
                    Lowerable lowerable = (Lowerable) argument;
                    Expression base = lowerable.getBase();
                    us.evveno.a.function.Expression result = lowerable.asMatrix(new IdentityMatrix(toExpression(base), ft));
                    spans.add(ft);
                    stack.push(result);
                } else {
                    IdentityMatrix identity = new IdentityMatrix(toExpression(argument), ft);
                    spans.add(ft);
                    stack.push(identity);
                }
            } else if (token == SymbolTable.LEFT_PAREN) {
                // An opening parenthesis stops at level 2 when something precedes it, so in
                // "2^3(4)" the exponent ends at 3 and the result is (2^3)·(4).
                if (precedence >= 2 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                int parenStart = lexer.position() - 1;
                // The content is parsed up to ")" at precedence 0, so any operator may appear
                // inside the parentheses.
                Node content = parseStack(SymbolTable.RIGHT_PAREN, 0);
                // The closing parenthesis is optional at the end of the input
                Token close = lexer.next();
                if (close != SymbolTable.RIGHT_PAREN && close != null) {
                    close = lexer.pushBack(close);
                }
                GroupInfo group = new GroupInfo(parenStart, lexer.position(), SymbolTable.LEFT_PAREN,
                        SymbolTable.RIGHT_PAREN);
                group.openVisible = true;
                group.closeVisible = true;
                if (close == null) {
                    group.missingClose = true;
                }
                // An empty pair "()" records an emptySpan over the whole group; otherwise the
                // group is marked as having content.
                if (content instanceof EmptyExpression) {
                    group.emptySpan = new Execution(group.start, group.end);
                } else {
                    group.hasContent = true;
                }
                // The group counts as nested only when this call has an end token, that is, when
                // it is inside another construct.
                group.nested = end != null;
                spans.add(group);
                // Matrix content is wrapped as a GroupedMatrix so it keeps matrix type; anything
                // else becomes a GroupedExpression.
                if (content instanceof us.evveno.a.function.Expression) {
                    stack.push(new GroupedMatrix((us.evveno.a.function.Expression) content, group));
                } else {
                    stack.push(new GroupedExpression(toExpression(content), group));
                }
            } else if (token == SymbolTable.RIGHT_PAREN) {
                // Inside a comma-delimited element, ")" ends the element and is pushed back after
                // the loop for the list parser.
                if (end == SymbolTable.COMMA) {
                    last = token;
                    break;
                }
                int size = stack.size();
                // A ")" with nothing before it becomes a GroupedExpression around an empty prompt
                // "(" with its opening marked missing.
                if (size == 0) {
                    int parenPos = lexer.position() - 1;
                    GroupInfo group = new GroupInfo(parenPos, lexer.position(), SymbolTable.LEFT_PAREN,
                            SymbolTable.RIGHT_PAREN);
                    group.missingOpen = true;
                    // Create an empty node to hold the property spans
                    Position prompt = new Position("(", parenPos);
                    spans.add(prompt);
                    spans.add(group);
                    EmptyExpression empty = new EmptyExpression(prompt);
                    stack.push(new GroupedExpression(empty, group));
                } else {
                    // A ")" closes everything read so far only when this call started at offset 0
                    // and holds one node: "2+3)" becomes (2+3) with a missing opening, because the
                    // inner right-operand call does not start at 0 and returns the ")".
                    if (size != 1 || start != 0) {
                        // we have an unused closing parenthesis
                        last = lexer.pushBack(token);
                        break;
                    }
                    GroupInfo group = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_PAREN,
                            SymbolTable.RIGHT_PAREN);
                    group.missingOpen = true;
                    spans.add(group);
                    Node content = (Node) stack.pop();
                    if (content instanceof us.evveno.a.function.Expression) {
                        stack.push(new GroupedMatrix((us.evveno.a.function.Expression) content, group));
                    } else {
                        stack.push(new GroupedExpression(toExpression(content), group));
                    }
                }
            } else if (token == SymbolTable.LEFT_BRACKET) {
                // A "[" starts a vector or matrix literal and stops at level 2 when something
                // precedes it, like "(".
                if (precedence >= 2 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                int bracketStart = lexer.position() - 1;
                List<Execution> separators = new ArrayList<>();
                List<Node> rows = parseRowList(SymbolTable.RIGHT_BRACKET, separators);
                Token close = lexer.next();
                int closePos = lexer.position();
                int bracketEnd;
                Token closing;
                boolean finished;
                // Another token in place of "]" ends the bracket before that token and is returned
                // to the lexer.
                if (close != null && close != SymbolTable.RIGHT_BRACKET) {
                    bracketEnd = closePos - close.getLength();
                    closing = lexer.pushBack(close);
                    finished = false;
                } else if (close != null && end == SymbolTable.SPACE && stack.isEmpty()) {
                    bracketEnd = closePos;
                    closing = close;
                    finished = true;
                } else {
                    bracketEnd = closePos;
                    closing = close;
                    finished = false;
                }
                GroupInfo bracket = new GroupInfo(bracketStart, bracketEnd, SymbolTable.LEFT_BRACKET,
                        SymbolTable.RIGHT_BRACKET);
                if (closing == null) {
                    bracket.missingClose = true;
                }
                bracket.separators = separators;
                bracket.boxed = true;
                boolean hasVector = false;
                boolean hasMatrix = false;
                for (Node row : rows) {
                    if (row instanceof VectorExpression) {
                        hasVector = true;
                    } else if (row instanceof Matrix2) {
                        hasMatrix = true;
                    }
                }
                // Any matrix among the rows makes a vector whose elements are the rows converted
                // with toExpression.
                if (hasMatrix) {
                    List<Expression> elements = new ArrayList<>(rows.size());
                    for (Node row : rows) {
                        elements.add(toExpression(row));
                    }
                    stack.push(new VectorExpression(elements, bracket));
                } else if (hasVector) {
                    // rows of vectors make a matrix
                    bracket.openVisible = false;
                    bracket.closeVisible = false;
                    List<VectorExpression> vectors = new ArrayList<>();
                    int i = 0;
                    int columns = 0;
                    // Rows are made into row vectors and columns becomes the longest row length; a
                    // vector row has its bracket hidden, and hasContent is cleared when it has
                    // items.
                    while (i < rows.size()) {
                        Node row = rows.get(i);
                        int width;
                        if (row instanceof VectorExpression) {
                            VectorExpression vector = (VectorExpression) row;
                            GroupInfo rowBracket = vector.getBracket();
                            rowBracket.invisible = true;
                            rowBracket.openVisible = false;
                            rowBracket.closeVisible = false;
                            if (vector.count() > 0) {
                                rowBracket.hasContent = false;
                            }
                            width = Math.max(columns, vector.count());
                            vectors.add(vector);
                        } else {
                            // wrap scalars into row vectors
                            int rowStart = i == 0 ? bracket.start + 1 : separators.get(i - 1).end;
                            // A scalar row gets an invisible row bracket from the end of the
                            // previous separator, or just after "[", to the start of its own
                            // separator.
                            int rowEnd = separators.get(i).start;
                            GroupInfo rowBracket = new GroupInfo(rowStart, rowEnd, SymbolTable.LEFT_BRACKET,
                                    SymbolTable.RIGHT_BRACKET);
                            rowBracket.missingOpen = true;
                            rowBracket.missingClose = true;
                            rowBracket.priority = 140;
                            rowBracket.boxed = true;
                            rowBracket.separated = true;
                            rowBracket.invisible = true;
                            spans.add(rowBracket);
                            width = Math.max(columns, 1);
                            List<Expression> cells = new ArrayList<>(rows.size());
                            cells.add(toExpression(row));
                            vectors.add(new VectorExpression(cells, rowBracket));
                        }
                        i++;
                        columns = width;
                    }
                    // fill up the shorter rows with empty entries
                    for (VectorExpression vector : vectors) {
                        int count = vector.count();
                        GroupInfo rowBracket = vector.getBracket();
                        // Rows of three and one items give the short row two empty entries
                        // prompted " " and "  ", placed before the row's "]" or at its end when it
                        // is unclosed.
                        if (count < columns) {
                            String prompt = "";
                            int promptPos = rowBracket.missingClose ? rowBracket.end : rowBracket.end - 1;
                            for (; count < columns; count++) {
                                prompt = prompt + " ";
                                Position position = new Position(prompt, promptPos);
                                spans.add(position);
                                EmptyExpression empty = new EmptyExpression(position);
                                vector.getItems().add(empty);
                            }
                        }
                    }
                    stack.push(new Matrix2(vectors, bracket));
                } else {
                    List<Expression> elements = new ArrayList<>(rows.size());
                    // With no rows the vector holds one empty element and the bracket records an
                    // emptySpan; with one row the bracket is marked as having content.
                    if (rows.size() == 0) {
                        Position position = new Position(bracket.start + 1);
                        elements.add(new EmptyExpression(position));
                        bracket.emptySpan = new Execution(bracket.start, bracket.end);
                    } else if (rows.size() == 1) {
                        elements.add(toExpression(rows.get(0)));
                        bracket.hasContent = true;
                    } else {
                        // With several elements the brackets are hidden and each cell gets an
                        // invisible nested group running from just after "[" or the previous
                        // separator's end to the next separator's start; the last cell ends before
                        // "]", or at the bracket's end when unclosed.
                        bracket.openVisible = false;
                        bracket.closeVisible = false;
                        for (int i = 0; i < rows.size(); i++) {
                            elements.add(toExpression(rows.get(i)));
                            int cellStart = i == 0 ? bracket.start + 1 : separators.get(i - 1).end;
                            int cellEnd = i < rows.size() - 1 ? separators.get(i).start
                                    : bracket.missingClose ? bracket.end : bracket.end - 1;
                            GroupInfo cell = new GroupInfo(cellStart, cellEnd, SymbolTable.LEFT_PAREN,
                                    SymbolTable.RIGHT_PAREN);
                            cell.missingOpen = true;
                            cell.missingClose = true;
                            cell.nested = true;
                            cell.priority = 10;
                            cell.separated = true;
                            cell.invisible = true;
                            spans.add(cell);
                        }
                    }
                    stack.push(new VectorExpression(elements, bracket));
                }
                spans.add(bracket);
                // A finished element ends the call with last null, so nothing is pushed back after
                // the loop.
                if (finished) {
                    last = null;
                    break;
                }
            } else if (token == SymbolTable.RIGHT_BRACKET) {
                // In a comma list or an element of a row list, "]" ends the element and is pushed
                // back for the bracket parser.
                if (end == SymbolTable.COMMA) {
                    last = token;
                    break;
                }
                if (end == SymbolTable.SPACE) {
                    last = token;
                    break;
                }
                int size = stack.size();
                if (size == 0) {
                    int bracketPos = lexer.position() - 1;
                    GroupInfo group = new GroupInfo(bracketPos, lexer.position(), SymbolTable.LEFT_BRACKET,
                            SymbolTable.RIGHT_BRACKET);
                    group.missingOpen = true;
                    // Create an empty node to hold the property spans
                    Position prompt = new Position("[", bracketPos);
                    spans.add(prompt);
                    spans.add(group);
                    EmptyExpression empty = new EmptyExpression(prompt);
                    stack.push(new GroupedExpression(empty, group));
                } else {
                    // As for ")", a "]" closes everything so far only when this call began at
                    // offset 0 and holds one node, so "5]" becomes a one-element vector with its
                    // opening missing.
                    if (size != 1 || start != 0) {
                        // we have an unused closing bracket
                        last = lexer.pushBack(token);
                        break;
                    }
                    GroupInfo bracket = new GroupInfo(start, lexer.position(), SymbolTable.LEFT_BRACKET,
                            SymbolTable.RIGHT_BRACKET);
                    bracket.missingOpen = true;
                    spans.add(bracket);
                    Node content = (Node) stack.pop();
                    if (content instanceof us.evveno.a.function.Expression) {
                        stack.push(new GroupedMatrix((us.evveno.a.function.Expression) content, bracket));
                    } else {
                        stack.push(new VectorExpression(Arrays.asList(new Expression[]{toExpression(content)}),
                                bracket));
                    }
                }
            } else if (token == SymbolTable.SPACE) {
                // A space with nothing before it is ignored, so leading spaces never form a
                // product.
                if (!stack.isEmpty()) {
                    // A space stops above level 2, or at level 2 when two nodes are waiting to be
                    // folded.
                    if (precedence > 2 || precedence == 2 && stack.size() > 1) {
                        last = lexer.pushBack(token);
                        break;
                    }
                    // The next token is peeked and the lexer rewound. A plus, minus or another
                    // space after the space leaves the space with no effect, so "2 -3" is still a
                    // subtraction.
                    Token next = lexer.next();
                    lexer.rewind(pos);
                    if (next != SymbolTable.PLUS && next != SymbolTable.MINUS && next != SymbolTable.SPACE) {
                        // implicit multiplication or a mixed number
                        Node left = popOperand(stack, start, pos);
                        Node right = parseStack(end, 2);
                        // An integer followed by a fraction is a mixed number, so "2 3/4" becomes
                        // MixedNumber 2 and 3/4 with the whole part's location added to the
                        // notation.
                        if (left instanceof IntegerNumber && right instanceof Fraction) {
                            IntegerNumber whole = (IntegerNumber) left;
                            Fraction fraction = (Fraction) right;
                            FractionNotation notation = fraction.getFractionNotation();
                            notation.whole = whole.getLocation();
                            stack.push(new MixedNumber(whole, fraction, notation));
                        } else {
                            // At level 2 the pair is undone: left goes back, the lexer returns to
                            // the space and the space is pushed back, so the caller builds the
                            // product and "a b c" groups as (a·b)·c.
                            if (precedence == 2) {
                                stack.push(left);
                                lexer.rewind(pos);
                                last = lexer.pushBack(token);
                                break;
                            }
                            // An empty right side, such as a trailing space before the end, leaves
                            // left unchanged.
                            if (right instanceof EmptyExpression) {
                                stack.push(left);
                            } else {
                                // A product written with a space gets a visible implicit span that
                                // is recorded in spans.
                                Span span = new Span(token, start, pos, lexer.position());
                                span.implicit = true;
                                span.hidden = false;
                                spans.add(span);
                                stack.push(RelationalNode.RelationalNodeFactory.create(left, right, span));
                            }
                        }
                    }
                }
            } else if (token == SymbolTable.NEWLINE) {
                // A newline is skipped at levels 0 to 2 and ends the operand at higher levels.
                if (precedence > 2) {
                    last = lexer.pushBack(token);
                    break;
                }
            } else if (token == SymbolTable.COMMENT) {
                // A comment stops at level 1 and above when something precedes it. The rest of the
                // input becomes the label, and a comment at offset 0 pushes an EmptyExpression
                // flagged true.
                if (precedence >= 1 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                int commentStart = lexer.position() - token.getLength();
                labelSpan = new Execution(commentStart, lexer.endPosition());
                label = lexer.remainingText();
                if (commentStart == 0) {
                    stack.push(new EmptyExpression(true));
                }
            } else if (token == SymbolTable.COMMA) {
                // A comma always ends this call and is pushed back for parseDelimited or parse to
                // handle.
                last = lexer.pushBack(token);
                break;
            } else {
                // Names and numbers stop at level 4 when the stack is not empty, so in "2^3x" the
                // exponent is 3 and x then multiplies the power.
                if (precedence >= 4 && !stack.isEmpty()) {
                    last = lexer.pushBack(token);
                    break;
                }
                // "Σ[i=1,10] i" takes its first item as the first part; the rest is the second
                // item, an ExpressionList of the remaining items when there are more than two, or
                // an empty prompt "," when there is none.
                if (token == SymbolTable.SUM_RANGE || token == SymbolTable.PRODUCT_RANGE) {
                    FunctionToken ft = new FunctionToken(token, pos);
                    Token next = lexer.next();
                    if (next == SymbolTable.LEFT_BRACKET) {
                        int bracketStart = lexer.position() - 1;
                        ArrayList<Execution> separators = new ArrayList<>();
                        List<Node> items = parseDelimited(SymbolTable.COMMA, SymbolTable.RIGHT_BRACKET, separators);
                        Node first;
                        if (items.size() > 0) {
                            first = items.get(0);
                        } else {
                            first = new EmptyExpression(new Position(bracketStart + 1));
                        }
                        Expression rest;
                        if (items.size() > 2) {
                            ExpressionList list = ExpressionList.create(SymbolTable.COMMA.getText());
                            list.items().addAll(items.subList(1, items.size()));
                            rest = toExpression(list);
                        } else if (items.size() > 1) {
                            rest = toExpression(items.get(1));
                        } else {
                            Position prompt = new Position(",", lexer.position());
                            spans.add(prompt);
                            rest = new EmptyExpression(prompt);
                        }
                        Token close = lexer.next();
                        if (close != null && close != SymbolTable.RIGHT_BRACKET) {
                            close = lexer.pushBack(close);
                        }
                        GroupInfo bracket = new GroupInfo(bracketStart, lexer.position(), SymbolTable.LEFT_BRACKET,
                                SymbolTable.RIGHT_BRACKET);
                        if (close == null) {
                            bracket.missingClose = true;
                        }
                        bracket.separators = separators;
                        bracket.boxed = true;
                        if (items.size() == 0) {
                            bracket.hasContent = true;
                        }
                        ft.baseBracket = bracket;
                        spans.add(bracket);
                        // The summand is read after the bracket; an empty one after an unclosed
                        // bracket is prompted "](".
                        Expression argument = parseAndWrap(end, ft);
                        if (argument instanceof EmptyExpression && close == null) {
                            Position prompt = ((EmptyExpression) argument).getPosition();
                            prompt.prompt = "](";
                            spans.add(prompt);
                        }
                        if (token == SymbolTable.SUM_RANGE) {
                            SumFunction sum = new SumFunction(first, rest, argument, ft);
                            spans.add(ft);
                            stack.push(sum);
                        } else {
                            RangeProduct product = new RangeProduct(first, rest, argument, ft);
                            spans.add(ft);
                            stack.push(product);
                        }
                        token = lexer.next();
                        continue;
                    }
                    // Without "[" the next token is returned and the sum or product token is
                    // treated as a name below.
                    if (next != null) {
                        lexer.pushBack(next);
                    }
                } else if (token == SymbolTable.LN_CALL || token == SymbolTable.LG_CALL) {
                    FunctionToken ft = new FunctionToken(token, pos);
                    Token next = lexer.next();
                    if (next != null) {
                        lexer.pushBack(next);
                    }
                    // ln and lg used as calls build their function only when "(" follows;
                    // otherwise they fall through to the name handling below.
                    if (next == SymbolTable.LEFT_PAREN) {
                        Expression argument = parseAndWrap(end, ft);
                        AbstractFunction function = token == SymbolTable.LN_CALL ? new LnFunction(argument, ft)
                                : new LogFunction(argument, ft);
                        spans.add(ft);
                        stack.push(function);
                        token = lexer.next();
                        continue;
                    }
                }
                // Resolve a variable or a number
                String name = token.getText();
                // A single letter, or a token the table marks as a variable, is a name; anything
                // else goes to parseAtom as a number.
                if (name.length() == 1 && Character.isLetter(name.charAt(0))
                        || token.getType() == TokenType.VARIABLE) {
                    Token next = lexer.next();
                    boolean matrixIndex = false;
                    Node indexNode;
                    GroupInfo subscript;
                    // An underscore index is parsed at level 5, where everything after the first
                    // atom stops, so "x_1y" is x indexed by 1 times y.
                    if (next == SymbolTable.UNDERSCORE) {
                        indexNode = parseStack(end, 5);
                        subscript = new GroupInfo(pos + 1, lexer.position());
                        subscript.missingOpen = true;
                        subscript.missingClose = true;
                        subscript.invisible = true;
                        subscript.openVisible = false;
                        subscript.closeVisible = false;
                    } else if (next == SymbolTable.LEFT_BRACKET) {
                        GroupInfo group;
                        boolean isMatrix;
                        // For a name stored as a matrix variable, "A[1,2]" is read as a bracket
                        // literal at level 5; a vector result lends its bracket as the subscript
                        // group and makes the variable a MatrixVariable.
                        if (variables.get(new Variable(name, null)) instanceof MatrixVariable) {
                            // element of a matrix variable
                            lexer.pushBack(next);
                            indexNode = parseStack(end, 5);
                            if (indexNode instanceof VectorExpression) {
                                group = ((VectorExpression) indexNode).getBracket();
                                isMatrix = true;
                            } else {
                                group = new GroupInfo(pos, lexer.position(), SymbolTable.LEFT_BRACKET,
                                        SymbolTable.RIGHT_BRACKET);
                                isMatrix = false;
                            }
                            group.nested = true;
                            group.priority = 200;
                            group.boxed = true;
                        } else {
                            // For any other name the bracket holds an index parsed up to "]", such
                            // as "a[3]", with its brackets hidden.
                            indexNode = parseStack(SymbolTable.RIGHT_BRACKET, 0);
                            Token close = lexer.next();
                            if (close != SymbolTable.RIGHT_BRACKET && close != null) {
                                close = lexer.pushBack(close);
                            }
                            GroupInfo bracketGroup = new GroupInfo(pos, lexer.position(), SymbolTable.LEFT_BRACKET,
                                    SymbolTable.RIGHT_BRACKET);
                            if (close == null) {
                                bracketGroup.missingClose = true;
                            }
                            bracketGroup.nested = true;
                            bracketGroup.priority = 200;
                            bracketGroup.boxed = true;
                            bracketGroup.hasContent = true;
                            bracketGroup.invisible = true;
                            bracketGroup.openVisible = false;
                            bracketGroup.closeVisible = false;
                            spans.add(bracketGroup);
                            isMatrix = false;
                            group = bracketGroup;
                        }
                        subscript = group;
                        matrixIndex = isMatrix;
                    } else if (next == SymbolTable.LEFT_PAREN && start == 0) {
                        // possibly a function definition like f(x)=...
                        ConstantDefinition reference = new ConstantDefinition(name, null);
                        FunctionCall function;
                        // "f(x)=..." is taken as a definition only at the start of the input, and
                        // only when the name is not a known function, an environment variable or a
                        // parser variable; arguments that are variables or empty stay parameters,
                        // while others clear allNames.
                        if (this.environment != null && this.environment.findFunction(name) == null
                                && this.environment.getVariable(reference) == null && variables.get(reference) == null) {
                            lexer.pushBack(next);
                            FunctionDefinition definition = new FunctionDefinition(token, pos);
                            List<Node> args = parseArgs(end, 0, definition);
                            List<Variable> parameters = new ArrayList<>();
                            boolean allNames = true;
                            for (Node arg : args) {
                                if (arg instanceof Variable) {
                                    parameters.add((Variable) arg);
                                    continue;
                                }
                                if (arg instanceof EmptyExpression) {
                                    parameters.add(new ExpressionVariable((EmptyExpression) arg));
                                    continue;
                                }
                                parameters.add(new ExpressionVariable(toExpression(arg)));
                                allNames = false;
                            }
                            // "f(x)" and "f(2,3)" are accepted, but "f(2)" is not: its bracket
                            // span is removed and the name is read as a variable. "=" starts the
                            // body, the end of input gives an empty body prompted "=", and any
                            // other token is returned with no body.
                            if (allNames && args.size() > 0 || args.size() > 1) {
                                Token assign = lexer.next();
                                Node body = null;
                                if (assign == SymbolTable.EQUALS) {
                                    definition.assignment = new Execution(assign, lexer.position());
                                    body = parseStack(end, 0);
                                } else if (assign == null) {
                                    definition.assignment = new Execution(lexer.position());
                                    Position prompt = new Position("=", lexer.position());
                                    body = new EmptyExpression(prompt);
                                    spans.add(prompt);
                                } else {
                                    lexer.pushBack(assign);
                                }
                                List bodies = body == null ? Collections.emptyList()
                                        : Collections.singletonList(body);
                                function = new FunctionCall(name, parameters, bodies, definition);
                            } else {
                                spans.remove(definition.argumentBracket);
                                function = null;
                            }
                        } else {
                            function = null;
                        }
                        if (function != null) {
                            // An accepted definition is added to the environment, pushed, and its
                            // name added to symbols as a FUNCTION token.
                            this.environment.addFunction(function);
                            spans.add(function.getLocation());
                            stack.add(function);
                            symbols.add(new Token(function.getName(), TokenType.FUNCTION));
                            token = lexer.next();
                            continue;
                        }
                        // restore the old position and fall back on a plain variable
                        lexer.rewind(pos);
                        // After the lexer is rewound to just after the name, the "(" is read again
                        // by the main loop, so the name is multiplied by the parenthesized group.
                        indexNode = null;
                        subscript = null;
                    } else if (next != null) {
                        // a number directly after a letter is an index
                        indexNode = parseAtom(next, true);
                        // A token right after a letter that parses as an integer is its index, so
                        // "x2" is x indexed by 2 with an invisible bracket; any other token, such
                        // as a space or a letter, is returned.
                        if (indexNode instanceof IntegerNumber) {
                            subscript = new GroupInfo(pos, lexer.position(), SymbolTable.LEFT_BRACKET,
                                    SymbolTable.RIGHT_BRACKET);
                            subscript.missingOpen = true;
                            subscript.missingClose = true;
                            subscript.nested = true;
                            subscript.priority = 200;
                            subscript.boxed = true;
                            subscript.invisible = true;
                            spans.add(subscript);
                        } else {
                            lexer.pushBack(next);
                            indexNode = null;
                            subscript = null;
                        }
                    } else {
                        indexNode = null;
                        subscript = null;
                    }
                    ResultInfo location = new ResultInfo(token, pos);
                    location.subscript = subscript;
                    Variable variable;
                    if (matrixIndex) {
                        variable = new MatrixVariable(name, indexNode, location);
                    } else {
                        variable = new ConstantDefinition(name, indexNode, location);
                    }
                    // A known name keeps its recorded type: if the new node's type differs, it is
                    // rebuilt as a MatrixVariable, ConstantDefinition or Variable to match.
                    Variable known = variables.get(variable);
                    if (known != null) {
                        // use the type of the known variable
                        if (variable.type() != known.type()) {
                            switch (known.type()) {
                                case Matrix:
                                    variable = new MatrixVariable(name, indexNode, location);
                                    break;
                                case Number:
                                    variable = new ConstantDefinition(name, indexNode, location);
                                    break;
                                case Variable:
                                case Any:
                                case Set:
                                    variable = new Variable(name, indexNode, location);
                                    break;
                                default:
                                    break;
                            }
                        }
                        stack.push(variable);
                    } else if (token == SymbolTable.EULER) {
                        // An index read after the Euler token is undone by rewinding, so "e2"
                        // becomes e followed by 2 and then folds into a product.
                        if (indexNode != null) {
                            lexer.rewind(pos);
                        }
                        stack.push(new EulerConstant(new Execution(token, pos)));
                    } else if (token.getType() == TokenType.VARIABLE) {
                        // An index read after a multi-letter variable token is undone by
                        // rewinding, and the variable is pushed without it.
                        if (indexNode != null) {
                            lexer.rewind(pos);
                            ConstantDefinition reference = new ConstantDefinition(name, null, location);
                            if (variables.get(reference) != null) {
                                stack.push(reference);
                            } else {
                                stack.push(reference);
                            }
                        } else {
                            stack.push(variable);
                        }
                    } else {
                        // An unknown single letter becomes a ConstantDefinition and is registered,
                        // so getVariables reports it and later lookups find its type.
                        stack.push(variable);
                        variables.put(variable, variable);
                    }
                } else {
                    // Any other token is a number literal and may take an exponent; the parseAtom
                    // call with plain false reads it.
                    stack.push(parseAtom(token, false));
                }
            }
            token = lexer.next();
        }
        // When the loop ended on the end token, that token was consumed; pushing it back lets the
        // caller read and check it.
        if (end != null && last != null) {
            lexer.pushBack(last);
        }
        // The remaining stack is folded into one node. An empty stack yields an EmptyExpression at
        // start, which is how "2+" gets a prompt for its missing right operand.
        return popOperand(stack, start, lexer.position());
    }

    /**
     * Extends a relation into a chain. The right side of the last relation becomes the left side
     * of the new one, so "1<x<3" gives LessThan(1, x) and LessThan(x, 3) in one Sum. A
     * lone = goes through buildEquation, so matrix sides work. An = inside a chain is always a
     * plain Equality. Any other operator throws CalcException.
     */
    public Node buildRelation(Token operator, Node left, Node right, Span span) throws CalcException {
        Sum chain = null;
        Node result = null;
        RelationalOperator previous;
        Node leftSide;
        // If left is already a relation, its right side becomes the new left, so "1<x<3" relates x
        // to 3 and both relations go into one Sum.
        if (left instanceof RelationalOperator) {
            previous = (RelationalOperator) left;
            leftSide = previous.getRight();
        } else if (left instanceof Sum) {
            chain = (Sum) left;
            List<RelationalOperator> relations = chain.relations();
            leftSide = relations.get(relations.size() - 1).getRight();
            result = chain;
            previous = null;
        } else {
            leftSide = left;
            previous = null;
        }
        RelationalOperator relation;
        if (operator == SymbolTable.EQUALS) {
            // Only an = that starts no chain goes through buildEquation, so matrix sides are
            // handled there.
            if (previous == null && result == null) {
                return buildEquation(leftSide, right, span);
            }
            relation = new Equality(toExpression(leftSide), toExpression(right), span);
        } else if (operator == SymbolTable.NOT_EQUAL) {
            relation = new NotEqual(toExpression(leftSide), toExpression(right), span);
        } else if (operator == SymbolTable.GREATER) {
            relation = new GreaterThan(toExpression(leftSide), toExpression(right), span);
        } else if (operator == SymbolTable.LESS) {
            relation = new LessThan(toExpression(leftSide), toExpression(right), span);
        } else if (operator == SymbolTable.LESS_EQUAL) {
            relation = new LessOrEqual(toExpression(leftSide), toExpression(right), span);
        } else {
            if (operator != SymbolTable.GREATER_EQUAL) {
                throw new CalcException("Not supported: " + operator);
            }
            relation = new GreaterOrEqual(toExpression(leftSide), toExpression(right), span);
        }
        if (previous != null) {
            // The new Sum spans from the start of the first relation's left part to the end of the
            // new relation's right part.
            Execution location = new Execution(previous.getInfo().left.start, span.right.end);
            result = new Sum(previous, relation, location);
        } else if (result != null) {
            // An existing chain gets the relation appended and its end moved to the new right
            // part's end.
            chain.relations().add(relation);
            chain.getLocation().end = span.right.end;
        } else {
            result = relation;
        }
        return result;
    }

    protected void initSymbols() {
        // With an environment a fresh table gets a FUNCTION token for each environment function
        // and a VARIABLE token for each stored name longer than one character; one-letter names
        // need no token because parseStack treats any single letter as a name. Without an
        // environment the shared BASE_TOKENS is used.
        if (environment != null) {
            symbols = new SymbolTable();
            for (FunctionCall function : environment.functions()) {
                symbols.add(new Token(function.getName(), TokenType.FUNCTION));
            }
            if (variables.size() > 0) {
                for (Variable variable : variables.values()) {
                    String name = variable.getName();
                    if (name.length() > 1) {
                        symbols.add(new Token(name, TokenType.VARIABLE));
                    }
                }
            }
        } else {
            symbols = SymbolTable.BASE_TOKENS;
        }
    }

    /**
     * HashMap.keySet is a view backed by the map, so the returned set changes as later parses add
     * or remove names.
     */
    public Set<Variable> getVariables() {
        return variables.keySet();
    }

    /**
     * Converts a node for a matrix function. Number-typed nodes become PlaceholderMatrix,
     * EmptyMatrix or ScalarExpression; matrix nodes pass unchanged; a Variable-typed node is
     * stored as a number reference and wrapped in a ScalarExpression; anything else goes to
     * MatrixUtils.asMatrix.
     */
    protected us.evveno.a.function.Expression toMatrix(Node node) {
        us.evveno.a.function.Expression matrix;
        if (node.type() == Node.ValueType.Number) {
            matrix = node instanceof Placeholder
                    ? new PlaceholderMatrix(((Placeholder) node).getText(), ((Placeholder) node).getLocation())
                    : node instanceof EmptyExpression ? new EmptyMatrix(((EmptyExpression) node).getPosition())
                    : new ScalarExpression((Expression) node);
        } else if (node.type() == Node.ValueType.Matrix) {
            matrix = (us.evveno.a.function.Expression) node;
        } else if (node.type() == Node.ValueType.Variable) {
            ConstantDefinition reference = toReference((Variable) node);
            variables.put(reference, reference);
            matrix = new ScalarExpression(reference);
        } else {
            matrix = MatrixUtils.asMatrix(node);
        }
        return matrix;
    }

    /**
     * Creates the inverse of a trigonometric or hyperbolic function, used
     * for an exponent of -1 after the function name.
     */
    protected AbstractFunction makeInverseFunction(Token token, Expression argument, FunctionToken ft) {
        // Returns the inverse only for the six trigonometric and six hyperbolic tokens; any other
        // token gives null, which makes the FUNCTION branch treat -1 as an ordinary exponent.
        return token == SymbolTable.SIN ? new ArcSine(argument, ft)
                : token == SymbolTable.COS ? new ArcCosine(argument, ft)
                : token == SymbolTable.TAN ? new ArcTangent(argument, ft)
                : token == SymbolTable.COT ? new ArcCotangent(argument, ft)
                : token == SymbolTable.SEC ? new ArcSecant(argument, ft)
                : token == SymbolTable.CSC ? new ArcCosecant(argument, ft)
                : token == SymbolTable.SINH ? new ArSinh(argument, ft)
                : token == SymbolTable.COSH ? new ArCosh(argument, ft)
                : token == SymbolTable.TANH ? new ArTanh(argument, ft)
                : token == SymbolTable.COTH ? new ArCoth(argument, ft)
                : token == SymbolTable.SECH ? new ArSech(argument, ft)
                : token == SymbolTable.CSCH ? new ArCsch(argument, ft) : null;
    }

    protected ConstantDefinition toReference(Variable variable) {
        // Copies name, value and attributes into a ConstantDefinition, which callers store in
        // variables so the name is later treated as a number.
        return new ConstantDefinition(variable.getName(), variable.getValue(), variable.getAttributes());
    }

    /**
     * Unlike popTop, folds the entire stack before popping, so [2, x, y] yields (2·x)·y; an empty
     * stack gives an EmptyExpression at start.
     */
    protected Node popOperand(Stack<Node> stack, int start, int pos) {
        Node node;
        if (stack.isEmpty()) {
            Position position = new Position(start);
            node = new EmptyExpression(position);
        } else {
            if (stack.size() > 1) {
                foldStack(stack, start);
            }
            node = stack.pop();
        }
        return node;
    }

    /**
     * Like popOperand but folds only the trailing run through collapseStack, so nodes below a
     * group or fraction stay on the stack.
     */
    protected Node popOperandCollapsed(Stack<Node> stack, int start, int pos) {
        Node node;
        if (stack.isEmpty()) {
            Position position = new Position(start);
            node = new EmptyExpression(position);
        } else {
            if (stack.size() > 1) {
                collapseStack(stack, start);
            }
            node = stack.pop();
        }
        return node;
    }

    /**
     * Wraps the node in a Comment only if the last parse met a comment; call it after parse, which
     * resets the label.
     */
    public Node attachLabel(Node node) {
        return label != null ? new Comment(label, node, labelSpan) : node;
    }

    public boolean isUsesRandom() {
        return usesRandom;
    }

    /**
     * The end is the start of the comment if there was one, otherwise the end of the input; parse
     * must have run first because lexer is only created there.
     */
    public Execution endLocation() {
        return new Execution(0, labelSpan == null ? lexer.endPosition() : labelSpan.start);
    }

    /**
     * This is the live list, cleared by the next parse, so a caller that needs the spans
     * afterwards must copy them.
     */
    public List<Execution> getSpans() {
        return spans;
    }

    /**
     * A prime in front of a function argument, applied to the function
     * once the function is known.
     */
    private static class AssignmentNode extends Prime implements Parser.Lowerable {
        /**
         * Marker of the prime token, passed to every Prime this node builds.
         */
        Marker location;

        /**
         * parseExpression always passes a null variable, so each Prime built from this node has
         * none.
         */
        public AssignmentNode(Expression operand, Variable variable, Marker location) {
            super(operand, variable);
            this.location = location;
        }

        /**
         * For a matrix result the prime wraps the matrix in a RangeExpression, inside a Prime,
         * inside a ScalarExpression.
         */
        @Override
        public us.evveno.a.function.Expression asMatrix(us.evveno.a.function.Expression matrix) {
            return new ScalarExpression(new Prime(new RangeExpression(matrix), variable, false, location));
        }

        /**
         * The prime applies to the whole function call, so "sin' x" becomes Prime(sin x).
         */
        @Override
        public Expression asOperator(AbstractFunction function) {
            return new Prime(function, variable, false, location);
        }

        @Override
        public Expression withOperand(Expression expression) {
            return new Prime(expression, variable, false, location);
        }

        /**
         * The base is the argument read after the prime; a prime carries no exponent and never
         * selects an inverse.
         */
        @Override
        public Expression getBase() {
            return operand;
        }

        @Override
        public Expression getExponent() {
            return null;
        }

        @Override
        public boolean isInverse() {
            return false;
        }
    }

    /**
     * An exponent in front of a function argument, applied to the function
     * once the function is known.
     */
    private static class PowerNode extends PowerOpNode implements Parser.Lowerable {
        /**
         * Compared against the exponent in isInverse to detect "^-1".
         */
        private static final IntegerNumber MINUS_ONE = IntegerNumber.ONE.negatedInteger();
        /**
         * Span of the caret and its exponent group, reused by every node built from this prefix.
         */
        private Span range;

        public PowerNode(Expression base, Expression exponent, Span range) {
            super(base, exponent);
            this.range = range;
        }

        /**
         * For a matrix result the exponent becomes a matrix Power with a scalar exponent.
         */
        @Override
        public us.evveno.a.function.Expression asMatrix(us.evveno.a.function.Expression matrix) {
            return new Power(matrix, new ScalarExpression(right), range);
        }

        /**
         * The exponent applies to the function's result, so "sin^2 x" becomes PowerOpNode(sin x,
         * 2).
         */
        @Override
        public Expression asOperator(AbstractFunction function) {
            return new PowerOpNode(function, right, range);
        }

        @Override
        public Expression withOperand(Expression expression) {
            return new PowerOpNode(expression, right, range);
        }

        @Override
        public Expression getBase() {
            return left;
        }

        @Override
        public Expression getExponent() {
            return right;
        }

        /**
         * The exponent counts as -1 whether written directly or in parentheses, so "sin^(-1) x"
         * also selects the inverse; the test uses MINUS_ONE.equivalent.
         */
        @Override
        public boolean isInverse() {
            return right instanceof GroupedExpression
                    ? MINUS_ONE.equivalent(((GroupedExpression) right).getContent())
                    : MINUS_ONE.equivalent(right);
        }
    }

    /**
     * A prefix written between a function name and its argument. getBase is the argument;
     * asOperator applies the prefix to a one-argument function, withOperand to any expression, and
     * asMatrix to a matrix result. AssignmentNode and PowerNode implement it.
     */
    private interface Lowerable {
        us.evveno.a.function.Expression asMatrix(us.evveno.a.function.Expression matrix);

        Expression asOperator(AbstractFunction function);

        Expression withOperand(Expression expression);

        Expression getBase();

        Expression getExponent();

        boolean isInverse();
    }
}
