package runtime;

import prolog.PrologRunner;

/**
 * A process whose user streams are a terminal the user types into.
 */
public class InteractiveContext extends ProcessContext {
    public InteractiveContext(PrologRunner runner) {
        super(runner);
    }
}
