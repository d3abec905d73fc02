package solver;

import org.rennoro.ui.Solver;

import prolog.PrologSystem;

/**
 * A solver whose Prolog system can be browsed.
 */
public interface PrologSolver extends Solver {
    PrologSystem getSystem();
}
