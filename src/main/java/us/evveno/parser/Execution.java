package us.evveno.parser;

/**
 * Location of a piece of input: the characters from start up to end, and the text typed there.
 * Nodes keep it to print their source text again and to map errors back to the input.
 */
public class Execution {
    public int start;
    public int end;
    public String text;

    public Execution(int position) {
        this(position, position);
    }

    public Execution(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The text ends at end, so it starts its own length before it.
     */
    public Execution(String text, int end) {
        this(end - text.length(), end);
        this.text = text;
    }

    public Execution(Token token, int end) {
        this(token.getText(), end);
    }

    @Override
    public String toString() {
        return text != null ? text : "[" + start + "," + end + "]";
    }
}
