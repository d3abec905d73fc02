package org.rennoro.xp.process;

import runtime.ProcessContext;

/**
 * A terminal of a process: its one ProcessChannel makes the process's user streams, carries the
 * input written here and hands the output to the sink's listeners.
 */
public abstract class BaseProcess {
    private final ProcessChannel channel;

    protected BaseProcess(ProcessContext context) {
        channel = new ProcessChannel(context);
    }

    public ListenerHost getSink() {
        return channel.getSink();
    }

    public void write(String text) {
        channel.write(text);
    }
}
