/*
 * Adapts ByteArrayBuffer into a read-only stream provider over one fixed byte array: control moves
 * the read position (clamped to the end), write refuses with -1, and close does nothing.
 */
package app.prolog;

import prolog.PrologStreamProvider;

/**
 * Implements a pull-type stream provider that provides content of an initial byte array.
 */
public class ByteArrayProvider extends ByteArrayBuffer implements PrologStreamProvider {
    public ByteArrayProvider(byte[] content) {
        setBytes(content);
    }

    @Override
    public int control(int command, int argument, int from, int to) {
        return super.setPosition(argument);
    }

    @Override
    public int write(byte[] data, int length) {
        return -1;
    }

    @Override
    public int read(byte[] data, int length) {
        return super.read(data, length);
    }

    @Override
    public int close() {
        return 0;
    }
}
