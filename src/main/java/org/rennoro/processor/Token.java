package org.rennoro.processor;

import prolog.PrologMessage;

/**
 * One token from Stream.scanToken: its code and its text.
 */
public class Token implements PrologMessage {
	private final int code;
	private final String text;

	public Token(int code, String text) {
		this.code = code;
		this.text = text;
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return text;
	}
}
