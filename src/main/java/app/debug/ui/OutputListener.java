/*
 * Receives the output lines of a script host and passes each through a LineBuffer. Each line that
 * feed returns is parsed against the host's current Prolog database. Input requests get no answer
 * from here.
 */
package app.debug.ui;

import runtime.ProcessContext;
import app.common.LineBuffer;
import app.diagnostic.Diagnostic;
import app.diagnostic.DiagnosticParser;
import app.diagnostic.DiagnosticSink;
import org.rennoro.xp.process.ListenerHost;
import org.rennoro.xp.process.ProcessListener;
import org.rennoro.xp.process.ScriptHost;
import prolog.PrologSystem;

/**
 * Turns the process output into diagnostics and adds to the sink only those that point to a
 * line.
 */
class OutputListener implements ProcessListener {
    final LaunchListener launchListener;
    final LineBuffer lineBuffer;
    final DiagnosticParser parser;
    final ScriptHost host;
    final DiagnosticSink sink;

    OutputListener(LaunchListener launchListener, LineBuffer lineBuffer, DiagnosticParser parser, ScriptHost host, DiagnosticSink sink) {
        this.launchListener = launchListener;
        this.lineBuffer = lineBuffer;
        this.parser = parser;
        this.host = host;
        this.sink = sink;
    }

    @Override
    public void onInputNeeded(ListenerHost host) {
    }

    @Override
    public void onMessage(String line, ListenerHost source) {
        // When feed returns null, nothing is parsed for this call.
        line = lineBuffer.feed(line);
        if (line == null) return;
        // The database is fetched from the host for every line rather than cached, so parsing sees
        // the host's current database.
        ProcessContext processContext = host.getHost();
        PrologSystem database = processContext.getDatabase();
        Diagnostic report = parser.parse(database, line);
        // A line value of -1 marks a diagnostic with no position; such reports never reach the
        // sink.
        if (report.getLine() == -1) return;
        sink.report(report);
    }
}
