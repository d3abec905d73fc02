package org.rennoro.xp.source;

/**
 * Represents a text range.
 */
public interface TextRange {

    /**
     * Offsets into the source text.
     */
    public int start();

    public int end();

}
