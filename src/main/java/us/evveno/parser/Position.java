package us.evveno.parser;

/**
 * Location of missing input; prompt is the text shown there to ask for it.
 */
public class Position extends Execution {
    public String prompt;

    public Position(int position) {
        super(position);
    }

    public Position(String prompt, int position) {
        super(position);
        this.prompt = prompt;
    }
}
