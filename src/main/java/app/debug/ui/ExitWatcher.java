/*
 * Reacts to a result value from the Prolog engine for a launched process. It first detaches the
 * output listener from the host's sink. A zero value is then reported as a normal detach, and any
 * other value as a failure with a message.
 */
package app.debug.ui;

import app.prolog.ResultListener;
import org.rennoro.ui.PluginDescriptor;
import org.rennoro.xp.process.ProcessListener;
import org.rennoro.xp.process.ScriptHost;
import prolog.PrologEngine;

class ExitWatcher extends ResultListener {
    final LaunchListener launchListener;
    final ScriptHost host;
    final ProcessListener listener;
    final PluginDescriptor descriptor;

    ExitWatcher(LaunchListener launchListener, PrologEngine engine, ScriptHost host, ProcessListener listener, PluginDescriptor descriptor) {
        super(engine);
        this.launchListener = launchListener;
        this.host = host;
        this.listener = listener;
        this.descriptor = descriptor;
    }

    @Override
    protected void onResult(int val) {
        // With the output listener removed first, no further process lines become diagnostics once
        // the result is known.
        host.getSink().removeListener(listener);
        if (val == 0) {
            launchListener.callback.onDetached(host);
        } else {
            // A nonzero value shows the unexpected-result message with the descriptor's name
            // before onFailed receives the value itself.
            launchListener.registry.reportUnexpectedResult(launchListener.context, descriptor.getName());
            launchListener.callback.onFailed(val);
        }
    }
}
