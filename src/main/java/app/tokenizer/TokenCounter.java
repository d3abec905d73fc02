/*
 * Groups Prolog tokens into spans: a token whose action in `TokenTable.ACTIONS` is non-zero is
 * returned alone with that action, while a run of zero-action tokens is returned as one span with
 * result 0. The token that ends a run is held as lookahead and replayed on the next call.
 * `setInput` must come before the first `nextToken`, because it clears that lookahead.
 */
package app.tokenizer;

import app.prolog.CharSequenceProvider;

import prolog.PrologStream;
import prolog.PrologSystem;

public class TokenCounter extends CharSequenceProvider {

	private final TokenState	tokenState = new TokenState();
	/**
	 * Lookahead token that ended the last run; a token of -1 means it is empty.
	 */
	private final TokenState	pendingState = new TokenState();

	private int					length;
	private int					start;

	public int getLength() {
		return length;
	}

	public int getStart() {
		return start;
	}

	private static class TokenState {
		private int	token;
		private int	length;
		private int	start;

		public void copyFrom(TokenState that) {
			this.token = that.token;
			this.start = that.start;
			this.length = that.length;
		}

		public void capture(PrologStream stream) {

			start = stream.getCharCount();
			token = stream.getToken();
			length = stream.getCharCount() - start;

		}

		public int getLength() {
			return length;
		}

		public int getStart() {
			return start;
		}

		public int getResult() {
			return TokenTable.ACTIONS[token];
		}

		public boolean isReset() {
			return token < 0;
		}

		public boolean isAccepting() {
			return TokenTable.ACTIONS[token] != 0;
		}

		/**
		 * Only the token code is cleared, which is what `isReset` checks.
		 */
		public void reset() {
			this.token = -1;
		}
	}

	public TokenCounter(PrologSystem system) {
		super(system);
	}

	public int nextToken() {
		PrologStream stream = getStream();

		// With no lookahead, read a fresh token; otherwise replay the token read at the end of the
		// previous run.
		if (pendingState.isReset()) {
			tokenState.capture(stream);
		}
		else {
			tokenState.copyFrom(pendingState);
			pendingState.reset();
		}

		start = tokenState.getStart();
		length = tokenState.getLength();

		if (tokenState.isAccepting()) {
			return tokenState.getResult();
		}

		// Join the following tokens up to the next one with an action; that one is kept for the next call.
		while (true) {
			// The count taken before the next token is read marks where the run ends, so the span
			// stops after its last zero-action token. For example, with actions 0, 0, 1, the first
			// call returns 0 spanning both zero-action tokens, and the next call returns 1 for the
			// held token.
			int charCount = stream.getCharCount();
			pendingState.capture(stream);

			if (pendingState.isAccepting()) {
				length = charCount - start;
				return 0;
			}
		}
	}

	public void setInput(CharSequence s, int first, int length) {
		pendingState.reset();
		setSequence(s, first, length);
	}
}
