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
 * Turns the process output into diagnostics and adds to the session only those that point to a
 * line.
 */
class OutputListener implements ProcessListener {
    final LaunchListener launchListener;
    final LineBuffer lineBuffer;
    final DiagnosticParser resolver;
    final ScriptHost host;
    final DiagnosticSink session;

    OutputListener(LaunchListener launchListener, LineBuffer lineBuffer, DiagnosticParser resolver, ScriptHost host, DiagnosticSink session) {
        this.launchListener = launchListener;
        this.lineBuffer = lineBuffer;
        this.resolver = resolver;
        this.host = host;
        this.session = session;
    }

    @Override
    public void onAttach(ListenerHost host) {
    }

    @Override
    public void onMessage(String line, ListenerHost source) {
        // The buffer returns null until a complete line is available; partial input waits for the
        // next message.
        line = lineBuffer.feed(line);
        if (line == null) return;
        // Resolves against the launched host's database, not the source argument.
        ProcessContext adapter = host.getHost();
        PrologSystem database = adapter.getDatabase();
        Diagnostic report = resolver.parse(database, line);
        // A report with line -1 is dropped.
        if (report.getLine() == -1) return;
        session.report(report);
    }
}
