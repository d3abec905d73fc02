/*
 * Handles the plugin callbacks for a launch driven by a LaunchCallback. On load it registers a
 * RunSlot for the solver and attaches an OutputListener that feeds the callback's diagnostic sink.
 * It then creates an ExitWatcher on the host's engine, calls onAttached and runs the descriptor's
 * key. Plugin errors and a nonzero entry result both end in the callback's onFailed.
 */
package app.debug.ui;

import runtime.ProcessContext;
import android.content.Context;

import app.common.LineBuffer;
import app.diagnostic.DiagnosticParser;
import app.diagnostic.DiagnosticSink;
import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.ui.Solver;
import org.rennoro.xp.process.ScriptHost;
import prolog.PrologEngine;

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
        // The RunSlot picks its rank from processes already registered under the same name, before
        // register adds it.
        RunSlot spec = new RunSlot(config, solver);
        registry.register(spec);
        DiagnosticSink sink = callback.getDiagnosticSink();
        ScriptHost host = ((ScriptHost) solver);
        DiagnosticParser parser = DiagnosticParser.getInstance();
        LineBuffer lineBuffer = new LineBuffer();
        OutputListener listener = new OutputListener(this, lineBuffer, parser, host, sink);
        host.getSink().addListener(listener);
        ProcessContext processContext = host.getHost();
        PrologEngine engine = processContext.getEngine();
        // The watcher exists before execute runs; the entry-failure branch below removes it from
        // the engine again.
        ExitWatcher watcher = new ExitWatcher(this, engine, host, listener, config);
        // onAttached comes before the key runs, so the callback already holds the host when a
        // failing entry is then reported.
        callback.onAttached(host);
        int entry = host.execute(config.getKey());
        // A nonzero entry result stops and removes the launch, shows a message and reports the
        // code through onError, after onAttached was already called.
        if (entry != 0) {
            // Cleanup undoes the attachments in reverse order: engine watcher, output listener,
            // then the registered slot, whose removal also stops the solver and notifies the
            // registry's listeners.
            engine.removeListener(watcher);
            host.getSink().removeListener(listener);
            registry.stopAndRemove(spec);
            registry.reportUnexpectedResult(context, config.getName());
            onError(entry);
        }
    }

    @Override
    public void onError(int code) {
        // Plugin errors and entry failures both reach the callback only through this method.
        callback.onFailed(code);
    }
}
