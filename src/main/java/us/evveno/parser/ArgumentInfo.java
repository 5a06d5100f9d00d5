package us.evveno.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Location of a typed quantity such as 1°30′: one location per part, coarsest unit first.
 */
public class ArgumentInfo extends Execution {
    public List<Execution> parts = new ArrayList<Execution>();

    public ArgumentInfo(int start, int end) {
        super(start, end);
    }
}
