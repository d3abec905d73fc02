package app.tokenizer;

import app.prolog.CharSequenceProvider;

import prolog.PrologStream;
import prolog.PrologSystem;

/**
 * Returns raw token codes one at a time, with no merging.
 */
public class SimpleTokenizer extends CharSequenceProvider {

	private int					start3;
	private int					length;

	public int getLength() {
		return length;
	}

	public int getStart() {
		return start3;
	}

	public SimpleTokenizer(PrologSystem system) {
		super(system);
	}

	/**
	 * start3 and length are in stream chars, measured around a single getToken call.
	 */
	public int nextToken() {
		PrologStream stream = getStream();

		start3 = stream.getCharCount();
		int token = stream.getToken();
		length = stream.getCharCount() - start3;

		return token;
	}

	public void setInput(CharSequence s, int first, int length) {
		setSequence(s, first, length);
	}
}
