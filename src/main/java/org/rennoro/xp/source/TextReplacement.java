/*
 * Mutable holder of a start, an end and a text, all as public fields.
 */
package org.rennoro.xp.source;

public class TextReplacement {
    public CharSequence text;
    public int end;
    public int start;

    public TextReplacement(int start, int end, CharSequence text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
