/*
 * A typed text edit with its start, length and text, which ChangeBuffer merges. end() returns the
 * length, not an end offset. Any type other than the two known strings is stored as null.
 */
package org.rennoro.xp.source;

public class TextChange implements TextRange {

    private String text;
    private final String type;
    private int length;
    private int start;

    public TextChange(int start, int length, String type, String text) {
        this.start = start;
        this.length = length;
        this.type = normalizeType(type);
        this.text = text;
    }

    /**
     * The range becomes the union of both: start 5 length 2 merged with start 7 length 3 gives
     * start 5 length 5. The text is appended, and a null text on either side is skipped.
     */
    void mergeWith(TextChange ch) {
        int min = (start < ch.start) ? start : ch.start;
        int max = (start + length > ch.start + ch.length) ? start + length :
                ch.start + ch.length;
        this.start = min;
        this.length = max - min;
        this.text = (ch.text == null) ? this.text : ((this.text == null) ? ch.text :
                this.text + ch.text);

    }

    @Override
    public int start() {
        return start;
    }

    @Override
    public int end() {
        return length;
    }

    public String getType() {
        return type;
    }

    private String normalizeType(String value) {
        if ("__insert".equals(value)) {
            return "__insert";
        } else if ("__remove".equals(value)) {
            return "__remove";
        }
        return null;
    }


}
