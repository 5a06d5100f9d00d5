package us.evveno.mathml;

/**
 * A set of five display style flags, kept in the order they are given. DisplayOptions holds one
 * set for the primary and one for the secondary style.
 */
public class EngineSettings {
    private final boolean[] flags;

    public EngineSettings(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
        this.flags = new boolean[] {first, second, third, fourth, fifth};
    }
}
