package org.rennoro.xp.process;

import java.util.ArrayList;

import prolog.PrologStreamProvider;

/**
 * Prolog user stream provider that reads input from a {@link ProcessChannel}
 * and passes written text on to the registered listeners
 **/
public class ProcessOutput implements ListenerHost, PrologStreamProvider {
    private final ArrayList<ProcessListener> listeners = new ArrayList<>();
    private final ProcessChannel channel;

    public ProcessOutput(ProcessChannel channel) {
        this.channel = channel;
    }

    private void dispatchOutput(String str) {
        for (ProcessListener listener : listeners)
            listener.onMessage(str, this);
    }

    private void notifyInputNeeded() {
        for (ProcessListener listener : listeners)
            listener.onInputNeeded(this);
    }

    @Override
    public int control(int stream, int output, int n, int mask) {
        // Returns -1 for every control request.
        return -1;
    }

    @Override
    public int write(byte[] buffer, int size) {
        // Decoded with the platform default charset. The whole size is reported as written.
        dispatchOutput(new String(buffer, 0, size));
        return size;
    }

    @Override
    public int read(byte[] buffer, int size) {
        int len = channel.readBuffer(buffer, size);
        // A zero-length read is passed to the listeners through onInputNeeded.
        if (len == 0)
            notifyInputNeeded();
        return len;
    }

    @Override
    public int close() {
        // Holds no resource, so there is nothing to release.
        return 0;
    }

    @Override
    public void removeListener(ProcessListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(ProcessListener listener) {
        listeners.add(listener);
    }
}
