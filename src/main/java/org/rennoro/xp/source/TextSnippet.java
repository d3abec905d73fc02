package org.rennoro.xp.source;

/**
 * A piece of text at a start offset plus a suffix.
 */
public class TextSnippet {

    private final CharSequence suffix;
    private final CharSequence text;
    private final int start;

    public TextSnippet(int start, CharSequence text, CharSequence suffix) {
        this.start = start;
        this.text = text;
        this.suffix = suffix;
    }

    public CharSequence getSuffix() {
        return suffix;
    }

    /**
     * Requires text to be non-null.
     */
    public int getTextLength() {
        return text.length();
    }

    public int getStart() {
        return start;
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * An empty suffix is reported as null, not as an empty string.
     */
    public String getSuffixString() {
        return suffix.length() == 0 ? null : suffix.toString();
    }

}
