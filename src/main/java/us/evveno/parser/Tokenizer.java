package us.evveno.parser;

/**
 * Splits calculator input into tokens. At each position a number is read first: digits with at
 * most one decimal point, or a lone point. Otherwise the longest text of the symbol table wins,
 * and any other character is a token of its own, so letters that the table does not hold are
 * single-letter names. Every space and newline is a token. An exponent such as E-3, and the
 * digits after a radix prefix, are left to the parser, which reads them through next and
 * nextHex, nextOctal or nextBinary.
 */
public class Tokenizer {
    private final String text;
    private final SymbolTable symbols;
    private int position;
    /**
     * The token that was handed back last, or null. The position stands before it.
     */
    private Token pushed;
    private int markPosition;
    private Token markPushed;

    public Tokenizer(String text, SymbolTable symbols) {
        this.text = text;
        this.symbols = symbols;
    }

    /**
     * Returns the next token, or null at the end of the input.
     */
    public Token next() {
        if (pushed != null) {
            Token token = pushed;
            pushed = null;
            position += token.getLength();
            return token;
        }
        if (position >= text.length()) {
            return null;
        }
        Token token;
        char c = text.charAt(position);
        if (Character.isDigit(c) || c == '.') {
            int end = digits(position);
            if (end < text.length() && text.charAt(end) == '.') {
                end = digits(end + 1);
            }
            token = new Token(text.substring(position, end), TokenType.LITERAL);
        } else {
            token = symbols.match(text, position);
            if (token == null) {
                int end = position + Character.charCount(text.codePointAt(position));
                token = new Token(text.substring(position, end), TokenType.LITERAL);
            }
        }
        position += token.getLength();
        return token;
    }

    /**
     * Hands a token back, so that next returns it again. Handing back the same token twice in a
     * row has no further effect.
     * @return the token
     */
    public Token pushBack(Token token) {
        if (token != null && token != pushed) {
            pushed = token;
            position -= token.getLength();
        }
        return token;
    }

    public int position() {
        return position;
    }

    /**
     * Continues reading at the given position.
     */
    public void rewind(int position) {
        this.position = position;
        pushed = null;
    }

    public int endPosition() {
        return text.length();
    }

    /**
     * Remembers the current position for restore.
     */
    public void mark() {
        markPosition = position;
        markPushed = pushed;
    }

    public void restore() {
        position = markPosition;
        pushed = markPushed;
    }

    public Token nextBinary() {
        return nextDigits(2);
    }

    public Token nextOctal() {
        return nextDigits(8);
    }

    public Token nextHex() {
        return nextDigits(16);
    }

    /**
     * Returns the rest of the input and moves to its end.
     */
    public String remainingText() {
        pushed = null;
        String rest = text.substring(position);
        position = text.length();
        return rest;
    }

    private int digits(int from) {
        while (from < text.length() && Character.isDigit(text.charAt(from))) {
            from++;
        }
        return from;
    }

    /**
     * Reads the digits of the radix that follow, which may be none.
     */
    private Token nextDigits(int radix) {
        pushed = null;
        int end = position;
        while (end < text.length() && Character.digit(text.charAt(end), radix) >= 0) {
            end++;
        }
        Token token = new Token(text.substring(position, end), TokenType.LITERAL);
        position = end;
        return token;
    }
}
