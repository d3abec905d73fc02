package org.rennoro.processor;

import prolog.PrologPosition;

/**
 * A stream position as Stream.getPosition builds it (byte count, char count, line number, line
 * position), in the order Stream.setPosition reads it back.
 */
public class Position implements PrologPosition {
	private final int byteCount;
	private final int charCount;
	private final int lineNumber;
	private final int linePosition;

	public Position(int byteCount, int charCount, int lineNumber, int linePosition) {
		this.byteCount = byteCount;
		this.charCount = charCount;
		this.lineNumber = lineNumber;
		this.linePosition = linePosition;
	}

	@Override
	public int getByteCount() {
		return byteCount;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public int getLinePosition() {
		return linePosition;
	}

	@Override
	public int getCharCount() {
		return charCount;
	}
}
