/*
 * Bridges a process's Prolog user streams and a text producer through a 4096-byte ring buffer.
 * write() encodes text and queues it, and the ProcessOutput created here drains it through
 * readBuffer when the engine reads input. That one ProcessOutput is passed as both input and
 * output provider.
 */
package org.rennoro.xp.process;

import runtime.InteractiveContext;
import runtime.ProcessContext;

import app.prolog.RingBuffer;
import app.prolog.StreamFactory;

/**
 * A send/receive channel for process output
 **/
public class ProcessChannel implements OutputSink {
    private final RingBuffer buffer = new RingBuffer(4096);
    private final ProcessOutput output;

    public ProcessChannel(ProcessContext context) {
        output = new ProcessOutput(this);
        // The interactive flag passed on is true only for an InteractiveContext.
        StreamFactory.setupUserStreams(context.getDatabase(), context.getEngine(), output, output, context instanceof InteractiveContext);
    }

    @Override
    public ListenerHost getSink() {
        return output;
    }

    @Override
    public synchronized void write(String s) {
        // Encoded with the platform default charset.
        byte[] bytes = s.getBytes();
        buffer.write(bytes, 0, bytes.length);
    }

    public synchronized int readBuffer(byte[] b, int len) {
        return buffer.read(b, len);
    }
}
