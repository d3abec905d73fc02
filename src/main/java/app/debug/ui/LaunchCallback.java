package app.debug.ui;

import adapt.Adaptable;
import app.diagnostic.DiagnosticSink;
import org.rennoro.ui.Solver;

public interface LaunchCallback extends Adaptable {
    /**
     * Supplies the list that diagnostics parsed from the process output are added to; onFailed
     * gets a nonzero entry result, a nonzero exit value, or -1 when the plugin could not be created
     * or attached.
     */
    DiagnosticSink getDiagnosticSink();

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
