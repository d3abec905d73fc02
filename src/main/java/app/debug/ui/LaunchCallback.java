package app.debug.ui;

import adapt.Adaptable;
import app.diagnostic.DiagnosticSink;
import org.rennoro.ui.Solver;

public interface LaunchCallback extends Adaptable {
    /**
     * Supplies the list that diagnostics parsed from the process output are added to; onFailed
     * gets either a nonzero entry result or a nonzero exit value.
     */
    DiagnosticSink getSession();

    /**
     * A process was successfully created.
     *
     * @param solver the solver created
     */
    void onAttached(Solver solver);

    /**
     * A process has finished execution.
     *
     * @param solver the solver stopping
     */
    void onDetached(Solver solver);

    /**
     * A process has failed during launch.
     *
     * @param code error code
     */
    void onFailed(int code);
}
