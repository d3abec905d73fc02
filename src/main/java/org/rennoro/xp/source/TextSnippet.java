package org.rennoro.xp.source;

/**
 * The text removed at a start offset and the text inserted there.
 */
public class TextSnippet {

    private final CharSequence inserted;
    private final CharSequence removed;
    private final int start;

    public TextSnippet(int start, CharSequence removed, CharSequence inserted) {
        this.start = start;
        this.removed = removed;
        this.inserted = inserted;
    }

    public CharSequence getInserted() {
        return inserted;
    }

    /**
     * Requires removed to be non-null.
     */
    public int getRemovedLength() {
        return removed.length();
    }

    public int getStart() {
        return start;
    }

    public CharSequence getRemoved() {
        return removed;
    }

    /**
     * An empty inserted text is reported as null, not as an empty string.
     */
    public String getInsertedString() {
        return inserted.length() == 0 ? null : inserted.toString();
    }

}
