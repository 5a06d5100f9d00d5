package us.evveno.parser;

/**
 * The kind of a token. FUNCTION names take an argument, VARIABLE names stand for a value and
 * RELATION tokens compare two sides. SYMBOL is any other entry of the symbol table, and LITERAL
 * is text that the tokenizer reads from the input itself: numbers, single letters and any other
 * character.
 */
public enum TokenType {
    SYMBOL, FUNCTION, VARIABLE, RELATION, LITERAL
}
