/*
 * Connects a terminal emulator session to a Prolog process through a ProcessChannel, with local
 * line editing. Keystrokes arrive in write(), where they are echoed and kept in lineBuffer until a
 * carriage return; the whole line then goes to the inherited write. ProcessWriter, set as the
 * session output, turns bytes into channel text and resumes the host. Process output comes back
 * through onMessage, because the emulator registered itself as a listener on the channel's sink.
 * That output is queued in ProcessReader, the session input.
 */
package org.rennoro.xp.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import runtime.ProcessContext;

import org.rennoro.xp.R;

import terminal.EmulatorSession;

import app.prolog.RingBuffer;

public class TerminalEmulator extends EmulatorSession implements ScriptHost, ProcessListener {
    private final ProcessContext session;
    private final OutputSink channel;

    public TerminalEmulator(ProcessContext session) {
        super(false);
        this.session = session;
        channel = new ProcessChannel(session);
        channel.getSink().addListener(this);
        setInput(new ProcessReader());
        setOutput(new ProcessWriter());
    }

    @Override
    public void onOutput(String output) {
    }

    /**
     * An output stream to write on the process channel
     */
    public class ProcessWriter extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            // Only the array form of write is supported; single-byte writes throw.
            throw new IOException();
        }

         @Override
        public void write(byte buffer[], int offset, int count) {
            channel.write(new String(buffer, offset, count));
            // The host is resumed after each chunk is queued.
            getHost().resume();
        }
    }

    /**
     * An input stream to read from the process channel
     */
    public static class ProcessReader extends InputStream {
        private final Object lock = new Object();
        private final RingBuffer buffer = new RingBuffer(4096);

        public void appendInput(byte[] array, int len) {
            // Each newline gets a carriage return before it, so "hi\n" (3 bytes) becomes "hi\r\n"
            // (4 bytes). With no newline the array is used as is.
            int count = 0;
            for (int i = 0; i < len; i++)
                if (array[i] == '\n')
                    count++;
            if (count != 0) {
                byte[] newArray = new byte[count + len];
                for (int i = 0, d = 0; i < len; i++) {
                    if (array[i] == '\n')
                        newArray[d++] = '\r';
                    newArray[d++] = array[i];
                }
                array = newArray;
            }
            synchronized (lock) {
                buffer.write(array, 0, array.length);
                // Wakes one reader blocked in read().
                lock.notify();
            }
        }

        @Override
        public void close() throws IOException {
            // Wakes up any awaiting read operation
            synchronized (lock) {
                lock.notify();
            }
            super.close();
        }

        @Override
        public int read() throws IOException {
            throw new IOException();
        }

        /**
         * Waits once while the buffer is empty, then returns up to b.length bytes. It returns -1
         * if the buffer is still empty on waking, which is how close() ends a blocked read.
         */
        @Override
        public int read(byte b[]) {
            synchronized (lock) {
                if (buffer.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                return buffer.isEmpty() ? -1 : buffer.read(b, b.length);
            }
        }
    }

    @Override
    public int execute(String... goals) {
        // Only the first goal is run. An empty array throws ArrayIndexOutOfBoundsException.
        return getHost().runGoal(goals[0]);
    }

    /**
     * Bytes of the line being typed; lineLength counts the bytes in use.
     */
    private byte[] lineBuffer = new byte[500];
    private int lineLength = 0;

    private void echoAndFlush(byte[] bytes, int offs, int count) {
        appendOutput(bytes, offs, count);
        refresh();
    }

    private void appendToBuffer(byte[] buffer, int offs, int count) {
        // Doubles until the free space fits count. For example, 500 bytes with 450 used and 120
        // arriving grows to 1000.
        while (lineBuffer.length - lineLength < count) {
            byte[] newLineBuffer = new byte[lineBuffer.length * 2];
            System.arraycopy(lineBuffer, 0, newLineBuffer, 0, lineLength);
            lineBuffer = newLineBuffer;
        }
        System.arraycopy(buffer, offs, lineBuffer, lineLength, count);
        lineLength += count;
    }

    private static final byte[] backspaceCode = {27, 91, 68, 27, 91, 75};

    @Override
    public void write(byte[] buffer, int offs, int count) {
        if (count == 1 && buffer[offs] == 0x7f) {
            // Backspace
            if (lineLength > 0) {
                // Steps back over bytes of the form 10xxxxxx, UTF-8 continuation bytes, so one
                // whole character is removed. For a line ending in C3 A9, lineLength drops by 2.
                do {
                    --lineLength;
                } while ((lineBuffer[lineLength] & 0x80) != 0 && (lineBuffer[lineLength] & 0x40) == 0);
                // The fixed backspaceCode sequence is echoed only when something was removed.
                echoAndFlush(backspaceCode, 0, backspaceCode.length);
            }
            return;
        }
        int n = 0;
        for (int i = offs; i < offs + count; i++)
            if (buffer[i] == '\r')
                n++;
        // Input without a carriage return only extends the current line and is echoed.
        if (n == 0) {
            appendToBuffer(buffer, offs, count);
            echoAndFlush(buffer, offs, count);
            return;
        }
        // A line feed is inserted after each carriage return, so "ab\r" (3 bytes) becomes "ab\r\n"
        // (4 bytes). This happens in both the echo and the stored line.
        byte[] newMessage = new byte[count + n];
        int sp = offs, dp = 0;
        while (sp < offs + count) {
            newMessage[dp++] = buffer[sp];
            if (buffer[sp] == '\r')
                newMessage[dp++] = '\n';
            ++sp;
        }
        appendToBuffer(newMessage, 0, newMessage.length);
        echoAndFlush(newMessage, 0, newMessage.length);
        // Hands the completed line over and starts a new one
        super.write(lineBuffer, 0, lineLength);
        lineLength = 0;
    }

    @Override
    public ListenerHost getSink() {
        return channel.getSink();
    }

    @Override
    public void onInputNeeded(ListenerHost host) {
    }

    @Override
    public ProcessContext getHost() {
        return session;
    }

    @Override
    public void onMessage(String str, ListenerHost host) {
        // Output text is encoded with the platform default charset and queued for the session to
        // read.
        byte[] array = str.getBytes();
        ((ProcessReader) getInput()).appendInput(array, array.length);
    }

    @Override
    public boolean isReadyForInput() {
        // Ready only while no partly typed line is pending.
        return lineLength == 0;
    }

    @Override
    public int getStatusIcon() {
        return 0;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.vt100_view;
    }

    @Override
    public void stop() {
        // The process is stopped before the session is terminated.
        getHost().stop(true);
        super.terminate();
    }
}
