package app.tokenizer;

/**
 * Indexed by the token code from PrologStream.getToken. A code outside 0 to 12 fails the lookup.
 */
public interface TokenTable {

	// Result for each token code; non-zero ends a run of tokens.
	final static int[] ACTIONS = {
		0, 0, 0, 0, 0, 1, 1, 0, 0, 3, 0, 2, 2
	};

}
