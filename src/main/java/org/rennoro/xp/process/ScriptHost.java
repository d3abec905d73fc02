package org.rennoro.xp.process;

import org.rennoro.ui.Solver;

import runtime.ProcessContext;

/**
 * onOutput carries a reply from the UI back into the running process as input.
 */
public interface ScriptHost extends Solver {
    ListenerHost getSink();
    ProcessContext getHost();
    boolean isReadyForInput();
    /**
     * JsonActionController and MagicViewProcess drop the reply once the host has stopped.
     */
    void onOutput(String output);
}
