package org.rennoro.xp.source;

/**
 * A range given by its start and its length; end() is the offset after it (start + length).
 */
public class SimpleTextRange implements TextRange {

    private final int start;
    private final int length;

    public SimpleTextRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    @Override
    public int start() {
        return start;
    }

    @Override
    public int end() {
        return start + length;
    }
}
