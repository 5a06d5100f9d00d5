package us.evveno.parser;

/**
 * One unit of calculator input: its text and its kind. The symbols of SymbolTable are shared
 * instances, so the parser compares tokens by identity.
 */
public class Token {
    private final String text;
    private final TokenType type;

    public Token(String text, TokenType type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    /**
     * The number of input characters the token stands for.
     */
    public int getLength() {
        return text.length();
    }

    public TokenType getType() {
        return type;
    }

    /**
     * The text as it is typed and printed; the formatting code asks for it under these names.
     */
    public String getSymbol() {
        return text;
    }

    public String symbol() {
        return text;
    }

    public String getName() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
