package app.debug.ui;

import android.content.Context;

import app.common.LineBuffer;
import app.diagnostics.DiagnosticList;
import app.diagnostics.DiagnosticParser;
import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.ui.Solver;
import org.rennoro.xp.process.ScriptHost;
import prolog.PrologEngine;

/**
 * Used by launchWith: registers the process, routes its output into the caller's diagnostic list
 * and reports the outcome to the callback.
 */
class LaunchListener implements Plugin.Callback {
    final ProcessRegistry registry;
    final LaunchCallback callback;
    final Context context;

    LaunchListener(ProcessRegistry registry, LaunchCallback callback, Context context) {
        this.registry = registry;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onLoaded(PluginDescriptor config, Solver solver) {
        RunSlot spec = new RunSlot(config, solver);
        registry.register(spec);
        DiagnosticList session = callback.getSession();
        ScriptHost host = ((ScriptHost) solver);
        DiagnosticParser resolver = DiagnosticParser.getInstance();
        LineBuffer lineBuffer = new LineBuffer();
        OutputListener listener = new OutputListener(this, lineBuffer, resolver, host, session);
        host.getSink().addListener(listener);
        DebugHost adapter = host.getHost();
        PrologEngine engine = adapter.getEngine();
        ExitWatcher watcher = new ExitWatcher(this, engine, host, listener, config);
        callback.onAttached(host);
        int entry = host.execute(config.getKey());
        // A nonzero entry result stops the host, shows a message and reports the code through
        // onError, after onAttached was already called.
        if (entry != 0) {
            host.stop();
            registry.reportUnexpectedResult(context, config.getName());
            onError(entry);
        }
    }

    @Override
    public void onError(int code) {
        // Only forwards the code; launchWith reserved no name, so nothing is released here.
        callback.onFailed(code);
    }
}
