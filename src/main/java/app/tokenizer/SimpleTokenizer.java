/*
 * Reads a character sequence one Prolog token at a time through the inherited stream, recording
 * where each token starts and how many characters it took. `setInput` selects the text to scan
 * before calling `nextToken`.
 */
package app.tokenizer;

import app.prolog.CharSequenceProvider;

import prolog.PrologStream;
import prolog.PrologSystem;

public class SimpleTokenizer extends CharSequenceProvider {

	private int					start;
	private int					length;

	public int getLength() {
		return length;
	}

	public int getStart() {
		return start;
	}

	public SimpleTokenizer(PrologSystem system) {
		super(system);
	}

	/**
	 * start and length are in stream chars, measured around a single getToken call.
	 */
	public int nextToken() {
		PrologStream stream = getStream();

		start = stream.getCharCount();
		int token = stream.getToken();
		length = stream.getCharCount() - start;

		return token;
	}

	public void setInput(CharSequence s, int first, int length) {
		setSequence(s, first, length);
	}
}
